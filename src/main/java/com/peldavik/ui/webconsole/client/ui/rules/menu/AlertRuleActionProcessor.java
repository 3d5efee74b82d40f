/*
 * Turns a clicked alert-rule menu key and a set of selected rule uuids into a rule update.
 * setProcessor must supply the uuid-to-descriptor map before any action runs, because both
 * filtering and lookups read it. processAction keeps only uuids present in the map. ENABLE and
 * DISABLE then build a descriptor from the first remaining rule with the enabled flag set and
 * publish it to observers registered through addUpdateObserver. EDIT opens an edit dialog whose
 * own updates are forwarded to those same observers.
 */
package com.peldavik.ui.webconsole.client.ui.rules.menu;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.rules.dialog.EditRuleDialogBox;
import com.peldavik.ui.webconsole.client.ui.rules.menu.AlertRuleActionKeys.OperationTypeAlertRule;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor;

import java.util.Map;
import java.util.Set;

public class AlertRuleActionProcessor implements ActionProcessable {

  public interface WidgetMessages extends Messages {

    @DefaultMessage("Edit rule")
    @Description("Label for menu item")
    String edit();

    @DefaultMessage("Disable rule")
    @Description("Label for menu item")
    String disable();

    @DefaultMessage("Enable rule")
    @Description("Label for menu item")
    String enable();

  }

  /**
   * Labels for the three menu entries; GWT.create binds the interface to the current locale's
   * strings, falling back to the DefaultMessage texts.
   */
  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Single publisher shared by all three operations, so one observer receives enable, disable and
   * edit results alike.
   */
  private final Observable<RuleDescriptor> updateObservable = Observable.createObservable();
  /**
   * Assigned by setProcessor and read on every action; it is null until setProcessor has been
   * called.
   */
  private Map<String, RuleDescriptor> ruleMap;

  public HandlerRegistration addUpdateObserver(Observer<RuleDescriptor> observer) {
    return updateObservable.registerObserver(observer);
  }

  public void setProcessor(Map<String, RuleDescriptor> ruleMap) {
    this.ruleMap = ruleMap;
  }

  @Override
  public void processAction(MenuKey clickedOn, String selectedRule) {
    processAction(clickedOn, Sets.newHashSet(selectedRule));
  }

  @Override
  public void processAction(MenuKey clickedOn, Set<String> selectedRules) {
    // Keys that fail the Tools.isInEnum check are ignored. The lazy filtered view is copied into a
    // HashSet before dispatch, so it is evaluated against ruleMap at this point.
    if (Tools.isInEnum(clickedOn.getKey(), OperationTypeAlertRule.class)) {
      final OperationTypeAlertRule operationType =
          OperationTypeAlertRule.valueOf(clickedOn.getKey());
      processOperationTypeAlertRule(operationType,
          Sets.newHashSet(filterSelection(selectedRules, operationType)));
    }
  }

  /**
   * Needs at least one selected uuid that is present in ruleMap: each case reads only the first
   * element in HashSet iteration order, and an empty set makes iterator().next() throw
   * NoSuchElementException.
   */
  private void processOperationTypeAlertRule(OperationTypeAlertRule operationType,
      Set<String> selectedRules) {
    switch (operationType) {
      case ENABLE:
        // The published descriptor is built with enabled set to true; the map entry itself is not
        // replaced here.
        final RuleDescriptor enabledDescriptor =
        ruleMap.get(selectedRules.iterator().next()).toBuilder()
        .enabled(true).build();
        updateObservable.notifyObservers(enabledDescriptor);
        break;
      case DISABLE:
        final RuleDescriptor disabledDescriptor =
        ruleMap.get(selectedRules.iterator().next()).toBuilder()
        .enabled(false).build();
        updateObservable.notifyObservers(disabledDescriptor);
        break;
      case EDIT:
        // The dialog receives the stored descriptor; nothing is published until the dialog
        // notifies its own observers.
        final EditRuleDialogBox editRuleDialogBox =
            new EditRuleDialogBox(ruleMap.get(selectedRules.iterator().next()));
        editRuleDialogBox.addUpdateObserver(new Observer<RuleDescriptor>() {

          @Override
          public void update(RuleDescriptor object) {
            updateObservable.notifyObservers(object);
          }
        });
        break;
      default:
        // Reached only if a constant is added to OperationTypeAlertRule without a matching case
        // here.
        throw new IllegalStateException("Unknown alert rule operation type: " + operationType);
    }
  }

  /**
   * Returns a lazy Guava view that drops uuids with no descriptor in ruleMap; a null operation
   * type returns the input unchanged. Example: {r1, r9} with only r1 mapped yields r1.
   */
  private Iterable<String> filterSelection(Set<String> selectedRules,
      final OperationTypeAlertRule operationType) {
    if (operationType == null) {
      return selectedRules;
    }
    final Iterable<String> filteredRulesUuids =
        Iterables.filter(selectedRules, new Predicate<String>() {
          @Override
          public boolean apply(String ruleUuid) {
            final RuleDescriptor ruleDescriptor = ruleMap.get(ruleUuid);
            if (ruleDescriptor == null) {
              return false;
            }
            return true;
          }
        });
    return filteredRulesUuids;
  }
}
