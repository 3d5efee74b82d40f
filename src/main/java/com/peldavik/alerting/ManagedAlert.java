/*
 * Holds the state of one alert and computes its transitions among DORMANT, SIGNALLED, FIRING and
 * SILENCED; UNINITIALIZED is accepted as a starting value. update receives each rule result set
 * and asks computeState for the next state. computeState weighs whether entities exist, the
 * enabled flag, the hour and weekday restrictions, the alert delay and the alert-wide silence. On
 * a transition, update sends firing or resolved notifications through AlertNotifier, and it also
 * tracks a signature of the entity labels. Per-entity silences are SignalSilence entries matched
 * on the entity key prefix; silencing and configuration changes call reevaluate to apply the last
 * entity list again. toPersistentAlert and restoreState convert to and from the stored form.
 */
package com.peldavik.alerting;

import com.peldavik.proto.AUTOMATION;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.AUTOMATION.AlertConfiguration;
import com.peldavik.proto.AUTOMATION.AlertState;
import com.peldavik.proto.AUTOMATION.PersistentAlert;

import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A single alert in AlertManager.
 */
public class ManagedAlert {

    /** Interval at which actions are triggered. */
    static final TimeConstant actionTriggeringInterval =
            new TimeConstant("monitoring.alerts.actionTriggeringInterval", 2, TimeUnit.MINUTES);

    private final String alertIdentifier;

    private final String ruleIdentifier;

    private AUTOMATION.AlertConfiguration alertConfiguration;

    private AUTOMATION.AlertState alertState;

    /**
     * Epoch millis of the last state change; the alert delay and getSecondsInState are measured
     * from it.
     */
    private long latestStateSinceMillis;

    /**
     * XOR signature of the last entity labels. A change marks the alert as modified even without a
     * state change.
     */
    private int latestSignalSignature;

    /**
     * Last result set. It is null until the first update, and getEntities and getSilences treat
     * null as empty.
     */
    private ImmutableList<ImmutableMap<String, String>> affectedEntities;

    private List<SignalSilence> silences;

    /**
     * Labels prefix that identifies the entities: only the labels in entityKeyPrefix
     * are used to identify unique entities in the rule result set.
     */
    private String entityKeyPrefix;

    /**
     * Epoch millis until which the whole alert is silenced; 0 means not silenced, and
     * Long.MAX_VALUE means indefinitely.
     */
    private long silencedUntilMillis;

    private AlertNotifier alertNotifier;

    ManagedAlert(String ruleIdentifier, String alertIdentifier, AUTOMATION.AlertConfiguration alertConfiguration, AlertNotifier alertNotifier) {
        this.ruleIdentifier = ruleIdentifier;
        this.alertIdentifier = alertIdentifier;
        this.alertConfiguration = alertConfiguration;
        this.alertNotifier = alertNotifier;

        alertState = AUTOMATION.AlertState.DORMANT;
        silences = Lists.newArrayList();
        // New instances start DORMANT with the state clock set at creation. AlertManager
        // overwrites both through restoreState right after creating an instance.
        latestStateSinceMillis = Clock.currentTimeMillis();
    }

    /**
     * Configuration, entities and key prefix are not part of the stored form, so they keep their
     * current values.
     */
    public void restoreState(AUTOMATION.PersistentAlert serializedAlert) {
        this.alertState = serializedAlert.getCurrentState();
        latestStateSinceMillis = serializedAlert.getLatestStateSinceGlobalMillis();
        latestSignalSignature = serializedAlert.getLatestSignalSignature();
        silencedUntilMillis = serializedAlert.getSilencedUntilGlobalMillis();
        silences = SignalSilence.fromEntities(serializedAlert.getSilencedEntityList());
    }

    public AUTOMATION.PersistentAlert toPersistentAlert() {
        // This is checked only when assertions are enabled.
        assert !ruleIdentifier.isEmpty();
        return AUTOMATION.PersistentAlert.newBuilder()
                .setAlertIdentifier(alertIdentifier)
                .setRuleIdentifier(ruleIdentifier)
                .setCurrentState(alertState)
                .setLatestSignalSignature(latestSignalSignature)
                .setLatestStateSinceGlobalMillis(latestStateSinceMillis)
                .setSilencedUntilGlobalMillis(silencedUntilMillis)
                .addAllSilencedEntity(SignalSilence.toEntities(silences))
                .build();
    }

