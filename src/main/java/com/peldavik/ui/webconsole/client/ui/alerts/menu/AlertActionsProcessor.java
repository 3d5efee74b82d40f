/*
 * Turns alert menu actions into silence requests for observers. A menu key is checked against the
 * alert operation enum, and the chosen identifiers are narrowed to those present in the map
 * supplied through setProcessor. One SilenceAlertRequest per remaining alert is then published as
 * a single list. setProcessor must be called before any action is processed, since both the
 * filtering and the request building read that map.
 */
package com.peldavik.ui.webconsole.client.ui.alerts.menu;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AlertActionsProcessor implements ActionProcessable {

  public interface WidgetMessages extends Messages {

    @DefaultMessage("Acknowledge")
    @Description("Alert action button label")
    String acknowledge();

    @DefaultMessage("Silence {0}")
    @Description("Alert action button label")
    String silence(String alert);

    @DefaultMessage("for an hour")
    @Description("Alert action button label")
    String hour();

    @DefaultMessage("for a day")
    @Description("Alert action button label")
    String day();

    @DefaultMessage("for a week")
    @Description("Alert action button label")
    String week();
  }

  public static final WidgetMessages MESSAGES = GWT
      .create(WidgetMessages.class);

  private final Observable<List<SilenceAlertRequest>> silenceAlertObservable = Observable
      .createObservable();

  private Map<String, FiringRule> alertMap;

  public HandlerRegistration addSilenceAlertObserver(
      Observer<List<SilenceAlertRequest>> observer) {
    return silenceAlertObservable.registerObserver(observer);
  }

  public void setProcessor(Map<String, FiringRule> alertMap) {
    this.alertMap = alertMap;
  }

  /**
   * Wraps the one identifier into a set, so both overloads share the set-based path.
   */
  @Override
  public void processAction(MenuKey key, String identifier) {
    processAction(key, Sets.newHashSet(identifier));
  }

  @Override
  public void processAction(MenuKey key,
      Set<String> identifiers) {
    // Keys from other menus are ignored. The name check guards valueOf, which throws on a name
    // that is not an enum constant.
    if (Tools.isInEnum(key.getKey(),
        AlertActionKeys.OperationTypeAlert.class)) {
      processOperationTypeAlert(
          AlertActionKeys.OperationTypeAlert.valueOf(key.getKey()),
          Sets.newHashSet(filterSelection(identifiers)));
    }
  }

  private void processOperationTypeAlert(
      AlertActionKeys.OperationTypeAlert key, Set<String> identifiers) {
    // No case sets this for ACKNOWLEDGE, so acknowledge requests carry a null duration. The
    // silence keys give 3600, 86400 and 604800 seconds.
    Long silenceSeconds = null;
    switch (key) {
      case ONE_HOUR:
        silenceSeconds = TimeUnit.HOURS.toSeconds(1L);
        break;
      case ONE_DAY:
        silenceSeconds = TimeUnit.DAYS.toSeconds(1L);
        break;
      case ONE_WEEK:
        silenceSeconds = TimeUnit.DAYS.toSeconds(7L);
        break;
      default:
        break;
    }
    List<SilenceAlertRequest> requests = Lists.newArrayList();
    // Every identifier here passed filterSelection, so the map lookup finds a rule for it.
    for (String identifier : identifiers) {
      FiringRule rule = alertMap.get(identifier);
      requests
          .add(new SilenceAlertRequest.Builder()
              .alertIdentifier(rule.getAlertIdentifier())
              .silenceForS(silenceSeconds).rule(rule).build());
    }
    // Observers receive the list even when it is empty, for example when no selected identifier
    // had a rule in the map.
    silenceAlertObservable.notifyObservers(requests);
  }

  /**
   * Returns a lazy filtered view. processAction copies it into a HashSet, and the map is read for
   * each identifier during that copy.
   */
  private Iterable<String> filterSelection(Set<String> identifiers) {
    return Iterables.filter(identifiers, new Predicate<String>() {
      @Override
      public boolean apply(String identifier) {
        FiringRule rule = alertMap.get(identifier);
        if (rule == null) {
          // alert not found
          return false;
        }
        return true;
      }
    });
  }

}
