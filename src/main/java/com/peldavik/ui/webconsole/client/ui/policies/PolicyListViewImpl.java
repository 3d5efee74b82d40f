/*
 * Shows policy rules as a list grouped by priority scope, with checkboxes for each rule, each
 * group and all rules, expand controls, a toolbar action menu and an effective-policy query box.
 * Data comes in through setData, setDetails and setLatestLogs. These fill a map of group entries
 * keyed by scope and a map from UUID to rule, which the action processor and the menu enabler
 * read. User actions on group entries, the menu and the header options box update the shared
 * ListSelection and ListExpansion state, then go out through this view's observables to listeners
 * registered by the add methods. Group entries are built only when setData finds the list
 * container empty, and later calls reuse them.
 */
package com.peldavik.ui.webconsole.client.ui.policies;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.ui.policies.menu.PolicyActionEnabler;
import com.peldavik.ui.webconsole.client.ui.policies.menu.PolicyActionKeys.OperationTypePolicy;
import com.peldavik.ui.webconsole.client.ui.policies.menu.PolicyActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.buttons.ExpandPlusButton;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.HeaderSortState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeader;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeaderBuilder;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListViewImpl;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListExpansion;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.ListSelection;
import com.peldavik.ui.webconsole.client.utils.Pair;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.policies.ChangePolicyRulePriorityRequest;
import com.peldavik.ui.webconsole.shared.policies.ChangePolicyRulePriorityRequest.PriorityChange;
import com.peldavik.ui.webconsole.shared.policies.PolicyPreset;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule.PriorScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.inject.Singleton;

/**
 * As a singleton, one instance is injected wherever the view is needed, so its maps, selection
 * state and observables persist between data loads.
 */
