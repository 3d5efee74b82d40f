/*
 * One collapsible group in the rule list, holding the rule descriptors of a single group. Rules
 * are collected with addRule; setGroupPanelExpanded then renders up to a given number of them as
 * RuleListEntry widgets, and setData, setFiringRules and setDetails update only entries that were
 * rendered, looked up through entryMap. Events from each entry (expand, go-to-target, menu action,
 * menu open, silence alert) are re-published through this group's own observables, so listeners
 * register once per group. setData and setGroupPanelExpanded use the labels and options box
 * created in createGroupRow and createOptionsBox, so those hooks must have run first.
 */
package com.peldavik.ui.webconsole.client.ui.rules.group;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.rules.RuleListEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GroupingContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class RuleListGroupEntry extends GroupingContainer<RuleDescriptor> {

  public interface Resources extends ClientBundle {

    @ClientBundle.Source("../css/RuleListGroupEntry.css")
    Css css();

    interface Css extends CssResource {}
  }

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    CSS.ensureInjected();
  }

  private final Observable<String> expandedObservable = Observable.createObservable();
  private final Observable<Target> goToTargetObservable = Observable.createObservable();
  private final Observable<Boolean> menuOpenObservable = Observable.createObservable();
  private final Observable<IdAndValue<MenuKey>> ruleMenuActionObservable =
      Observable.createObservable();
  private final Observable<SilenceAlertRequest> silenceAlertObservable = Observable
      .createObservable();

  /**
   * Row count used when the group is expanded by the button or by setGroupPanelExpanded(null); a
   * count of 0 means collapsed.
   */
  private int defaultNumberOfRulesToShow;
  /**
   * Every stored rule keyed by identifier; a repeated identifier replaces the earlier descriptor.
   * Rendering and the summary count both read from here.
   */
  private Map<String, RuleDescriptor> ruleMap;
  private String groupId;
  private VolumeResolver volumeResolver;
  private TenantResolver tenantResolver;
  private ClientRepository clientRepository;
  private ServiceRepository serviceRepository;
  private ExternalStorageResolver externalStorageResolver;
  /**
   * Only rendered entries, filled in renderEntry; nothing in this class removes them.
   */
  private Map<String, RuleListEntry> entryMap;
  private Label ruleSubjectLabel;
  private Label groupSummaryLabel;
  private OptionsBox ruleOptionsBox;

  public RuleListGroupEntry(String groupId, int defaultNumberOfRulesToShow,
      NotificationBar notificationBar, VolumeResolver volumeResolver,
      TenantResolver tenantResolver, ClientRepository clientRepository,
      ServiceRepository serviceRepository, ExternalStorageResolver externalStorageResolver,
      UserPrivileges userPrivileges) {
    super(userPrivileges);
    this.groupId = groupId;
    this.volumeResolver = volumeResolver;
    this.tenantResolver = tenantResolver;
    this.clientRepository = clientRepository;
    this.serviceRepository = serviceRepository;
    this.externalStorageResolver = externalStorageResolver;
    this.defaultNumberOfRulesToShow = defaultNumberOfRulesToShow;
    ruleMap = new HashMap<String, RuleDescriptor>();
    entryMap = new HashMap<String, RuleListEntry>();
  }

  public HandlerRegistration addExpandObserver(Observer<String> expandObserver) {
    return expandedObservable.registerObserver(expandObserver);
  }

  public HandlerRegistration addGoToTargetObserver(Observer<Target> goToTargetObserver) {
    return goToTargetObservable.registerObserver(goToTargetObserver);
  }

  public HandlerRegistration addMenuOpenObserver(Observer<Boolean> menuOpenObserver) {
    return menuOpenObservable.registerObserver(menuOpenObserver);
  }

  public HandlerRegistration addRuleMenuActionObserver(
      Observer<IdAndValue<MenuKey>> ruleMenuActionObserver) {
    return ruleMenuActionObservable.registerObserver(ruleMenuActionObserver);
  }

  public HandlerRegistration addSilenceAlertObserver(Observer<SilenceAlertRequest> silenceAlertObserver) {
    return silenceAlertObservable.registerObserver(silenceAlertObserver);
  }

  @Override
  protected Widget createOptionsBox() {
    ruleOptionsBox = new OptionsBox();
    // Without full or read-only access no observer is attached, so toggling the button changes
    // nothing here.
    if (hasExpandAccess()) {
      ruleOptionsBox.addExpandButtonValueObserver(expand -> {
        // Collapsing sets the count to 0 and expanding restores the default; the new count is then
        // published on the inherited expandGroupPanelObservable.
        if (!expand) {
          setNumberOfEntriesToShow(0);
        } else {
          setNumberOfEntriesToShow(defaultNumberOfRulesToShow);
        }
        expandGroupPanelObservable.notifyObservers(getNumberOfEntriesToShow());
      });
    }
    return ruleOptionsBox;
  }

  /**
   * Stores the rule without rendering it; it appears only on the next setGroupPanelExpanded.
   */
  public void addRule(RuleDescriptor rule) {
    ruleMap.put(rule.getRuleIdentifier(), rule);
  }

  public void setData(final RuleDescriptor rule) {
    if (rule == null) {
      return;
    }
    String ruleIdentifier = rule.getRuleIdentifier();
    if (Strings.isNullOrEmpty(ruleIdentifier)) {
      return;
    }
    // The subject's enum name is lowercased and then capitalized, so a constant named FOO_BAR
    // would show as "Foo_bar".
    ruleSubjectLabel.setText(formatRuleSubject(rule.getRuleSubject().name().toLowerCase()));
    // Counts stored rules, not rendered ones, so a group showing 5 rows can read "Rules: 12".
    groupSummaryLabel.setText("Rules: " + ruleMap.size());
    // Rules that are stored but not rendered are not updated here.
    if (entryMap.containsKey(ruleIdentifier)) {
      entryMap.get(ruleIdentifier).setData(rule);
    }
  }

  public void setFiringRules(List<FiringRule> firingRuleList) {
    // Groups firing rules by rule identifier; HashMultimap keeps one copy of pairs that are equal.
    Multimap<String, FiringRule> rules = HashMultimap.create();
    for (FiringRule firingRule : firingRuleList) {
      rules.put(firingRule.getRuleIdentifier(), firingRule);
    }
    // Every entry is cleared first, so rules that have stopped firing lose their old state.
    for (RuleListEntry entry : entryMap.values()) {
      entry.clearFiringRules();
    }
    // Firing rules with no rendered entry in this group are ignored.
    for (String key : rules.keySet()) {
      RuleListEntry entry = entryMap.get(key);
      if (entry != null) {
        entry.setFiringRules(rules.get(key));
      }
    }
  }

  /**
   * expandedRuleIdentifiers must not be null, since contains is called on it whenever the rule has
   * an entry.
   */
  public void setDetails(RuleDescriptor rule, Set<String> expandedRuleIdentifiers) {
    if (rule == null) {
      return;
    }
    String ruleIdentifier = rule.getRuleIdentifier();
    RuleListEntry ruleListEntry = entryMap.get(ruleIdentifier);
    if (ruleListEntry == null) {
      return;
    }
    // Only expanded entries receive details; a collapsed entry is just collapsed and keeps
    // whatever it showed before.
    if (expandedRuleIdentifiers.contains(ruleIdentifier)) {
      ruleListEntry.setExpanded(true);
      ruleListEntry.setDetails(rule);
    } else {
      ruleListEntry.setExpanded(false);
    }
  }

  @Override
  protected Widget createGroupRow() {
    GroupRow.Builder rowBuilder = new GroupRow.Builder();
    // A click anywhere on the group panel is turned into a click on the expand button, so it runs
    // the same observer set up in createOptionsBox.
    addGroupPanelClickedObserver(empty -> {
      ruleOptionsBox.fireClickExpandButton();
    });
    ruleSubjectLabel = new Label();
    rowBuilder.addHeaderLabel(ruleSubjectLabel, 316, 0, 16);
    groupSummaryLabel = new Label();
    rowBuilder.addDataContextLabel(groupSummaryLabel, 316, 0, 16);
    return rowBuilder.build();
  }

  public boolean setGroupPanelExpanded(@Nullable Integer numberOfEntries) {
    // A null count falls back to the default. For example, with a default of 5, null shows 5 rows
    // and returns true, while 0 collapses the group and returns false.
    int entriesToShow = numberOfEntries == null ? defaultNumberOfRulesToShow : numberOfEntries;
    super.setNumberOfEntriesToShow(entriesToShow);
    // Renders from all stored rules in HashMap iteration order, which is not insertion order.
    super.renderDefinedNumberOfEntries(new ArrayList<>(ruleMap.values()), entriesToShow, true);
    // The button is enabled only with access, and its state mirrors whether any rows are shown.
    ruleOptionsBox.enableExpandButton(hasExpandAccess());
    ruleOptionsBox.setExpandButtonValue(entriesToShow > 0);
    return entriesToShow > 0;
  }

  @Override
  protected Widget createDetailsWidget() {
    // The group has no details panel, so this hook returns null.
    return null;
  }

  @Override
  protected Widget renderEntry(final RuleDescriptor data) {
    // A fresh entry is built for each render, and the lambdas capture data so that expand and menu
    // events carry this rule's identifier.
    RuleListEntry ruleListEntry = new RuleListEntry(userPrivileges, volumeResolver, tenantResolver,
        clientRepository, serviceRepository, externalStorageResolver);
    ruleListEntry.addExpandObserver(empty -> {
      expandedObservable.notifyObservers(data.getRuleIdentifier());
    });
    ruleListEntry.addGoToTargetObserver(target -> {
      goToTargetObservable.notifyObservers(target);
    });
    ruleListEntry.addMenuActionObserver(menuKey -> {
      ruleMenuActionObservable.notifyObservers(new IdAndValue<>(data.getRuleIdentifier(), menuKey));
    });
    ruleListEntry.addMenuOpenObserver(menuOpen -> menuOpenObservable.notifyObservers(menuOpen));
    ruleListEntry.addSilenceAlertObserver(silenceAlertRequest -> silenceAlertObservable.notifyObservers(silenceAlertRequest));
    // Replaces any earlier entry for the same identifier, so later updates reach the most recently
    // rendered widget.
    entryMap.put(data.getRuleIdentifier(), ruleListEntry);
    return ruleListEntry;
  }

  public int getDefaultLinesNumber() {
    return defaultNumberOfRulesToShow;
  }

  public String getGroupId() {
    return groupId;
  }

  private boolean hasExpandAccess() {
    // Either full or read-only access to alert rules allows expanding.
    return userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.ALERT_RULES,
        UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY);
  }

  private static String formatRuleSubject(String ruleSubject) {
    // Expects a non-empty string; an empty subject name would make substring(0, 1) throw.
    return ruleSubject.substring(0, 1).toUpperCase() + ruleSubject.substring(1);
  }

}
