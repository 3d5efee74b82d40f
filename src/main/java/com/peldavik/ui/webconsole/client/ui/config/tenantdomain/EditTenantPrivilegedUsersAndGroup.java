/*
 * Dialog for editing which group and which users get privileged file system access for a tenant.
 * The constructor builds the layout through renderDialog, which creates the entry container that
 * setTenant later fills, so a tenant can only be loaded after construction. setTenant stores the
 * config and adds one editable row for the configured group and one for each configured user. The
 * add labels append empty rows. On Save, the row texts are copied into a rebuilt TenantConfig,
 * which is passed to observers registered through addUpdateConfigObserver, and then the dialog
 * hides.
 */
package com.peldavik.ui.webconsole.client.ui.config.tenantdomain;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.TenantActionProcessor;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.volumes.TenantConfig;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Save runs saveConfiguration and Cancel only hides the dialog. No key presses are claimed, so
 * nothing is saved from the keyboard by this class.
 */
public class EditTenantPrivilegedUsersAndGroup extends ConfirmationDialogBoxGeneric {

    public interface WidgetMessages extends Messages {

        @DefaultMessage("Define which users or group has privileged file system access, ie. can act like root.")
        @Description(value = "Dialog message")
        String dialogMessage();

        @DefaultMessage("If configured, the user \"root\" will no longer be privileged.<br>"
                + "In order to gain privileged access when using <i>mount.peldavik</i> on Linux, you have "
                + "to keep <b>default_permissions</b> disabled for the mount point.")
        @Description(value = "Dialog message")
        String dialogWarningMessage();

        @DefaultMessage("Couldn''t receive configuration for current tenant")
        @Description(value = "Error message")
        String invalidConfig();

        @DefaultMessage("Add privileged")
        @Description(value = "Add label")
        String add();

        @DefaultMessage("group")
        @Description(value = "Privilege consumer label")
        String group();

        @DefaultMessage("user")
        @Description(value = "Privilege consumer label")
        String user();
    }

    /**
     * Keys of the two cells in the container. Only GROUP is wired to the limit observer that
     * disables its add label.
     */
    enum PrivilegeConsumer {
        USER, GROUP;
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final int DIALOG_BOX_WIDTH = 425;

    /**
     * Receives the edited copy of the tenant config each time Save succeeds with a loaded tenant.
     */
    private final Observable<TenantConfig> updateConfigObservable = Observable.createObservable();

    /**
     * Null after setTenant(null). In that state Save is disabled and saveConfiguration sends
     * nothing.
     */
    private TenantConfig tenantConfig;

    /**
     * Created in renderDialog, which the constructor calls, so it is non-null before setTenant can
     * run.
     */
    private PrivilegesContainer scopeContainer;

    // A scope entry row (label, text box, delete label) without an operator
    static class PrivilegeEntryWidget extends Composite implements
            RemovableScopeWidget {
        private static final int FIRST_COLUMN_WIDTH_PX = 100;

        private TextBox textBox;

        private DeleteLabel deleteLabel;

        private static final int WIDGET_WIDTH_PX = 265;

        public PrivilegeEntryWidget(final String title) {
            // One-row table: caption in column 0, input in column 1, delete control in column 2.
            final FlexTableExtended flexTable = new FlexTableExtended(0);
            flexTable.getElement().getStyle()
                    .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(),
                            Style.Unit.PX);

            final Label label = new Label(title);
            label.addStyleName(APPStyle.getCss().label14_16_M());
            label.getElement().getStyle()
                    .setWidth(FIRST_COLUMN_WIDTH_PX, Style.Unit.PX);
            flexTable.setWidget(0, 0, label);

            textBox = new TextBox();
            textBox.addStyleName(APPStyle.getCss().inputField());
            textBox.getElement().getStyle()
                    .setWidth(WIDGET_WIDTH_PX, Style.Unit.PX);
            flexTable.setWidget(0, 1, textBox);

            deleteLabel = new DeleteLabel();
            flexTable.setWidget(0, 2, deleteLabel);

            initWidget(flexTable);
        }

        /**
         * These rows have no operator, so both operator methods exist only to satisfy
         * RemovableScopeWidget and do nothing.
         */
        @Override
        public void showOperator(final boolean show) {
            // NOP
        }

        @Override
        public void setOperatorValue(final String operator) {
            // NOP
        }

        /**
         * Hands back the delete label's registration, so the caller can detach its remove handling
         * later.
         */
        @Override
        public HandlerRegistration addRemoveClickObserver(
                final Observer<Void> observer) {
            return deleteLabel.registerObserver(observer);
        }

        public void setData(final String value) {
            textBox.setText(value);
        }

        public void setFocus(final boolean focus) {
            textBox.setFocus(focus);
        }

        public String getValue() {
            return textBox.getText();
        }

    }

