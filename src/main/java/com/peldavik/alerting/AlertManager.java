/*
 * Keeps one ManagedAlert per rule in memory, mirrors each one to the AlertStore, and moves their
 * state along with rule results. Callers pass in the latest result set for a rule through
 * queueEntities, which only records it in two concurrent maps. updateAlerts then applies every
 * queued set to the matching alert, creating, persisting or deleting alerts as their state
 * changes. start() schedules an EvaluationTask built with this manager on a Timer. Every public
 * method that reads or changes the alerts map is synchronized on the manager. restoreAlerts
 * rebuilds the map from the store and opens a window in which queued results are discarded.
 */
package com.peldavik.alerting;

import com.peldavik.proto.AUTOMATION;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.proto.AUTOMATION.AlertConfiguration;
import com.peldavik.proto.AUTOMATION.AlertState;
import com.peldavik.proto.AUTOMATION.PersistentAlert;
import com.peldavik.proto.AUTOMATION.RuleDescriptor;
import com.peldavik.registry.database.accounting.RuleRepository;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

/**
 * The AlertManager collects rules evaluation results and
 * manages the alert state for entities in the result sets.
 * The results are queued for processing and handled in a
 * fixed timer loop.
 */
public class AlertManager {

    /**
     * Status sink keyed per rule as "ruleid=<rule>"; updateAlerts writes the state name of each
     * processed alert into it.
     */
    public static final ErrorEvent statusEndpoint = new ErrorEvent("/monitoring/alerts",
            "current states of all alerts");

    /** Period after server start during which no rule results are queued. */
    public static final TimeConstant initializeSilencePeriod =
            new TimeConstant("alertmanager.initializeSilencePeriod", 5, TimeUnit.MINUTES);

    /** Interval for updating alerts. */
    static final TimeConstant alertUpdateFrequency =
            new TimeConstant("alertmanager.alertUpdateFrequency", 31, TimeUnit.SECONDS);

    /**
     * Alerts keyed by alert identifier. This is a plain HashMap, so every access goes through a
     * synchronized method; restoreAlert is called only from restoreAlerts and reloadAlert, which
     * already hold the lock.
     */
    private final Map<String, ManagedAlert> alerts;

    /** Rule evaluation results queued for processing by the update loop. */
    private final Map<String, ImmutableList> pendingEntities;
    /**
     * Entity key prefix per rule, written together with pendingEntities in queueEntities. Both
     * maps are concurrent because queueEntities takes no lock.
     */
    private final Map<String, String> pendingEntityPrefixes;

    private final AlertStore alertStore;

    private final RuleRepository ruleRepository;

    private final AlertNotifier notifier;

    /**
     * Queue cut-off time in epoch millis. It stays zero until restoreAlerts sets it, so results
     * are accepted at once if restoreAlerts is never called.
     */
    private long initializedUntilMillis;

    private final Timer timer;

    public AlertManager(RuleRepository ruleRepository, AlertStore alertStore, AlertNotifier notifier) {
        this.ruleRepository = ruleRepository;
        this.alertStore = alertStore;
        this.notifier = notifier;

        this.alerts = Maps.newHashMap();
        this.pendingEntities = Maps.newConcurrentMap();
        this.pendingEntityPrefixes = Maps.newConcurrentMap();

        // A java.util.Timer runs its scheduled tasks on one background thread; shutdown cancels
        // it.
        timer = new Timer();
    }

    public void start() {
        // The first run comes after the five-minute silence period, then runs follow every 31
        // seconds. Timer.schedule with a period is fixed-delay, so each run is timed from the
        // actual start of the one before.
        timer.schedule(new EvaluationTask(this),
                initializeSilencePeriod.getInMs(),
                alertUpdateFrequency.getInMs());
    }

    public void shutdown() {
        timer.cancel();
    }

