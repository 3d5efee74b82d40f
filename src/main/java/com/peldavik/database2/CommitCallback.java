/*
 * Turns the log stage's untyped Callback into a commit outcome: handle casts the result to Void
 * and runs ackSuccess, and onError casts to an ErrorResponse and runs ackError. On success the
 * optional latency timer stops and the caller's ack callback gets null. On failure the error is
 * logged, passed to the ack callback and, for update entries, to the pending callback carried by
 * the entry. Database builds these for batch commits, and createCommitCallback attaches the
 * update-latency timer before the entry is appended.
 */
package com.peldavik.database2;

import com.peldavik.proto.RPC;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.log.LogEntryType;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

public class CommitCallback extends Callback {
    private final String databaseName;
    protected final Database database;
    public final LogEntry logEntry;
    private final Callback ackCallback;
    /**
     * Optional; when set, it is stopped on successful ack to time the acknowledgement.
     */
    private HistogramTimer ackHandler;

    public CommitCallback(
          final String databaseName,
          final Database database,
          final LogEntry logEntry,
          final Callback ackCallback) {
        this.databaseName = databaseName;
        this.database = database;
        this.logEntry = logEntry;
        this.ackCallback = ackCallback;
    }

    public void setAckHandler(HistogramTimer ackHandler) {
        this.ackHandler = ackHandler;
    }

    /**
     * The timer is stopped before the caller is told, so the measured latency ends at the
     * acknowledgement and does not include the caller's own handling; a null timer or a null ack
     * callback is skipped.
     */
    public void ackSuccess(final Void result) {
        if (this.ackHandler != null) {
            this.ackHandler.stop();
        }

        if (this.ackCallback != null) {
            this.ackCallback.onSuccess(null);
        }

    }

    /**
     * The ack callback fails first; for update entries the pending callback carried by the entry
     * fails too, so no waiter is left hanging.
     */
    public void ackError(final RPC.RPCHeader.ErrorResponse error) {
        Logging.logMessage(Logging.LEVEL_WARN,
                           this,
                           "(d:%s) Did not commit (and ack) %s, because an error occurred: %s",
                           this.databaseName,
                           this.logEntry.describe(),
                           ErrorResponses.describe(error));
        if (this.ackCallback != null) {
            this.ackCallback.onFailure(error);
        }

        if (this.logEntry.getEntryType() == LogEntryType.UPDATE) {
            assert this.logEntry instanceof UpdateLogEntry : "Expected UpdateLogEntry: " + this.logEntry;

            // The pending callback is taken, not just read, so it fails at most once.
            final Callback pending = ((UpdateLogEntry) this.logEntry).takePendingCallback();
            if (pending != null) {
                pending.onFailure(error);
            }
        }

    }

    @Override
    public void handle(final Object result) {
        // The cast assumes the log stage reports a Void result; any other object type would fail
        // here with ClassCastException.
        this.ackSuccess((Void) result);
    }

    @Override
    public void onError(final Object error) {
        // The cast requires the log stage to report failures as ErrorResponse protos.
        this.ackError((RPC.RPCHeader.ErrorResponse) error);
    }
}
