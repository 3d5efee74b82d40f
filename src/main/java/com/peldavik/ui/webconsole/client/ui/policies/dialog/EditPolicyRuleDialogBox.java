/*
 * A modal dialog creates or edits a policy rule. The constructor adds sections in order: the
 * general fields (name, description, enable switch), the scope restrictions panel, and a policy
 * definition area. For the definition, actionType chooses between a preset selector and an editor
 * for custom policies. Confirming runs processYesClick and then saveConfiguration: isValid checks
 * the fields, getPolicyRule builds the rule, registered observers receive it, and the dialog
 * hides. isCustomizedDefinition decides which definition panel is validated and read; it must pick
 * the same panel the constructor created. Observers on the child panels re-centre the dialog
 * whenever they add or remove entries.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.policies.menu.PolicyActionKeys;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextAreaWithFocus;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.policies.PolicyPreset;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

public class EditPolicyRuleDialogBox extends ConfirmationDialogBoxGeneric {

    /**
     * GWT.create generates the implementations of the Messages and ClientBundle interfaces
     * declared at the bottom of this class.
     */
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    public static final Resources RES = GWT.create(Resources.class);
    public static final Resources.Css CSS = RES.css();
    static {
        // The stylesheet is injected once, when the class loads, so the nameField and
        // descriptionField class names resolve before any dialog is built.
        EditPolicyRuleDialogBox.CSS.ensureInjected();
    }

    private static final boolean ENABLE_RULE_DEFAULT = true;

    /**
     * Allows one or more ASCII letters, digits, underscores or hyphens: "gold_tier-1" passes,
     * while "gold tier" and "" fail.
     */
    private static final String POLICY_NAME_REGEX = "^[a-zA-Z0-9_-]+$";

    public static final int FIRST_COLUMN_WIDTH = 327;
    public static final int SMALL_BOX_WIDTH = 57;

    /**
     * Receives the finished rule only after isValid has passed.
     */
    private final Observable<PolicyRule> updatePolicyRuleObservable = Observable.createObservable();

    /**
     * The rule being edited, or null for a new one; getPolicyRule copies it so that fields this
     * dialog does not edit survive.
     */
    private PolicyRule policyRule;
    private UserPrivileges userPrivileges;
    private TextBox nameField;
    private TextAreaWithFocus descriptionField;
    private SwitchEntry enableRuleSwitch;
    private PolicyPresetsSelectionPanel policyPresetsSelectionWidget;
    private PoliciesEditPanel policiesEditWidget;
    private ScopesEditPanel scopeEditPanel;
    /**
     * Sets the title and button text, decides which definition panel is created, and drives
     * isCustomizedDefinition.
     */
    private PolicyActionKeys.OperationTypePolicy actionType;

    public EditPolicyRuleDialogBox(PolicyActionKeys.OperationTypePolicy actionType, @Nullable PolicyRule policyRule,
            List<PolicyPreset> presets, List<String> availablePolices, UserPrivileges privileges,
            TenantResolver tenantResolver, VolumeResolver volumeResolver) {
        super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
        super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
        super.setModal(true);

        this.actionType = actionType;
        this.policyRule = policyRule;
        this.userPrivileges = privileges;

        if (presets != null) {
            // The caller's list is sorted in place by preset id, so the preset selector shows
            // presets in that order; a null list is left alone.
            Collections.sort(presets, new Comparator<PolicyPreset>() {

                @Override
                public int compare(PolicyPreset lhs, PolicyPreset rhs) {
                    return StringUtil.compareAlphanumeric(lhs.getId(), rhs.getId());
                }
            });
        }
        // Sections appear in the order they are added to the dialog, so this call places the
        // general fields first.
        addAndSetGeneralPanel(policyRule);
        super.addDialogHeader(MESSAGES.scopeRestrictions(), false);
        scopeEditPanel = new ScopesEditPanel(tenantResolver, volumeResolver);
        scopeEditPanel.setData(policyRule);
        // Re-centres the dialog each time the scope panel reports an entry added or removed.
        scopeEditPanel.addRemoveOrAddEntryObserver(new Observer<Void>() {

            @Override
            public void update(Void object) {
                showCentered();
            }
        });
        super.addDialogEntry(scopeEditPanel);

        FlowPanel filler = new FlowPanel();
        super.addDialogEntry(filler);
        super.addDialogHeader(MESSAGES.policyDefinition(), false);

        FlowPanel policyDefinitionContainer = new FlowPanel();
        super.addDialogEntry(policyDefinitionContainer);

        switch (actionType) {
        case EDIT_POLICY:
            super.setText(MESSAGES.editTitle());
            super.getConfirmButton().setText(SharedMessages.MESSAGES.save());
            // The preset is checked before the policies, the same order isCustomizedDefinition
            // uses, so the panel shown is the one read on save.
            if (policyRule != null && policyRule.getPolicyPreset() != null) {
                policyPresetsSelectionWidget = new PolicyPresetsSelectionPanel(presets);
                policyDefinitionContainer
                        .add(createAndSetPredefinedPolicyWidget(policyRule, presets));
            } else if (policyRule != null && policyRule.getPolicies() != null) {
                policiesEditWidget = new PoliciesEditPanel(userPrivileges);
                policiesEditWidget.getElement().getStyle().setMarginTop(
                        APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
                policyDefinitionContainer.add(createAndSetCustomizablePolicyWidget(policyRule,
                        availablePolices));
            }
            break;
        case NEW_PREDEFINED_POLICY:
            super.setText(MESSAGES.createPredefinedTitle());
            super.getConfirmButton().setText(SharedMessages.MESSAGES.create());
            policyDefinitionContainer.add(createAndSetPredefinedPolicyWidget(null, presets));
            break;
        case NEW_CUSTOMIZED_POLICY:
            super.setText(MESSAGES.createCustomTitle());
            policyDefinitionContainer.add(createAndSetCustomizablePolicyWidget(null,
                    availablePolices));
            break;
        default:
            // Any action type other than these three is rejected at construction.
            throw new IllegalStateException("Unsupported action type: " + actionType);
        }
    }

    public HandlerRegistration addUpdatePolicyRule(Observer<PolicyRule> observer) {
        return updatePolicyRuleObservable.registerObserver(observer);
    }

    @Override
    protected void processYesClick() {
        saveConfiguration();
    }

    @Override
    protected void processNoClick() {
        hide();
    }

    @Override
    protected boolean hasKeyEventConsumer(int keycode) {
        // The key code is claimed when either the scope panel or the description area reports that
        // it consumes it.
        return scopeEditPanel.isKeyEventConsumer(keycode) || descriptionField.isKeyEventConsumer(keycode);
    }

    private void addAndSetGeneralPanel(PolicyRule policyRule) {
        nameField = new TextBox();
        nameField.addStyleName(APPStyle.getCss().inputField());
        nameField.addStyleName(CSS.nameField());
        nameField.addKeyDownHandler(new KeyDownHandler() {
            @Override
            public void onKeyDown(KeyDownEvent event) {
                if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
                }
            }
        });
        super.addDialogEntry(MESSAGES.nameItemTitle(), nameField, 120);

        descriptionField = new TextAreaWithFocus();
        descriptionField.addStyleName(APPStyle.getCss().inputField());
        descriptionField.addStyleName(CSS.descriptionField());
        descriptionField.addKeyDownHandler(new KeyDownHandler() {
            @Override
            public void onKeyDown(KeyDownEvent event) {
                if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
                }
            }
        });
        super.addDialogEntry(MESSAGES.descriptionItemTitle(), descriptionField, 120);

        enableRuleSwitch = new SwitchEntry(MESSAGES.enableRuleItemTitle());
        enableRuleSwitch.getElement().getStyle()
                .setMarginTop(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        enableRuleSwitch.getElement().getStyle()
                .setMarginBottom(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        enableRuleSwitch.setSwitchOn(true);
        super.addDialogEntry("", enableRuleSwitch, 0);

        // A new rule starts with an empty name and description and with the switch set to
        // ENABLE_RULE_DEFAULT; an existing rule overwrites the switch set to on at the earlier
        // line.
        nameField.setText(policyRule == null ? "" : policyRule.getName());
        descriptionField.setText(policyRule == null ? "" : policyRule.getDescription());
        enableRuleSwitch
                .setSwitchOn(policyRule == null ? ENABLE_RULE_DEFAULT : policyRule
                        .getEnabledAsPrimitive());
    }

    private Widget createAndSetPredefinedPolicyWidget(@Nullable PolicyRule policyRule,
            List<PolicyPreset> policyPresets) {
        // Assigns the field that isValid and getPolicyRule read when the definition is
        // preset-based; policyRule is null for a new rule.
        policyPresetsSelectionWidget = new PolicyPresetsSelectionPanel(policyPresets);
        policyPresetsSelectionWidget.addRemoveOrAddEntryObserver(new Observer<Void>() {

            @Override
            public void update(Void object) {
                showCentered();
            }
        });
        policyPresetsSelectionWidget.setData(policyRule);
        return policyPresetsSelectionWidget;
    }

    private Widget createAndSetCustomizablePolicyWidget(@Nullable PolicyRule policyRule,
            List<String> availableQoSPolicies) {
        // Assigns the field that isValid and getPolicyRule read for custom definitions, filling it
        // from the rule (null for a new rule) and the available policy names.
        policiesEditWidget = new PoliciesEditPanel(userPrivileges);
        policiesEditWidget.getElement().getStyle()
                .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

        policiesEditWidget.setData(policyRule, availableQoSPolicies);
        policiesEditWidget.addRemoveOrAddEntryObserver(new Observer<Void>() {

            @Override
            public void update(Void object) {
                showCentered();
            }
        });
        return policiesEditWidget;
    }

    private PolicyRule getPolicyRule() {
        // Editing starts from the existing rule's builder, so fields this dialog does not show are
        // carried over; a new rule starts empty.
        PolicyRule.Builder builder = policyRule == null ? new PolicyRule.Builder() : policyRule.toBuilder();
        // The creator is set to the logged-in user on every save, including edits.
        builder.name(nameField.getText()).creator(userPrivileges.getLoggedInUser())
                .description(descriptionField.getText()).enabled(enableRuleSwitch.getValue());

        builder.scope(scopeEditPanel.getScopes());

        // Exactly one definition is kept: the other field is cleared to null, so a saved rule
        // never carries both a preset and custom policies.
        if (isCustomizedDefinition()) {
            builder.policyPreset(null);
            builder.policies(policiesEditWidget.getPolicies());
        } else {
            builder.policies(null);
            builder.policyPreset(policyPresetsSelectionWidget.getPreset());
        }
        return builder.build();
    }

    private void saveConfiguration() {
        // On failure, isValid has already shown the error, and the dialog stays open for
        // correction.
        if (isValid()) {
            updatePolicyRuleObservable.notifyObservers(getPolicyRule());
            hide();
        }
    }

    private boolean isValid() {
        // Clears the message from any earlier attempt. The checks run in order, and the first
        // failure sets its message and returns false; for example, an empty name focuses the name
        // field and shows nameMissing.
        setErrorMessage("");
        if (Strings.isNullOrEmpty(nameField.getText())) {
            nameField.setFocus(true);
            setErrorMessage(MESSAGES.nameMissing());
            return false;
        }
        if (!nameField.getText().matches(POLICY_NAME_REGEX)) {
            nameField.setFocus(true);
            setErrorMessage(MESSAGES.invalidFormat());
            return false;
        }

        ValidationResult scopesValid = scopeEditPanel.validate();
        if (!scopesValid.isValid()) {
            setErrorMessage(scopesValid.getInvalidMessage());
            return false;
        }

        boolean useCustomizablePolicies = isCustomizedDefinition();

        if (useCustomizablePolicies) {
            // Custom policies are checked before getPolicies below builds them from the fields.
            ValidationResult policiesEditWidgetValid = policiesEditWidget.validate();
            if (!policiesEditWidgetValid.isValid()) {
                setErrorMessage(policiesEditWidgetValid.getInvalidMessage());
                return false;
            }
        }

        // && binds tighter than ||, so this reads (custom and no policies) or (preset-based and no
        // preset selected).
        if (useCustomizablePolicies && policiesEditWidget.getPolicies() == null
                || !useCustomizablePolicies && policyPresetsSelectionWidget.getPreset() == null) {
            setErrorMessage(MESSAGES.noPoliciesDefined());
            return false;
        }
        return true;
    }

    /**
     * Tells whether the rule is defined by custom policies rather than by a preset.
     */
    private boolean isCustomizedDefinition() {
        // For EDIT_POLICY the answer comes from the original rule: a non-null preset means false,
        // otherwise non-null policies means true; a rule with neither throws.
        switch (actionType) {
        case EDIT_POLICY:
            if (policyRule == null) {
                throw new IllegalStateException("Unsupported action: policy rule is undefined.");
            }
            if (policyRule.getPolicyPreset() != null) {
                return false;
            }
            if (policyRule.getPolicies() != null) {
                return true;
            }
            throw new IllegalStateException("Unsupported action: policies are undefined.");
        case NEW_PREDEFINED_POLICY:
            return false;
        case NEW_CUSTOMIZED_POLICY:
            return true;
        default:
            throw new IllegalStateException("Unsupported action type: " + actionType);
        }
    }

    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Create Rule with Predefined Policy")
        String createPredefinedTitle();

        @DefaultMessage("Create Rule with Custom Policy")
        String createCustomTitle();

        @DefaultMessage("Edit Policy Rule")
        String editTitle();

        @DefaultMessage("Name")
        String nameItemTitle();

        @DefaultMessage("Description")
        String descriptionItemTitle();

        @DefaultMessage("Policy scope restrictions")
        String scopeRestrictions();

        @DefaultMessage("Policies")
        String policiesTabTitle();

        @DefaultMessage("Enable rule")
        String enableRuleItemTitle();

        @DefaultMessage("Policy definition")
        String policyDefinition();

        @DefaultMessage("No policies defined")
        String noPoliciesDefined();

        @DefaultMessage("Policy name is missing")
        String nameMissing();

        @DefaultMessage("Use customized policy (Default: use predefined policy)")
        String policySwitch();

        @DefaultMessage("Invalid format. Use ''a-zA-Z0-9_-'' characters.")
        String invalidFormat();
    }

    /**
     * The stylesheet path is relative to this class's package; each Css method returns the
     * generated class name for the matching selector in that file.
     */
    public static interface Resources extends ClientBundle {
        @ClientBundle.Source("../css/EditPolicyRuleDialogBox.css")
        Css css();

        public static interface Css extends CssResource {
            String nameField();

            String descriptionField();

            String tabPanel();

            String tabContentPanel();

            String section();
        }
    }
}
