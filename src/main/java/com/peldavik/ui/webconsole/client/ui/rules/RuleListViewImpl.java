/*
 * Renders alert rules either as one flat panel of rule rows or as panels grouped by rule subject,
 * depending on the toolbar's group switch. setData builds rows only while the list container is
 * empty and otherwise refreshes existing ones. setFiringRules and setDetails reach only the rows
 * that setData registered in the two id-keyed maps. Row and group events are forwarded to the
 * view's observables, and menu actions go through a shared AlertRuleActionProcessor whose edits
 * come out as update notifications. A ListExpansion object holds which groups and rows are
 * expanded and drives the collapse-all box in the header.
 */
package com.peldavik.ui.webconsole.client.ui.rules;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.state.RuleListState;
import com.peldavik.ui.webconsole.client.ui.rules.group.RuleGroupSwitch;
import com.peldavik.ui.webconsole.client.ui.rules.group.RuleListGroupEntry;
import com.peldavik.ui.webconsole.client.ui.rules.menu.AlertRuleActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.buttons.ExpandPlusButton;
import com.peldavik.ui.webconsole.client.ui.widgets.header.HeaderSortState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeader;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeaderBuilder;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListViewImpl;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListExpansion;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor.RuleGroupType;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.inject.Inject;

public class RuleListViewImpl extends GenericListViewImpl implements RuleListView {

    /**
     * GWT i18n messages. GWT.create supplies the implementation, and the default texts apply where
     * no locale-specific text overrides them.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Rule ID")
        @Description("Label for column header for rule id")
        String columnRuleId();

        @DefaultMessage("Enabled")
        @Description("Label for column header for enabled.")
        String columnEnabled();

        @DefaultMessage("Severity")
        @Description("Label for column header for enabled.")
        String columnSeverity();

        @DefaultMessage("Active alerts")
        @Description("Label for column header for active alerts.")
        String columnAlerts();

        @DefaultMessage("No rules")
        @Description
        ("Message appearing if no rules exist")
        String noRules();

        @DefaultMessage("group by subject")
        @Description("Label for a checkbox to group results by rule subject.")
        String groupBySubject();

        @DefaultMessage("Fires after")
        @Description("Label for header")
        String firesAfter();
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    /**
     * Client bundle with this view's stylesheet.
     */
    public interface Resources extends ClientBundle {
        @Source("css/RuleListViewImpl.css")
        Css css();

        interface Css extends CssResource {
            String qmgmtLabel();
        }
    }

    static {
        // Runs once when the class loads, so the stylesheet is in the page before any instance
        // renders.
        CSS.ensureInjected();
    }

    private static final int DEFAULT_LINES_NUMBER = Integer.MAX_VALUE;

    /**
     * One observable per outward event. Each add*Observer method only registers with the matching
     * one, while the switch, rows, groups and header box publish to them.
     */
    private final Observable<List<String>> expandGroupObservable = Observable.createObservable();
    private final Observable<String> expandedObservable = Observable.createObservable();
    private final Observable<List<String>> collapseAllObservable = Observable.createObservable();
    private final Observable<String> groupByObservable = Observable.createObservable();
    private final Observable<RuleDescriptor> updateObservable = Observable.createObservable();
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
    private final Observable<SilenceAlertRequest> silenceAlertObservable = Observable.createObservable();

    /**
     * These services are passed unchanged into every RuleListEntry and RuleListGroupEntry the view
     * builds.
     */
    private final NotificationBar messagePanel;
    private final VolumeResolver volumeResolver;
    private final TenantResolver tenantResolver;
    private final ClientRepository clientRepository;
    private ServiceRepository serviceRepository;
    private ExternalStorageResolver externalStorageResolver;

    /**
     * Flat-mode rows keyed by rule identifier. renderRules fills it, setData, setFiringRules and
     * setDetails read it, and handleViewReset empties it.
     */
    private Map<String, RuleListEntry> ruleListEntriesMap;
    /**
     * Grouped-mode panels keyed by the group id each descriptor derives for the selected group
     * type.
     */
    private Map<String, RuleListGroupEntry> groupEntryMap;
    /**
     * Holds expansion state for groups and rows, and answers how many entries each group should
     * show.
     */
    private final ListExpansion ruleExpansion;
    /**
     * Applies menu actions to the descriptors last given to setProcessor; the changed descriptors
     * it reports are forwarded to updateObservable.
     */
    private AlertRuleActionProcessor ruleActionProcessor;
    private UserPrivileges userPrivileges;

