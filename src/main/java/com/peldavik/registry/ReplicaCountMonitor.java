/*
 * Runs as a periodic task that counts how long the local registry, while it has local devices,
 * goes without seeing a remote primary, and publishes the replica set size as a gauge. start
 * schedules run at a fixed interval and shutdown cancels it. run updates the downtime counter and
 * the alertSent flag, which it shares with resetDowntime and sendDowntimeAlert. Once the counted
 * downtime reaches the alert threshold, one warning is logged per outage. If email alerts are
 * enabled, a mail also goes to each listed user with an address, using mail settings read from a
 * peer device's unreplicated database.
 */
package com.peldavik.registry;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.USERDATAMODEL;
import com.google.common.base.Strings;
import com.peldavik.common.MailSender;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.PeriodicScheduler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Gauge3;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.USERDATAMODEL.UserConfiguration;
import com.peldavik.registry.configuration.ConfigurationSource;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.ReplicaSetSource;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.accounting.SystemConfigDatabase;
import com.peldavik.registry.database.definition.DirectoryTables;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;

/*
 * Monitors the number of replicas currently in database that includes the local registry device. Sends an alert
 * if the local device could not communicate with other devices in a given period of time.
 */
public class ReplicaCountMonitor implements Runnable {

    /**
     * Default 30 s. It is used both as the scheduling period and as the amount added to
     * downtimeMillis per run, so the counter tracks elapsed time only as far as runs happen on
     * schedule.
     */
    static final TimeConstant PRIMARY_CHECK_INTERVAL =
        new TimeConstant("registry.primary_check_interval", 30L, TimeUnit.SECONDS);

    /**
     * Default 3 min. A value of 0 keeps start from scheduling anything, so neither the gauge nor
     * alerts are ever updated.
     */
    static final TimeConstant PRIMARY_DOWNTIME_TO_ALERT =
        new TimeConstant("registry.primary_downtime_to_alert", 3L, TimeUnit.MINUTES);

    /**
     * Off by default; when false, the alert is only logged.
     */
    static final BooleanConstant SEND_EMAIL_ALERT_ON_FAILED_PRIMARY_CHECK =
        new BooleanConstant("registry.send_email_alert_on_failed_primary_check", false);

    static final Gauge3 REPLICA_COUNT_METRIC =
        new Gauge3("/registry/replica_count", Metrics.MetricDescription.Unit.NO_UNIT,
                "Current number of registry replicas");

    private final Map<?, RegistryDevice> registryPeers;
    private final RegistryConfig registryConfig;
    private final ReplicaSetSource replicaDatabase;
    private final ReplicaStatus registryDatabase;
    private final PeriodicScheduler scheduler;
    private final MailSender mailSender;
    /**
     * Downtime counted in steps of PRIMARY_CHECK_INTERVAL, not measured from a clock.
     */
    private long downtimeMillis;
    /**
     * Keeps the alert to one per outage; cleared only by resetDowntime.
     */
    private boolean alertSent;
    /**
     * Null until start schedules the task, which is why shutdown checks for null.
     */
    private ScheduledFuture scheduledCheck;

    public ReplicaCountMonitor(
                               Map<?, RegistryDevice> registryPeers,
                               ReplicaStatus registryDatabase,
                               RegistryConfig registryConfig,
                               ReplicaSetSource replicaDatabase,
                               PeriodicScheduler scheduler,
                               MailSender mailSender) {
        this.registryPeers = registryPeers;
        this.registryDatabase = registryDatabase;
        this.registryConfig = registryConfig;
        this.replicaDatabase = replicaDatabase;
        this.scheduler = scheduler;
        this.mailSender = mailSender;
        this.downtimeMillis = 0;
    }

    @Override
    public void run() {
        // The downtime is reset while a remote primary is known or there is no local registry device.
        if (registryDatabase.hasRemotePrimary() || registryDatabase.getLocalDeviceIds().isEmpty()) {
            resetDowntime();
            try {
                ReplicaSet replicaSet = replicaDatabase.getReplicaSet();
                // Only this branch reports a real replica count; a null set or a lookup error
                // reports 0, as the no-primary branch does.
                if (replicaSet != null) {
                    REPLICA_COUNT_METRIC.set(replicaSet.size());
                } else {
                    REPLICA_COUNT_METRIC.set(0L);
                }
            } catch (ErrorResponseException e) {
                REPLICA_COUNT_METRIC.set(0L);
            }
        } else {
            // The threshold is checked before the increment. With the defaults, the counter reads
            // 0, 30000, ..., 180000 at the start of successive failing runs, so the alert goes out
            // on the seventh such run, six intervals (180 s) after the first.
            if (downtimeMillis >= PRIMARY_DOWNTIME_TO_ALERT.getInMs() && !alertSent) {
                sendDowntimeAlert();
                alertSent = true;
            }
            downtimeMillis += PRIMARY_CHECK_INTERVAL.getInMs();
            REPLICA_COUNT_METRIC.set(0L);
        }
    }

    public void start() {
        if (PRIMARY_DOWNTIME_TO_ALERT.getInMs() != 0) {
            // The interval is passed as both timing arguments, so checks repeat every
            // PRIMARY_CHECK_INTERVAL.
            scheduledCheck = this.scheduler.schedulePeriodic(
                                                             this,
                                                             PRIMARY_CHECK_INTERVAL.getInMs(),
                                                             PRIMARY_CHECK_INTERVAL.getInMs());
        }
    }