    public synchronized void restoreAlerts() {
        // Opens the discard window: results queued within the next silence period are dropped by
        // queueEntities.
        initializedUntilMillis = Clock.currentTimeMillis()
                + initializeSilencePeriod.getInMs();
        // The map is emptied first, so alerts no longer in the store also leave memory. It also
        // means restoreAlert's duplicate check only sees alerts restored during this pass.
        clearAlerts();

        final List<AUTOMATION.PersistentAlert> serializedAlerts = alertStore.getAllAlerts();
        for (AUTOMATION.PersistentAlert serializedAlert : serializedAlerts) {
            restoreAlert(serializedAlert);
        }
    }

    public synchronized void clearAlerts() {
        alerts.clear();
    }

    public synchronized void reloadAlert(String alertIdentifier) {
        final AUTOMATION.PersistentAlert serializedAlert = alertStore.getAlert(alertIdentifier);
        // A missing stored alert leaves the in-memory one untouched. Otherwise the old instance is
        // removed first, so that restoreAlert's same-rule check does not find it and delete the
        // just-reloaded identifier from the store.
        if (serializedAlert != null) {
            alerts.remove(alertIdentifier);
            restoreAlert(serializedAlert);
        }
    }

    public void queueEntities(String ruleIdentifier, String entityKeyPrefix,
            ImmutableList entities) {
        // Drop rule results that arrive during the initialization period
        if (Clock.currentTimeMillis() < initializedUntilMillis) return;

        // Example: with the cut-off at T + 300000 ms, a call at T + 120000 returns without
        // queuing. Only the newest result set per rule is kept, so a second call before the next
        // pass replaces the first. An empty list is stored as well, and it is what lets an
        // existing alert return to DORMANT.
        pendingEntities.put(ruleIdentifier, entities);
        pendingEntityPrefixes.put(ruleIdentifier, entityKeyPrefix);
    }

    /**
     * Fire a single-shot manual test alert given a rule identifier.
     *
     * @param ruleIdentifier rule to fire the alert for
     * @return alert instance, if one has been created
     */
    public synchronized ManagedAlert fireAlert(String ruleIdentifier, String alertIdentifier) {
        // Creates a FIRING alert whether or not the rule already has one; an equal alertIdentifier
        // replaces the map entry. Returns null when the rule is unknown or its alerting is
        // disabled.
        return persistAlertState(ruleIdentifier, alertIdentifier, AUTOMATION.AlertState.FIRING);
    }

    private synchronized ManagedAlert persistAlertState(String ruleIdentifier, String alertIdentifier,
            AUTOMATION.AlertState alertState) {
        // The instance is registered in the map before anything is stored, so a null return means
        // nothing was added.
        final ManagedAlert alert = createAlertInstance(ruleIdentifier, alertIdentifier);
        if (alert == null) {
            return null;
        }

        // Stores no silences. The instance in memory takes the stored state and timestamp.
        AUTOMATION.PersistentAlert personalizedAlert = AUTOMATION.PersistentAlert.newBuilder()
                .setAlertIdentifier(alertIdentifier)
                .setRuleIdentifier(ruleIdentifier)
                .setCurrentState(alertState)
                .setLatestStateSinceGlobalMillis(Clock.currentTimeMillis()).build();
        // Storing first and then restoring from the same record keeps memory and store equal: the
        // given state, the current timestamp, no signature and no silences.
        alertStore.storeAlert(alertIdentifier, personalizedAlert);
        alert.restoreState(personalizedAlert);
        return alert;
    }