    private RuleGroupSwitch groupSwitch;
    /**
     * Assigned only in createAllRulesOptionBox, which runs when the header is generated, so it is
     * null before that.
     */
    private OptionsBox allRulesOptionsBox;

    @Inject
    public RuleListViewImpl(EventBus eventBus, NotificationBar messagePanel, VolumeResolver volumeResolver,
                            TenantResolver tenantResolver, ClientRepository clientRepository,
                            ServiceRepository serviceRepository, ExternalStorageResolver externalStorageResolver,
                            UserPrivileges userPrivileges) {
        super(eventBus);

        this.messagePanel = messagePanel;
        this.volumeResolver = volumeResolver;
        this.tenantResolver = tenantResolver;
        this.clientRepository = clientRepository;
        this.serviceRepository = serviceRepository;
        this.externalStorageResolver = externalStorageResolver;
        this.userPrivileges = userPrivileges;

        ruleExpansion = new ListExpansion();

        groupSwitch = new RuleGroupSwitch();
        groupSwitch.addStyleName(APPStyle.getCss().groupSwitch());
        // Only publishes the new grouping as text. Nothing is re-rendered here, so the layout
        // changes only when setData later runs against an emptied container.
        groupSwitch.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                groupByObservable.notifyObservers(groupSwitch.getSelectedValueAsString());
                groupSwitch.setFocus(false);
            }
        });
        super.addToolsWidget(groupSwitch);

        ruleListEntriesMap = Maps.newHashMap();
        groupEntryMap = Maps.newHashMap();
        ruleActionProcessor = new AlertRuleActionProcessor();
        ruleActionProcessor.addUpdateObserver(new Observer<RuleDescriptor>() {
            @Override
            public void update(RuleDescriptor ruleDescriptor) {
                updateObservable.notifyObservers(ruleDescriptor);
            }
        });

        // Passes whether the user has full or read-only access to alert rules to the header box's
        // expand button. It dereferences allRulesOptionsBox, so the header must already be
        // generated when this event arrives.
        eventBus.addHandler(UserPrivilegesSetEvent.TYPE, new UserPrivilegesSetEvent.Handler() {
            @Override
            public void onSet(UserPrivilegesSetEvent event) {
                allRulesOptionsBox.enableExpandButton(userPrivileges.hasAccessToFeature(
                        UserPrivileges.UiFeature.ALERT_RULES, UserPrivileges.AccessType.FULL,
                        UserPrivileges.AccessType.READONLY));
            }
        });
    }

    @Override
    public HandlerRegistration addExpandObserver(Observer<String> observer) {
        return expandedObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addGroupByObserver(Observer<String> observer) {
        return groupByObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addUpdateObserver(Observer<RuleDescriptor> observer) {
        return updateObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addExpandGroupObserver(Observer<List<String>> observer) {
        return expandGroupObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addCollapseAllObserver(Observer<List<String>> observer) {
        return collapseAllObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addSilenceAlertObserver(Observer<SilenceAlertRequest> observer) {
        return silenceAlertObservable.registerObserver(observer);
    }

    @Override
    public void setData(List<RuleDescriptor> list, String groupBy,  Map<String, Integer> selectedRules) {
        // Syncing the switch first makes groupType below reflect the requested grouping rather
        // than the previous one.
        groupSwitch.setSelectedValue(groupBy);
        RuleGroupType groupType = groupSwitch.getSelectedRuleGroupType();

        // Collects the distinct group ids for ListExpansion; for example, subjects A, A, B give
        // {A, B}.
        Set<String> groups = new HashSet<>();
        for (RuleDescriptor entry : list) {
            String groupId = entry.extractGroupIdByGroupType(groupType);
            groups.add(groupId);
        }

        ruleExpansion.setData(Collections.unmodifiableSet(groups), selectedRules);
        // Rows are built only into an empty container. Later calls skip this block and only
        // refresh rows built earlier, so the set of rows changes only after the container is
        // emptied.
        if (super.listContainerIsEmpty()) {
            // An empty list shows the "No rules" label and returns before the action processor
            // receives a new map, so the processor keeps its previous rules.
            if (list.isEmpty()) {
                super.addListWidget(new Label(MESSAGES.noRules()));
                return;
            }

            if (groupSwitch.isGrouped()) {
                renderGroupes(groupType, list);
            } else {
                renderRules(list);
            }
        }

        Map<String, RuleDescriptor> rules = Maps.newHashMap();
        if (groupSwitch.isGrouped()) {
            // Each group is told how many entries to show, and the returned flag records whether
            // it ended up expanded. The header box is refreshed inside the loop, so its final
            // value reflects the state after the last group.
            for (Entry<String,RuleListGroupEntry> entry : groupEntryMap.entrySet()) {
                final boolean isExpandedGroup = entry.getValue().setGroupPanelExpanded(
                        ruleExpansion.determineNumberOfEntriesToShowInGroup(entry.getKey()));
                ruleExpansion.setExpandedGroup(groupType.name(),entry.getKey(), isExpandedGroup);
                allRulesOptionsBox.setExpandButtonValue(ruleExpansion.isAnyGroupOrItemExpandedExpanded(groupType.name()));
            }

            // Null descriptors are skipped. A rule whose group has no panel is still added to the
            // processor map.
            for (RuleDescriptor entry: list) {
                if (entry == null) {
                    continue;
                }
                String groupId = entry.extractGroupIdByGroupType(groupType);
                RuleListGroupEntry group = groupEntryMap.get(groupId);
                if (group != null) {
                    group.setData(entry);
                }
                // Keyed by rule identifier, so a repeated id keeps the last descriptor.
                rules.put(entry.getRuleIdentifier(), entry);
            }
        } else {
            for (RuleDescriptor entry: list) {
                if (entry == null) {
                    continue;
                }

                // Relies on renderRules having created a row for every identifier in the list.
                ruleListEntriesMap.get(entry.getRuleIdentifier()).setData(entry);
                rules.put(entry.getRuleIdentifier(), entry);
            }
        }

        ruleActionProcessor.setProcessor(rules);
    }

    @Override
    public void setFiringRules(List<FiringRule> firingRules) {
        if (groupSwitch.isGrouped()) {
            // In grouped mode every group receives the whole firing list.
            for (Entry<String,RuleListGroupEntry> entry : groupEntryMap.entrySet()) {
                entry.getValue().setFiringRules(firingRules);
            }
        } else {
            // HashMultimap groups firing rules by rule id and keeps an identical id/rule pair only
            // once.
            Multimap<String, FiringRule> rules = HashMultimap.create();
            for (FiringRule rule : firingRules) {
                rules.put(rule.getRuleIdentifier(), rule);
            }

            // Clearing every row first removes alerts from rules that are absent from the new
            // list.
            for (RuleListEntry entry : ruleListEntriesMap.values()) {
                entry.clearFiringRules();
            }

            for (String ruleId : rules.keySet()) {
                RuleListEntry entry = ruleListEntriesMap.get(ruleId);
                // Firing rules whose rule has no row are ignored.
                if (entry == null) {
                    continue;
                }
                entry.setFiringRules(rules.get(ruleId));
            }
        }
    }

    @Override
    public void setDetails(List<RuleDescriptor> details, Set<String> expanded) {
        // Recorded before branching, so the header-box checks below already see the new expanded
        // set.
        ruleExpansion.setExpandedItems(expanded);

        RuleGroupType groupType = groupSwitch.getSelectedRuleGroupType();
        // Branches on the grouping the switch currently shows, not on anything passed in.
        switch(groupType) {
            case SUBJECT:
                for(RuleDescriptor ruleDescriptor : details) {
                    if (ruleDescriptor == null) {
                        continue;
                    }
                    String groupId = ruleDescriptor.extractGroupIdByGroupType(groupType);
                    RuleListGroupEntry group = groupEntryMap.get(groupId);
                    if (group != null) {
                        // Each group receives the full expanded set together with the descriptor.
                        group.setDetails(ruleDescriptor, expanded);
                    }
                }
                allRulesOptionsBox.setExpandButtonValue(ruleExpansion.isAnyGroupOrItemExpandedExpanded(groupType.name()));
                break;
            case NONE:
                for (RuleDescriptor entry : details) {
                    if (entry == null) {
                        continue;
                    }
                    if (ruleListEntriesMap.containsKey(entry.getRuleIdentifier())) {
                        // Only rows whose id is in the expanded set are expanded and given
                        // details; the rest are collapsed without new details.
                        if (expanded.contains(entry.getRuleIdentifier())) {
                            ruleListEntriesMap.get(entry.getRuleIdentifier()).setExpanded(true);
                            ruleListEntriesMap.get(entry.getRuleIdentifier()).setDetails(entry);
                        } else {
                            ruleListEntriesMap.get(entry.getRuleIdentifier()).setExpanded(false);
                        }
                    }
                }
                // In flat mode the header box reflects row expansion only.
                allRulesOptionsBox.setExpandButtonValue(ruleExpansion.isAnyItemExpanded());
                break;
            default:
                throw new IllegalStateException("Unknown rule group type: " + groupType);
        }
    }

    @Override
    protected ListTabHeader generateListHeader() {
        // Builds five columns. The first has no title and holds the collapse-all box, created by
        // this call. Rule ID and Severity are sortable and start active when they are
        // RuleListState's default sort.
        return new ListTabHeaderBuilder()
                .addCell("", 91, createAllRulesOptionBox()) // magic number: optionsBox
                .addCell(MESSAGES.columnRuleId(), 536, new HeaderSortState.Builder()
                        .sortKey(RuleListState.SORTBY_RULEID.getSortKey())
                        .isActive( RuleListState.SORTBY_RULEID == RuleListState.DEFAULT_SORT)
                        .isAscending(RuleListState.SORTBY_RULEID.isAscending())
                        .build())
                .addCell(MESSAGES.firesAfter(), 105 )
                .addCell(MESSAGES.columnSeverity(), 205, new HeaderSortState.Builder()
                        .sortKey(RuleListState.SORTBY_SEVERITY.getSortKey())
                        .isActive(RuleListState.SORTBY_SEVERITY == RuleListState.DEFAULT_SORT)
                        .isAscending(RuleListState.SORTBY_SEVERITY.isAscending())
                        .build())
                .addCell(MESSAGES.columnAlerts(), 200)
                .createTableHeader();
    }

    @Override
    protected void handleViewReset() {
        // Dropping the old rows and groups lets the next setData into an empty container register
        // fresh ones.
        ruleListEntriesMap.clear();
        groupEntryMap.clear();
    }

    @Override
    protected void setAllSelected(boolean select) {
    }

    @Override
    protected String filterHelpText() {
        return RuleFilter.MESSAGES.filterHelpText();
    }

    /**
     * Walks the rules in order and creates a group panel the first time its group id appears, then
     * adds each rule to its group. Panels therefore appear in first-appearance order. Rules whose
     * group id is null are left out of the grouped list.
     */
    private void renderGroupes(RuleGroupType groupType, List<RuleDescriptor> list) {
        for (RuleDescriptor entry : list) {
            final String groupId = entry.extractGroupIdByGroupType(groupType);
            if (groupId == null) {
                continue;
            }

            RuleListGroupEntry group = groupEntryMap.get(groupId);
            if (group == null) {
                switch (groupType) {
                    case SUBJECT:
                        // A subject group gets the shared services, is wired to the view's
                        // observables, and is then appended to the list.
                        group = new RuleListGroupEntry(groupId, Integer.MAX_VALUE , messagePanel, volumeResolver,
                                tenantResolver, clientRepository, serviceRepository, externalStorageResolver, userPrivileges);
                        addGroupObservers(groupType, group);
                        super.addListWidget(group);
                        break;
                    case NONE:
                        break;
                    default:
                        throw new IllegalStateException("Unknown rule group type: " + groupType.name());
                }
                groupEntryMap.put(groupId, group);
            }
            group.addRule(entry);
        }
    }

    private void addGroupObservers(final RuleGroupType groupType, final RuleListGroupEntry groupEntry) {
        groupEntry.addExpandObserver(new Observer<String>() {
            @Override
            public void update(String ruleId) {
                expandedObservable.notifyObservers(ruleId);
            }
        });

        groupEntry.addExpandGroupPanelObserver(new Observer<Integer>() {
            @Override
            public void update(Integer value) {
                // A positive line count means expanded; for example, 0 records the group as
                // collapsed and 5 as expanded. The count is also stored against the group's
                // default line count, and the groups ListExpansion then holds in a non-default
                // state are published as a list.
                boolean isGroupExpanded = value > 0;

                ruleExpansion.setExpandedGroup(groupType.name(), groupEntry.getGroupId(), isGroupExpanded);
                ruleExpansion.updateNonDefaultStateGroupMapEntry(groupType.name(), groupEntry.getGroupId(),
                        groupEntry.getDefaultLinesNumber(), value);

                expandGroupObservable.notifyObservers(ruleExpansion.getNonDefaultStateGroups());
            }
        });

        groupEntry.addGoToTargetObserver(new Observer<GoToTargetObserver.Target> () {
            @Override
            public void update(GoToTargetObserver.Target value) {
                goToTargetObservable.notifyObservers(value);
            }
        });

        groupEntry.addMenuOpenObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean isOpen) {
                // A menu's open or closed state is forwarded to the inherited
                // holdRefreshListObservable.
                holdRefreshListObservable.notifyObservers(isOpen);
            }
        });

        groupEntry.addRuleMenuActionObserver(new Observer<IdAndValue<MenuKey>>() {
            @Override
            public void update(IdAndValue<MenuKey> keyAndRuleid) {
                // IdAndValue carries the rule id as its id and the chosen MenuKey as its value.
                ruleActionProcessor.processAction(keyAndRuleid.getValue(), keyAndRuleid.getId());
            }
        });

        groupEntry.addSilenceAlertObserver(new Observer<SilenceAlertRequest>() {
            @Override
            public void update(SilenceAlertRequest silenceRequest) {
                silenceAlertObservable.notifyObservers(silenceRequest);
            }
        });
    }

    /**
     * Puts every rule row into one FlowPanel added to the list and registers it by rule id. A
     * repeated id leaves both rows in the panel but only the later one in the map.
     */
    private void renderRules(List<RuleDescriptor> ruleList) {
        FlowPanel ungroupedContainer = new FlowPanel();
        ungroupedContainer.addStyleName(APPStyle.getCss().ungroupedContainer());
        super.addListWidget(ungroupedContainer);
        // Rows alternate starting with the odd style: rows 0, 1 and 2 get odd, even and odd.
        boolean isPaintEven =false;
        for(int i = 0; i < ruleList.size(); ++i) {
            RuleDescriptor entry = ruleList.get(i);
            RuleListEntry ruleEntry = new RuleListEntry(userPrivileges, volumeResolver, tenantResolver, clientRepository,
                    serviceRepository, externalStorageResolver);
            ruleListEntriesMap.put(entry.getRuleIdentifier(), ruleEntry);
            ungroupedContainer.add(ruleEntry);
            ruleEntry.setStyleName(APPStyle.getCss().oddRowElementBackgroundColor(), !isPaintEven);
            ruleEntry.setStyleName(APPStyle.getCss().evenRowElementBackgroundColor(), isPaintEven);
            isPaintEven = !isPaintEven;

            // The observers capture this descriptor, so expand and menu events report the id it
            // had when the row was built.
            final RuleDescriptor rule = entry;
            ruleEntry.addExpandObserver(new Observer<Void>() {
                @Override
                public void update(Void value) {
                    expandedObservable.notifyObservers(rule.getRuleIdentifier());
                }
            });

            ruleEntry.addGoToTargetObserver(new Observer<GoToTargetObserver.Target> () {
                @Override
                public void update(GoToTargetObserver.Target value) {
                    goToTargetObservable.notifyObservers(value);
                }
            });

            ruleEntry.addMenuActionObserver(new Observer<MenuKey>() {
                @Override
                public void update(MenuKey value) {
                    ruleActionProcessor.processAction(value, rule.getRuleIdentifier());

                }
            });

            ruleEntry.addMenuOpenObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean isOpen) {
                    holdRefreshListObservable.notifyObservers(isOpen);
                }
            });

            ruleEntry.addSilenceAlertObserver(new Observer<SilenceAlertRequest>() {
                @Override
                public void update(SilenceAlertRequest silenceRequest) {
                    silenceAlertObservable.notifyObservers(silenceRequest);
                }
            });
        }
    }

    private Widget createAllRulesOptionBox() {
        allRulesOptionsBox = new OptionsBox(ExpandPlusButton.Extention.COLLAPSE);
        allRulesOptionsBox.addStyleName(APPStyle.getCss().totalListOptionsBox());
        allRulesOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean value) {
                // Only a change to false acts and true is ignored, so this box collapses
                // everything but never expands. In grouped mode it collapses groups and their rows
                // for the current group type and publishes the collapsed group ids; in flat mode
                // it collapses rows and publishes null.
                if(!value) {
                    RuleGroupType groupType = groupSwitch.getSelectedRuleGroupType();
                    allRulesOptionsBox.setExpandButtonValue(false);
                    if(groupSwitch.isGrouped()) {
                        List<String> collapsedGroupsIds = ruleExpansion.collapseGroupWithItems(groupType.name());
                        collapseAllObservable.notifyObservers(collapsedGroupsIds);
                    } else {
                        ruleExpansion.collapseItems();
                        collapseAllObservable.notifyObservers(null);
                    }
                }
            }
        } );

        return allRulesOptionsBox;
    }
}
