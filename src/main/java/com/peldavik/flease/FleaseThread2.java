/*
 * A single thread drains a queue of FleaseMessage tasks and drives a timer wheel for every
 * FleaseStage registered under a membership key. Registration and removal are synchronized. Each
 * builds a new map, wraps it unmodifiable and publishes it through a volatile field, so getStage
 * reads it from any thread without locking. Each loop cycle polls the queue with a timeout taken
 * from the wheel and ticks the wheel when due. It runs the periodic cell cleanup on all stages,
 * then delivers a batch of tasks up to a limit. shutdown sets a flag and enqueues a marker to wake
 * the blocked poll.
 */
package com.peldavik.flease;

import com.peldavik.bridge.CpuPinning;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.flease.acceptor.Acceptor;
import com.peldavik.flease.cell.CellFactory;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.CpuPinningManager;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.ThreadHook;
import com.peldavik.foundation.concurrent.PermitQueue;
import com.peldavik.foundation.concurrent.TimerWheel;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Histogram;
import com.peldavik.metrics.LatencyMetricInstance;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.util.UnitFormatter;

import java.io.IOException;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Takes messages from a queue and submits them to the {@link FleaseStage} that's registered under
 * the respective membership.
 * <p>
 * The thread methods should not be blocking. Anything that might block should be offloaded
 * from the Flease path.
 */
public class FleaseThread2 extends Thread implements FleaseExecutor {
    /**
     * Tick granularity of the timer wheel.
     */
    private static final TimeConstant timerInterval =
            new TimeConstant("flease.timerInterval", 10, TimeUnit.MILLISECONDS);
    /**
     * Caps tasks delivered per cycle, so the timer tick and cleanup run between batches even under
     * a long backlog.
     */
    private static final IntegerConstant batchProcessingLimit =
            new IntegerConstant("flease.batchProcessingLimit", 300);
    private static final Histogram messageBacklogSize =
            new Histogram("/flease/message_backlog_size",
                    "Number of messages in backlog after processing the last message batch",
                    new long[] { 0, 1, 10, 50, 100, 500, 1000, 5000, 10000, 100000 }, Unit.NO_UNIT);

    /**
     * Never mutated in place; it is replaced as a whole, so readers see either the old map or the
     * new one.
     */
    private volatile SortedMap<Membership, FleaseStage> stages;
    private final PermitQueue<FleaseMessage> queue;
    private final TimerWheel timerScheduler;
    /**
     * Timer dispatcher handed to every stage; it resolves the target stage by key when a timer
     * fires.
     */
    final TimerDispatcher stageLookup;

    /**
     * These four values go into the FleaseConfig built for each registered stage.
     */
    private final int timeoutBase;
    private final int timeoutSlack;
    private final int renewInterval;
    private final int recoveryFactor;

    /**
     * Watchdog told at the start of each loop cycle and once after the loop ends.
     */
    private volatile StallWatchdog listener;
    /**
     * Volatile so the loop sees the flag set by shutdown from another thread.
     */
    private volatile boolean stopped;

    public FleaseThread2(int twiceMessageTimeoutMs, int messageTimeoutMs, int dmaxMs,
            int recoveryFactor, String cellIdPrefix) {
        super(cellIdPrefix + "mFlease");

        this.timeoutBase = twiceMessageTimeoutMs;
        this.timeoutSlack = messageTimeoutMs;
        this.renewInterval = dmaxMs;
        this.recoveryFactor = recoveryFactor;

        this.stages = Collections.emptySortedMap();
        this.queue = new PermitQueue<>();
        // Tick length comes from timerInterval, 10 ms by default.
        this.timerScheduler =
                new TimerWheel((int) timerInterval.getInMs(), 100, 120);
        this.stageLookup = new ThreadStageLookup(this, timerScheduler);
    }

    public void setListener(StallWatchdog listener) {
        // The watchdog may be set only once, and it is attached before it is published to the
        // loop.
        assert this.listener == null;
        listener.attach(this);
        this.listener = listener;
    }

    public synchronized FleaseService registerStage(Membership local, MessageSender sender,
            String lockfileDir, boolean singleNodeMode, CellStore cellStore,
            LeaseStatusListener statusHandler) throws IOException {
        // Same as the full overload, with the lock file enabled.
        return registerStage(local, sender, lockfileDir, false, singleNodeMode, cellStore,
                statusHandler);
    }

