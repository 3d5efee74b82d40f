/*
 * Turns a list of firing rules into dashboard alert lines plus a status summary. setAlerts sorts
 * the rules by severity and counts them as silenced, acknowledged or active by severity. It
 * publishes that count to the report-counter observers and groups only the active rules by rule
 * identifier, building one FiringRuleNotification per group. Events from each notification are
 * forwarded outward through this widget's observables. The expandedAlerts set is shared between
 * the help-toggle callbacks and later setAlerts calls, so an expanded help text stays open across
 * refreshes.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.common.base.Joiner;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertFilter;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertsCounter;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.FiringRuleNotification;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DashboardAlerts extends Composite {
    /**
     * Built by GWT.create from the WidgetMessages interface below; the DefaultMessage texts apply
     * when no localized text is supplied.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Forwards navigation targets from every notification line, and also receives the target from
     * a click on the silenced/acknowledged label.
     */
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
    private final Observable<Boolean> menuOpenObservable = Observable.createObservable();
    /**
     * Receives one list per silence action, holding a request for every alert in the group that
     * was silenced.
     */
    private final Observable<List<SilenceAlertRequest>> silenceAlertObservable = Observable.createObservable();
    /**
     * Notified once per setAlerts call, before the widget content is rebuilt.
     */
    private final Observable<AlertsCounter> reportCounterObservable = Observable.createObservable();

    // derived ids of the alerts whose help text the user has expanded; kept across updates of the alert list
    private Set<String> expandedAlerts;

    private UserPrivileges userPrivileges;
    private VolumeResolver volumeResolver;
    private TenantResolver tenantResolver;
    private ClientRepository clientRepository;
    private ServiceRepository serviceRepository;
    private ExternalStorageResolver externalStorageResolver;

    private FlowPanel alertsContainer;
    private Label alertsLabel;

    /**
     * The collaborators are kept only to be handed unchanged to each FiringRuleNotification built
     * in setAlerts.
     */
    public DashboardAlerts(UserPrivileges userPrivileges, VolumeResolver volumeResolver,
                                   TenantResolver tenantResolver, ClientRepository clientRepository,
                                   ServiceRepository serviceRepository, ExternalStorageResolver externalStorageResolver) {
        this.userPrivileges = userPrivileges;
        this.volumeResolver = volumeResolver;
        this.tenantResolver = tenantResolver;
        this.clientRepository = clientRepository;
        this.serviceRepository = serviceRepository;
        this.externalStorageResolver = externalStorageResolver;

        expandedAlerts = new HashSet<>();

        alertsContainer = new FlowPanel();
        // The panel is created hidden, and setAlerts never changes its visibility.
        alertsContainer.setVisible(false);
        initWidget(alertsContainer);
    }

    /**
     * Each add method returns the registration from the matching observable, so a caller can
     * detach its observer later.
     */
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return this.goToTargetObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
        return this.menuOpenObservable.registerObserver(observer);
    }

    public HandlerRegistration addSilenceAlertObserver(Observer<List<SilenceAlertRequest>> observer) {
        return this.silenceAlertObservable.registerObserver(observer);
    }

    public HandlerRegistration addReportCounterObserver(Observer<AlertsCounter> observer) {
        return this.reportCounterObservable.registerObserver(observer);
    }

    /**
     * Rebuilds the whole widget from the given list on every call. The list is sorted in place, so
     * it must be mutable, and the caller sees the new order afterwards.
     */
    public void setAlerts(List<FiringRule> alerts) {
        // sort by severity first; alerts of equal severity keep their input order
        Collections.sort(alerts, new Comparator<FiringRule>() {
            @Override
            public int compare(FiringRule o1, FiringRule o2) {
                // Ascending ordinal, so severities come out in their enum declaration order; for
                // example, ordinals 0 and 2 give -2, which puts the first one ahead.
                return o1.getSeverity().ordinal() - o2.getSeverity().ordinal();
            }
        });

        AlertsCounter alertsCounter = new AlertsCounter();
        Map<String, List<FiringRule>> groupedAlerts = new LinkedHashMap<>();
        for (FiringRule firingRule : alerts) {
            // A positive silence timestamp marks the alert as not active, and Long.MAX_VALUE is
            // the marker for acknowledged. Such alerts are only counted: they are never grouped,
            // so they get no notification line.
            if (firingRule.getSilencedUntilTimestampInS() > 0) {
                if (firingRule.getSilencedUntilTimestampInS() == Long.MAX_VALUE) {
                    alertsCounter.incrementAcknowledgedAlert();
                } else {
                    alertsCounter.incrementSilencedAlert();
                }
            } else {
                switch (firingRule.getSeverity()) {
                    case ERROR: {
                        alertsCounter.incrementActiveErrorAlert();
                        break;
                    }
                    case WARNING: {
                        alertsCounter.incrementActiveWarnAlert();
                        break;
                    }
                    case INFO: {
                        alertsCounter.incrementActiveInfoAlert();
                        break;
                    }
                    // Any other severity aborts setAlerts before observers are notified or the
                    // container is cleared, so the previous display stays.
                    default: {
                        throw new IllegalStateException("Unknown severity: " + firingRule.getSeverity().name());
                    }
                }

                // The LinkedHashMap keeps rule identifiers in first-seen order, so groups follow
                // the severity of their first alert. Example: A/ERROR, B/WARNING, A/WARNING gives
                // A=[ERROR, WARNING], shown first, and then B=[WARNING].
                List<FiringRule> ruleGroup = groupedAlerts.get(firingRule.getRuleIdentifier());
                if (ruleGroup == null) {
                    ruleGroup = new ArrayList<>();
                    groupedAlerts.put(firingRule.getRuleIdentifier(), ruleGroup);
                }
                ruleGroup.add(firingRule);
            }
        }
        reportCounterObservable.notifyObservers(alertsCounter);

        // Removes the previous notifications and any previous status label before anything is
        // re-added.
        alertsContainer.clear();
        List<String> newExpandedAlerts = new ArrayList<>();
        for (Map.Entry<String, List<FiringRule>> entry : groupedAlerts.entrySet()) {
            final List<FiringRule> firingRules = entry.getValue();

            if (firingRules.isEmpty()) {
                continue;
            }

            // Thanks to the sort, the first element has the group's leading severity; it stands
            // for the whole group, and the group size is passed alongside as the count.
            final FiringRule firingRule = firingRules.get(0);

            // TODO InfoMode should be parameterized?
            final FiringRuleNotification firingRuleNotification = new FiringRuleNotification(userPrivileges,
                    volumeResolver, tenantResolver, clientRepository, serviceRepository, externalStorageResolver,
                    firingRule, firingRules.size(), FiringRuleNotification.InfoMode.AS_DASHBOARD_LINE);
            firingRuleNotification.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
                @Override
                public void update(GoToTargetObserver.Target target) {
                    goToTargetObservable.notifyObservers(target);
                }
            });
            firingRuleNotification.addMenuOpenObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean value) {
                    menuOpenObservable.notifyObservers(value);
                }
            });
            // The incoming request only supplies the duration. A request is rebuilt for every
            // alert in the group, so silencing a group of 3 emits one list of 3 requests with the
            // same silenceForS.
            firingRuleNotification.addSilenceAlertObserver(new Observer<SilenceAlertRequest>() {
                @Override
                public void update(SilenceAlertRequest silenceAlertRequest) {
                    List<SilenceAlertRequest> silenceAlertRequests = new ArrayList<>();
                    for (FiringRule firingRule : firingRules) {
                        silenceAlertRequests.add(new SilenceAlertRequest.Builder()
                                .alertIdentifier(firingRule.getAlertIdentifier())
                                .rule(firingRule)
                                .silenceForS(silenceAlertRequest.getSilenceForS())
                                .build());
                    }
                    silenceAlertObservable.notifyObservers(silenceAlertRequests);
                }
            });

            // The toggle updates the shared set at once, keyed by the derived id of the group's
            // representative alert, so the next setAlerts can restore the state.
            firingRuleNotification.addShowHelpObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean onOff) {
                    if (onOff) {
                        expandedAlerts.add(firingRule.getDerivedAlertId());
                    } else {
                        expandedAlerts.remove(firingRule.getDerivedAlertId());
                    }
                }
            });

            // Restores the expanded state from the previous call. Ids that are still shown are
            // collected so that ids of vanished alerts can be dropped below.
            boolean showHelp = expandedAlerts.contains(firingRule.getDerivedAlertId());
            firingRuleNotification.showHelpText(showHelp);
            if (showHelp) {
                newExpandedAlerts.add(firingRule.getDerivedAlertId());
            }

            alertsContainer.add(firingRuleNotification);
        }

        // keep only the expanded ids of alerts that are still shown
        expandedAlerts.clear();
        expandedAlerts.addAll(newExpandedAlerts);

        // The label is added after all notification lines. A click navigates to the alerts view
        // filtered by status: the STATUS prefix name, a colon, then the lower-cased SILENCED and
        // ACKNOWLEDGED names joined by a comma.
        if (alertsCounter.getSilencedAlerts() > 0 || alertsCounter.getAcknowledgedAlerts() > 0) {
            alertsLabel = new Label();
            alertsLabel.addStyleName(APPStyle.getCss().label14_21_R());
            alertsLabel.addStyleName(APPStyle.getCss().clickableLabel());
            alertsLabel.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(GoToTargetObserver.TargetType.ALERTS,
                            AlertFilter.Prefix.STATUS.name() + ":"
                                    + FiringRule.GroupByStatus.SILENCED.name().toLowerCase()
                                    + "," + FiringRule.GroupByStatus.ACKNOWLEDGED.name().toLowerCase()));
                }
            });
            alertsContainer.add(alertsLabel);
        }

        List<String> statusTexts = new ArrayList<>();
        if (alertsCounter.getSilencedAlerts() > 0) {
            statusTexts.add(MESSAGES.silenced(alertsCounter.getSilencedAlerts()));
        }
        if (alertsCounter.getAcknowledgedAlerts() > 0) {
            statusTexts.add(MESSAGES.acknowledged(alertsCounter.getAcknowledgedAlerts()));
        }
        if (!statusTexts.isEmpty()) {
            // statusTexts is non-empty only when the label block above has run, so alertsLabel
            // is never null here. Example: 2 silenced and 1 acknowledged reads "2 silenced, 1
            // acknowledged alerts".
            alertsLabel.setText(MESSAGES.alerts(Joiner.on(", ").join(statusTexts)));
        }
    }

    /**
     * Each {0} is replaced with the method argument; alerts wraps the comma-joined
     * silenced/acknowledged parts.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("{0} silenced")
        String silenced(int numAlerts);

        @DefaultMessage("{0} acknowledged")
        String acknowledged(int numAlerts);

        @DefaultMessage("{0} alerts")
        String alerts(String alertString);
    }
}
