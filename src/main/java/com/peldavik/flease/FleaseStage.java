package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.flease.acceptor.Acceptor;
import com.peldavik.flease.acceptor.LearnListener;
import com.peldavik.flease.cell.FleaseProposerCell;
import com.peldavik.flease.cell.Scheduler;
import com.peldavik.flease.message.Message2;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.ByteBufferChannel;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.Histogram;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.LatencyMetric;
import com.peldavik.metrics.LatencyMetricInstance;
import com.peldavik.proto.FLEASE.SerializedFleaseMessage.MsgType;
import com.peldavik.proto.Metrics.MetricDescription.Unit;

import java.util.List;

/**
 * Processes Flease messages on behalf of one owner. Each instance maintains the state of all Flease
 * cells belonging to this owner.
 *
 * All the exposed function are thus required to be executed by the Flease thread (see
 * {@link FleaseThread2} for further information).
 */
public class FleaseStage implements LearnListener {
    /**
     * This is thread local flag which marks the current thread as a Flease thread or not. It is
     * used to ensure that most of the functions in Flease are only called from the Flease thread.
     */
    static final ThreadLocal<Boolean> fleaseThreadFlag = new ThreadLocal<Boolean>();

    /**
     * One timer per stage is derived from this metric using the "id=" prefix plus the cell id; the
     * same qualified name is also created in FleaseThread2.registerStage.
     */
    static final LatencyMetric sendMessageDuration = new LatencyMetric(
            "/flease/send_message_duration",
            "Duration of message sends",
            LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    private static final CounterMetric learnedTimedOutLease = new CounterMetric(
            "/flease/learned_timed_out_lease",
            Unit.NO_UNIT,
            "Number of learned lease events that were already timed out on arrival.");

    private static final LatencyMetric acceptorCleanupDuration = new LatencyMetric(
            "/flease/acceptor_cleanup_duration",
            "Duration garbage collecting cells from the acceptor cache.",
            LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);
    private static final Histogram cellCountBeforeCleanup =
            new Histogram("/flease/cell_count_before_cleanup",
                    "Number of acceptor/proposer cells collected before every cleanup round",
                    new long[] { 0, 10, 50, 100, 500, 1000, 5000, 10000, 100000, 500000,}, Unit.NO_UNIT);
    private static final Histogram acceptorCleanupCellCount =
            new Histogram("/flease/acceptor_cleanup_cell_count",
                    "Number of acceptor cells garbage collected in a single round",
                    new long[] { 0, 10, 50, 100, 500, 1000, 5000, 10000, 100000, 500000,}, Unit.NO_UNIT);

    private static final LatencyMetric messageProcessingDelay = new LatencyMetric(
            "/flease/message_processing_delay",
            "End-to-end duration of processing flease messages",
            LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    /**
     * Every per-stage metric qualifier is this prefix followed by the config name; shutdown
     * rebuilds it the same way so that remove() finds the same entries.
     */
    private static final String idPrefix = "id=";

    private static final Counter3 droppedOutOfSync =
            new Counter3("/flease/acc/dropped_out_of_sync", Unit.NO_UNIT,
                    "Number of flease messages dropped due time difference exceeding dmax.");

    private static final Counter3 messagesReceived =
            new Counter3("/flease/acc/messages_received", Unit.NO_UNIT,
                    "Total number of messages received (before discarding any outdated/invalid "
                            + "messages).");

    private final TimerDispatcher timer;
    private final LockFile lockFile;
    private final String cellId;
    private final Membership localNodeId;

    private final Acceptor acceptor;
    private final CellManager cellStore;
    private final Scheduler dispatcher;
    private final LeaseStatusListener leaseStatusHandler;
    private final MessageSender messageSender;
    private final LatencyMetricInstance sendTimer;
    private final LatencyMetricInstance processingTimer;
    private final Counter timedOutCounter;
    private final LatencyMetricInstance cleanupTimer;
    private final ByteBufferChannel cellCountCollector;
    private final ByteBufferChannel acceptorCellCountCollector;

    // Settings:

    private final long timeoutMargin;
    private final long maxMessageAge;
    private final long recoveryEnd;
    private final int clockSkew;
    private final int renewMargin;

    FleaseStage(CellManager cellStore, FleaseConfig config, Acceptor acceptor,
            Scheduler dispatcher, LeaseStatusListener leaseStatusHandler, TimerDispatcher timer,
            MessageSender messageSender, LockFile lockFile, boolean noLockFile) {
        this.cellStore = cellStore;
        this.acceptor = acceptor;
        this.dispatcher = dispatcher;
        this.leaseStatusHandler = leaseStatusHandler;
        this.timer = timer;
        this.messageSender = messageSender;
        this.lockFile = lockFile;

        this.cellId = config.getName();
        this.localNodeId = config.getMembership();
        this.clockSkew = config.getPriority();
        this.renewMargin = config.getDMaxMs();
        // The settings are mapped across from differently named config getters; read each getter
        // before reusing a field elsewhere.
        this.timeoutMargin = 4 * config.getTwiceMessageTimeoutMs();
        this.maxMessageAge = config.getMessageTimeoutMs();
        // With noLockFile the lock file may be null, so it is never touched here and a recovery
        // end of 0 never falls in the future.
        this.recoveryEnd = noLockFile ? 0 : lockFile.getRecoveryEnd();

        // All metric channels for this stage share one qualifier so that shutdown can remove them
        // together.
        String unit = idPrefix + cellId;
        sendTimer = sendMessageDuration.instanceFor(unit);
        processingTimer = messageProcessingDelay.instanceFor(unit);
        cleanupTimer = acceptorCleanupDuration.instanceFor(unit);
        cellCountCollector = cellCountBeforeCleanup.forLabels(unit);
        acceptorCellCountCollector = acceptorCleanupCellCount.forLabels(unit);

        timedOutCounter = learnedTimedOutLease.counter(unit);
    }

    /**
     * Called on the Flease thread to start a new proposal for a cell.
     *
     * @param cellId for which to request the lease
     * @param acceptors the list of acceptors
     * @param client the context handed to the proposer cell
     */
    void startProposal(ByteString cellId, List<Membership> acceptors,
            ExecutionContext client) {
        assert acceptors != null;
        assertFleaseThread();

        // A null proposer means none can be made for this cell, and the request is dropped with no
        // error to the caller.
        FleaseProposerCell cell = cellStore.proposeCell(cellId, acceptors);
        if (cell == null) {
            return;
        }
        cell.setClient(client);
        // Scheduling, not running directly, lets the dispatcher order this proposal with other
        // cell work on the Flease thread.
        dispatcher.schedule(cell);
    }

    /**
     * Sets new acceptors for the given cell.
     *
     * @param acceptors the new acceptors for this cell.
     */
    void changeAcceptors(ByteString cellId, List<Membership> acceptors) {
        assert acceptors != null;
        assertFleaseThread();

        FleaseProposerCell cell = cellStore.getProposer(cellId);
        // the proposer may be deleted
        // this can happen, since changeAcceptors is called asynchronously
        if (cell == null) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Change acceptors for unknown cell.");
            }
            return;
        }
        dispatcher.scheduleAcceptors(cell, acceptors);
    }