    public synchronized FleaseService registerStage(Membership local, MessageSender sender,
            String lockfileDir, boolean noLockFile, boolean singleNodeMode, CellStore cellStore,
            LeaseStatusListener statusHandler) throws IOException {
        // The stage name is the key's toString, which also labels its metrics and names its lock
        // file.
        FleaseConfig config = new FleaseConfig(timeoutBase, timeoutSlack, renewInterval, local,
                local.toString(), recoveryFactor, singleNodeMode, 0, null);
        // A second stage under the same key is rejected and the map stays as it was.
        if (stages.containsKey(local)) {
            throw new IllegalArgumentException("FleaseStage " + local + " is already registered.");
        }

        // One AcceptorEvents instance is shared by the cell factory and the acceptor.
        AcceptorEvents acceptorEvents = new AcceptorEvents(this, local);
        // Uses the same "id=" plus name label that FleaseStage builds for its own send timer.
        LatencyMetricInstance sendMetric =
                FleaseStage.sendMessageDuration.instanceFor("id=" + config.getName());
        CellFactory factory = new CellFactory(config, new ProposerEvents(this, local),
                new MessageSendHook(this, sendMetric, sender), statusHandler, acceptorEvents,
                cellStore);
        CellManager cellManager =
                new CellManager(config.getName(), config.getNameHash(), local, config.getCellTimeoutMs(),
                        config.getMaxLeaseTimeoutMs(), config.getPriority(), cellStore, factory);

        // The LockFile constructor can throw IOException; that happens before the map is copied,
        // so a failed registration leaves the stages unchanged.
        LockFile lockFile = noLockFile ? null : new LockFile(config, lockfileDir);
        Acceptor acceptor = new Acceptor(acceptorEvents, config, cellStore);
        // Copy, insert, then publish: readers never see a half-updated map.
        SortedMap<Membership, FleaseStage> newStages = new TreeMap<>(stages);
        FleaseStage instance = new FleaseStage(cellManager, config, acceptor, factory, statusHandler,
                stageLookup, sender, lockFile, noLockFile);
        newStages.put(local, instance);
        this.stages = Collections.unmodifiableSortedMap(newStages);
        // The handle keeps only the key, so after unregisterStage its lookups find no stage.
        return new FleaseHandle(this, local);
    }

    public synchronized void unregisterStage(Membership ownerId) {
        if (!stages.containsKey(ownerId)) {
            throw new IllegalArgumentException("FleaseStage " + ownerId + " is not registered.");
        }
        SortedMap<Membership, FleaseStage> newStages = new TreeMap<>(stages);
        FleaseStage stage = newStages.remove(ownerId);
        // The stage releases its lock file and removes its metrics on the caller's thread, before
        // the new map is published.
        stage.shutdown();
        stages = Collections.unmodifiableSortedMap(newStages);
    }

    public void shutdown() {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "received shutdown call...");
        stopped = true;