@Singleton
public class PolicyListViewImpl extends GenericListViewImpl
        implements PolicyListView {

    private static final WidgetMessages MESSAGES =
            GWT.create(WidgetMessages.class);

    /**
     * Default line count handed to every new group entry; ListExpansion later receives it next to
     * the current count when recording groups whose state is not the default.
     */
    private static final int DEFAULT_LINES_NUMBER = 200;
    /**
     * Key under which ListExpansion records scope-group expansion; every expand, collapse and
     * query call here passes the same key so they all see the same groups.
     */
    private static final String SELECTED_GROUP_TYPE = "Scopes";

    /**
     * Localized labels obtained through GWT.create; the default messages are used where no
     * translation exists.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Name")
        @Description("header label")
        String titlePanelLabelName();

        @DefaultMessage("Description")
        @Description("header label")
        String description();

        @DefaultMessage("Policy rule")
        @Description("action menu title")
        String policyRule();

        @DefaultMessage("No policies")
        @Description("Message shown in case no policies are available")
        String noPolicies();
    }

    /**
     * Outbound observables, one for each kind of user action, relayed to listeners registered
     * through the matching add method.
     */
    private final Observable<List<String>> expandGroupObservable =
            Observable.createObservable();
    private final Observable<List<String>> deletePolicyRulesObservable =
            Observable.createObservable();
    private final Observable<PolicyRule> updatePolicyRuleObservable =
            Observable.createObservable();
    private final Observable<ChangePolicyRulePriorityRequest> reorderPolicyRuleObservable =
            Observable.createObservable();
    private final Observable<EffectivePolicyQuery>
            effectivePolicyQueryObservable = Observable.createObservable();
    private final Observable<String> expandDetailsObservable = Observable.createObservable();
    private final Observable<List<String>> collapseAllObservable = Observable.createObservable();
    private final Observable<Target> goToTargetObservable = Observable.createObservable();

    /**
     * Latest rule for each UUID, refilled on every setData; used to find a log subject's scope and
     * passed to the action processor and the menu enabler.
     */
    private final Map<String, PolicyRule> policyRuleMap;
    /**
     * One group widget per scope, created in renderScopeGroup; a scope that first appears after
     * rendering has no entry here, so update loops skip its rules.
     */
    private final Map<PriorScope, PolicyListGroupEntry> groupEntryMap;

    private PolicyActionProcessor policyActionProcessor;
    private EffectivePolicyQueryWidget effectivePolicyQueryWidget;
    private ActionMenu policyMenu;
    /**
     * Holds which selectable rule UUIDs are checked, by scope name; the header box, the group
     * checkboxes and the toolbar menu all read from it.
     */
    private final ListSelection policySelection;
    /**
     * Holds which scope groups and detail items are expanded, and how many entries each group
     * shows.
     */
    private final ListExpansion policyExpansion;
    private OptionsBox allPoliciesOptionsBox;

    private UserPrivileges userPrivileges;

    /**
     * Builds the selection and expansion state and the toolbar widgets, then wires the action
     * processor so its update, delete and reorder results go out through this view's observables.
     * Update and delete also clear the whole selection through setAllSelected(false); reorder
     * leaves it unchanged.
     */
    @Inject
    public PolicyListViewImpl(final EventBus eventBus,
            final UserPrivileges userPrivileges, final TenantResolver tenantResolver,
            final VolumeResolver volumeResolver) {
        super(eventBus);
        this.userPrivileges = userPrivileges;
        policySelection = new ListSelection();
        policyExpansion = new ListExpansion();
        policyRuleMap = Maps.newHashMap();
        groupEntryMap = Maps.newHashMap();
        // Creates policyMenu and the query widget here, so both exist before setData or the
        // privileges handler uses them.
        renderOptionButtons();
        policyActionProcessor = new PolicyActionProcessor(
                userPrivileges, tenantResolver, volumeResolver);
        policyActionProcessor.addUpdatePolicyRule(new Observer<PolicyRule>(){
            @Override
            public void update(final PolicyRule rule){
                updatePolicyRuleObservable.notifyObservers(rule);
                setAllSelected(false);
            }
        });
        policyActionProcessor.addDeletePolicyRules(new Observer<List<String>>(){
            @Override
            public void update(final List<String> uuids){
                deletePolicyRulesObservable.notifyObservers(uuids);
                setAllSelected(false);
            }
        });
        policyActionProcessor.addReorderPolicyRule(
                new Observer<ChangePolicyRulePriorityRequest>(){
            @Override
            public void update(ChangePolicyRulePriorityRequest request){
                reorderPolicyRuleObservable.notifyObservers(request);
            }
        });
        // The all-selection box and the action menu need FULL access to policy rules, while the
        // expand button also accepts READONLY. setData sets the selection box enablement as well,
        // so whichever runs last decides it.
        eventBus.addHandler(UserPrivilegesSetEvent.TYPE, new UserPrivilegesSetEvent.Handler() {
            @Override
            public void onSet(UserPrivilegesSetEvent event) {
                allPoliciesOptionsBox.enableSelectionBox(
                        userPrivileges.hasAccessToFeature(UiFeature.POLICY_RULES, AccessType.FULL));
                allPoliciesOptionsBox.enableExpandButton(
                    userPrivileges.hasAccessToFeature(UiFeature.POLICY_RULES, AccessType.FULL, AccessType.READONLY));
                policyMenu.setVisible(
                        userPrivileges.hasAccessToFeature(UiFeature.POLICY_RULES, AccessType.FULL));
            }
        });
    }

    /**
     * Each add method registers the observer with its matching observable and returns the
     * registration the caller can use to remove it.
     */
    @Override
    public HandlerRegistration addGoToTargetObserver(final Observer<Target> goToTargetObserver){
        return goToTargetObservable.registerObserver(goToTargetObserver);
    }

    @Override
    public HandlerRegistration addExpandGroupObserver(final Observer<List<String>> observer){
        return expandGroupObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addDeletePolicyRules(
            final Observer<List<String>> observer){
        return deletePolicyRulesObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addUpdatePolicyRule(
            final Observer<PolicyRule> observer){
        return updatePolicyRuleObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addReorderPolicyRule(
            final Observer<ChangePolicyRulePriorityRequest> observer){
        return reorderPolicyRuleObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addEffectivePolicyQuery(
            final Observer<EffectivePolicyQuery> observer){
        return effectivePolicyQueryObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addExpandDetailsObserver(Observer<String> observer) {
        return expandDetailsObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addCollapseAllObserver(final Observer<List<String>> observer){
        return collapseAllObservable.registerObserver(observer);
    }

    /**
     * Rebuilds selection and expansion data from the rules, renders groups on the first load into
     * an empty container, then restores expansion and checkbox state and pushes each rule into its
     * group. In the volume policy view the selection box and the toolbar menu are disabled.
     */
    @Override
    public void setData(List<PolicyRule> rules,
                        List<PolicyPreset> presets,
                        List<String> tags,
                        Map<String, Integer> entriesToShow,
                        boolean isVolumePolicyView) {
        // Every scope name is collected, but only rules that pass canBeSelected get a UUID entry.
        // Example: rules A and B in scope S, where only A passes, plus selectable C in scope T,
        // give {S:{A}, T:{C}} and scope names {S, T}.
        final Map<String, Set<String>> selectableUuids = new HashMap<>();
        final Set<String> scopeNames = new HashSet<>();
        for(PolicyRule rule : rules) {
            String scopeName = rule.getPriorScope().name();
            scopeNames.add(scopeName);
            if (PolicyUtils.canBeSelected(
                    isVolumePolicyView,
                    rule.getIsDefaultAsPrimitive(),
                    rule.getPriorScope())) {
                Set<String> uuids = selectableUuids.get(scopeName);
                if (uuids == null) {
                    uuids = new HashSet<>();
                    selectableUuids.put(scopeName, uuids);
                }
                uuids.add(rule.getUuid());
            }
        }
        // Selection and expansion receive read-only views of the new data before any widget state
        // is restored from them below.
        policySelection.setData(Collections.unmodifiableMap(selectableUuids));
        policyExpansion.setData(Collections.unmodifiableSet(scopeNames), entriesToShow);
        allPoliciesOptionsBox.enableSelectionBox(!isVolumePolicyView);
        // The header checkbox is recomputed from the new selection data, so it reflects any checks
        // that ListSelection still holds.
        allPoliciesOptionsBox.setSelectionBoxValue(policySelection.getAllState());
        // Groups are rendered only into an empty container; later calls reuse the existing
        // entries. An empty rule list shows the "no policies" label and returns early, skipping
        // the group restore, menu enablement and processor update below.
        if (super.listContainerIsEmpty()) {
            if (rules.isEmpty()) {
                Label lbl = new Label(MESSAGES.noPolicies());
                super.addListWidget(lbl);
                return;
            } else {
                renderGroupedList(rules, isVolumePolicyView);
            }
        }
        // For each group, applies the line count that ListExpansion picks, records whether the
        // panel ended up expanded, refreshes the header expand button and restores the group
        // checkbox.
        for(Map.Entry<PriorScope, PolicyListGroupEntry> scopeEntry : groupEntryMap.entrySet()){
            boolean setGroupPanelExpanded = scopeEntry.getValue().setGroupPanelExpanded(
                policyExpansion.determineNumberOfEntriesToShowInGroup(scopeEntry.getKey().name()));
            policyExpansion.setExpandedGroup(SELECTED_GROUP_TYPE,
                    scopeEntry.getKey().name(), setGroupPanelExpanded);
            allPoliciesOptionsBox.setExpandButtonValue(
                    policyExpansion.isAnyGroupOrItemExpandedExpanded(SELECTED_GROUP_TYPE));
            scopeEntry.getValue().setGroupSelected(
                    policySelection.getGroupState(scopeEntry.getKey().name()));
        }

        // Each rule goes into policyRuleMap even when its scope has no group entry, so the
        // processor and menu still see it.
        for(PolicyRule rule : rules){
            PolicyListGroupEntry groupEntry = groupEntryMap.get(rule.getPriorScope());
            if(groupEntry != null){
                groupEntry.setData(rule);
                groupEntry.setItemSelected(rule.getUuid(), policySelection.isItemSelected(rule.getUuid()));
            }
            policyRuleMap.put(rule.getUuid(), rule);
        }
        policyMenu.setEnabled(!isVolumePolicyView);
        // The processor gets the whole rule map plus presets and tags, which it needs for later
        // create, edit and delete actions.
        policyActionProcessor.setProcessor(policyRuleMap, presets, tags);
    }

    /**
     * Null rules are skipped. After the details are applied, the expanded items are stored and the
     * header expand button is recomputed, so it reflects expanded items as well as groups.
     */
    @Override
    public void setDetails(final List<PolicyRule> rules, final Set<String> expandedItems){
        for(PolicyRule rule : rules){
            if(rule == null){
                continue;
            }
            PolicyListGroupEntry groupEntry = groupEntryMap.get(rule.getPriorScope());
            groupEntry.setDetails(rule, expandedItems);
        }
        policyExpansion.setExpandedItems(expandedItems);
        allPoliciesOptionsBox.setExpandButtonValue(
                policyExpansion.isAnyGroupOrItemExpandedExpanded(SELECTED_GROUP_TYPE));
    }
    /**
     * Each log's subject id is looked up as a rule UUID. Logs are skipped when the UUID is not in
     * policyRuleMap or when the rule's scope has no group entry, and a null list is ignored.
     */
    @Override
    public void setLatestLogs(final List<AuditEvent> logs){
        if(logs == null){
            return;
        }
        for(AuditEvent log : logs){
            String policyRuleUuid = log.getSubjectId();
            PolicyRule rule = policyRuleMap.get(policyRuleUuid);
            if(rule == null){
                continue;
            }
            PolicyListGroupEntry groupEntry = groupEntryMap.get(rule.getPriorScope());
            if(groupEntry != null){
                groupEntry.setLatestLog(log, policyRuleUuid);
            }
        }
    }

    @Override
    public void setEffectivePolicyQuery(final EffectivePolicyQuery query){
        effectivePolicyQueryWidget.setQuery(query);
    }

    /**
     * The first header cell holds the all-policies options box, which is created here and assigned
     * to allPoliciesOptionsBox. It is followed by a sortable name column and a description column.
     */
    @Override
    protected ListTabHeader generateListHeader() {
        return new ListTabHeaderBuilder()
                .addCell("", 91, createAllPoliciesOptionBox())
                .addCell(MESSAGES.titlePanelLabelName(), 497,
                        new HeaderSortState.Builder().build())
                .addCell(MESSAGES.description(), 500)
                .createTableHeader();
    }

    /**
     * Clears both maps so rules and group widgets from before the reset are no longer updated;
     * selection and expansion state stay until the next setData replaces them.
     */
    @Override
    protected void handleViewReset(){
        policyRuleMap.clear();
        groupEntryMap.clear();
    }

    /**
     * Selects or clears every selectable rule in ListSelection, then copies that state back to
     * each group checkbox and item checkbox. Item states are read back from ListSelection instead
     * of being set straight to newState, so each checkbox matches what the selection actually
     * holds.
     */
    @Override
    protected void setAllSelected(boolean newState) {
        policySelection.selectAll(newState);
        for (PolicyListGroupEntry groupEntry : groupEntryMap.values()) {
            groupEntry.setGroupSelected(CheckboxState.parse(newState));
            for (PolicyRule rule : groupEntry.getPolicies()) {
                groupEntry.setItemSelected(rule.getUuid(), policySelection.isItemSelected(rule.getUuid()));
            }
        }
        allPoliciesOptionsBox.setSelectionBoxValue(CheckboxState.parse(newState));
    }

    @Override
    protected String filterHelpText(){
        return PolicyFilter.MESSAGES.filterHelpText();
    }

    /**
     * The LinkedHashMap keeps scopes in the order their first rule appears, which sets the group
     * order on screen. For example, rules in scopes S, T, S produce group S followed by group T.
     */
    private void renderGroupedList(
            final List<PolicyRule> rules, final boolean isVolumePolicyView) {
        final Map<PriorScope, List<PolicyRule>> rulesByScope = Maps.newLinkedHashMap();
        for (PolicyRule rule : rules) {
            List<PolicyRule> scopeRules = rulesByScope.get(rule.getPriorScope());
            if (scopeRules == null) {
                scopeRules = new ArrayList<PolicyRule>();
                rulesByScope.put(rule.getPriorScope(), scopeRules);
            }
            scopeRules.add(rule);
        }
        renderScopeGroup(rulesByScope, isVolumePolicyView);
        rulesByScope.clear();
    }

    /**
     * Creates one group entry per scope, connects its events to the shared selection and expansion
     * state or to the outbound observables, then records it in groupEntryMap and appends it to the
     * list.
     */
    private void renderScopeGroup(
            final Map<PriorScope, List<PolicyRule>> rulesByScope,
            final boolean isVolumePolicyView) {
        for (Entry<PriorScope, List<PolicyRule>> scopeEntry : rulesByScope
                .entrySet()) {
            final PolicyListGroupEntry groupEntry = new PolicyListGroupEntry(
                    scopeEntry, DEFAULT_LINES_NUMBER, isVolumePolicyView, userPrivileges);
            // After a group checkbox toggle, the group state is read back from ListSelection
            // instead of using the requested value, and the header box and every item checkbox are
            // refreshed from it.
            groupEntry.addGroupSelectedObserver(new Observer<Boolean>() {

                @Override
                public void update(Boolean selected) {
                    policySelection.selectGroup(groupEntry.getGroupId(), selected);
                    groupEntry.setGroupSelected(policySelection.getGroupState(
                            groupEntry.getGroupId()));
                    allPoliciesOptionsBox.setSelectionBoxValue(policySelection.getAllState());
                    for (PolicyRule rule : groupEntry.getPolicies()) {
                        groupEntry.setItemSelected(rule.getUuid(), policySelection.isItemSelected(rule.getUuid()));
                    }
                }
            });
            // A single rule toggle updates ListSelection, then recomputes the owning group's
            // checkbox and the header checkbox from the new selection.
            groupEntry.addRuleSelected(new Observer<Pair<String, Boolean>>() {

                @Override
                public void update(Pair<String, Boolean> data) {
                    policySelection.selectItem(data.getLeft(), data.getRight());
                    groupEntryMap.get(scopeEntry.getKey()).setGroupSelected(
                            policySelection.getGroupState(groupEntry.getGroupId()));
                    allPoliciesOptionsBox.setSelectionBoxValue(policySelection.getAllState());
                }
            });
            // A line count above zero counts as expanded, so 0 marks the group collapsed. The
            // group's default and current counts are recorded, and the full list of groups in a
            // non-default state goes out to expand-group listeners.
            groupEntry.addExpandGroupPanelObserver(new Observer<Integer>() {

                @Override
                public void update(Integer lines) {
                    policyExpansion.setExpandedGroup(SELECTED_GROUP_TYPE,
                            groupEntry.getGroupId(), lines > 0);
                    policyExpansion.updateNonDefaultStateGroupMapEntry(SELECTED_GROUP_TYPE,
                            groupEntry.getGroupId(),groupEntry.getDefaultLinesNumber(), lines);
                    expandGroupObservable.notifyObservers(policyExpansion.getNonDefaultStateGroups());
                }
            });
            // An up step (true) becomes INCREASE and a down step (false) becomes DECREASE. The
            // request carries only the rule UUID and the direction, and goes out on the same
            // reorder observable as reorders from the action processor.
            groupEntry.addStepperClickedObserver(new Observer<IdAndBoolean>(){
                @Override
                public void update(IdAndBoolean data){
                    reorderPolicyRuleObservable.notifyObservers(
                            new ChangePolicyRulePriorityRequest.Builder()
                            .policyRuleUuid(data.getId())
                            .priorityChange(
                                    data.getValue() ?
                                    PriorityChange.INCREASE :
                                    PriorityChange.DECREASE)
                            .build());
                }
            });
            groupEntry.addExpandDetailsObserver(new Observer<String>(){
                @Override
                public void update(String policyUuid){
                    expandDetailsObservable.notifyObservers(policyUuid);
                }
            });

            // While a row menu is open, true is sent on the hold-refresh observable; false is sent
            // when it closes.
            groupEntry.addMenuOpenObserver(new Observer<Boolean>(){
                @Override
                public void update(Boolean refreshListHeld){
                    holdRefreshListObservable.notifyObservers(refreshListHeld);
                }
            });
            // A row menu action runs on that single rule's id, unlike the toolbar menu, which acts
            // on the whole current selection.
            groupEntry.addPolicyMenuActionObserver(new Observer<IdAndValue<MenuKey>>(){
                @Override
                public void update(IdAndValue<MenuKey> data){
                    policyActionProcessor.processAction(data.getValue(), data.getId());
                }
            });
            groupEntry.addGoToTargetObserver(new Observer<Target>(){
                @Override
                public void update(Target target){
                    goToTargetObservable.notifyObservers(target);
                }
            });

            groupEntryMap.put(scopeEntry.getKey(), groupEntry);
            super.addListWidget(groupEntry);
        }
    }

    /**
     * Menu entries are generated from the current selection and rule map. The two create entries
     * are always enabled, edit is enabled only when the enabler reports a single policy selection,
     * and delete is enabled when there is any selection.
     */
    private ActionMenu createPolicyActionMenu(){
        return new ActionMenu(MESSAGES.policyRule(), true) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                PolicyActionEnabler enabler =
                        PolicyActionEnabler.getEnabler(
                                policySelection.getSelection(), policyRuleMap);
                List<MenuEntry> entries = Lists.newArrayList();
                entries.add(new MenuEntry(
                        OperationTypePolicy.NEW_PREDEFINED_POLICY,
                        PolicyActionProcessor.MESSAGES.createNewRulePredefined() + SharedMessages.MESSAGES.elipsis(),
                        true));
                entries.add(new MenuEntry(
                        OperationTypePolicy.NEW_CUSTOMIZED_POLICY,
                        PolicyActionProcessor.MESSAGES.createNewRuleCustom() + SharedMessages.MESSAGES.elipsis(),
                        true));
                entries.add(new MenuEntry(OperationTypePolicy.EDIT_POLICY,
                        PolicyActionProcessor.MESSAGES.edit() + SharedMessages.MESSAGES.elipsis(),
                        enabler.hasSinglePolicySelection()));
                entries.add(new MenuEntry(OperationTypePolicy.DELETE,
                        PolicyActionProcessor.MESSAGES.delete() + SharedMessages.MESSAGES.elipsis(),
                        enabler.hasSelection()));
                return entries;
            }
        };
    }

    /**
     * The toolbar menu sends each choice to the processor together with the whole selection.
     * Opening the menu holds the list refresh and closing it releases the hold. The query widget
     * gets a 30px left margin, and its queries are forwarded to effective-policy listeners.
     */
    private final void renderOptionButtons(){
        policyMenu = createPolicyActionMenu();
        policyMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>(){
            @Override
            public void onValueChange(ValueChangeEvent<MenuKey> event){
                policyActionProcessor.processAction(
                        event.getValue(), policySelection.getSelection());
            }
        });
        policyMenu.addOpenHandler(new OpenHandler<Menu>(){
            @Override
            public void onOpen(OpenEvent<Menu> event){
                holdRefreshListObservable.notifyObservers(true);
            }
        });
        policyMenu.addCloseHandler(new CloseHandler<Menu>(){
            @Override
            public void onClose(final CloseEvent<Menu> event) {
                holdRefreshListObservable.notifyObservers(false);
            }
        });
        super.addToolsWidget(policyMenu);

        effectivePolicyQueryWidget = new EffectivePolicyQueryWidget();
        effectivePolicyQueryWidget.getElement().getStyle().setMarginLeft(30, Unit.PX);
        effectivePolicyQueryWidget.addEffectivePolicyQuery(
                new Observer<EffectivePolicyQuery>(){
            @Override
            public void update(EffectivePolicyQuery query){
                effectivePolicyQueryObservable.notifyObservers(query);
            }
        });
        super.addToolsWidget(effectivePolicyQueryWidget);
    }

    /**
     * Only a collapse (false) from the expand button is handled. It resets the button, collapses
     * all scope groups and items in ListExpansion, and publishes the UUIDs that ListExpansion
     * returns. A true value does nothing here. The select box checks or clears everything through
     * setAllSelected.
     */
    private Widget createAllPoliciesOptionBox(){
        allPoliciesOptionsBox = new OptionsBox(ExpandPlusButton.Extention.COLLAPSE);
        allPoliciesOptionsBox.addStyleName(APPStyle.getCss().totalListOptionsBox());
        allPoliciesOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>(){
            @Override
            public void update(Boolean expand){
                if(!expand){
                    allPoliciesOptionsBox.setExpandButtonValue(false);
                    List<String> collapsedUuids =
                            policyExpansion.collapseGroupWithItems(SELECTED_GROUP_TYPE);
                    collapseAllObservable.notifyObservers(collapsedUuids);
                }
            }
        });
        allPoliciesOptionsBox.addSelectBoxObserver(new Observer<Boolean>(){
            @Override
            public void update(Boolean value){
                setAllSelected(value);
            }
        });
        return allPoliciesOptionsBox;
    }
}