    public void shutdown() {
        if (scheduledCheck != null) {
            // cancel(true) allows a run in progress to be interrupted.
            scheduledCheck.cancel(true);
        }
    }

    void sendDowntimeAlert() {
        String serverName = registryConfig.getHostName();
        // Downtime is printed in whole seconds, e.g. 180000 ms becomes 180.
        String logMessage = "Registry devices " + registryDatabase.getLocalDeviceIds()
            + " on server " + serverName + " is online but could not communicate with other"
            + " replicas for at least " + (downtimeMillis / 1000) + " seconds.\n"
            + "If you recently received this message for other registry devices, YOUR CORVANA "
            + "CLUSTER MAY BE UNAVAILABLE!\n\n"
            + "Possible reasons are\n"
            + " - Network or firewall configuration issues: "
            + "Please make sure that all registry servers can communicate with each other via "
            + "their TCP and UDP ports.\n"
            + " - Clock drift: "
            + "Please check your NTP setup across all registry servers and make sure that system "
            + "clocks are properly synchronized.\n\n"
            + "For a deeper analysis of possible reasons, check your registry service log files on "
            + "server " + serverName + ".\n";

        Logging.logMessage(Logging.LEVEL_WARN, this, logMessage);

        // The warning above is logged regardless; everything below runs only when email alerts are
        // enabled.
        if (!SEND_EMAIL_ALERT_ON_FAILED_PRIMARY_CHECK.get()) {
            return;
        }

        String mailFooter = "\nThis message was sent from the Registry service on " + serverName + ".\n";
        String mailSubject = "[WARNING] Corvana Registry on server " + serverName
            + " unable to detect a primary Registry service";

        DatabaseSystemApi dbApi = null;
        try {
            // Tries peers in map iteration order and stops at the first that yields a database.
            // Each failure is logged and the next peer is tried. If all fail, dbApi stays null and
            // no mail is sent, though the finally block still runs.
            for (RegistryDevice device : registryPeers.values()) {
                try {
                    dbApi = device.createUnreplicatedDatabase();
                    break;
                } catch (ErrorResponseException e) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Could not retrieve mail configuration from %s", e);
                }
            }
            if (dbApi != null) {
                // The peer's store supplies the tables, and the configuration source combines
                // registryConfig with that store's system configuration table, which is where the
                // SMTP settings are read from.
                Database database = new Database(dbApi.getStore(), RegistryDevice.findRegistryDbName(dbApi));
                DirectoryTables directoryTables = new DirectoryTables(database, null);
                Table2 systemConfigTable = directoryTables.getTable(DIRDATAMODEL.TableHandle.SYSTEM_CONFIGURATION);
                ConfigurationSource configProvider = new ConfigurationSource(registryConfig);
                configProvider.setSystemConfigSource(new SystemConfigDatabase(systemConfigTable));

                Table2 userTable = directoryTables.getTable(DIRDATAMODEL.TableHandle.USERS);
                // The unchecked cast relies on the listing returning UserConfiguration entries.
                List<USERDATAMODEL.UserConfiguration> users = (List<USERDATAMODEL.UserConfiguration>) userTable
                        .listMatching(
                                new RetryTaskVisitor(this));
                for (USERDATAMODEL.UserConfiguration superuserEntry : users) {
                    String to = superuserEntry.getEmail();
                    // Users without an email address are skipped silently. Users with one are
                    // skipped with a warning when no SMTP configuration is available, so a missing
                    // mail setup never aborts the loop.
                    if (Strings.isNullOrEmpty(to) || configProvider.getSmtpConfiguration() == null) {
                        if (!Strings.isNullOrEmpty(to)) {
                            String msg = "Could not send message to superuser '%s' because of missing mail "
                                    + "configuration: mail='%s', SMTP config is %s.";
                            Logging.logMessage(Logging.LEVEL_WARN, this, msg,
                                    superuserEntry.getId(),
                                    to,
                                    (configProvider.getSmtpConfiguration() == null)
                                            ? "missing"
                                            : "present");
                        }
                        continue;
                    }

                    try {
                        mailSender.sendMail(
                                to,
                                mailSubject,
                                logMessage + mailFooter,
                                null,
                                null,
                                null,
                                null,
                                serverName,
                                configProvider.getSmtpConfiguration(),
                                null,
                                false);
                        Logging.logMessage(Logging.LEVEL_INFO, this, "Sent alert mail to user %s (email address: %s).",
                                   superuserEntry.getId(), to);
                    } catch (Exception e) { // sendMail throws MessagingException unchecked
                        Logging.logMessage(Logging.LEVEL_WARN, this, "could not send message to superuser %s: %s",
                                   superuserEntry.getId(), e);
                    }
                }
            }
        } catch (ErrorResponseException e) {
            // An ErrorResponseException while opening tables or listing users stops mailing
            // entirely; users already reached keep their mail.
            Logging.logMessage(Logging.LEVEL_WARN, this, "could not send message to superusers because of an internal error: %s", e);
        } finally {
            // Shuts the peer database down on every path, including failures, once one was opened;
            // an error during shutdown is only logged.
            if (dbApi != null) {
                try {
                    dbApi.shutdown();
                } catch (ErrorResponseException e) {
                    Logging.logError(Logging.LEVEL_ERROR, this, e);
                }
            }
        }
    }

    /**
     * Called by every run that sees a remote primary or no local device, so the next outage starts
     * counting from zero and may alert again.
     */
    void resetDowntime() {
        this.downtimeMillis = 0;
        this.alertSent = false;
    }
}