    private synchronized ManagedAlert createAlertInstance(String ruleIdentifier, String alertIdentifier) {
        final AUTOMATION.RuleDescriptor ruleDescriptor =
                ruleRepository.getRuleDescriptor(ruleIdentifier);
        // An unknown rule is logged as an error; a rule whose alert configuration is disabled is
        // skipped without logging.
        if (ruleDescriptor == null) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "Rule %s for alert %s not found.",
                    ruleIdentifier, alertIdentifier);
            return null;
        }
        if (!ruleDescriptor.getAlertConfig().getEnabled()) {
            return null;
        }

        // The alert keeps this configuration until updateConfiguration replaces it.
        ManagedAlert alert = new ManagedAlert(ruleIdentifier, alertIdentifier,
                ruleDescriptor.getAlertConfig(), notifier);
        alerts.put(alertIdentifier, alert);
        return alert;
    }

    public synchronized void updateConfiguration(String alertIdentifier, AUTOMATION.AlertConfiguration alertConfig) {
        // findAlert also matches by rule identifier, so passing a rule identifier updates that
        // rule's alert.
        final ManagedAlert alert = findAlert(alertIdentifier);
        if (alert != null) {
            alert.updateConfiguration(alertConfig);
        }
    }

    /**
     * Silence all currently active managed alerts.
     */
    public synchronized void silenceAll(long silencedUntilTimestampS, String comment) {
        // Each alert gets an alert-wide silence (null entity), which also silences every current
        // entity, and is stored right away. A store failure is logged and the loop goes on with
        // the next alert.
        for (ManagedAlert alert : alerts.values()) {
            alert.silence(silencedUntilTimestampS, null, comment);
            try {
                alertStore.updateAlert(alert.toPersistentAlert());
            } catch (ErrorResponseException e) {
                Logging.logError(Logging.LEVEL_ERROR, this, e);
            }
        }
    }

    public synchronized void silenceEntity(String alertIdentifier, ImmutableMap<String, String> entity, String comment) {
        ManagedAlert alert = alerts.get(alertIdentifier);
        if (alert != null) {
            // A null or empty entity silences the whole alert and every current entity; otherwise
            // only the matching entity is silenced. Unknown identifiers are ignored.
            alert.silenceIndefinitely(entity, comment);
            try {
                alertStore.updateAlert(alert.toPersistentAlert());
            } catch (ErrorResponseException e) {
                Logging.logError(Logging.LEVEL_ERROR, this, e);
            }
        }
    }

    public synchronized void silenceEntityFor(String alertIdentifier, ImmutableMap<String, String> entity,
            long durationS, String comment) {
        ManagedAlert alert = alerts.get(alertIdentifier);
        if (alert != null) {
            // Now is converted to whole seconds before the duration is added. Example: at
            // 1,000,500 ms with 60 s the silence ends at 1060 s, and the half second is dropped.
            alert.silence(Clock.currentTimeMillis() / 1000 + durationS, entity, comment);
            try {
                alertStore.updateAlert(alert.toPersistentAlert());
            } catch (ErrorResponseException e) {
                Logging.logError(Logging.LEVEL_ERROR, this, e);
            }
        }
    }

    /**
     * Return a list of managed alert instances.
     *
     * @return currently managed alerts
     */
    public synchronized List<ManagedAlert> getAlerts() {
        // Returns a new list so callers can iterate without holding the lock; the ManagedAlert
        // objects themselves are shared.
        return Lists.newArrayList(alerts.values());
    }

    public synchronized void removeAlert(String alertIdentifier) {
        // Removes the alert from both memory and store, whether or not the identifier is present
        // in memory.
        alerts.remove(alertIdentifier);
        alertStore.deleteAlert(alertIdentifier);
    }

    /**
     * Matching on the rule identifier lets a rule identifier find its alert "<rule>.<millis>".
     * An exact alert identifier is matched as well.
     */
    private synchronized ManagedAlert findAlert(String alertIdentifier) {
        // Matches the managed alert with this identifier or belonging to this rule.
        for (Map.Entry<String, ManagedAlert> entry : alerts.entrySet()) {
            // The first match in HashMap iteration order is returned, whether it matched by key or
            // by rule. Example: findAlert("cpu") returns the alert stored as "cpu.1234".
            if (entry.getKey().equals(alertIdentifier)
                    || alertIdentifier.equals(entry.getValue().getRuleIdentifier())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public synchronized void updateAlerts() {
        try {
            // Entries stay in the queue after processing, so every pass applies again the most
            // recent result set of each rule seen so far.
            for (Map.Entry<String, ImmutableList> entry : pendingEntities.entrySet()) {
                String ruleIdentifier = entry.getKey();
                ImmutableList entities = entry.getValue();

                ManagedAlert alert = findAlert(ruleIdentifier);
                if (alert == null) {
                    // A rule with no alert and no results needs no work. With results, a new alert
                    // named "<rule>.<now millis>" is created and stored as DORMANT, for example
                    // "disk.5000" at 5000 ms.
                    if (entities.isEmpty()) {
                        continue;
                    }
                    alert = persistAlertState(ruleIdentifier, ruleIdentifier + "." + Clock.currentTimeMillis(),
                            AUTOMATION.AlertState.DORMANT);
                    if (alert == null) {
                        continue;
                    }
                }

                // Example: a new DORMANT alert given two entities moves to SIGNALLED, so modified
                // is true. The same set on the next pass leaves both state and signature
                // unchanged, and nothing is written.
                boolean modified = alert.update(pendingEntityPrefixes.get(ruleIdentifier), entities);

                // An alert that ends DORMANT, through empty results or a disabled configuration,
                // is deleted from store and map. The next non-empty result creates a new alert
                // with a new identifier.
                if (alert.getAlertState() == AUTOMATION.AlertState.DORMANT) {
                    alertStore.deleteAlert(alert.getAlertIdentifier());
                    boolean removed = alerts.remove(alert.getAlertIdentifier()) != null;
                    assert removed : alert.getAlertIdentifier();
                } else if (modified) {
                    // Only alerts whose state or entity signature changed are written back here.
                    alertStore.updateAlert(alert.toPersistentAlert());
                    assert alerts.containsKey(alert.getAlertIdentifier()) : alert.getAlertIdentifier();
                }
                // This is reported for every processed alert, including one just deleted as
                // DORMANT.
                statusEndpoint.set("ruleid=" + alert.getRuleIdentifier(), alert.getAlertState().toString());
            }
        } catch (ErrorResponseException e) {
            // A store error ends the whole pass, and the remaining rules wait for the next one.
            // Retryable errors are not logged; other errors are logged at info level.
            if (!ErrorClassifier.isRetryableException(e)) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "could not update alerts: %s", e);
            }
        } catch (Throwable t) {
            // Any other throwable is logged and swallowed, so it never reaches the caller.
            Logging.logError(Logging.LEVEL_ERROR, this, t);
        }
    }

    private void restoreAlert(AUTOMATION.PersistentAlert serializedAlert) {
        // Alerts stored as DORMANT are deleted instead of restored.
        if (serializedAlert.getCurrentState() == AUTOMATION.AlertState.DORMANT) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Deleted obsolete alert: " + serializedAlert.getAlertIdentifier());
            alertStore.deleteAlert(serializedAlert.getAlertIdentifier());
            return;
        }

        // Drop an alert that already exists for the same rule.
        for (String alertId : alerts.keySet()) {
            // Only the first in-memory alert for the same rule is removed, from both map and
            // store. Breaking right after removeAlert also means iteration does not go on over a
            // key set that was just modified.
            if (serializedAlert.getRuleIdentifier().equals(alerts.get(alertId).getRuleIdentifier())) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Dropping duplicate alert for rule %s, %s.",
                        serializedAlert.getRuleIdentifier(), serializedAlert.getAlertIdentifier());
                removeAlert(alertId);
                break;
            }
        }

        // A missing or disabled rule leaves the stored record in place and puts no alert in
        // memory.
        final ManagedAlert alert = createAlertInstance(serializedAlert.getRuleIdentifier(),
                serializedAlert.getAlertIdentifier());
        if (alert == null) {
            return;
        }
        // restoreState brings back state, timestamps, signature and silences; the entity list
        // stays unknown until the first update.
        alert.restoreState(serializedAlert);
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Recovered alert: " + serializedAlert.getAlertIdentifier() + " state "
                        + serializedAlert.getCurrentState());
    }
}
