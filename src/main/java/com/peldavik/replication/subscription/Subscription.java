/*
 * Holds one subscriber's stream for one database and sends it log batches in LSN order. A batch
 * that does not follow the last sent LSN is parked in a bounded TreeSet reorder buffer. After each
 * successful send, parked batches whose start now qualifies are drained in order. A failed send,
 * or a failed send callback, asks the manager to schedule removal. A final response goes out at
 * most once, and close frees any buffered copies.
 */
package com.peldavik.replication.subscription;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.RPC;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.replica.LogBatch;
import com.peldavik.b.f.log.LogEntryType;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.NoOpCallback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.TextMetric;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.proto.DBREPLICATION.StreamDatabaseChangesResponse;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;

import java.io.IOException;
import java.util.List;
import java.util.TreeSet;

public class Subscription {

    /**
     * Per-database label holding the last LSN offered to this subscription. It is set even when
     * the batch is only parked.
     */
    private static final ErrorEvent LAST_PUBLISHED_LSN_METRIC =
            new ErrorEvent("/db/replication/last_published_lsn", "Most recently published LSN");
    /**
     * With the default of 100, the reorder buffer never stays at 100 entries: reaching the limit
     * drops its head.
     */
    private static final IntegerConstant REORDER_BUFFER_LIMIT =
            new IntegerConstant("db.async.reorderBufferLimit", 100);

    private final ReplicationSubscriptionManager manager;

    private final String subscriptionId;
    private final String databaseName;
    private final RpcContext rpcStream;
    private volatile boolean finalResponseSent;

    /**
     * ZERO means nothing has been sent yet, in which case the first offered batch is never parked.
     * SubscriptionCallback reads this field for its log line.
     */
    volatile LogSequenceNumber lastSentLsn;

    private final TextMetric lsnMetric;
    private TreeSet<PendingBatch> reorderBuffer;
    /**
     * Counts parked batches and is used only by toString.
     */
    private volatile long backlogLength;

    /** All responses are sent with only different data buffers, so
     * this template is created once. */
    private final DBREPLICATION.StreamDatabaseChangesResponse responseTemplate;

    Subscription(ReplicationSubscriptionManager manager, String subscriptionId, String databaseName, RpcContext rpcStream) {
        this.manager = manager;
        this.subscriptionId = subscriptionId;
        this.databaseName = databaseName;
        this.rpcStream = rpcStream;
        this.responseTemplate = DBREPLICATION.StreamDatabaseChangesResponse.newBuilder()
                .setDatabaseName(databaseName)
                .build();
        lastSentLsn = LogSequenceNumber.ZERO;
        reorderBuffer = new TreeSet<>();

        lsnMetric = LAST_PUBLISHED_LSN_METRIC.text("db=" + databaseName);
    }

    /**
     * Drains the reorder buffer head-first and frees each buffered copy. It does not end the
     * stream; callers follow it with sendFinalResponse when the subscriber should be told.
     */
    void close() {
        lsnMetric.clear();
        PendingBatch pending;
        while ((pending = reorderBuffer.pollFirst()) != null) {
            pending.free();
            backlogLength--;
        }
    }