    /**
     * Re-evaluates the alert state with the last known entities.
     */
    public synchronized void reevaluate() {
        // Without a previous result set an empty list is used, which drives the state to DORMANT.
        // The boolean result is discarded; callers in AlertManager persist separately.
        if (affectedEntities != null) {
            this.update(entityKeyPrefix, affectedEntities);
        } else {
            this.update(entityKeyPrefix, ImmutableList.builder().build());
        }
    }

    /**
     * Update the alert state based on a result set from rule evaluation.
     *
     * @param affectedEntities rule result set
     *
     * @return true if alert state has changed
     */
    public synchronized boolean update(String entityKeyPrefix, ImmutableList affectedEntities) {
        // The next state is computed before any field changes, so computeState still sees the old
        // state and its start time.
        AUTOMATION.AlertState newAlertState = this.computeState(!affectedEntities.isEmpty());
        int newSignature = computeSignature(entityKeyPrefix, affectedEntities);
        final long currentTimeMs = Clock.currentTimeMillis();

        // These are filled only on the first call. That way a FIRING alert restored from the store
        // sends its resolved notification with the current entities rather than null. The key
        // prefix from the first call is kept from then on; later prefixes affect only that call's
        // signature.
        if (this.affectedEntities == null) {
            this.affectedEntities = affectedEntities;
        }
        if (this.entityKeyPrefix == null) {
            this.entityKeyPrefix = entityKeyPrefix;
        }

        if (newAlertState != alertState) {
            // Notifications are sent only around FIRING. Leaving it for DORMANT or SIGNALLED sends
            // a resolved notification with the previous entities, and entering it sends a firing
            // notification with the new ones. FIRING to SILENCED, and every other change, sends
            // nothing.
            if (alertState == AUTOMATION.AlertState.FIRING &&
                    (newAlertState == AUTOMATION.AlertState.DORMANT ||
                     newAlertState == AUTOMATION.AlertState.SIGNALLED)) {
                alertNotifier.sendResolvedNotification(
                        alertIdentifier, ruleIdentifier, this.affectedEntities);
            } else if (newAlertState == AUTOMATION.AlertState.FIRING) {
                alertNotifier.sendFiringNotification(
                        alertIdentifier, ruleIdentifier, affectedEntities, currentTimeMs);
            }
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Alert %s for rule %s changed state from %s to %s",
                    alertIdentifier, ruleIdentifier, alertState, newAlertState);
        }
        if (newSignature != latestSignalSignature) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Affected entities for alert %s rule %s changed to: %s",
                    alertIdentifier, ruleIdentifier, affectedEntities);
        }

        boolean hasChanged = false;

        // A state change restarts the state clock, so the alert delay counts from this pass.
        if (newAlertState != alertState) {
            latestStateSinceMillis = Clock.currentTimeMillis();
            alertState = newAlertState;
            hasChanged = true;
        }

        if (newSignature != latestSignalSignature) {
            latestSignalSignature = newSignature;
            hasChanged = true;
        }

        // The list is always replaced, so reevaluate and getEntities see the latest set even when
        // nothing changed.
        this.affectedEntities = affectedEntities;

        // Expired per-entity silences are dropped on every update.
        pruneSilences();
        return hasChanged;
    }

    /**
     * Compute a weak hash value based on entity labels.
     */
    private int computeSignature(String entityKeyPrefix, ImmutableList rulePropertiesSet) {
        // Example: entity {host=a, zone=x} with prefix "host" contributes only the hash of the
        // host entry. XOR makes the result independent of order. Two identical entries cancel out,
        // giving 0 just like an empty set.
        int signature = 0;
        for (Object properties : rulePropertiesSet) {
            // Each element must be an ImmutableMap of strings; any other type fails with
            // ClassCastException.
            for (Object el : ((ImmutableMap<String, String>) properties).entrySet()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) el;
                if (entry.getKey().startsWith(entityKeyPrefix)) {
                    signature = signature ^ entry.hashCode();
                }
            }
        }
        return signature;
    }

    AUTOMATION.AlertState computeState(boolean hasActiveEntities) {
        // No entities, or a disabled configuration, always gives DORMANT, whatever the current
        // state.
        if (!hasActiveEntities) {
            return AUTOMATION.AlertState.DORMANT;
        }

        if (!alertConfiguration.getEnabled()) {
            return AUTOMATION.AlertState.DORMANT;
        }

        AUTOMATION.AlertState newState = alertState;
        switch (alertState) {
            case UNINITIALIZED:
            case DORMANT:
                // First results only signal. Firing needs a later pass after the alert delay has
                // elapsed.
                newState = AUTOMATION.AlertState.SIGNALLED;
                break;
            case FIRING:
                // Outside the restricted hours or weekdays, a firing alert drops back to
                // SIGNALLED. A running alert-wide silence takes precedence and yields SILENCED.
                if (!isWithinRestrictTime()) {
                    // transition to signalled
                    newState = AUTOMATION.AlertState.SIGNALLED;
                }
                if (isSilenced()) {
                    newState = AUTOMATION.AlertState.SILENCED;
                }
                break;
            case SIGNALLED:
            case SILENCED:
                // Example: alertAfterSeconds is 60 and the alert was signalled at 0 s, with passes
                // 31 s apart. At 31 s it stays SIGNALLED; at 62 s it fires, or becomes SILENCED if
                // an alert-wide silence is still running.
                if (isWithinRestrictTime() && isAlertDelayElapsed()) {
                    if (isSilenced()) {
                        newState = AUTOMATION.AlertState.SILENCED;
                    } else {
                        newState = AUTOMATION.AlertState.FIRING;
                    }
                }
                break;
            default:
                // Other enum values reach this point and return the state unchanged.
                assert false;
        }
        return newState;
    }

    private void pruneSilences() {
        if (silences.isEmpty()) {
            return;
        }
        ListIterator<SignalSilence> it = silences.listIterator();
        while (it.hasNext()) {
            // Keeps only the entries whose isSilenced() returns true.
            if (!it.next().isSilenced()) {
                it.remove();
            }
        }
    }

    private boolean isSilenced() {
        // This covers the alert-wide silence only; per-entity silences do not change the alert
        // state.
        return silencedUntilMillis > Clock.currentTimeMillis();
    }

    private boolean isAlertDelayElapsed() {
        // Whole seconds in the current state are compared: with alertAfterSeconds 60, a state 59.9
        // s old still counts as 59.
        if (getSecondsInState() < alertConfiguration.getAlertAfterSeconds()) {
            return false;
        }
        return true;
    }

    private boolean isWithinRestrictTime() {
        // Date.getHours and getDay use the JVM's default time zone, and getDay counts Sunday as 0.
        // An empty hour or weekday list means no restriction. Example: hours [9, 10] at 14:00
        // return false.
        Date now = new Date(Clock.currentTimeMillis());
        if ((alertConfiguration.getRestrictTime().getRestrictToHoursCount() > 0) &&
            !alertConfiguration.getRestrictTime().getRestrictToHoursList().contains(now.getHours())) {
            return false;
        }
        if ((alertConfiguration.getRestrictTime().getRestrictToWeekdaysCount() > 0) &&
            !alertConfiguration.getRestrictTime().getRestrictToWeekdaysList().contains(now.getDay())) {
            return false;
        }
        return true;
    }

    public AUTOMATION.AlertState getAlertState() {
        return alertState;
    }

    public String getAlertIdentifier() {
        return alertIdentifier;
    }

    public String getRuleIdentifier() {
        return ruleIdentifier;
    }

    /**
     * @param silencedOnly if false includes silenced entities,
     *                     otherwise only active entities are returned
     */
    public synchronized ImmutableList getEntities(boolean silencedOnly) {
        if (affectedEntities == null) {
            return ImmutableList.builder().build();
        }
        // With no silences the stored list is returned as is. Otherwise, entities covered by an
        // active matching silence are left out.
        if (!silencedOnly || silences.isEmpty()) {
            return affectedEntities;
        }

        ImmutableList.Builder nonSilencedSet = ImmutableList.builder();
        for (ImmutableMap<String, String> entity : affectedEntities) {
            if (!isEntitySilenced(entity)) {
                nonSilencedSet.add(entity);
            }
        }
        return nonSilencedSet.build();
    }

    /**
     * Compose a list of silence entities for the alert based on the current
     * result set.
     *
     * @param activeOnly exclude silences that are no longer active
     *
     * @return list of silences
     */
    public synchronized List<SignalSilence> getSilences(boolean activeOnly) {
        if (affectedEntities == null) {
            return Lists.newArrayList();
        }
        List<SignalSilence> silencesList = Lists.newArrayList();
        for (ImmutableMap<String, String> e : affectedEntities) {
            // The first stored silence that matches the entity on the key prefix is used; entities
            // without one get a new SignalSilence that is not stored.
            SignalSilence silence = null;
            for (SignalSilence silenced : silences) {
                if (silenced.matches(entityKeyPrefix, e)) {
                    silence = silenced;
                    break;
                }
            }
            // With activeOnly, entities that already have a stored silence are skipped, so only
            // the new entries appear. Without it, every current entity appears once.
            if (!activeOnly || silence == null) {
                if (silence != null) {
                    silencesList.add(silence);
                } else {
                    silencesList.add(new SignalSilence(e));
                }
            }
        }
        return silencesList;
    }

    public long getSecondsInState() {
        // Integer division truncates: 61.9 s yields 61.
        return (Clock.currentTimeMillis() - latestStateSinceMillis) / 1000;
    }

    public long getStateSinceTimestampS() {
        return latestStateSinceMillis / 1000;
    }
    public long getSilencedUntilTimestampS() {
        return silencedUntilMillis / 1000;
    }

    public synchronized void silence(Long silencedUntilTimestampS, ImmutableMap<String, String> entity, String comment) {
        if (entity == null || entity.isEmpty()) {
            // Math.max keeps an alert-wide silence from being shortened. With 2,000,000 ms already
            // set, a request for 1500 s (1,500,000 ms) leaves it unchanged. Each current entity is
            // silenced too, with entries created as needed.
            silencedUntilMillis = Math.max(silencedUntilMillis, silencedUntilTimestampS * 1000);
            if (affectedEntities != null) {
                for (ImmutableMap e : affectedEntities) {
                    getOrCreateSilence(e).silenceUntil(silencedUntilTimestampS, comment);
                }
            }
        } else {
            getOrCreateSilence(entity).silenceUntil(silencedUntilTimestampS, comment);
        }
        // The state is recomputed at once, so a firing alert becomes SILENCED without waiting for
        // new results.
        reevaluate();
    }

    public synchronized void silenceIndefinitely(ImmutableMap<String, String> entity, String comment) {
        if (entity == null || entity.isEmpty()) {
            // Long.MAX_VALUE never expires; getSilencedUntilTimestampS then reports Long.MAX_VALUE
            // / 1000.
            silencedUntilMillis = Long.MAX_VALUE;
            if (affectedEntities != null) {
                for (ImmutableMap e : affectedEntities) {
                    getOrCreateSilence(e).silenceForever(comment);
                }
            }
        } else {
            getOrCreateSilence(entity).silenceForever(comment);
        }
        reevaluate();
    }

    private synchronized boolean isEntitySilenced(ImmutableMap<String, String> entity) {
        for (SignalSilence e : silences) {
            if (e.matches(entityKeyPrefix, entity)) {
                // The first matching entry decides the result, even if it has expired and a later
                // entry would match.
                return e.isSilenced();
            }
        }
        return false;
    }

    private synchronized SignalSilence getOrCreateSilence(ImmutableMap<String, String> entity) {
        for (SignalSilence e : silences) {
            // Matching uses the key prefix from the first update. Reusing the first match means an
            // entity never gets a second entry here.
            if (e.matches(entityKeyPrefix, entity)) {
                return e;
            }
        }
        SignalSilence silenceEntry = new SignalSilence(entity);
        silences.add(silenceEntry);
        return silenceEntry;
    }

    public void updateConfiguration(AUTOMATION.AlertConfiguration configuration) {
        this.alertConfiguration = configuration;
        // Disabling the configuration takes the alert to DORMANT during this call.
        reevaluate();
    }

    void setAlertState(AUTOMATION.AlertState newState) {
        // Sets the state without touching the timestamp or signature, and without sending
        // notifications.
        this.alertState = newState;
    }
}