    /**
     * Container typed on the generic RemovableScopeWidget, with a helper that narrows entries to
     * this dialog's row type.
     */
    static class PrivilegesContainer extends
            ScopesContainer<PrivilegeConsumer, RemovableScopeWidget> {
        public PrivilegesContainer() {
            super(false);
        }

        /**
         * Casts every entry in the cell. This holds because this class adds only rows built by
         * createPrivilegeEntryWidget.
         */
        public List<PrivilegeEntryWidget> getCellEntriesAsWidgets(
                final PrivilegeConsumer key) {
            final List<RemovableScopeWidget> cellEntries = getCellEntries(key);
            final List<PrivilegeEntryWidget> cellWidgets = Lists
                    .newArrayList();
            for (final RemovableScopeWidget r : cellEntries) {
                cellWidgets.add((PrivilegeEntryWidget) r);
            }
            return cellWidgets;
        }
    }

    public EditTenantPrivilegedUsersAndGroup() {

        // Calls go through super, so the base dialog's own title, button and message handling is
        // used before renderDialog adds the custom rows.
        super.setText(TenantActionProcessor.MESSAGES.configurePrivilegedUsers());
        super.getConfirmButton().setText(SharedMessages.MESSAGES.save());

        super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
        super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());

        super.setDialogBoxMaxWidthInPx(DIALOG_BOX_WIDTH);

        super.setDialogMessage(DialogBoxGeneric.createWarningMessage(
                MESSAGES.dialogMessage(),
                MESSAGES.dialogWarningMessage(), null));