    public String getId() {
        return subscriptionId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Falls back to a fixed text, so log lines that include the address never throw.
     */
    public String getSubscriberAddress() {
        try {
            return rpcStream.getClientIdentity().getClientAddress().toString();
        } catch (ErrorResponseException e) {
            return "Unknown subscriber address";
        }
    }

    /**
     * Final response is either an empty response or an error response. It is sent at most once.
     */
    void sendFinalResponse(RPC.RPCHeader.ErrorResponse error) {
        if (finalResponseSent) {
            return;
        }

        finalResponseSent = true;
        if (error != null) {
            rpcStream.sendErrorResponse(error);
        } else {
            rpcStream.sendResponse(responseTemplate, null);
        }
    }

    /**
     * Called via the dispatchBatch function in {@link ReplicationSubscriptionManager}.
     * Returns false if the batch could not be sent.
     */
    boolean offerBatch(LogBatch batch) {
        assert batch.getDbName().equals(databaseName) :
            "mismatching databases: batch=" + batch + ", subscription=" + this;
        final String deviceId = manager.getDeviceId();
        lsnMetric.setValue(batch.getLastLsn().toString());

        if (!lastSentLsn.equals(LogSequenceNumber.ZERO) && !batch.getFirstRecord().isUpToLsn(lastSentLsn)) {
            // Must wait on a previous batch.
            reorderBuffer.add(new PendingBatch(batch));
            backlogLength++;
            // Example with limit 100: adding the batch that brings the size to 100 removes and
            // frees the lowest-start batch, leaving 99. That range is never sent by this
            // subscription.
            if (reorderBuffer.size() >= REORDER_BUFFER_LIMIT.get()) {
                // FIXME: would requesting a log transfer be a better option?
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Async. replication publisher for %s has full reordering backlog [%s, %s], when publishing [%s, %s], last sent %s, dropping head",
                        deviceId,
                        databaseName, reorderBuffer.first().start.getLsn(), reorderBuffer.last().end.getLsn(),
                                batch.getFirstLsn(), batch.getLastLsn(),
                        lastSentLsn);
                reorderBuffer.pollFirst().free();
                backlogLength--;
            }
            return true;
        }

        // Only batches that were not parked reach this check. Removal is scheduled rather than
        // done here, and true is returned, so dispatchBatch does not remove the subscription a
        // second time.
        if (batch.getFirstRecord().getEntryType() == LogEntryType.DB_DELETE) {
            // The source database is being deleted, so the subscription is stopped.
            assert batch.getRecordCount() == 1 : "unexpected batch: " + batch;
            manager.scheduleRemoval(this, ErrorResponses.getErrorResponse(RPC.ErrorType.ENTITY_NOT_FOUND, "Source database is being deleted"), true);
            return true;
        }

        if (!sendBatch(batch.getLastLsn(), batch.copyBuffers())){
            return false;
        }
        // Each successful send moves lastSentLsn to that batch's end LSN, so the next head is
        // tested against the new value. Draining stops at the first head that still does not
        // qualify.
        while (!reorderBuffer.isEmpty()) {
            final PendingBatch pending = reorderBuffer.first();
            if (!pending.start.isUpToLsn(lastSentLsn)) {
                break;
            }
            // The batch leaves the buffer before it is sent.
            reorderBuffer.pollFirst();
            backlogLength--;
            if (!sendBatch(pending.end.getLsn(), pending.buffer)) {
                return false;
            }
        }
        return true;
    }

    /**
     * lastSentLsn advances only after sendResponseWithTrace returns without an IOException. After
     * a final response, this reports success without sending, and lastSentLsn stays unchanged. An
     * IOException schedules removal without notifying the subscriber and returns false.
     */
    private boolean sendBatch(LogSequenceNumber lsn, List buffers) {
        final String deviceId = manager.getDeviceId();
        try {
            if (finalResponseSent) {
                // A final response was already sent, nothing more is sent on this stream.
                return true;
            }

            rpcStream.sendResponseWithTrace(responseTemplate, buffers, new SubscriptionCallback(manager, this));
            lastSentLsn = lsn;
            return true;
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Canceling subscription from %s for updates on database %s after LSN %s because an error occurred: %s",
                    deviceId, getSubscriberAddress(), getDatabaseName(), lastSentLsn, e);
            manager.scheduleRemoval(this, null, false);
            return false;
        }
    }

    @Override
    public String toString() {
        return "Last sent: " + lastSentLsn + "\n" +
                " Subscriber: " + getSubscriberAddress() + "\n" +
                " Backlog length: " + backlogLength + "\n" +
                " Final response sent: " + finalResponseSent;
    }

    /**
     * Sends a copy of the template with only the LSN set and no buffers. NoOpCallback means a
     * later delivery error causes no removal. IOException is left to the caller.
     */
    public void sendLsn(LogSequenceNumber lsn) throws IOException {
        rpcStream.sendResponseWithTrace(responseTemplate.toBuilder()
                .setLsn(lsn.toProto())
                .build(), null/* no buffers */, NoOpCallback.instance());
    }
}
