/*
 * Keeps the set of alert rules, one AlertRule per rule identifier, each pairing a sensor instance
 * from the SensorRegistry with a severity and an alert configuration, and mirrors them in the
 * RuleRepository. Adding a rule takes one of two paths: a rule already stored is rebuilt from its
 * stored descriptor, so stored settings win over the caller's defaults, while a new one is built
 * from the defaults and stored at once. registerDefaultRules is meant to run once on an empty set,
 * reloadRule rebuilds a rule from the database after an update, and shutdown disposes every rule.
 * Every public method and loadRule are synchronized on the instance, so after construction the
 * rule map is only read or changed while that lock is held.
 */
package com.peldavik.alerting.rules;

import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.RPC;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.logging.sink.FileLogger;
import com.peldavik.foundation.pbrpc.ping.UdpServer;
import com.peldavik.alerting.AlertDefinitions;
import com.peldavik.alerting.AlertManager;
import com.peldavik.alerts2.HddEndOfLifeAlert;
import com.peldavik.alerts2.HighTemperatureRule;
import com.peldavik.alerts2.SensorInstance;
import com.peldavik.alerts2.SensorRegistry;
import com.peldavik.alerts2.SmartFailureRule;
import com.peldavik.proto.AUTOMATION.AlertConfiguration;
import com.peldavik.proto.AUTOMATION.RuleDescriptor;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.database.accounting.RuleRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/* Manages installed {@link com.peldavik.alerting.rules.AlertRule} instances.  */
public class AlertReporter {

    /**
     * Used as alertAfterSeconds, converted with getInS, by every default rule except the four that
     * pass 600 or 1800 seconds directly; it is built from the name "monitoring.defaultAlertAfter",
     * 60 and SECONDS.
     */
    public final static TimeConstant defaultAlertAfter = new TimeConstant("monitoring.defaultAlertAfter", 60L, TimeUnit.SECONDS);

    /**
     * One or more ASCII letters, digits, underscores, slashes or dots, matched against the whole
     * string: "device/too_full" and "db.bad_state" pass, while a space, a hyphen or an empty
     * string fail.
     */
    private static final String identifierPattern = "[0-9a-zA-Z_/.]+";

    /**
     * Creates the sensor instance behind each rule from a sensor identifier and its string
     * parameters.
     */
    private final SensorRegistry sensorFactory;
    /**
     * Persistent store of rule descriptors; when a rule is added, a stored descriptor takes
     * precedence over the defaults passed in.
     */
    private final RuleRepository ruleDatabase;
    /**
     * Raw TreeMap from rule identifier to AlertRule, so its values come out in identifier order;
     * it holds at most one rule per identifier, and addRule and loadRule throw on a second one.
     */
    private final Map rules;
    /**
     * Handed to every AlertRule this class constructs.
     */
    private final AlertManager alertEngine;

    /**
     * The map starts empty; the constructor neither reads the database nor creates sensors, which
     * addRule and registerDefaultRules do.
     */
    public AlertReporter(SensorRegistry sensorFactory, RuleRepository ruleDatabase, AlertManager alertEngine) {
        this.sensorFactory = sensorFactory;
        this.ruleDatabase = ruleDatabase;
        this.alertEngine = alertEngine;
        this.rules = new TreeMap();
    }

    /**
     * Disposes every registered rule and then empties the map, so getRule returns null until rules
     * are added again; the stored descriptors in the database are left untouched.
     */
    public synchronized void shutdown() {
        for (AlertRule alertRule : (Collection<AlertRule>) rules.values())
            alertRule.dispose();
        // Clearing after the loop rather than removing inside it avoids changing the TreeMap while
        // its values are being iterated.
        rules.clear();
    }

