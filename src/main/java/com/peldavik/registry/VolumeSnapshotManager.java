/*
 * Creates periodic snapshots of filesystem volumes while the local registry is primary.
 * onPrimaryChanged starts or cancels a fixed-delay task that calls checkVolumes every five minutes
 * by default. Each check lists volumes from the local database and reads each volume's snapshot
 * policy. It then asks the volume's management service for its snapshots, and createSnapshotIfDue
 * makes a new one, with an audit event, when the latest is at least one interval old. After a
 * snapshot is created, the volume's snapshot configuration is written through volumeConfigStore.
 */
package com.peldavik.registry;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.rpc.RetryOptions;
import com.google.protobuf.ByteString;
import com.peldavik.systemstate.ReplicaLocator;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL.AuditEvent.SubjectType;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.MRCMANAGEMENT.CreateSnapshotRequest;
import com.peldavik.proto.MRCMANAGEMENT.ListSnapshotsRequest;
import com.peldavik.proto.MRCMANAGEMENT.VolumeSnapshot;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.registry.certificate.AuditLogService;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.accounting.PolicyView;
import com.peldavik.registry.database.accounting.VolumeConfigFactory;
import com.peldavik.registry.database.accounting.VolumeDatabase;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.util.IsoTimestamp;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VolumeSnapshotManager implements DatabaseListener {

    private final static TimeConstant snapshotCreationInterval = new TimeConstant(
            "registry.volumeSnapshotCreationInterval", 5, TimeUnit.MINUTES);
    private static final StringConstant snapshotNameFormat = new StringConstant(
            "registry.volumeSnapshotNameFormat", "yyyy-MM-dd'T'HHmmZ");
    /**
     * The name pattern is read only once, when the class is loaded. Snapshot names carry minute
     * resolution and a zone offset.
     */
    private static final DateTimeFormatter nameFormatter = DateTimeFormatter.ofPattern(
            (String) snapshotNameFormat.get());

    private final ScheduledExecutorService executor;
    private final ConnectionFactory connectionFactory;
    private final VolumeDatabase volumeDatabase;
    private final VolumeConfigFactory policyProvider;
    private final AuditLogService auditLogger;
    private final ReplicaLocator volumeConfigStore;
    /**
     * Written by onPrimaryChanged through startScheduling and shutdown. A cancelled future is kept
     * and then replaced on the next start.
     */
    private ScheduledFuture scheduledTask;

    public VolumeSnapshotManager(final ChannelFactory factory,
                                 ScheduledExecutorService executor,
                                 VolumeDatabase volumeDatabase,
                                 VolumeConfigFactory policyProvider,
                                 AuditLogService auditLogger,
                                 ReplicaLocator volumeConfigStore) {
        this.volumeDatabase = volumeDatabase;
        this.policyProvider = policyProvider;
        this.auditLogger = auditLogger;
        this.connectionFactory = new ConnectionFactory(factory);
        this.executor = executor;
        this.volumeConfigStore = volumeConfigStore;
    }

    @Override
    public void onPrimaryChanged(boolean master, DIRTYPES.DatabaseSequenceNumber sequenceNumber) {
        try {
            // Notifications may repeat; startScheduling ignores a start while a task is active.
            if (master) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Volume Snapshot Manager started");
                startScheduling();
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Volume Snapshot Manager stopped");
                // Losing mastership cancels the task, and a later onPrimaryChanged(true) schedules a
                // fresh one.
                shutdown();
            }
        } catch (Throwable t) {
            // Failures to start or stop are logged at info level and not passed back to the
            // caller.
            Logging.logMessage(Logging.LEVEL_INFO, this, "Error while %s Volume Snapshot Manager: %s",
                    master ? "starting" : "stopping", t);
        }
    }

    /**
     * Returns 0 for an empty list, which createSnapshotIfDue reads as "no snapshot yet".
     */
    private long latestSnapshotTimestamp(List<MRCMANAGEMENT.VolumeSnapshot> snapshots) {
        long latestTimestamp = 0;
        for (MRCMANAGEMENT.VolumeSnapshot snapshot : snapshots) {
            latestTimestamp = Math.max(snapshot.getCreatedAtTimestampMillis(), latestTimestamp);
        }
        return latestTimestamp;
    }

    /**
     * Takes now as a parameter so that one timestamp serves every volume in a check. A snapshot is
     * due when now >= latest + interval. With a 3600 s interval (3,600,000 ms) and the latest at
     * T, T + 3,599,999 is not due and T + 3,600,000 is. With latestSnapTs 0, any current clock
     * makes it due.
     */
    boolean createSnapshotIfDue(long now, long latestSnapTs,
                                long snapshotInterval, long lifetimeSeconds,
                                MRCMANAGEMENTServiceClient client,
                                String volumeUuid) {
        if (now >= latestSnapTs + snapshotInterval) {
            String snapshotName = IsoTimestamp.getIsoTimestamp(nameFormatter);

            // New snapshots are unpinned and carry the policy lifetime in seconds.
            client.createSnapshot(MRCMANAGEMENT.CreateSnapshotRequest.newBuilder()
                    .setVolumeUuid(volumeUuid)
                    .setComment("Created by snapshot creation policy")
                    .setName(snapshotName)
                    .setPinned(false)
                    .setSnapshotLifetimeSeconds(lifetimeSeconds)
                    .build());
            // The audit reason differs between a first snapshot and a later one. The later one
            // quotes the interval in seconds (interval / 1000) and the time of the previous
            // snapshot.
            auditLogger.recordEventAs(ByteString.copyFromUtf8("VolumeSnapshotManager"),
                    "Created new snapshot " + snapshotName + " on volume " + volumeUuid,
                    DIRDATAMODEL.AuditEvent.SubjectType.VOLUME, volumeUuid,
                    ByteString.copyFromUtf8(latestSnapTs == 0 ?
                            "Triggered by Volume Snapshot Manager because no snapshot has been " +
                                    "created yet." :
                            "Triggered by Volume Snapshot Manager because latest existing " +
                                    "snapshot was created at least " + snapshotInterval / 1000 +
                                    " seconds ago: " + IsoTimestamp.getIsoTimestamp(latestSnapTs)));
            return true;
        }
        return false;
    }

    final void checkVolumes() {
        final List<DIRDATAMODEL.FilesystemVolume> volumes;
        try {
            // If the volume list can't be read, the whole check is skipped until the next
            // scheduled run.
            volumes = volumeDatabase.listVolumes();
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Volume snapshot manager could not retrieve volume list from local registry " +
                            "database: %s", e.getMessage());
            return;
        }

        final long now = Clock.currentTimeMillis();
        for (DIRDATAMODEL.FilesystemVolume volume : volumes) {
            try {
                PolicyView policies = policyProvider.createPolicyView(volume);
                final int snapshotIntervalS =
                        policies.getSnapshotConfiguration().getSnapshotIntervalS();
                final int snapshotLifetimeS =
                        policies.getSnapshotConfiguration().getSnapshotLifetimeS();
                // A zero or negative interval or lifetime turns snapshots off for that volume.
                if (snapshotIntervalS <= 0 || snapshotLifetimeS <= 0) {
                    continue;
                }

                MRCMANAGEMENTServiceClient client = connectionFactory.getVolumeManagementClient(
                        "volume:" + volume.getUuid(),
                        RetryOptions.RetryBehavior.ONCE_PER_TARGET);

                // Snapshots are listed again on each check, and the latest creation time among
                // them decides. Multiplying by 1000L makes the product a long; in int arithmetic,
                // any interval above 2,147,483 seconds would overflow.
                if (createSnapshotIfDue(now,
                        latestSnapshotTimestamp(client.listSnapshots(
                                MRCMANAGEMENT.ListSnapshotsRequest.newBuilder()
                                        .setVolumeUuid(volume.getUuid())
                                        .build())
                                .getSnapshotList()),
                        snapshotIntervalS * 1000L,
                        snapshotLifetimeS,
                        client,
                        volume.getUuid())) {
                    // Only runs after a snapshot was actually created.
                    volumeConfigStore.update(volume.getUuid(), policies.getSnapshotConfiguration());
                }
            } catch (Exception e) { // also the PBRPCException (an IOException) the blocking client throws undeclared
                // Catching per volume keeps one failing volume from stopping the rest of the
                // check.
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Unable to manage snapshots for volume %s/%s: %s",
                        volume.getName(), volume.getUuid(), e);
            }
        }
    }

    private void startScheduling() {
        // A null or cancelled future means no task is active, so repeated primary notifications
        // don't stack tasks. With a fixed delay, the next check starts one interval after the
        // previous one finishes, so runs of one task never overlap.
        if (scheduledTask == null || scheduledTask.isCancelled()) {
            scheduledTask = executor.scheduleWithFixedDelay(
                    () -> checkVolumes(),
                    snapshotCreationInterval.getInMs(),
                    snapshotCreationInterval.getInMs(),
                    TimeUnit.MILLISECONDS);
        }
    }

    private void shutdown() {
        if (scheduledTask != null) {
            // cancel(true) interrupts a running check. The future is not cleared, so
            // startScheduling detects the cancellation through isCancelled.
            scheduledTask.cancel(true);
        }
    }

}
