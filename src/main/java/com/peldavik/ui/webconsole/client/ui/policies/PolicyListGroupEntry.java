/*
 * Shows one collapsible group of policy rules that share a priority scope: a header row with the
 * scope text and a count, an options box with select and expand controls, and one PolicyListEntry
 * per rendered rule. The constructor indexes the group's rules by UUID and records the rules at
 * the stepper boundaries. Entries built in renderEntry are stored in entryMap, which the setter
 * methods use to reach them. Each entry's user events are re-published on this group's observables
 * with the rule UUID attached, so a listener subscribes once per group rather than once per rule.
 */
package com.peldavik.ui.webconsole.client.ui.policies;

import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupingContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.Pair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class PolicyListGroupEntry extends GroupingContainer<PolicyRule> {

    public interface Resources extends ClientBundle {

        @Source("css/PolicyListGroupEntry.css")
        Css css();
        interface Css extends CssResource {
        }
    }

    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        CSS.ensureInjected();
    }

    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
    private final Observable<Pair<String, Boolean>> ruleSelectedObservable = Observable.createObservable();
    private final Observable<Boolean> groupSelectedObservable = Observable.createObservable();

    public final Observable<IdAndBoolean> stepperClickedObservable = Observable.createObservable();
    private final Observable<String> expandDetailsObservable = Observable.createObservable();
    private final Observable<Boolean> menuOpenObservable = Observable.createObservable();
    private final Observable<IdAndValue<MenuKey>> policyMenuActionObservable = Observable.createObservable();

    private final Map<String,PolicyListEntry> entryMap;
    private final Map<String,PolicyRule> ruleMap;
    /**
     * Key is the group's scope; value is the ordered rule list that is rendered and counted in the
     * summary label.
     */
    private Map.Entry<PolicyRule.PriorScope,List<PolicyRule>> groupEntry;
    boolean isPolicyFilterData;
    private HTML scopeLabel;
    private OptionsBox policyOptionsBox;
    private int defaultLinesNumberToShow;
    private Label groupSummaryLabel;

    /**
     * First rule whose default flag is false; stays null if every rule in the group is a default.
     */
    private String firstRuleUuid = null;
    /**
     * Last rule in list order, default or not.
     */
    private String lastRuleUuid = null;


    public PolicyListGroupEntry(Map.Entry<PolicyRule.PriorScope,List<PolicyRule>> groupEntry,
                                int defaultLinesNumberToShow,
                                boolean isPolicyFilterData,
                                UserPrivileges privileges) {
        super(privileges);

        this.defaultLinesNumberToShow = defaultLinesNumberToShow;
        this.groupEntry = groupEntry;
        this.isPolicyFilterData = isPolicyFilterData;
        // Holds only rules that have actually been rendered, so its size can be smaller than
        // ruleMap's while the group is collapsed or truncated.
        entryMap = Maps.newConcurrentMap();
        ruleMap = Maps.newHashMap();

        for (PolicyRule rule : groupEntry.getValue()) {
            // A later rule with the same UUID replaces the earlier one here, while the list in
            // groupEntry keeps both.
            ruleMap.put(rule.getUuid(), rule);

            // Default rules are skipped for the upper boundary. For example, rules [A(default), B,
            // C] give firstRuleUuid B and lastRuleUuid C.
            if (firstRuleUuid == null && !rule.getIsDefaultAsPrimitive()) {
                firstRuleUuid = rule.getUuid();
            }

            lastRuleUuid = rule.getUuid();
        }

        // scopeLabel is created only in createGroupRow, so that method must already have run or
        // this line throws. The enum name is lower-cased and then capitalised as the header text.
        scopeLabel.setHTML(Tools.capitalizeFirstLetter(groupEntry.getKey().name().toLowerCase()));
        if (groupEntry.getKey() == PolicyRule.PriorScope.GLOBAL_DEFAULT) {
            // The global default scope replaces the generated name with a fixed explanatory
            // header.
            scopeLabel.setHTML("Global default policies. &nbsp&nbsp&nbsp Non-editable defaults, override with your own policies.");
        }
    }

    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    public HandlerRegistration addGroupSelectedObserver(Observer<Boolean> observer) {
        return groupSelectedObservable.registerObserver(observer);
    }

    public HandlerRegistration addRuleSelected(Observer<Pair<String,Boolean>> observer) {
        return ruleSelectedObservable.registerObserver(observer);
    }

    public HandlerRegistration addStepperClickedObserver(Observer<IdAndBoolean> observer) {
        return stepperClickedObservable.registerObserver(observer);
    }

    public HandlerRegistration addExpandDetailsObserver(Observer<String> observer) {
        return expandDetailsObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
        return menuOpenObservable.registerObserver(observer);
    }

    public HandlerRegistration addPolicyMenuActionObserver(Observer<IdAndValue<MenuKey>> observer) {
        return policyMenuActionObservable.registerObserver(observer);
    }

    /**
     * Quietly ignores a null rule, and also a rule with no rendered entry.
     */
    public void setData(PolicyRule rule) {
        if(rule == null) return;

        // The count comes from the group's list size, not from ruleMap or the number of rendered
        // entries.
        groupSummaryLabel.setText("Policies: " + groupEntry.getValue().size());

        PolicyListEntry entry = entryMap.get(rule.getUuid());
        if (entry != null) {
            entry.setData(rule);
            // The two flags are false only at the boundaries. With [A(default), B, C], B gets
            // (false, true), C gets (true, false) and A gets (true, true).
            entry.setStepper(!rule.getUuid().equals(firstRuleUuid), !rule.getUuid().equals(lastRuleUuid));
        }
    }

    /**
     * Does nothing for a UUID with no rendered entry.
     */
    public void setItemSelected(String ruleUuid, boolean isSelected) {

        PolicyListEntry entry = entryMap.get(ruleUuid);

        if (entry != null) {
            PolicyRule rule = ruleMap.get(ruleUuid);
            entry.setSelected(isSelected);
        }

    }

    public void setDetails(PolicyRule rule, Set<String> expandedUuids) {
        if(rule == null) return;
        String uuid = rule.getUuid();
        PolicyListEntry entry = entryMap.get(uuid);
        if (entry == null) return;

        // Details are pushed to the entry only when it is expanded. A collapsed entry is just
        // closed and keeps whatever it showed before.
        if (expandedUuids.contains(uuid)) {
            entry.setExpanded(true);
            entry.setDetails(rule);
        } else {
            entry.setExpanded(false);
        }
    }

    public void setLatestLog(AuditEvent event, String ruleId) {
        PolicyListEntry entry = entryMap.get(ruleId);
        if (entry != null) {
            entry.setLatestLog(event);
        }
    }

    public void setGroupSelected(CheckboxState state) {
        // The checkbox is enabled only when PolicyUtils allows selection for this scope and the
        // user has FULL access. The state is applied even when the box is disabled.
        policyOptionsBox.enableSelectionBox(PolicyUtils.canBeSelected(isPolicyFilterData, false, groupEntry.getKey()) && hasSelectionAccess());
        policyOptionsBox.setSelectionBoxValue(state);
    }

    /**
     * A null argument falls back to the default line count. For example, with a default of 5, null
     * renders 5 rows and returns true, while 0 renders none and returns false. The return value
     * and the expand button both mean "at least one row shown".
     */
    public boolean setGroupPanelExpanded(@Nullable Integer numberOfLines) {
        int count = defaultLinesNumberToShow;

        if (numberOfLines != null) {
            count = numberOfLines;
        }

        super.setNumberOfEntriesToShow(count);
        super.renderDefinedNumberOfEntries(groupEntry.getValue(), count, true);

        policyOptionsBox.enableExpandButton(hasExpandAccess());
        policyOptionsBox.setExpandButtonValue(count > 0);

        return count > 0;
    }

    public int getDefaultLinesNumber() {
        return defaultLinesNumberToShow;
    }

    public String getGroupId() {
        return groupEntry.getKey().name();
    }

    public Collection<PolicyRule> getPolicies() {
        // Returns the HashMap's values view, whose order is unrelated to the rule list's order.
        return ruleMap.values();
    }

    @Override
    protected Widget createOptionsBox() {
        // Observers are attached only when the matching privilege holds, so a user without access
        // gets controls that publish nothing.
        policyOptionsBox = new OptionsBox();
        if (hasSelectionAccess()) {
            policyOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean selected) {
                    groupSelectedObservable.notifyObservers(selected);
                }
            });
        }
        if (hasExpandAccess()) {
            policyOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {

                @Override
                public void update(Boolean isExpandPressed) {
                    // Collapsing sets the count to 0 and expanding restores the default. The
                    // resulting count is then published on the inherited
                    // expandGroupPanelObservable.
                    if (!isExpandPressed) {
                        setNumberOfEntriesToShow(0);
                    } else {
                        setNumberOfEntriesToShow(defaultLinesNumberToShow);
                    }
                    expandGroupPanelObservable.notifyObservers(getNumberOfEntriesToShow());
                }
            });
        }
        return policyOptionsBox;
    }

    @Override
    protected Widget createGroupRow() {
        final GroupRow.Builder builder = new GroupRow.Builder();

        // A click on the group header is routed through the expand button, so the header and the
        // button toggle the same state.
        addGroupPanelClickedObserver(new Observer<Void>() {
            @Override
            public void update(Void ev) {
                policyOptionsBox.fireClickExpandButton();
            }
        });

        scopeLabel = new HTML();
        builder.addHeaderLabel(scopeLabel, null, 0, 16);

        groupSummaryLabel = new Label();
        builder.addDataContextLabel(groupSummaryLabel, 316, 0, 16);

        return builder.build();
    }

    @Override
    protected Widget renderEntry(final PolicyRule policyRule) {

        // Each anonymous observer below captures policyRule, so events from this entry always
        // carry this rule's UUID.
        final PolicyListEntry entry = new PolicyListEntry(isPolicyFilterData, userPrivileges);

        entry.addPolicySelected(new Observer<Boolean>() {
            @Override
            public void update(Boolean selected) {
                ruleSelectedObservable.notifyObservers(new Pair<String, Boolean>(policyRule.getUuid(), selected));
            }
        });

        entry.addStepperClickedObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean isUp) {
                stepperClickedObservable.notifyObservers(new IdAndBoolean(policyRule.getUuid(), isUp));
            }
        });

        entry.addExpandObserver(new Observer<Void>() {

            @Override
            public void update(Void ev) {
               expandDetailsObservable.notifyObservers(policyRule.getUuid());
            }
        });

        entry.addMenuActionObserver(new Observer<MenuKey>() {

            @Override
            public void update(MenuKey menuAction) {
                policyMenuActionObservable.notifyObservers(new IdAndValue<MenuKey>(
                    policyRule.getUuid(),
                    menuAction));
            }
        });

        entry.addMenuOpenObserver(new Observer<Boolean>() {
            @Override
            public void update(Boolean value) {
                menuOpenObservable.notifyObservers(value);
            }
        });

        entry.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
            @Override
            public void update(GoToTargetObserver.Target target) {
                goToTargetObservable.notifyObservers(target);
            }
        });

        // Registration here makes the entry reachable by setData, setItemSelected, setDetails and
        // setLatestLog. If a rule is re-rendered under the same UUID, the new entry replaces the
        // old one.
        entryMap.put(policyRule.getUuid(), entry);

        return entry;
    }

    @Override
    protected Widget createDetailsWidget() {
        return null;
    }

    private boolean hasExpandAccess() {
        // Expanding accepts FULL or READONLY access, while selection below passes only FULL.
        return userPrivileges.hasAccessToFeature(
            UserPrivileges.UiFeature.POLICY_RULES,
            UserPrivileges.AccessType.FULL,
            UserPrivileges.AccessType.READONLY);
    }

    private boolean hasSelectionAccess() {
        return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.POLICY_RULES, UserPrivileges.AccessType.FULL);
    }
}
