/*
 * Turns policy menu keys into dialogs or requests and republishes their outcomes on three
 * observables. setProcessor supplies the rule map, presets and tags before any action runs.
 * processAction narrows the selected ids to those that have a rule in the map, then dispatches on
 * the operation. Create and edit open the rule dialog, delete opens a confirmation dialog, and
 * step up or down emits a priority change at once. Listeners subscribe through the add methods and
 * can detach with the returned HandlerRegistration.
 */
package com.peldavik.ui.webconsole.client.ui.policies.menu;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox;
import com.peldavik.ui.webconsole.client.ui.policies.menu.PolicyActionKeys.OperationTypePolicy;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DeleteOperationDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.policies.ChangePolicyRulePriorityRequest;
import com.peldavik.ui.webconsole.shared.policies.ChangePolicyRulePriorityRequest.PriorityChange;
import com.peldavik.ui.webconsole.shared.policies.PolicyPreset;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Processes the {@link PolicyActionKeys} of the policy menu items
 * 
 */
public class PolicyActionProcessor implements ActionProcessable {
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * These are three independent channels. Deletions carry a list of ids, create and edit both
     * publish on the update channel, and reorders carry a priority request.
     */
    private final Observable<List<String>> deletePolicyRulesObservable = Observable.createObservable();
    private final Observable<PolicyRule> updatePolicyRuleObservable = Observable.createObservable();
    private final Observable<ChangePolicyRulePriorityRequest> reorderPolicyRuleObservable = Observable
            .createObservable();

    /**
     * Read by the selection filter and by every case, so setProcessor must have been called before
     * the first processAction.
     */
    private Map<String, PolicyRule> policyMap;
    private List<PolicyPreset> presets;
    private List<String> tags;
    private UserPrivileges userPrivileges;
    private TenantResolver tenantResolver;
    private VolumeResolver volumeResolver;

    public PolicyActionProcessor(UserPrivileges userPrivileges, TenantResolver tenantResolver,
            VolumeResolver volumeResolver) {
        this.userPrivileges = userPrivileges;
        this.tenantResolver = tenantResolver;
        this.volumeResolver = volumeResolver;
    }

    public HandlerRegistration addUpdatePolicyRule(final Observer<PolicyRule> observer) {
        return updatePolicyRuleObservable.registerObserver(observer);
    }

    public HandlerRegistration addDeletePolicyRules(final Observer<List<String>> observer) {
        return deletePolicyRulesObservable.registerObserver(observer);
    }

    public HandlerRegistration addReorderPolicyRule(final Observer<ChangePolicyRulePriorityRequest> observer) {
        return reorderPolicyRuleObservable.registerObserver(observer);
    }

    /**
     * Only references are stored, so the next action sees any later changes to these same
     * collections.
     */
    public void setProcessor(final Map<String, PolicyRule> policyMap, final List<PolicyPreset> presets,
            final List<String> tags) {
        this.policyMap = policyMap;
        this.presets = presets;
        this.tags = tags;
    }

    /**
     * Wraps the single id in a one-element set so single and multiple selections take the same
     * path.
     */
    @Override
    public void processAction(final MenuKey key, final String userId) {
        processAction(key, Sets.newHashSet(userId));
    }

    @Override
    public void processAction(final MenuKey key, final Set<String> userIds) {
        // The enum check comes first because valueOf throws IllegalArgumentException for a name
        // that is not a constant; keys from other menus are ignored without effect.
        if (Tools.isInEnum(key.getKey(), OperationTypePolicy.class)) {
            OperationTypePolicy operationTypePolicy = OperationTypePolicy.valueOf(key.getKey());
            // filterSelection returns a lazy view, and copying it into a new set runs the
            // predicate once per id.
            processOperationTypePolicy(operationTypePolicy, Sets.newHashSet(filterSelection(userIds, operationTypePolicy)));
        }
    }