    /**
     * Marks the given cell as active/inactive.
     */
    void setCellActive(ByteString cellId, boolean active) {
        assertFleaseThread();
        // Runs only on the Flease thread because the cell store is not guarded by locks of its
        // own.
        cellStore.updateCell(cellId, active);
    }

    /**
     * Sets whether the acceptor part is currently paused.
     */
    void setAcceptorsPaused(boolean paused) {
        assertFleaseThread();
        cellStore.clearCells(paused);
    }

    /**
     * Returns the currently valid lease holder (without starting a new proposal), taken from the
     * message known for the cell, if the lease is still held with the renew margin.
     *
     * @return the current lease holder identifier, {@code null} if no valid lease.
     */
    String getLeaseHolder(ByteString cellId) {
        // This method does not call assertFleaseThread, because FleaseHandle calls it straight
        // from the caller's thread.
        Message2 last = cellStore.getAcceptorMessage(cellId);
        if (last == null) {
            return null;
        }
        // A lease inside its last renewMargin milliseconds is reported as not held, so a caller
        // never acts on a lease about to lapse.
        if (!last.isHeldAt(renewMargin, Clock.currentTimeMillis())) {
            return null;
        }

        return last.getHolder();
    }

    /**
     * Returns an utility instance which interfaces with all cells in this stage.
     *
     * @return a store interface for the cells in this stage
     */
    CellManager getCellStore() {
        return cellStore;
    }

