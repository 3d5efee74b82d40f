/*
 * Drives one asynchronous mirror of a source volume's database onto a local database through a
 * small state machine. When no local database exists, start hands the subscription to the
 * checkpoint puller; otherwise it goes straight to LOCAL_DATABASE_READY. finishCheckpointPull
 * closes the pull path, and startLogStreaming then creates the AsyncReplicator and registers with
 * the change-stream manager. subscribe opens a change stream from the last source LSN, forwardLsn
 * moves the state to STREAM_STARTED, and processChanges feeds streamed buffers to the replicator.
 * handleStreamError decides whether to resubscribe. unsubscribe and terminate leave the
 * subscription in TERMINATED, and resetSubscription with true returns it from there to INITIAL.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.RPC;
import com.google.protobuf.TextFormat;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseState;
import com.peldavik.database2.DatabaseSystem;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.task.CancellableTask;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DBREPLICATION.CloseDatabaseStreamRequest;
import com.peldavik.proto.DBREPLICATION.CloseDatabaseStreamResponse;
import com.peldavik.proto.DBREPLICATION.StreamDatabaseChangesRequest;
import com.peldavik.proto.DBREPLICATION.StreamDatabaseChangesResponse;
import com.peldavik.proto.DBREPLICATIONServiceClient;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RpcChannel;

public class ReplicationSubscription {
    private static final String VOLUME_UUID_PREFIX = "volume-uuid=";
    private final String volumeName;
    private final String databaseName;
    /**
     * Key for the connected metric: the database name behind a fixed prefix, e.g.
     * "volume-uuid=orders".
     */
    private final String metricQualifier;

    /**
     * Built once by buildStreamId. It identifies the stream in RPC requests, the stream monitor
     * and log messages.
     */
    final String streamId;

    private final DatabaseSystem databaseManager;
    private final CheckpointPuller checkpointPuller;
    private final DbChangeStreamManager listener;
    private final ReplicationStateFetcher replicator;
    private final DatabaseStreamListener notifier;
    private final ReplicaFactory connector;
    private final MirrorTarget sourceVolume;
    private final CheckpointPolicy checkpointPolicy;
    private final StreamMonitor streamMonitor;
    private final CheckpointWriter checkpointWriter;
    /**
     * AbortFlag shared with the AsyncReplicator; resetAck cancels it.
     */
    private final CancellableTask ackHandler;
    /**
     * Null until startLogStreaming runs. getLastLsn, forwardLsn and processChanges dereference it.
     */
    private AsyncReplicator stream;
    /**
     * Volatile, so that readers such as isTerminated see transitions made on other threads.
     */
    private volatile StreamState state;
    private boolean terminateRequested;
    /**
     * Sequence handed out by nextSequence. It is reset to 0 by a checkpoint pull that had a source
     * LSN and by resetIfIdle.
     */
    private long lsnCounter;
    /**
     * Non-null only from subscribe until the next handleStreamError or unsubscribe. subscribe
     * asserts that it is null on entry.
     */
    private volatile DBREPLICATIONServiceClient serviceClient;
    /**
     * Text form of the device subscribed to, kept for the close request in unsubscribe.
     */
    volatile String targetDeviceIdText;

    public ReplicationSubscription(String volumeName,
                                   ReplicaFactory connector,
                                   String databaseName,
                                   CheckpointWriter checkpointWriter,
                                   MirrorTarget sourceVolume,
                                   DatabaseStreamListener notifier,
                                   CheckpointPolicy checkpointPolicy,
                                   DatabaseSystem databaseManager,
                                   CheckpointPuller checkpointPuller,
                                   DbChangeStreamManager listener,
                                   ReplicationStateFetcher replicator,
                                   StreamMonitor streamMonitor) {
        this.volumeName = volumeName;
        this.databaseName = databaseName;
        this.notifier = notifier;
        this.connector = connector;
        this.checkpointWriter = checkpointWriter;
        this.sourceVolume = sourceVolume;
        this.checkpointPolicy = checkpointPolicy;
        this.databaseManager = databaseManager;
        this.checkpointPuller = checkpointPuller;
        this.listener = listener;
        this.replicator = replicator;
        this.streamMonitor = streamMonitor;
        this.ackHandler = new AbortFlag();
        this.streamId = buildStreamId(volumeName, databaseName, sourceVolume);
        this.metricQualifier = VOLUME_UUID_PREFIX + databaseName;
        state = StreamState.INITIAL;
    }

    /**
     * Example: source volume UUID "src", volume "vol1" and database "orders" give
     * "mirror:src>d:vol1:orders".
     */
    static String buildStreamId(String volumeName, String targetDatabase, MirrorTarget sourceVolume) {
        return "mirror:" + sourceVolume.getVolumeUuid() + ">d:" + volumeName + ":" + targetDatabase;
    }

    public String getStreamId() {
        return streamId;
    }

    /**
     * Returns the source volume UUID, which the requests use as the source database name.
     */
    public String getSourceDatabaseName() {
        return sourceVolume.getVolumeUuid();
    }

    StreamState getState() {
        return state;
    }

    /**
     * Setting the current state again is a no-op and logs nothing. Only two entries are checked,
     * and only when assertions are enabled: PULLING_CHECKPOINT from INITIAL, and
     * LOCAL_DATABASE_READY from INITIAL or PULLING_CHECKPOINT.
     */
    private void setState(StreamState newState) {
        if (newState == state) {
            return;
        }
        switch (newState) {
            case PULLING_CHECKPOINT:
                assert this.state == StreamState.INITIAL:
                        "unexpected state transition: " + this.state +
                        " -> " + newState;
                break;
            case LOCAL_DATABASE_READY:
                assert this.state == StreamState.PULLING_CHECKPOINT ||
                        this.state == StreamState.INITIAL:
                        "unexpected state transition: " + this.state + " -> " +
                        newState;
                break;
            default:
                break;
        }

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) State transition for subscription %s: %s -> %s",
                volumeName, streamId, state, newState);
        state = newState;
    }

    /**
     * Returns false in PULLING_CHECKPOINT and INITIAL, and true in every other state.
     */
    public boolean isAwaitingCheckpoint() {
        switch (getState()) {
            case PULLING_CHECKPOINT:
            case INITIAL:
                return false;
            default:
                return true;
        }
    }

    /**
     * resetIfIdle must run before the switch to STREAM_STARTED, because it acts only while the
     * state is neither STREAM_STARTED nor TERMINATED. Swapping the two calls would skip the
     * counter reset and the idle record. In TERMINATED the state is left as it is, but the LSN is
     * still reported.
     */
    public void forwardLsn(LogSequenceNumber lsn) throws ErrorResponseException {
        if (state != StreamState.STREAM_STARTED && state != StreamState.TERMINATED) {
            resetIfIdle();
            setState(StreamState.STREAM_STARTED);
        }

        stream.reportSourceLsn(lsn);
    }

    /**
     * Queues a buffer of streamed changes on the replicator.
     *
     * @param buffer changes to process, or null to complete the callback immediately
     * @param callback completed once the changes are processed, or with an error
     */
    public void processChanges(ReusableBuffer buffer, Callback callback) {
        try {
            if (buffer == null) {
                callback.onSuccess(null);
            } else {
                // The parameter is cleared before the handoff, so the finally block does not free
                // a buffer that the replicator now holds.
                ReusableBuffer b = buffer;
                buffer = null;
                stream.queueLiveLogs(b, new ForwardingCallback(this, callback));
            }
        } finally {
            BufferPool.free(buffer);
        }
    }

    /**
     * Returns true when the caller should resubscribe, which happens for RETRY_OTHER_IMMEDIATELY
     * and for any unlisted error type. CANCELLED, ENTITY_NOT_FOUND, ENTITY_UNREADABLE and
     * QUEUE_FULL stop the subscription. ENTITY_NOT_FOUND and ENTITY_UNREADABLE also set the
     * connected metric to 0.
     */
    public boolean handleStreamError(RPC.RPCHeader.ErrorResponse response, boolean isSubscribe) {
        // Cleared first, so that a following subscribe passes its serviceClient == null assertion.
        serviceClient = null;
        switch (response.getErrorType()) {
            case CANCELLED:
                // do not resubscribe
                return false;
            case ENTITY_NOT_FOUND:
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "(d:%s) Source database for database %s was deleted. Received error: %s", volumeName, databaseName,
                        TextFormat.shortDebugString(response));
                streamMonitor.remove(streamId);
                DbChangeStreamManager.connectedMetric.set(getMetricQualifier(), 0.0);
                return false;
            case RETRY_OTHER_IMMEDIATELY:
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Remote server terminated subscription %s for %s: %s", volumeName, streamId, databaseName,
                        TextFormat.shortDebugString(response));
                return true;
            case ENTITY_UNREADABLE:
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "(d:%s) Remote has no database logs available for async. replicated database %s. Mirroring stopped, mirror needs to be recreated.",
                        volumeName, databaseName);
                databaseManager.recordAccess(databaseName);
                DbChangeStreamManager.connectedMetric.set(getMetricQualifier(), 0.0);
                return false;
            case QUEUE_FULL:
                return false;
            default:
                // isSubscribe only chooses the log level and wording; both paths return true.
                if (isSubscribe) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "(d:%s) Could not subscribe for update stream on source database %s for %s: %s", volumeName,
                            sourceVolume.getVolumeUuid(), databaseName, TextFormat.shortDebugString(response));
                } else {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this,
                            "(d:%s) Could not process asynchronous remote update %s: %s, resubscribing", volumeName, databaseName,
                            TextFormat.shortDebugString(response));
                }

                return true;
        }
    }

    /**
     * Dereferences stream, so it works only after startLogStreaming has run.
     */
    public LogSequenceNumber getLastLsn() {
        return stream.getSourceLsn();
    }

    // just provide delegates to collaborator
    public RpcChannel getChannel(long device) throws ErrorResponseException {
        return sourceVolume.getChannel(device);
    }

    public long getTargetDeviceId() throws ErrorResponseException {
        return sourceVolume.getTargetDeviceId();
    }

    /**
     * The source side is always reset. The state returns to INITIAL only when transitionState is
     * true and the current state is TERMINATED.
     */
    public void resetSubscription(boolean transitionState) {
        sourceVolume.reset();
        if (transitionState && state == StreamState.TERMINATED) {
            setState(StreamState.INITIAL);
        }
    }

    /**
     * Without a local database, the subscription waits in PULLING_CHECKPOINT for the puller. An
     * existing database must already be ACTIVE; it is then marked ready and starts streaming at
     * once.
     */
    public void start(CheckpointPuller checkpointPuller, DbChangeStreamManager m) {
        if (isTerminated()) {
            return;
        }

        Database handle = (Database) databaseManager.findDatabase(databaseName);
        if (handle == null) {
            setState(StreamState.PULLING_CHECKPOINT);
            checkpointPuller.startPull(this);
        } else {
            assert handle.getState() == DatabaseState.ACTIVE : handle.getState();

            checkpointPolicy.prepare();
            setState(StreamState.LOCAL_DATABASE_READY);

            streamMonitor.markReady();
            startLogStreaming();
        }
    }

    /**
     * Must be called in PULLING_CHECKPOINT. A non-null sourceLsn flushes pending checkpoint
     * writes, restarts the sequence counter and prepares the policy. A null sourceLsn, which the
     * log text ties to a source that has no checkpoint yet, writes through the checkpoint writer
     * instead. Both paths end in LOCAL_DATABASE_READY and log streaming.
     */
    public void finishCheckpointPull(LogSequenceNumber sourceLsn) throws ErrorResponseException {
        assert getState() == StreamState.PULLING_CHECKPOINT;

        if (sourceLsn != null) {
            checkpointWriter.flush();
            resetLsnCounter();
            checkpointPolicy.prepare();
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) No checkpoint preprocessing necessary for subscription %s, because the source volume has not been checkpointed yet",
                    volumeName, getStreamId());

            checkpointWriter.write(databaseManager);
        }

        setState(StreamState.LOCAL_DATABASE_READY);
        streamMonitor.markReady();

        startLogStreaming();
    }

    private void startLogStreaming() {
        assert getState() == StreamState.LOCAL_DATABASE_READY;

        // The subscription can be terminated while the pull runs. In that case the replicator is
        // never created and stream stays null.
        if (isTerminated()) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%s) Checkpoint pull complete for subscription %s, but stopping further mirroring because subscription is already terminated.",
                    volumeName, getStreamId());
            return;
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Mirror volume database ready for subscription %s, switching to log streaming",
                volumeName, getStreamId());
        Database handle = (Database) databaseManager.getDatabase(databaseName);
        assert handle != null && handle.getState() == DatabaseState.ACTIVE : handle;

        // Created before registering with the listener, so later stream callbacks find it set.
        stream = new AsyncReplicator(this, handle,
                notifier, replicator, ackHandler, connector, checkpointPuller.getRpcClient());

        listener.subscribe(this);
    }


    public void terminate() {
        // Computed before setState, because afterwards the state is always TERMINATED. It is true
        // only when termination was requested while the state was LOCAL_DATABASE_READY.
        boolean aborted = terminateRequested && state == StreamState.LOCAL_DATABASE_READY;
        checkpointPuller.terminatePull(getDatabaseName());
        setState(StreamState.TERMINATED);
        streamMonitor.finish(streamId, aborted);

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Subscription %s terminated.", streamId);
    }

    public boolean isTerminated() {
        return state == StreamState.TERMINATED;
    }

    public boolean isStreamStarted() {
        return state == StreamState.STREAM_STARTED;
    }

    public void setTerminateRequested(boolean b) {
        terminateRequested = b;
    }

    public void resetAck() {
        // Cancels the shared AbortFlag with a null reason.
        ackHandler.cancel(null);
    }

    public void subscribe(String volumeName, RPC.RPCHeader.ErrorResponse resubscribeCause, ResponseCallback control) throws ErrorResponseException {
        assert serviceClient == null;

        // Brings a terminated subscription back to INITIAL and resets the source before the target
        // device is looked up.
        resetSubscription(true);

        long targetDeviceId = getTargetDeviceId();
        targetDeviceIdText = Long.toString(targetDeviceId);
        serviceClient = new DBREPLICATIONServiceClient(
                sourceVolume.getChannel(targetDeviceId));

        String db = sourceVolume.getVolumeUuid();

        if (resubscribeCause == null) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Subscribing for transactions on source database %s (d:%s) for LSNs after %s as stream %s",
                    volumeName, db, targetDeviceIdText, getLastLsn(),
                    getStreamId());
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Resubscribing stream %s to d:%s for LSNs > %s, previous subscription failed with %s",
                    volumeName, getStreamId(), targetDeviceIdText,
                    getLastLsn(), TextFormat.shortDebugString(resubscribeCause));
        }

        // The stream resumes at the replicator's last source LSN, which the log messages describe
        // as the point after which LSNs are wanted.
        DBREPLICATION.StreamDatabaseChangesRequest r = DBREPLICATION.StreamDatabaseChangesRequest.newBuilder()
                .setStreamId(streamId)
                .setDatabaseName(db)
                .setLsn(getLastLsn().toProto())
                .setTargetDevice(targetDeviceIdText)
                .build();

        RpcControl c = new RpcControl(DBREPLICATION.StreamDatabaseChangesResponse.getDefaultInstance());
        c.setListener(control);
        c.setStatusListener(new StreamRequestFactory(this, db));
        serviceClient.streamDatabaseChanges(r, c);
    }

    public void unsubscribe(String volumeName, boolean isTerminateRequested, Callback listener) {
        // Active when streaming has started or a client is still subscribed.
        boolean streamActive = isStreamStarted() || serviceClient != null;
        // Without a started stream or a subscribed client there is no remote side to close, so the
        // listener is completed straight away.
        if (!streamActive) {
            assert serviceClient == null;

            setTerminateRequested(isTerminateRequested);
            terminate();
            DbChangeStreamManager.connectedMetric.remove(new String[]{getMetricQualifier()});
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Terminated not connected database transaction subscription %s", volumeName, streamId);
            listener.onSuccess(null);
        } else {
            // terminateRequested is set before terminate, because terminate reads it to decide
            // whether the stream monitor records an aborted finish.
            setTerminateRequested(isTerminateRequested);
            terminate();
            // Read once into a local, so the null check and the close call use the same client
            // even if another thread clears the field.
            DBREPLICATIONServiceClient client = serviceClient;
            if (client != null) {
                RpcControl control = new RpcControl(
                        DBREPLICATION.CloseDatabaseStreamResponse.getDefaultInstance());
                control.setDefaultExecutorListener(new StreamTerminateCallback(this,
                        volumeName, listener));
                client.closeDatabaseStream(DBREPLICATION.CloseDatabaseStreamRequest.newBuilder()
                        .setTargetDevice(targetDeviceIdText)
                        .setStreamId(streamId)
                        .build(), control);

                // Cleared right after the close request is sent, so a later subscribe passes its
                // assertion. StreamTerminateCallback completes the listener when the reply
                // arrives.
                serviceClient = null;
            } else {
                listener.onSuccess(null);
            }
        }
    }

    @Override
    public String toString() {
        return streamId + " in state " + state;
    }

    /**
     * Writes one HTML table row with five cells: the label, the stream id, the source UUID, the
     * target device (or the lookup's error type), and the last source LSN followed by the state
     * and the replicator's description. Before streaming starts, the replicator-based parts print
     * as "null".
     */
    public void appendStatusRow(StringBuilder status) {
        status.append("<tr><td>");
        status.append("Async. replication target");
        status.append("</td>\n");
        status.append("<td>");
        status.append(streamId);
        status.append("</td>\n");
        status.append("<td>");
        status.append(sourceVolume.getVolumeUuid());
        status.append("</td>\n");
        status.append("<td>");
        try {
            status.append(getTargetDeviceId());
        } catch (ErrorResponseException e) {
            status.append(e.getErrorResponse().getErrorType().toString());
        }
        status.append("</td>\n");
        status.append("<td>");
        status.append(stream == null ? null : stream.getSourceLsn());
        status.append("</td>\n");
        status.append("<td>");
        status.append(state);
        status.append("<pre>");
        status.append(stream == null ? null : stream.describeState());
        status.append("</pre>\n");
        status.append("</td></tr>\n");
    }

    CheckpointPolicy getCheckpointPolicy() {
        return checkpointPolicy;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getMetricQualifier() {
        return metricQualifier;
    }

    public ChannelFactory getChannelFactory() {
        return sourceVolume.getChannelFactory();
    }

    public void resetLsnCounter() {
        lsnCounter = 0;
    }

    /**
     * Acts only before streaming has started and while the subscription is not terminated.
     */
    public void resetIfIdle() {
        if (state != StreamState.STREAM_STARTED && state != StreamState.TERMINATED) {
            lsnCounter = 0;
            streamMonitor.recordIdle(streamId);
        }
    }

    public void flushCheckpoints() {
        checkpointWriter.flush();
    }

    /**
     * Post-increment: after a reset, the first call returns 0 and the next returns 1.
     */
    public long nextSequence() {
        return lsnCounter++;
    }
}