        // Wakes a poll that may be blocked; the loop sees stopped right after the poll and exits
        // without delivering the marker.
        enqueue(FleaseMessage.NONE);
    }

    @Override
    public FleaseStage getStage(Membership key) {
        return stages.get(key);
    }

    @Override
    public void enqueue(FleaseMessage task) {
        queue.add(task);
    }

    @Override
    public void run() {
        // A real-time priority, when configured above 0, takes precedence over the ordinary
        // priority setting.
        CpuPinning.setNativeThreadName(Thread.currentThread().getName());
        if (FleaseConstants.RT_PRIORITY.get() > 0) {
            CpuPinning.trySetRTPriority(FleaseConstants.RT_PRIORITY.get(), -19);
        } else if (FleaseConstants.OTHER_PRIORITY.get() > 0) {
            CpuPinning.setPriority(FleaseConstants.OTHER_PRIORITY.get());
        }
        if (FleaseConstants.PIN_THREAD.get()) {
            ThreadHook lease = CpuPinningManager.getInstance().getPool("lowlatency").pinnedThreadHook();
            if (lease.isPinned()) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Pinned flease thread to cores %s", lease);
            }
        }
        // Marks this thread so FleaseStage's thread assertions pass for work done here.
        FleaseStage.fleaseThreadFlag.set(true);

        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Flease thread is running.");
        // Cleanup period scales with twiceMessageTimeoutMs; if the constant were 10 and the
        // timeout 200 ms, cleanup would run every 2000 ms.
        long cleanupInterval = FleaseConstants.ACCEPTOR_CLEANUP_INTERVAL.get() * timeoutBase;
        // These figures from the previous cycle feed the slow-cycle warning below.
        long cleanupTime = 0, timerMicros = 0, batchMicros = 0;
        long lastCleanup = 0;
        // The first poll waits 10 ms before the wheel has produced its own delay.
        long timeToWait = 10;
        long lastTimerRun = 0;
        int batchSize = 0;
        int limit = batchProcessingLimit.get();

        while (!stopped) {
            if (listener != null) {
                listener.beginCycle();
            }
            try {
                long now = Clock.currentTimeMillis();
                // Returns null when nothing arrived within timeToWait.
                FleaseMessage task = queue.poll(timeToWait);
                if (stopped) {
                    break;
                }
                long after = Clock.currentTimeMillis();
                // How much later than planned the poll returned: with now 1000, timeToWait 10 and
                // after 1013, 3000 µs is recorded. An early return on a task gives a negative
                // value, which is skipped.
                long errInMicros = (after - (now + timeToWait)) * 1000;
                if (errInMicros > 0) {
                    FleaseConstants.POLL_WAIT_DELAY.record(errInMicros, new String[] {});
                }
                // The wheel ticks when the poll timed out or when the wait has elapsed since the
                // last tick. After a batch timeToWait is 0, so the wheel ticks on every cycle that
                // follows a batch.
                if (task == null || after >= lastTimerRun + timeToWait) {
                    // Warns only when more than one second has passed since the last tick; the
                    // lastTimerRun check skips the first cycle.
                    if (lastTimerRun > 0 && after - lastTimerRun > 1000) {
                        FleaseConstants.TIMER_LATE.increment();
                        Logging.logMessage(
                                Logging.LEVEL_WARN,
                                this,
                                "Last flease timer check more %d ms ago, system seems to be slow:\n "
                                        + "%s timer processing\n %s acceptor cell cleanup\n %s message batch processing (size: %d)\n"
                                        + " %s blocked waiting for messages (expected limit: %s)\n"
                                        + "message: %s elements: %d", after - lastTimerRun,
                                UnitFormatter.formatMicrosAscii(timerMicros),
                                UnitFormatter.formatMicrosAscii(cleanupTime),
                                UnitFormatter.formatMicrosAscii(batchMicros), batchSize,
                                UnitFormatter.formatShortDuration(after - now),
                                UnitFormatter.formatShortDuration(timeToWait),
                                (task != null) ? "yes" : "no", queue.size());
                    }
                    MetricTimer timerRunDuration = FleaseConstants.TIMER_WHEEL_DURATION.startTimer();
                    // tick returns the delay until the next due timer, which becomes the next poll
                    // timeout.
                    timeToWait = timerScheduler.tick(after);
                    assert timeToWait < 1000 : "Next flease run scheduled in "
                            + timeToWait + "ms, exceeding the maximum of 1000ms.";
                    lastTimerRun = after;
                    timerMicros = timerRunDuration.stop();
                } else {
                    timerMicros = 0;
                }
                // Cleanup time is summed over all stages and reset every cycle, so the warning
                // reports only the latest round.
                cleanupTime = 0;
                if (after >= lastCleanup + cleanupInterval) {
                    for (FleaseStage stage : stages.values()) {
                        cleanupTime += stage.cleanupCells();
                    }
                    lastCleanup = after;
                }
                batchSize = 0;
                // With no task there is nothing to deliver; the loop goes back to polling with the
                // wheel's delay.
                if (task == null) {
                    batchMicros = 0;
                    continue;
                }

                // After a batch the next poll does not block, since more tasks may be queued and
                // timers are then checked at once.
                timeToWait = 0;
                MetricTimer timer = FleaseConstants.BATCH_PROCESSING_DURATION.startTimer();
                // The first task comes from the blocking poll and the rest from tryPoll without
                // waiting. With 450 queued and a limit of 300, 300 are delivered now and 150 after
                // the next tick.
                do {
                    task.deliver(this);
                    if (++batchSize == limit) {
                        break;
                    }
                } while ((task = queue.tryPoll()) != null);
                // Records what is still queued once the batch stops.
                messageBacklogSize.record(queue.size());
                batchMicros = timer.stop();
                // Warns when a batch takes longer than 800 ms.
                if (batchMicros > 800000L) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Flease time of %s for processing %d messages"
                            + " exceeds limit of %s.", UnitFormatter.formatMicrosAscii(batchMicros),
                            batchSize, UnitFormatter.formatMicrosAscii(800000L));
                }
            } catch (InterruptedException ex) {
                // The loop goes on unless shutdown was asked for; the interrupt flag is set again
                // only on the way out, so the next poll does not throw again at once.
                if (!stopped) {
                    continue;
                }
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable t) {
                // Any other failure goes to the fatal error handler and the loop keeps running.
                FatalErrorHandler.handle(t);
                continue;
            }
        }
        if (listener != null) {
            listener.endCycle();
        }
        // On exit every registered stage is shut down, releasing its lock file, before the thread
        // flag is cleared.
        for (FleaseStage stage : stages.values()) {
            stage.shutdown();
        }
        FleaseStage.fleaseThreadFlag.remove();
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Flease thread was stopped.");
    }
}