    private void processOperationTypePolicy(final OperationTypePolicy operationTypePolicy, final Set<String> policyRuleIds) {
        switch (operationTypePolicy) {
        // Both create entries open the same dialog with no existing rule and pass the operation
        // type through. Whatever rule the dialog reports goes to the update observers.
        case NEW_PREDEFINED_POLICY:
        case NEW_CUSTOMIZED_POLICY:
            EditPolicyRuleDialogBox editPolicyRuleDialogBox = new EditPolicyRuleDialogBox(operationTypePolicy, null,
                    presets, tags, userPrivileges, tenantResolver, volumeResolver);
            editPolicyRuleDialogBox.addUpdatePolicyRule(new Observer<PolicyRule>() {
                @Override
                public void update(PolicyRule policyRule) {
                    updatePolicyRuleObservable.notifyObservers(policyRule);
                }
            });
            break;
        case EDIT_POLICY:
            // Edits the first id of the filtered set. With several ids, which one is used follows
            // the set's iteration order, and an empty set makes next() throw
            // NoSuchElementException.
            EditPolicyRuleDialogBox editPolicyRuleDialogBoxEdit = new EditPolicyRuleDialogBox(operationTypePolicy,
                    policyMap.get(policyRuleIds.iterator().next()), presets, tags, userPrivileges, tenantResolver,
                    volumeResolver);
            editPolicyRuleDialogBoxEdit.addUpdatePolicyRule(new Observer<PolicyRule>() {
                @Override
                public void update(PolicyRule policyRule) {
                    updatePolicyRuleObservable.notifyObservers(policyRule);
                }
            });
            break;
        case DELETE:
            // Pairs each id with its rule name for the confirmation dialog; the delete observers
            // receive the list the dialog reports, not this set.
            final Set<IdNamePair> deletablePolicies = Sets.newHashSet();
            for (final String policyRuleId : policyRuleIds) {
                if (policyMap.containsKey(policyRuleId)) {
                    deletablePolicies.add(new IdNamePair(policyRuleId, policyMap.get(policyRuleId).getName()));
                }
            }
            final DeleteOperationDialogBox deleteOperationDialogBox = new DeleteOperationDialogBox(deletablePolicies,
                    MESSAGES.deleteDialogTitle(), MESSAGES.deleteHelpInfo(), MESSAGES.target());
            deleteOperationDialogBox.addDeleteObserver(new Observer<List<String>>() {
                @Override
                public void update(List<String> policyRuleIds) {
                    deletePolicyRulesObservable.notifyObservers(policyRuleIds);
                }
            });
            break;
        case STEP_UP:
        case STEP_DOWN:
            // No dialog is involved. The request names the rule by its own getUuid rather than by
            // the map key and is emitted immediately. STEP_UP maps to INCREASE and STEP_DOWN to
            // DECREASE, and only the first id is used, as in edit.
            ChangePolicyRulePriorityRequest reorderRequest = new ChangePolicyRulePriorityRequest.Builder()
                    .policyRuleUuid(policyMap.get(policyRuleIds.iterator().next()).getUuid())
                    .priorityChange(
                            operationTypePolicy == OperationTypePolicy.STEP_UP ? PriorityChange.INCREASE
                                    : PriorityChange.DECREASE).build();
            reorderPolicyRuleObservable.notifyObservers(reorderRequest);
            break;
        // Every constant has a case above, so this throws only for a constant added without a
        // branch.
        default:
            throw new IllegalStateException("Unknown policy operation type: " + operationTypePolicy);
        }
    }

    /**
     * A null type returns the ids unfiltered, though processAction always passes a value from
     * valueOf. Otherwise an id is kept only when policyMap holds a non-null rule for it. Every
     * current type then returns true, so the switch excludes no id, and an unhandled constant
     * makes apply throw while processAction copies the view.
     */
    private Iterable<String> filterSelection(final Set<String> policyIds, final OperationTypePolicy operationTypePolicy) {
        if (operationTypePolicy == null) {
            return policyIds;
        }

        return Iterables.filter(policyIds, new Predicate<String>() {
            @Override
            public boolean apply(final String policyId) {
                PolicyRule rule = policyMap.get(policyId);
                if (rule == null) {
                    return false;
                }

                switch (operationTypePolicy) {
                case NEW_PREDEFINED_POLICY:
                case NEW_CUSTOMIZED_POLICY:
                case EDIT_POLICY:
                case DELETE:
                case STEP_UP:
                case STEP_DOWN:
                    return true;
                default:
                    throw new IllegalStateException("Unknown bucket type operation: " + operationTypePolicy);
                }
            }
        });
    }

    /**
     * Labels for the policy menu and the delete dialog; within this class only the dialog title,
     * help text and target are read.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Edit policy rule")
        @Description("Label for menu item")
        String edit();

        @DefaultMessage("Create rule with predefined policy")
        @Description("Label for menu item")
        String createNewRulePredefined();

        @DefaultMessage("Create rule with custom policy")
        @Description("Label for menu item")
        String createNewRuleCustom();

        @DefaultMessage("Delete policy rule")
        @Description("Label for menu item")
        String delete();

        @DefaultMessage("Delete")
        @Description("Dialog title")
        String deleteDialogTitle();

        @DefaultMessage("Do you want to delete the following policy rules?")
        @Description("Help information for delete user operation")
        String deleteHelpInfo();

        @DefaultMessage("Policy rule")
        @Description("Actions menu title")
        String policyRule();

        @DefaultMessage("Increase rule priority")
        @Description("Actions menu title")
        String stepUp();

        @DefaultMessage("Decrease rule priority")
        @Description("Actions menu title")
        String stepDown();

        @DefaultMessage("Enable rule")
        @Description("Actions menu title")
        String enable();

        @DefaultMessage("Disable rule")
        @Description("Actions menu title")
        String disable();

        @DefaultMessage("Policy rules")
        @Description("Target name")
        String target();
    }
}