    /** Registers a rule: loads it from the database if stored there, otherwise creates and stores it with the given defaults. */
    public synchronized void addRule(boolean enabled, long alertAfterSeconds, String ruleIdentifier,
                                     String sensorIdentifier, List sensorParameters, AlertSeverity severity)
            throws ErrorResponseException {
        // These checks only run when Java assertions are enabled; without them a malformed
        // identifier reaches the sensor registry and the database unchecked.
        assert isValidIdentifier(sensorIdentifier): "Invalid sensord identifier: " + sensorIdentifier;
        assert isValidIdentifier(ruleIdentifier): "Invalid rule identifier: " + ruleIdentifier;
        // A stored rule takes precedence: its stored enabled flag, delay and parameters are used
        // and the enabled and alertAfterSeconds arguments are ignored, while sensorParameters only
        // replace the stored list when their count differs.
        if (ruleDatabase.containsRule(ruleIdentifier)) {
            loadRule(ruleIdentifier, sensorIdentifier, severity, sensorParameters);
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Loaded rule from database: %s", ruleIdentifier);
        } else {
            // Throwing here happens before any sensor is created, so both the map and the database
            // stay unchanged.
            if (rules.containsKey(ruleIdentifier))
                throw new IllegalArgumentException(ruleIdentifier + " already registered");
            // createInstance receives the caller's parameters as given; an exception from it
            // propagates before anything is registered or stored.
            SensorInstance sensorInstance = sensorFactory.createInstance(sensorIdentifier, sensorParameters);
            sensorInstance.setActive(true);
            // The int cast truncates alertAfterSeconds, so only values up to Integer.MAX_VALUE
            // keep their meaning; the 600 and 1800 used below fit easily.
            AlertRule alertRule = new AlertRule(
                    alertEngine, ruleIdentifier, sensorInstance, severity,
                    AUTOMATION.AlertConfiguration.newBuilder().
                            setEnabled(enabled).setAlertAfterSeconds((int) alertAfterSeconds).build());
            // The rule is registered and then its own descriptor becomes the stored record, so a
            // later addRule for this identifier takes the loadRule path instead.
            rules.put(ruleIdentifier, alertRule);
            ruleDatabase.storeRule(alertRule.toDescriptor());
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Initialized rule with defaults: %s", alertRule.getIdentifier());
        }
    }

    /**
     * Whole-string match against identifierPattern; only the assertions in addRule call it.
     */
    private boolean isValidIdentifier(String identifier) {
        return identifier.matches(identifierPattern);
    }

