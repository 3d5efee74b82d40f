/*
 * Serves the replication RPCs that other replicas send to this device, and each handler first
 * restricts callers to services. Incoming log batches are checked against free disk space and
 * passed to the request context with a ReplicateCallback that replies later. LSN queries report
 * the current and acknowledged LSNs and can start a sync task with the sender. State queries
 * choose between logs and checkpoints and finish through GetStateCallback, while chunk and
 * checksum requests read from the checkpoint store. Stream requests mark a database read-only and
 * append or flush through the replication manager.
 */
package com.peldavik.db.replication;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.common.collect.Lists;
import com.google.protobuf.TextFormat;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.database.MetricKeys;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.checkpoint.Checkpoint;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseState;
import com.peldavik.database2.DatabaseSystem;
import com.peldavik.database2.IndexedDatabase;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.replica.LogStage;
import com.peldavik.b.f.replica.TransactionLogManager;
import com.peldavik.foundation.Checksums;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.LatencyMetric;
import com.peldavik.metrics.LatencyMetricInstance;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.DBDATAMODEL.Checksum;
import com.peldavik.proto.DBREPLICATION.CloseDatabaseStreamRequest;
import com.peldavik.proto.DBREPLICATION.GetChunkRequest;
import com.peldavik.proto.DBREPLICATION.GetChunkResponse;
import com.peldavik.proto.DBREPLICATION.GetLogSequenceNumberRequest;
import com.peldavik.proto.DBREPLICATION.GetLogSequenceNumberResponse;
import com.peldavik.proto.DBREPLICATION.GetStateRequest;
import com.peldavik.proto.DBREPLICATION.GetStateResponse;
import com.peldavik.proto.DBREPLICATION.GetStateResponse.CheckpointDescriptor;
import com.peldavik.proto.DBREPLICATION.ReplicateRequest;
import com.peldavik.proto.DBREPLICATION.SendReplicaSetRequest;
import com.peldavik.proto.DBREPLICATION.StreamDatabaseChangesRequest;
import com.peldavik.proto.DBREPLICATION.StreamDatabaseChangesResponse;
import com.peldavik.proto.DBREPLICATION.VerifyCheckpointChecksumRequest;
import com.peldavik.proto.DBREPLICATION.VerifyCheckpointChecksumResponse;
import com.peldavik.proto.DBREPLICATIONServiceSkeleton;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;
import lombok.SneakyThrows;

import java.util.Iterator;
import java.util.SortedSet;

/** Handles database replication requests from other replicas. */
public class ReplicationService extends DBREPLICATIONServiceSkeleton {
    /**
     * Applies incoming log entries and replica set updates; replicate and sendReplicaSet both pass
     * their work to it together with a callback that sends the reply.
     */
    private final RequestContext replicator;
    /**
     * Serves replica lookups, sync task creation, and the appending and flushing of stream logs.
     */
    private final ReplicationManager streamManager;
    private final BlockCache checkpointStore;
    private final DatabaseSystem databaseManager;
    /**
     * Reads log entries starting at either a log position or an LSN, and delivers the result to
     * GetStateCallback.
     */
    private final LogStage logReader;
    /**
     * Supplies the free disk space on the device and iterates the log sequence numbers stored for
     * each database.
     */
    private final TransactionLogManager deviceSpace;
    /**
     * Package-private so the callbacks can put the device in their log messages.
     */
    final DeviceId device;
    private final ReplicaFactory replicaFactory;
    
    /**
     * One latency instance per device; it times each replicate request until ReplicateCallback
     * stops it.
     */
    private final LatencyMetricInstance latencyTimer;

    public ReplicationService(DeviceId device, ReplicaFactory replicaFactory, RequestContext replicator,
            ReplicationManager streamManager, BlockCache checkpointStore, DatabaseSystem databaseManager, LogStage logReader,
            TransactionLogManager deviceSpace) {
        this.device = device;
        this.replicaFactory = replicaFactory;
        this.replicator = replicator;
        this.streamManager = streamManager;
        this.checkpointStore = checkpointStore;
        this.databaseManager = databaseManager;
        this.logReader = logReader;
        this.deviceSpace = deviceSpace;
        // The label is built from the numeric id, so a device string "007" is labelled "7".
        latencyTimer = backupProcessingLatency.instanceFor(
                DatabaseLogKeys.deviceLabels(Long.toString(device.getDeviceId())));
        // Read once here, so later changes to the setting do not affect this instance.
        requiredFreeBytes = Database.MIN_FREE_DISK_SPACE.get();
    }