        renderDialog();
    }

    public HandlerRegistration addUpdateConfigObserver(
            final Observer<TenantConfig> observer) {
        return updateConfigObservable.registerObserver(observer);
    }

    /**
     * Null shows an error, disables Save and returns before touching the rows. Otherwise the error
     * is cleared and Save is enabled. A group row is added only for a non-empty group, and a user
     * row for each non-null, non-empty name. For example, group "ops" and users ["a", "", "b"]
     * give one group row and two user rows.
     */
    public void setTenant(@Nullable final TenantConfig tenantConfig) {
        this.tenantConfig = tenantConfig;

        if (tenantConfig == null) {
            setErrorMessage(MESSAGES.invalidConfig());
            super.getConfirmButton().setEnabled(false);
            return;
        }
        setErrorMessage(null);
        super.getConfirmButton().setEnabled(true);

        if (tenantConfig != null) {
            if (!Strings.isNullOrEmpty(tenantConfig.getPrivilegedGroup())) {
                scopeContainer.addScopeCellEntry(PrivilegeConsumer.GROUP,
                        createPrivilegeEntryWidget(PrivilegeConsumer.GROUP, tenantConfig.getPrivilegedGroup()));
            }

            if (tenantConfig.getPrivilegedUsers() != null){
                for (final String user : tenantConfig.getPrivilegedUsers()) {
                    if (Strings.isNullOrEmpty(user)){
                        continue;
                    }

                    scopeContainer.addScopeCellEntry(PrivilegeConsumer.USER,
                            createPrivilegeEntryWidget(PrivilegeConsumer.USER, user));
                }
            }
        }

        // Rows change the dialog's size, so it is recentred, but only if it is already visible.
        if (isShowing()) {
            showCentered();
        }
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
    protected boolean hasKeyEventConsumer(final int unicode) {
        return false;
    }

    private void renderDialog() {
        // A click adds an empty group row, flashes it, focuses its text box and recentres the
        // dialog for the taller content.
        final AddScopeEntryLabel addGroup = new AddScopeEntryLabel(MESSAGES.group()) {
            @Override
            protected void processClick() {
                // When we add we don't provide value
                PrivilegeEntryWidget entry = createPrivilegeEntryWidget(
                        PrivilegeConsumer.GROUP, null);
                scopeContainer.addScopeCellEntry(PrivilegeConsumer.GROUP, entry);
                entry.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(),
                        true);
                entry.setFocus(true);

                showCentered();
            }
        };

        addGroup.addStyleName(APPStyle.getCss().label14_16_R());
        addGroup.getElement().getStyle()
                .setPaddingLeft(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        addGroup.getElement().getStyle()
                .setPaddingRight(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);

        // Same steps as the group label, but for a user row.
        final AddScopeEntryLabel addUser = new AddScopeEntryLabel(MESSAGES.user()) {
            @Override
            protected void processClick() {
                // When we add we don't provide value
                PrivilegeEntryWidget entry = createPrivilegeEntryWidget(
                        PrivilegeConsumer.USER, null);
                scopeContainer.addScopeCellEntry(PrivilegeConsumer.USER, entry);
                entry.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(),
                        true);
                entry.setFocus(true);

                showCentered();
            }
        };

        addUser.addStyleName(APPStyle.getCss().label14_16_R());
        addUser.getElement().getStyle()
                .setPaddingLeft(APPStyle.getCss().marginItemAndTopLabel(),
                        Style.Unit.PX);
        addUser.getElement().getStyle()
                .setPaddingRight(APPStyle.getCss().marginItemAndTopLabel(),
                        Style.Unit.PX);

        scopeContainer = new PrivilegesContainer();

        // The GROUP cell gets a second argument of 1, and USER gets none. Adding the GROUP cell
        // first places it above the USER cell.
        scopeContainer.addScopeCell(PrivilegeConsumer.GROUP,
                1);
        scopeContainer.addScopeCell(PrivilegeConsumer.USER);

        // Removing a row shrinks the dialog, so it is recentred each time an entry is removed.
        scopeContainer
                .addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<PrivilegeConsumer, RemovableScopeWidget>>() {

                    @Override
                    public void update(
                            EnumKeyAndValue<PrivilegeConsumer, RemovableScopeWidget> value) {
                        showCentered();
                    }
                });

        // The boolean from the container turns clicks on the add-group label off or back on. USER
        // events are ignored, and any other key throws so that a new enum value cannot pass
        // silently.
        scopeContainer
                .addLimitIsReachedObserver(new Observer<EnumKeyAndValue<PrivilegeConsumer, Boolean>>() {
                    @Override
                    public void update(
                            final EnumKeyAndValue<PrivilegeConsumer, Boolean> value) {
                        switch(value.getKey()){
                            case GROUP:
                                addGroup.disableClick(value.getValue());
                                break;
                            case USER:
                                break;
                            default:
                                throw new IllegalStateException("Unknown privilege consumer: "+ value.getKey());
                        }
                    }
                });

        addDialogEntry(scopeContainer);

        final FlexTableExtended addWidgetFlexTable = new FlexTableExtended(0);

        addWidgetFlexTable.setWidget(0, 0,
                new Label(MESSAGES.add()));
        addWidgetFlexTable.getCellFormatter().addStyleName(0, 0,
                APPStyle.getCss().label14_16_R());
        addWidgetFlexTable.getCellFormatter().setVerticalAlignment(0, 0,
                HasVerticalAlignment.ALIGN_TOP);

        addWidgetFlexTable.setWidget(0, 1, addGroup);
        addWidgetFlexTable.getCellFormatter().setVerticalAlignment(0, 1,
                HasVerticalAlignment.ALIGN_TOP);

        addWidgetFlexTable.setWidget(0, 2, addUser);
        addWidgetFlexTable.getCellFormatter().setVerticalAlignment(0, 2,
                HasVerticalAlignment.ALIGN_TOP);
        // Grey divider between the group and user add labels in the footer.
        addWidgetFlexTable.getCellFormatter().getElement(0, 2)
                .getStyle()
                .setProperty("borderLeft", "1px solid gray");

        addFooterEntry(addWidgetFlexTable);
    }

    /**
     * The caption is the capitalised consumer name. The default branch would leave it empty. A
     * null value, as passed for newly added rows, goes straight to the text box.
     */
    private PrivilegeEntryWidget createPrivilegeEntryWidget(final PrivilegeConsumer consumer, final String value) {
        String txt = "";
        switch(consumer){
            case GROUP:
                txt = Tools.capitalizeFirstLetter(MESSAGES.group());
                break;
            case USER:
                txt = Tools.capitalizeFirstLetter(MESSAGES.user());
                break;
            default:
                break;
        }

        PrivilegeEntryWidget entry = new PrivilegeEntryWidget(txt);
        entry.setData(value);
        return entry;
    }

    /**
     * Collects the edited values. The group is the text of the single group row, or null when
     * there is no group row, so an empty group box yields "" rather than null. Users are gathered
     * into a HashSet, which drops duplicates. Empty boxes are skipped, so ["a", "a", ""] becomes
     * {"a"}, and the resulting list order is whatever the set yields.
     */
    private void saveConfiguration() {
        String tmp;

        tmp = null;
        List<PrivilegeEntryWidget> cellEntriesAsWidgets = scopeContainer.getCellEntriesAsWidgets(PrivilegeConsumer.GROUP);
        if (cellEntriesAsWidgets.size() == 1){
            tmp = cellEntriesAsWidgets.get(0).getValue();
        }
        final String group = tmp;

        final Set<String> users = Sets.newHashSet();
        for (final PrivilegeEntryWidget widget : scopeContainer.getCellEntriesAsWidgets(PrivilegeConsumer.USER)) {
            tmp = widget.getValue();
            if (Strings.isNullOrEmpty(tmp)){
                continue;
            }

            users.add(tmp);
        }

        // Builds a modified copy through toBuilder and notifies only when a tenant was loaded. The
        // dialog hides in either case.
        if (tenantConfig != null){
            updateConfigObservable
                    .notifyObservers(tenantConfig
                            .toBuilder()
                            .privilegedGroup(group)
                            .privilegedUsers(Lists.newArrayList(users))
                            .build());
        }
        hide();
    }
}