    /**
     * Reads the descriptor from the database and registers a rule built from it; the sensor is
     * created from the sensorIdentifier argument with the stored parameters, and the severity
     * comes from the caller rather than the database. A null sensorParameters keeps the stored
     * parameters unchanged, which reloadRule relies on. Java monitors are reentrant, so addRule
     * and reloadRule can call it while already holding the lock.
     */
    private synchronized void loadRule(String ruleIdentifier, String sensorIdentifier, AlertSeverity severity,
                                       List sensorParameters) {
        AUTOMATION.RuleDescriptor descriptor = ruleDatabase.getRuleDescriptor(ruleIdentifier);
        // Checked against the descriptor's identifier, which is also the key used by the put at
        // the end.
        if (rules.containsKey(descriptor.getRuleIdentifier()))
            throw new IllegalArgumentException(descriptor.getRuleIdentifier() + " already registered");
        // Only a change in count resets parameters: stored [A] meeting new defaults [A, B, C]
        // becomes [A, B, C] and is written back, whereas with one entry on each side the stored
        // value is kept even if it differs from the default, so edited values survive.
        if (sensorParameters != null &&
                sensorParameters.size() != descriptor.getSensor().getSensorParametersCount()) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Reset rule parameters of rule %s from %s to %s as parameter count has changed",
                    ruleIdentifier, descriptor.getSensor().getSensorParametersList(), sensorParameters);
            // Protobuf messages are immutable, so the parameter list is replaced by rebuilding the
            // sensor and the descriptor, and the local variable then refers to the new copy.
            descriptor = descriptor.toBuilder().setSensor(
                    descriptor.getSensor().toBuilder().clearSensorParameters().
                            addAllSensorParameters(sensorParameters)
            ).build();
            // Written back before the sensor is created, so the new parameters stay stored even if
            // createInstance then rejects them.
            ruleDatabase.storeRule(descriptor);
        }
        SensorInstance sensorInstance;
        try {
			sensorInstance = sensorFactory.createInstance(sensorIdentifier,
              descriptor.getSensor().getSensorParametersList());
            // The sensor is active only when the stored configuration marks the rule as enabled.
            sensorInstance.setActive(descriptor.getAlertConfig().getEnabled());
        } catch (IllegalArgumentException e) {
            // If createInstance throws IllegalArgumentException, it is logged with the rule
            // identifier and rethrown, and the rule is not added to the map.
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Error while loading rule %s: %s", ruleIdentifier, e);
            throw e;
        }
        // The stored alert configuration is passed through unchanged, so this rule's enabled flag
        // and delay are the database's values.
        AlertRule alertRule = new AlertRule(alertEngine, descriptor.getRuleIdentifier(),
                sensorInstance, severity, descriptor.getAlertConfig());
        rules.put(descriptor.getRuleIdentifier(), alertRule);
    }

    /**
     * Returns a new list in identifier order, so callers can iterate it without holding the lock
     * and later registrations don't change it; the AlertRule objects in it are the registered
     * ones, not copies.
     */
    public synchronized List getRules() {
        return new ArrayList(rules.values());
    }

    /**
     * Returns null for an identifier that is not registered, including after shutdown.
     */
    public synchronized AlertRule getRule(String ruleIdentifier) {
        return (AlertRule) rules.get(ruleIdentifier);
    }

    /**
     * Writes the rule's current state, as produced by toDescriptor, over its stored record. The
     * identifier must be registered: for an unknown one getRule returns null and toDescriptor then
     * throws NullPointerException.
     */
    public synchronized void persistRule(String ruleIdentifier) {
        AlertRule alertRule = getRule(ruleIdentifier);
        AUTOMATION.RuleDescriptor descriptor = alertRule.toDescriptor();
        ruleDatabase.storeRule(descriptor);
    }

    /**
     * Registers the built-in rule set in order, then passes this reporter to AlertDefinitions and
     * logs the final count. Each identifier may appear only once, since a second addRule for a
     * registered identifier throws IllegalArgumentException, either directly or from loadRule. For
     * rules already stored, every argument except the sensor identifier, the severity and a
     * parameter list of changed length is overridden by the database.
     */
    @SuppressWarnings("checkstyle:MethodLength")
    public synchronized void registerDefaultRules() throws ErrorResponseException {
        // Meant for a fresh reporter: with assertions enabled a second call fails here, and
        // without them the first addRule throws IllegalArgumentException instead.
        assert rules.size() == 0;
        // Parameters are passed as strings, with numeric ones formatted by Long.toString, and an
        // empty list means the sensor gets none; a stored rule keeps its own values unless the
        // number of parameters differs from the list given here.
        addRule(true, defaultAlertAfter.getInS(), "device/unavailable", "device.unavailable_for_too_long",
                Arrays.asList(Long.toString(600L)), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "db/bad_state", "db.bad_state", Collections.emptyList(), AlertSeverity.ERROR);
        addRule(true, defaultAlertAfter.getInS(), "db/device_space_emergency", "db.device_space_emergency", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "db/has_failed_checkpoints", "db.has_failed_checkpoints", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "device/too_full", "device.too_full", Arrays.asList(Long.toString(20000000000L)), AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "device/has_io_or_crc_errors", "device.crc_or_io_errors", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "device/has_stalled_io_requests", "device.stalled_io", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "device/db_has_stalled_io_requests", "db.io_stalled", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "device/short_reads", "device.short_reads", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "device/devices_without_smart_data", "device.devices_without_smart_data", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "volume/has_insufficient_redundancy", "volume.has_insufficient_replicas", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "volume/async_replication_has_unreachable_volumes", "async_replication.unreachable_volumes", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "volume/async_replication_failed_to_keep_up", "async_replication.failed_volumes", Collections.emptyList(), AlertSeverity.ERROR);
        addRule(true, defaultAlertAfter.getInS(), "volume/async_replication_stalled", "async_replication.stalled", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "client/corrupted_data_received", "client.corrupted_data_received", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "client/has_insufficient_capabilities", "client.fuse_capabilities", Collections.emptyList(), AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "client/has_timedout_requests", "client.has_timedout_requests", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "client/has_observed_inconsistent_filesize", "client.has_observed_inconsistent_filesize", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "client/has_lost_locks", "client.has_lost_locks", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "client/observed_concurrent_modification", "client.observed_concurrent_modification", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "client/has_observed_direct_or_sync_ec_writes", "client.has_observed_direct_or_sync_ec_writes", Collections.emptyList(), AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "client/has_observed_conflicting_ec_writes", "client.has_observed_conflicting_ec_writes", Collections.emptyList(), AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "client/cache_limit_reached", "client.has_reached_cache_limit", Collections.emptyList(), AlertSeverity.INFO);
        // This rule and the others passed false are created disabled; a rule already stored keeps
        // its stored enabled flag either way.
        addRule(false, defaultAlertAfter.getInS(), "client/old_version", "client.old_version", Arrays.asList("4.6 (b5586d07fc)"), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "registry/has_insufficient_redundancy", "registry.has_insufficient_replicas", Arrays.asList("3"), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "keystore/keystore_locked", "keystore.some_registry_replicas_locked", Collections.emptyList(), AlertSeverity.ERROR);
        addRule(true, defaultAlertAfter.getInS(), "configuration/invalid", "configuration.errors", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "registry/clock_out_of_sync", "registry.clock_out_of_sync", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "registry/no_recent_clock_sync_check", "registry.no_recent_clock_sync_check", Arrays.asList(Long.toString(300L)), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "service/clock_out_of_sync", "service.clock_out_of_sync", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "client/clock_out_of_sync", "client.clock_out_of_sync", Collections.emptyList(), AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "licensing/old_release", "licensing.old_release", Collections.emptyList(), AlertSeverity.ERROR);
        addRule(true, defaultAlertAfter.getInS(), "licensing/expires_soon", "license.expires_soon", Arrays.asList(Long.toString(1209600L)), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "volume/no_recent_scrub", "volume.no_scrub_for_too_long", Arrays.asList(Long.toString(2764800L)), AlertSeverity.WARNING);
        addRule(false, defaultAlertAfter.getInS(), "device/no_recent_cleanup", "device.no_cleanup_for_too_long", Arrays.asList(Long.toString(7776000L)), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "volume/has_no_primary", "volume.has_no_primary", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(false, defaultAlertAfter.getInS(), "volume/accounting_layout_outdated", "volume.accounting_layout_outdated", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "volume/has_too_many_checkpoint_scheduled", "volume.has_too_many_checkpoint_scheduled", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "volume/has_files_with_errors", "volume.has_files_with_errors", Collections.emptyList(), AlertSeverity.WARNING);
        // Thresholds read from other classes' constants are fixed into the descriptor when the
        // rule is first stored; later changes to those constants only reach a stored rule if its
        // parameter count changes.
        addRule(true, defaultAlertAfter.getInS(), "device/smart_disk_failure", "device.smart_indicates_failure",
                Arrays.asList(Long.toString(SmartFailureRule.INDICATORS_THRESHOLD.get())), AlertSeverity.WARNING);
        // Three values taken from the HighTemperatureRule constants in this order; since loadRule
        // compares only counts, reordering them would not reset a rule that is already stored.
        addRule(true, defaultAlertAfter.getInS(), "device/high_temperature", "device.high_temperature",
                Arrays.asList(Long.toString(HighTemperatureRule.MAX_HDD_TEMPERATURE_CELSIUS.get()),
                        Long.toString(HighTemperatureRule.MAX_SSD_TEMPERATURE_CELSIUS.get()),
                        Long.toString(HighTemperatureRule.MAX_NVME_TEMPERATURE_CELSIUS.get()))
                , AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "device/hdd_end_of_life", "device.hddReachesEndOfLife", Arrays.asList(Long.toString(HddEndOfLifeAlert.POWER_ON_HOURS_OLD.get())), AlertSeverity.WARNING);
        addRule(false, defaultAlertAfter.getInS(), "device/ethernet_packet_errors", "device.ethernet_packet_errors",
                Arrays.asList(Long.toString(0L)) , AlertSeverity.WARNING);
        addRule(false, defaultAlertAfter.getInS(), "registry/replicaset_differs_from_config", "registry.replicaset_differs_from_config",
                Collections.emptyList() , AlertSeverity.INFO);
        addRule(false, defaultAlertAfter.getInS(), "service/not_seen_for_long", "service.not_seen_for_long",
                Arrays.asList(Long.toString(3600L)) , AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "service/swap_space_enabled", "service.swap_space_enabled",
                Collections.emptyList() , AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "service/old_version", "service.old_version", Arrays.asList("4.6 (b5586d07fc)"), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "service/insufficient_free_space_for_logging", "service.free_space",
                Arrays.asList(Long.toString(FileLogger.capacityThreshold.get())), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "service/used_file_descriptors", "service.used_file_descriptors", Arrays.asList("80"), AlertSeverity.WARNING);
        // Passes 600 seconds directly, so this delay does not follow defaultAlertAfter; the same
        // holds for task/stalled with 1800 and both frequent_restarts rules with 600.
        addRule(true, 600L, "service/full_jvm_heap", "service.full_jvm_heap", Collections.emptyList(), AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "service/file_lock_limit", "service.file_lock_limit", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "task/failed", "task.failed_task", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, 1800L, "task/stalled", "task.stalled_task", Collections.emptyList(), AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "system/disk_usage", "misc.free_space", Arrays.asList(Long.toString(75L)), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "device/low_on_inodes", "device.low_inodes", Arrays.asList(Long.toString(10L)), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "quota/low_on_quota", "quota.low_on_quota", Collections.emptyList(), AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "quota/out_of_quota", "quota.out_of_quota", Collections.emptyList(), AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "quota/low_on_license_quota", "quota.low_on_license_quota", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "quota/license_quota_exceeded", "quota.out_of_license_quota", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "service/udp_send_buffer_size", "service.udp_send_buffer_size", Arrays.asList(Long.toString(UdpServer.MAX_SNDBUF_SIZE_BYTES.get())), AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "service/udp_receive_buffer_size", "service.udp_receive_buffer_size", Arrays.asList(Long.toString(UdpServer.MAX_RCVBUF_SIZE_BYTES.get())), AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "policies/auto_replicated_files_redundancy_hdd", "policies.auto_replicated_files_redundancy_hdd", Collections.emptyList(), AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "policies/auto_replicated_files_redundancy_ssd", "policies.auto_replicated_files_redundancy_ssd", Collections.emptyList(), AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "policies/auto_metadata_redundancy", "policies.auto_metadata_redundancy", Collections.emptyList(), AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "policies/rules_with_deprecated_presets", "policies.rules_with_deprecated_presets", Collections.emptyList(), AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "nfs_ha/virtual_ip_activation_errors", "nfsha.virtual_ip_activation_failed", Collections.emptyList(), AlertSeverity.ERROR);
        addRule(true, defaultAlertAfter.getInS(), "server/unsupported_cpu_model", "service.old_cpu_model", Collections.emptyList(), AlertSeverity.ERROR);
        addRule(true, defaultAlertAfter.getInS(), "server/unsupported_nic_model", "service.old_nic_model", Collections.emptyList(), AlertSeverity.ERROR);
        addRule(true, defaultAlertAfter.getInS(), "server/no_ntp_detected", "service.no_ntp_detected", Collections.emptyList(), AlertSeverity.ERROR);
        addRule(true, 600L, "service/frequent_restarts", "service.frequent_restart",
                Arrays.asList(Long.toString(60L)), AlertSeverity.ERROR);
        addRule(true, 600L, "client/frequent_restarts", "client.frequent_restart",
                Arrays.asList(Long.toString(60L)), AlertSeverity.ERROR);
        addRule(true, defaultAlertAfter.getInS(), "system/kernel_problem", "system.kernel_problem", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "service/differing_registry_address_configuration", "service.differing_registry_configuration", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "service/shared_secret_outdated", "service.shared_secret_outdated", Collections.emptyList(), AlertSeverity.ERROR);
        addRule(true, defaultAlertAfter.getInS(), "service/old_java_version", "service.old_java_version", Collections.emptyList(), AlertSeverity.INFO);
        addRule(true, defaultAlertAfter.getInS(), "external_location/location_down", "external_location.location_down", Collections.emptyList(), AlertSeverity.WARNING);
        addRule(true, defaultAlertAfter.getInS(), "external_location/wrong_credentials", "external_location.wrong_credentials", Collections.emptyList(), AlertSeverity.ERROR);

        // Runs only after the built-in rules are in the map and receives the sensor registry and
        // this reporter; the count logged below is taken after it returns.
        AlertDefinitions.registerAlerts(sensorFactory, this);

        Logging.logMessage(Logging.LEVEL_INFO, this, "Loaded %d alerting rules", rules.size());
    }

    /**
     * Rebuilds one registered rule from its database record after that record was updated. The
     * sensor identifier comes from the current rule's descriptor and the severity from the current
     * rule, because loadRule takes both from its caller.
     */
    public synchronized void reloadRule(String ruleIdentifier) throws ErrorResponseException {
        AlertRule alertRule = getRule(ruleIdentifier);
        if (alertRule == null)
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Rule " + ruleIdentifier + " unknown, can't reload");
        // Taken before disposal only to read the sensor identifier; configuration and parameters
        // are reread from the database by loadRule.
        AUTOMATION.RuleDescriptor descriptor = alertRule.toDescriptor();
        // Removal must come before loadRule, which throws if the identifier is still in the map;
        // if loadRule then fails, for example when createInstance throws IllegalArgumentException,
        // the old rule is already disposed and the identifier stays unregistered.
        rules.remove(ruleIdentifier);
        alertRule.dispose();
        // Passing null skips the parameter-count check, so the stored parameters are used exactly
        // as updated.
        loadRule(ruleIdentifier, descriptor.getSensor().getSensorIdentifier(), alertRule.getSeverity(), null);
        Logging.logMessage(Logging.LEVEL_INFO, this, "Reloaded rule %s from database after update", ruleIdentifier);
    }
}