    @Override
    public void replicate(DBREPLICATION.ReplicateRequest request, ReusableBuffer payload, RpcContext responder)
            throws ErrorResponseException {
        ServiceAccessControl.allowOnlyServices(responder);
        // Started after the access check, so rejected callers are not timed.
        HistogramTimer permit = latencyTimer.start();
        final String databaseName = request.getDatabaseName();
        
        // Fail early if we have insufficient disk space.
        long freeBytes = deviceSpace.getFreeDiskSpace();
        // The comparison is strict: with 1000 bytes required, 999 free fails and 1000 free passes.
        if (freeBytes < requiredFreeBytes) {
            String message = "Could not process update for database " + databaseName
                    + " from primary due to insufficient free space on device " + device + ":" + freeBytes
                    + " bytes left, " + requiredFreeBytes + " bytes required";
            Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) %s", device, message);
            // Thrown before the payload reaches the replicator, so nothing from this batch is
            // applied.
            throw new ErrorResponseException(RPC.ErrorType.STORAGE_ERROR, message);
        }
        
        // The sender UUID, the LSN range and the payload go to the replicator together, and
        // ReplicateCallback replies asynchronously once the entries are applied or fail.
        replicator.replicateLogEntries(databaseName, request.getSenderReplicaUuidBytes(),
                new LogSequenceNumber(request.getFirstLsn()), new LogSequenceNumber(request.getLastLsn()), payload,
                new ReplicateCallback(this, request, responder, permit));
    }

    /**
     * Returns latest processed LSN for a database
     */
    @Override
    public void getLogSequenceNumber(DBREPLICATION.GetLogSequenceNumberRequest request, RpcContext responder) {

        ServiceAccessControl.allowOnlyServices(responder);
        try {
            String databaseName = request.getDatabaseName();
            // An empty name gets the default response with every LSN field unset, and no database
            // lookup is done.
            if (databaseName.isEmpty()) {
                responder.sendResponse(DBREPLICATION.GetLogSequenceNumberResponse.getDefaultInstance(), null);

                return;
            }

            Database database = databaseManager.getEntry(databaseName);
            // PURGING asks the caller to retry, DELETED replies with only the deleted flag,
            // BAD_STATE is an IO error, and every other state goes on to report LSNs.
            switch (database.getState()) {
            case PURGING:
                // Thrown inside the try block, so the catch at the end turns it into an error
                // reply.
                throw new ErrorResponseException(RPC.ErrorType.RETRY,
                        "(d:" + device
                                + ") Could not get local LSN for database %s because it is currently being purged.",
                        database.getName());
            case DELETED:
                responder.sendResponse(
                        DBREPLICATION.GetLogSequenceNumberResponse.newBuilder().setDatabaseIsDeleted(true).build(),
                        null);
                return;

            case BAD_STATE:
                throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                        "Could not retrieve LSN for database %s because it is in state %s", databaseName,
                        database.getState());
            default:
                break;
            }

            // A request that both waits for an idle database and carries a sender LSN comes from a
            // primary reset. It is checked before the wait and before any sync task, so a
            // conflicting request neither blocks nor starts a sync.
            if (request.getWaitForIdleDatabase() && request.hasSenderLsn()) {
                ReplicaSetState db = streamManager.getReplica(databaseName);
                if (db != null && db.isLocal()) {
                    // A reset request from another primary while we hold the lease ourselves.
                    throw new ErrorResponseException(RPC.ErrorType.INVALID_STATE,
                            "(d:%s) getLogSequenceNumber from d:%s seems to be from primary reset,"
                                    + " but we are lease holder too."
                                    + " Two primaries, due to unsynchronized clocks?",
                            device, request.getSenderId());
                }
            }

            // The wait comes before the LSNs are read below, so the values reported reflect the
            // idle database.
            if (request.getWaitForIdleDatabase()) {
                // Wait until the database is idle before reporting its LSNs.
                database.getReplicaSetTracker().waitUntilIdle(null);
            }

            // A NOT_EXISTING database reports ZERO for both the current and the acknowledged
            // LSN.
            LogSequenceNumber localLsn = LogSequenceNumber.ZERO, newLsn = LogSequenceNumber.ZERO;
            // Other states report getLsn as the current LSN and getEndLsn as the last acknowledged
            // LSN.
            if (database.getState() != DatabaseState.NOT_EXISTING) {
                localLsn = database.getLsn();
                newLsn = database.getEndLsn();
            }

            // The sync task compares the local LSN with the sender's LSN, and targets a replica
            // built from the sender id.
            if (request.hasSenderLsn()) {
                // sync our database with the sender
                streamManager.createDatabaseSyncTask(database, localLsn, new LogSequenceNumber(request.getSenderLsn()),
                        replicaFactory.createReplica(request.getSenderId()), database.getReplicationState());
            }

            // The ungracefully-closed flag is true when the database has no replica set.
            DBREPLICATION.GetLogSequenceNumberResponse.Builder response = DBREPLICATION.GetLogSequenceNumberResponse
                    .newBuilder()
                    .setCurrentLsn(localLsn.toProto())
                    .setLastAcknowledgedLsn(newLsn.toProto())
                    .setUngracefullyClosedLocally(database != null ? !database.hasReplicaSet() : false);
            // The replica set is added only when the manager holds one for this database;
            // otherwise the field stays unset.
            if (streamManager.getReplicaSet(databaseName) != null) {
                response.setReplicaSet(streamManager.getReplicaSet(databaseName).toProto());
            }

            if (database != null) {
                IndexedDatabase indexes = database.getIndexes();
                if (indexes != null) {
                    // Each epoch field is set only when the database has indexes and that LSN is
                    // non-null.
                    LogSequenceNumber epochChangeLsn = indexes.getLatestEpochChangeLsn();
                    if (epochChangeLsn != null) {
                        response.setLatestEpochChangeLsn(epochChangeLsn.toProto());
                    }

                    LogSequenceNumber epochChangeLastLsnPrevEpoch = indexes
                            .getPreviousEpochLastLsn();
                    if (epochChangeLastLsnPrevEpoch != null) {
                        response.setLatestEpochChangeLastLsnFromPreviousEpoch(
                                epochChangeLastLsnPrevEpoch.toProto());
                    }
                }
            }
            

            responder.sendResponse(response.build(), null);
        } catch (ErrorResponseException e) {
            // Errors from the state checks, lookups and the lease conflict go back as an error
            // reply and do not propagate out of the handler.
            responder.sendErrorResponse(e.getErrorResponse());
            return;
        }
    }

    /**
     * Obtains all necessary logs and/or checkpoints to download a database.
     * {@inheritDoc}
     */

    @Override
    @SneakyThrows
    public void getState(DBREPLICATION.GetStateRequest request, RpcContext responder) {
        ServiceAccessControl.allowOnlyServices(responder);

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "(d:%s) invoked 'get_state' on server skeleton: %s", device,
                    request.toString());
        }

        String databaseName = request.getDatabaseName();
        // A missing database is answered with ENTITY_NOT_FOUND; this lookup can return null,
        // unlike the one in getLogSequenceNumber.
        Database database = (Database) databaseManager.findDatabase(databaseName);
        if (database == null) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                    "(d:%s) Database replica %s does not exist", device, databaseName);
        }

        // Only BAD_STATE and NOT_EXISTING are refused here; any other state goes on to a log read.
        if (database.getState() == DatabaseState.BAD_STATE || database.getState() == DatabaseState.NOT_EXISTING) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "(d:%s) Could not retrieve state for database %s because it is in state %s", device, databaseName,
                    database.getState());
        }

        // The builder is shared with the callback, so the checkpoint descriptors added below are
        // sent together with the log data that GetStateCallback delivers.
        DBREPLICATION.GetStateResponse.Builder responseBuilder = DBREPLICATION.GetStateResponse.newBuilder();
        Callback callback = new GetStateCallback(this, responseBuilder, responder);

        // A log position continues an earlier read directly, so no checkpoints are listed.
        if (request.hasLogPosition()) {
            logReader.read(databaseName, request.getLogPosition(), false, callback);
        } else {
            // The LSN is exclusive, so the first entry the caller needs is firstLsn.next().
            LogSequenceNumber firstLsn = new LogSequenceNumber(request.getFirstLsnExcl());
            // Starts as true, so without preferLogs the stored checkpoints are always listed.
            boolean mayMissLogEntries = true;

            if (request.getPreferLogs()) {
                Iterator<LogSequenceNumber> onDeviceLsn = deviceSpace.iterateLogSequences(databaseName, null);

                // Only the first log entry on the device is compared with the requested LSN.
                if (onDeviceLsn.hasNext()) {
                    // The logs suffice when the oldest entry on the device is at or before
                    // firstLsn.next(). For example, with a request after 10 and an oldest entry of
                    // 8, 8 is at most 11, so no checkpoints are listed.
                    if (onDeviceLsn.next().compareWith(firstLsn.next()) <= 0) {
                        mayMissLogEntries = false;
                    }
                }
            }

            // Every stored checkpoint is described; with no checkpoints the read still starts from
            // firstLsn.
            if (mayMissLogEntries) {
                SortedSet<Checkpoint> checkpoints = checkpointStore.getCheckpoints(databaseName);
                if (!checkpoints.isEmpty()) {
                    for (Checkpoint cp : checkpoints) {
                        responseBuilder.addCheckpoints(
                                DBREPLICATION.GetStateResponse.CheckpointDescriptor.newBuilder()
                                .setLsn(cp.getLsn().toProto())
                                .setHeader(cp.getHeader()).addAllFiles(cp.getSources()));
                    }

                    // Only the newest checkpoint decides. If it reaches firstLsn.next(), logs are
                    // read from its LSN instead; for example, a request after 10 with a newest
                    // checkpoint at 15 reads from 15, because 15 is at least 11.
                    Checkpoint handle = checkpoints.last();
                    if (handle.getLsn().compareWith(firstLsn.next()) >= 0) {
                        // Enough checkpoints exist
                        firstLsn = handle.getLsn();
                    }
                }
            }

            // The result goes to GetStateCallback, which sends the descriptors and the log data as
            // one response.
            logReader.read(databaseName, firstLsn, false, callback);
        }
    }

    /**
     * Obtains a chunk from a checkpoint.
     */

    @SneakyThrows
    @Override
    public void getChunk(DBREPLICATION.GetChunkRequest request, RpcContext responder) {
        ServiceAccessControl.allowOnlyServices(responder);

        // The checkpoint LSN is rebuilt from the epoch and sequence numbers in the request.
        ReusableBuffer data = checkpointStore.readChunk(request.getDatabaseName(),
                new LogSequenceNumber(request.getCheckpointLsn().getEpochNo(), request.getCheckpointLsn().getSequenceNo()),
                request.getHandle(), request.getNumber());
        // With assertions enabled, the buffer must be unread, since the CRC is computed over the
        // buffer as returned.
        assert data.position() == 0;
        int calculatedCrc = Checksums.crcOf(data);

        DBREPLICATION.GetChunkResponse response = DBREPLICATION.GetChunkResponse.newBuilder().setNumber(request.getNumber())
                .setCrc(calculatedCrc).build();
        // The chunk is sent as the payload, next to its number and CRC, so the receiver can check
        // the bytes it gets.
        responder.sendResponse(response, Lists.newArrayList(data));
    }

    /**
     * Triggered by the lease holder with new replica set info.
     * {@inheritDoc}
     */

    @Override
    public void sendReplicaSet(DBREPLICATION.SendReplicaSetRequest request, RpcContext responder) {
        ServiceAccessControl.allowOnlyServices(responder);
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "(d:%s) handling sendReplicaSet %s", device, request.toString());
        // Without a sender ID no replica can be built for the update, so an IO_ERROR reply is sent
        // and nothing is processed.
        if (!request.hasSenderId()) {
            responder.sendErrorResponse(ErrorResponses.getErrorResponse(RPC.ErrorType.IO_ERROR, "missing sender ID"));
            return;
        }

        // The new set comes from the request's replica UUIDs and version; the request LSN is
        // passed along as the last LSN.
        ReplicaSet replicaSet = new ReplicaSet(replicaFactory, request.getReplicaSet().getReplicaUuidsList(),
                request.getReplicaSetVersion());
        LogSequenceNumber lastLsn = new LogSequenceNumber(request.getLsn());
        // SendReplicaSetCallback sends the reply once the replicator has handled the update.
        replicator.processReplicaSetUpdate(replicaFactory.createReplica(request.getSenderId()),
                request.getDatabaseName(), replicaSet, lastLsn, new SendReplicaSetCallback(this, responder));
    }

    @SneakyThrows
    @Override
    public void verifyCheckpointChecksum(DBREPLICATION.VerifyCheckpointChecksumRequest request,
            RpcContext responder) {
        ServiceAccessControl.allowOnlyServices(responder);

        // Requests whose checksum has no 32-bit value are rejected as a bad argument.
        ErrorResponses.checkArgument(request.hasChecksum() && request.getChecksum().hasValue32Bit(),
                "Missing checksum: %s", request);

        LogSequenceNumber lsn = new LogSequenceNumber(request.getLsn());
        DBDATAMODEL.Checksum calculatedChecksum = checkpointStore
                .getCheckpointHeader(request.getDatabaseName(), lsn).getChecksum();

        // The local signature is read before the checks and compared with the request's signature
        // further down.
        long localSignature = checkpointStore.getCheckpointSignature(request.getDatabaseName(), lsn);
        // Three cases skip verification with a plain success reply: no local 32-bit checksum,
        // different checksum types, or different checkpoint signatures. Only when all three match
        // are the checksum values compared.
        if (calculatedChecksum == null || !calculatedChecksum.hasValue32Bit()) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) No checksum found for database checkpoint %s/%s, skipping verification.", device,
                    request.getDatabaseName(), lsn);
            responder.sendResponse(DBREPLICATION.VerifyCheckpointChecksumResponse.getDefaultInstance(), null);
            return;
        }

        if (request.getChecksum().getType() != calculatedChecksum.getType()) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Incompatible checksum types across replicas (primary:%s, local:%s)"
                            + " for database checkpoint %s/%s, skipping verification.",
                    device, request.getChecksum().getType(), calculatedChecksum.getType(), request.getDatabaseName(), lsn);
            responder.sendResponse(DBREPLICATION.VerifyCheckpointChecksumResponse.getDefaultInstance(), null);
            return;
        }

        if (request.getCheckpointSignature() != localSignature) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Checkpoint checksums are not comparable (primary:%s, local:%s)"
                            + " for database checkpoint %s/%s, skipping verification.",
                    device, request.getCheckpointSignature(), localSignature, request.getDatabaseName(), lsn);
            responder.sendResponse(DBREPLICATION.VerifyCheckpointChecksumResponse.getDefaultInstance(), null);
            return;
        }

        // The gauge is labelled by database name and device string.
        String[] timeSeriesKey = MetricKeys.databaseLabels(request.getDatabaseName(), device.toString());
        if (request.getChecksum().getValue32Bit() != calculatedChecksum.getValue32Bit()) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%s) Primary sent mismatching checksum for checkpoint %s of database %s,"
                            + " local checksum=%s, received checksum=%s."
                            + " The local database replica potentially diverges from the primary replica.",
                    device, lsn, request.getDatabaseName(), TextFormat.shortDebugString(calculatedChecksum),
                    TextFormat.shortDebugString(request.getChecksum()));
            // Set to 1 on a mismatch and back to 0 on a match; a skipped verification leaves the
            // value unchanged.
            inconsistentCheckpointCounter.set(timeSeriesKey, 1.0); // Error indicator.
            // The error reply lists both checksums, in the order primary then local.
            responder.sendErrorResponse(ErrorResponses.getErrorResponse(RPC.ErrorType.OBJECT_CHECKSUM_MISMATCH,
                    "Device %s has different checksum for checkpoint for checkpoint %s of database %s:"
                            + " primary=%s, here=%s.",
                    device, new LogSequenceNumber(request.getLsn()), request.getDatabaseName(),
                    TextFormat.shortDebugString(request.getChecksum()), TextFormat.shortDebugString(calculatedChecksum)));
        } else {
            inconsistentCheckpointCounter.set(timeSeriesKey, 0.0); // OK indicator.
            responder.sendResponse(DBREPLICATION.VerifyCheckpointChecksumResponse.getDefaultInstance(), null);
        }
    }

    @Override
    public void streamDatabaseChanges(DBREPLICATION.StreamDatabaseChangesRequest request,
            RpcContext context) {
        ServiceAccessControl.allowOnlyServices(context);
        
        // The database is set read-only before the stream append is registered. No reply is sent
        // from this method; the context goes to the stream manager.
        databaseManager.getAvailableDatabase(request.getDatabaseName()).setReadOnly(true);
        streamManager.appendLogEntry(request.getStreamId(), request.getDatabaseName(), context);
    }

    @Override
    public void closeDatabaseStream(DBREPLICATION.CloseDatabaseStreamRequest request, RpcContext context) {
        ServiceAccessControl.allowOnlyServices(context);

        // The flush call comes before the reply, so the caller gets the empty response only after
        // flushLog returns.
        streamManager.flushLog(request.getStreamId());

        context.sendResponse(DBREPLICATION.StreamDatabaseChangesResponse.getDefaultInstance(), null);
    }

    /**
     * Minimum free bytes that replicate requires, set once in the constructor.
     */
    private final long requiredFreeBytes;
    
    // Metrics
    // Backup-side metrics.
    private static final LatencyMetric backupProcessingLatency = new LatencyMetric("/db/replication/backup_processing_latency",
            "Processing latency of replication requests on the backup replica", LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);
    
    /**
     * Static and public, so all service instances share it; each database and device label holds
     * 1.0 after a mismatch or 0.0 after a match.
     */
    public static final Metric inconsistentCheckpointCounter = new Metric(
            "/db/replication/has_inconsistent_checkpoint", Metrics.MetricDescription.Unit.NO_UNIT,
            "Detected checkpoint inconsistencies");
}