    /**
     * Callback from the acceptor containing a newly learned lease, or notification of the current
     * lease is no longer valid.
     */
    @Override
    public void onLearned(ByteString cellId, String holder, long timeoutMs) {
        // A null holder is allowed only with timeoutMs 0, which stands for "lease no longer
        // valid"; that path skips the timeout handling and just notifies.
        assert holder != null || timeoutMs == 0;

        assertFleaseThread();
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "learned event: %s/%d", holder, timeoutMs);
        }

        Lease lease = (holder == null) ? Lease.NONE : new Lease(holder, timeoutMs);
        if (timeoutMs > 0) {
            // Remaining lifetime minus the configured skew; for example a timeout 500 ms ahead
            // with skew 100 gives 400 ms. The cast to int assumes that gap fits in an int.
            int timeUntilLeaseTimeout = (int) (timeoutMs - Clock.currentTimeMillis()) - clockSkew;
            // Assumes the cell exists for any learned lease with a timeout; a null here would
            // throw.
            FleaseCell cell = cellStore.getCell(cellId);
            if (timeUntilLeaseTimeout <= 0) {
                timedOutCounter.increment();
                if (Logging.isDebug()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "Learned timed out lease (cell %s, lease: %s)",
                            cellId.toStringUtf8(), lease);
                }
                // In case the acceptor responded with an already timed-out lease, we will not start
                // any timeout, but we have to make sure that the proposer doesn't keep a very stale
                // proposal.
                cellStore.addTicks(cell.updateLease(Lease.NONE));
                // The renew is based on the stale lease, so its timeout (already past) clamps to
                // zero and the renew fires after twice the renew margin.
                scheduleRenew(cell, lease);
                // Listeners are told the lease is empty, never the expired one that was learned.
                lease = Lease.NONE;
            } else {
                cellStore.addTicks(cell.updateLease(lease));
                // The timer is keyed by the lease timeout, so expireLease can later tell a stale
                // timer from the current lease.
                scheduleLeaseTimeout(cellId, lease, timeUntilLeaseTimeout);
            }
        }
        notifyLeaseChange(cellId, lease);
    }

    void scheduleLeaseTimeout(ByteString cellId, Lease lease, int delay) {
        // Callers must pass a positive delay; onLearned only calls this once the remaining time is
        // above zero.
        assert delay > 0;

        timer.schedule(delay, cellId, lease.getLeaseTimeoutMs(), lease, localNodeId);
    }

    void scheduleRetry(Message2 msg, long firstRpcCallMs, long now) {
        // Time left before the retry window closes; for example firstRpcCallMs 10000, now 9000 and
        // margin 400 give 600 ms. The caller must make sure this is positive.
        int remainingMs = (int) (firstRpcCallMs - now - timeoutMargin);
        assert remainingMs > 0;
        timer.schedule(remainingMs, msg);
    }

    void recordMessageDelay(long receiveTime) {
        processingTimer.record(receiveTime);
    }

    long cleanupCells() {
        assertFleaseThread();
        HistogramTimer timer = cleanupTimer.start();
        // The total cell count is sampled before expiry, so the two histograms show size before
        // cleanup and how many were removed.
        cellCountCollector.record(cellStore.cellCount());
        acceptorCellCountCollector.record(cellStore.expireCells());
        // Returns the elapsed cleanup time so the thread loop can add up and report slow rounds.
        return timer.stop();
    }

    void shutdown() {
        // The lock file is null when the stage was made with noLockFile.
        if (lockFile != null) {
            lockFile.release();
        }

        // Uses the same qualifier as the constructor; the two Histogram channels are not
        // removed here.
        String unit = idPrefix + cellId;
        sendMessageDuration.remove(unit);
        learnedTimedOutLease.remove(unit);
        messageProcessingDelay.remove(unit);
        acceptorCleanupDuration.remove(unit);
    }

    public void dispatchMessage(Message2 msg) {
        assertFleaseThread();

        // Internal events are only logged and never dispatched.
        if (msg.isInternal()) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "received internal event: %s", msg);
        } else if (msg.isForAcceptor()) {
            handleAcceptorMessage(msg);
        } else {
            final FleaseProposerCell cell = cellStore.peekProposer(msg.getCellIdBytes());
            if (cell == null) {
                if (FleaseConfig.isTracingEnabled()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "P drop message for unknown cellId %s from %s",
                            msg.getCellIdBytes().toStringUtf8(), msg.getSender());
                }
                return;
            }
            dispatcher.dispatch(cell, msg);
        }
    }

    /**
     * Sets the given timestamp on a message and dispatches it to the proposer of its cell.
     *
     * @param msg The flease message to handle
     */
    void deliverMessage(long timestamp, Message2 msg) {
        assertFleaseThread();

        FleaseProposerCell cell = cellStore.peekProposer(msg.getCellIdBytes());
        if (cell == null) {
            if (FleaseConfig.isTracingEnabled()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "P drop message for unknown cellId %s from %s",
                        msg.getCellIdBytes().toStringUtf8(), msg.getSender());
            }
            return;
        }
        // The timestamp must be set before dispatch because the proposer reads it while handling
        // the message.
        msg.setTimestamp(timestamp);
        dispatcher.dispatch(cell, msg);
    }

    /**
     * Handles an incoming acceptor message.
     *
     * @param msg The flease message to handle
     */
    void handleAcceptorMessage(Message2 msg) {
        assertFleaseThread();

        // Counted before any filtering, so the count includes messages dropped below.
        messagesReceived.increment();
        long referenceTime = Clock.currentTimeMillis();
        // One clock reading is used for the age check, the recovery check and the processing, so
        // all three agree on the time.
        if (msg.isOutdated(maxMessageAge, referenceTime)) {
            droppedOutOfSync.add(1);
            if (FleaseConfig.isTracingEnabled()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "A outdated message discarded: %s", msg);
            }
            return;
        }

        // During the recovery period the acceptor ignores all messages but learn events.
        if (msg.getMsgType() != MsgType.MSG_LEARN && recoveryEnd >= referenceTime) {
            if (FleaseConfig.isTracingEnabled()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "A message discarded, " + "acceptor is still in "
                        + "recovery period");
            }
            return;
        }

        FleaseCell cell = cellStore.getOrCreateCell(msg.getCellIdBytes(), referenceTime);
        Message2 response = acceptor.process(cell, msg, referenceTime);
        if (response == null) {
            return;
        }
        // A response to a message from this node goes straight to the local proposer and never
        // goes through the sender.
        if (localNodeId.equals(msg.getSender())) {
            FleaseProposerCell proposer = cell.getProposer();
            if (proposer == null) {
                if (FleaseConfig.isTracingEnabled()) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "P drop message for unknown cellId %s from %s",
                            response.getCellIdBytes().toStringUtf8(), response.getSender());
                }
                return;
            }
            dispatcher.dispatch(proposer, response);
        } else {
            // The send is timed in finally so that failed sends are recorded too.
            HistogramTimer timer = sendTimer.start();
            try {
                messageSender.sendMessage(response, msg.getSender());
            } finally {
                timer.stop();
            }
        }
    }

    void expireLease(ByteString cellId, long timeout, Lease lease) {
        assertFleaseThread();
        FleaseCell cell = cellStore.getCell(cellId);
        if (cell == null) {
            return;
        }
        long leaseTimeout = cell.getLeaseTimeoutMs();
        // skip old timeout
        if (leaseTimeout == 0) {
            return;
        }
        // skip the timeout, if held lease is valid longer
        if (leaseTimeout > timeout) {
            return;
        }
        // clear old lease
        cellStore.addTicks(cell.updateLease(Lease.NONE));
        scheduleRenew(cell, lease);
        notifyLeaseChange(cellId, Lease.NONE);
    }

    Message2 createStatusMessage(ByteString cellId, boolean sameViewId) {
        FleaseCell cell = cellStore.getOrCreateCell(cellId, Clock.currentTimeMillis());
        // Passing -1 asks for a status without a view id; otherwise the cell's current view id is
        // used.
        return cell.getAcceptor().createStatus(sameViewId ? -1 : cell.getViewId());
    }

    int getCellCount() {
        // This returns the number of cells in the store.
        return cellStore.cellCount();
    }

    private void scheduleRenew(FleaseCell cell, Lease lease) {
        FleaseProposerCell proposer = cell.getProposer();
        if (proposer == null) {
            return;
        }
        Message2 restartMsg = new Message2(MsgType.EVENT_RESTART, cell.getCellId(), localNodeId);
        restartMsg.setBallot(proposer.getBallot());
        restartMsg.setProposalTS(proposer.getProposalTS());
        // Relies on the Message2 constructor to set a positive timestamp.
        assert restartMsg.getTimestamp() > 0;

        // Negative remaining time is clamped to 0, so the renew always waits at least twice
        // renewMargin; for example 300 ms left with a margin of 100 gives 500 ms.
        long remainingTime = lease.getLeaseTimeoutMs() - Clock.currentTimeMillis();
        if (remainingTime < 0) {
            remainingTime = 0;
        }
        remainingTime += renewMargin * 2;
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "remaining lease time: %d ms, schedule renew in %d ms",
                    remainingTime - renewMargin * 2, remainingTime);
        }
        timer.schedule((int) remainingTime, restartMsg);
    }

    private void notifyLeaseChange(ByteString cellId, Lease lease) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "lease state change: %s %s %d", cellId.toStringUtf8(),
                    lease.getHolder(), lease.getLeaseTimeoutMs());
        }
        // Handler errors are logged and swallowed so that a faulty listener cannot stop the Flease
        // thread.
        try {
            leaseStatusHandler.onLeaseChange(cellId, lease);
        } catch (Throwable e) {
            Logging.logError(this, "Exception in lease status handler", e);
        }
    }

    private static void assertFleaseThread() {
        // With debug logging on, the thread check is skipped completely, so debug runs do not
        // catch calls from the wrong thread.
        assert Logging.isDebug() || Boolean.TRUE.equals(fleaseThreadFlag.get()) : "not executed by a "
                + "flease thread (pid:" + Thread.currentThread().getId() + ")";
    }
}
