/*
 * Runs one member's flease stage on a dedicated thread. Most service calls only wrap their
 * arguments in a FleaseTask and add it to a blocking queue; the run loop then takes tasks off and
 * runs them in batches. A few calls, such as acquireLease, describeLease and flushState, read or
 * change the store or stage directly on the caller's thread. Each loop iteration polls with a
 * timeout set by the backoff timer wheel. It ticks the wheel when that timeout has run out, does
 * periodic cell cleanup, and then runs the polled task together with up to 25 more drained ones.
 * Shutdown sets a flag and adds a task that wakes the poll.
 */
package com.peldavik.flease;

import com.google.protobuf.ByteString;
import com.peldavik.bridge.CpuPinning;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.flease.acceptor.Acceptor;
import com.peldavik.flease.acceptor.LearnListener;
import com.peldavik.flease.cell.CellFactory;
import com.peldavik.flease.cell.Scheduler;
import com.peldavik.flease.message.Message2;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.CpuPinningManager;
import com.peldavik.foundation.LifecycleThread;
import com.peldavik.foundation.ThreadHook;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.TimerWheel;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.LatencyMetricInstance;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.Metrics;
import com.peldavik.util.UnitFormatter;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class FleaseThread
  extends LifecycleThread
  implements FleaseService, LearnListener, FleaseExecutor
  {
  public static final int BATCH_LIMIT = 10;
  public static final int DRAIN_LIMIT = 10;
  public static final boolean ALWAYS_TRUE = true;
  public static final boolean ALWAYS_FALSE = false;
  
  /**
   * Multiplied by the maximum lease timeout to give the cleanup period; for example, 3 with a
   * 10000 ms timeout gives cleanup every 30000 ms.
   */
  static final IntegerConstant ACCEPTOR_CLEANUP_INTERVAL =
      new IntegerConstant("flease.stage.acceptorCleanupInterval", 3);
  
  /**
   * Used only when above zero; the default of -1 skips real-time priority and falls through to the
   * ordinary priority setting.
   */
  static final IntegerConstant RT_PRIORITY =
      new IntegerConstant("flease.stage.threadRealtimePriority", -1);

  static final IntegerConstant OTHER_PRIORITY =
      new IntegerConstant("flease.stage.threadOtherPriority", 4);

  static final BooleanConstant PIN_THREAD =
      new BooleanConstant("flease.stage.pinThread", true);

    static final LatencyHistogramMetric POLL_WAIT_DELAY =
        new LatencyHistogramMetric(
            "/flease/poll_wait_delay",
            "Duration of poll wait return, if the expected maximal duration is exceeded",
            LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    static final LatencyHistogramMetric TIMER_WHEEL_DURATION =
        new LatencyHistogramMetric(
            "/flease/timer_wheel_processing_duration",
            "Duration of processing current batch of flease messages",
            LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    static final LatencyHistogramMetric BATCH_PROCESSING_DURATION =
        new LatencyHistogramMetric(
            "/flease/message_batch_processing_duration",
            "Duration of processing current batch of flease messages",
            LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    static final Counter3 TIMER_LATE =
        new Counter3(
            "/flease/timer_late",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Slow processing events");

  final CellManager store;
  /**
   * Touched only by the loop's tick and by scheduling calls; the value returned by each tick
   * becomes the next poll timeout.
   */
  private final TimerWheel backoff = new TimerWheel(10, 100, 120);
  final FleaseStage acceptor;
  final Scheduler cellRegistry;
  private final Acceptor ownerRegistry;
  
  /**
   * The first constructor uses an unbounded LinkedBlockingDeque and the second an
   * ArrayBlockingQueue of 50000, whose add throws IllegalStateException once it is full.
   */
  private final BlockingQueue queue;
  private final FleaseConfig config;
  /**
   * Volatile because setWatchdog may run on another thread while the loop reads it on each
   * iteration.
   */
  private volatile StallWatchdog watchdog;
  /**
   * Set by shutdown on the caller's thread and read by the loop after every poll, so it must be
   * volatile.
   */
  private volatile boolean terminated = false;
  
  public FleaseThread(
      FleaseConfig config,
      String host,
      MessageSender sink,
      boolean debug,
      CellStore observer,
      LeaseStatusListener context)
    throws IOException 
    {
  	super(config.getLabel() + "Flease-" + config.getName());
  	assert sink != null;
  	assert context != null;
  	assert config.getMembership() != null;
  	
    queue = new LinkedBlockingDeque();
    this.config = config; 
    // Built before the cell factory because ProposerEvents needs it; the store then needs the
    // registry, and the stage needs all of them, so this order is fixed.
    AcceptorTimerQueue timerQueue =
      new AcceptorTimerQueue(this, backoff);
    LatencyMetricInstance metricRecorder =
      FleaseStage.sendMessageDuration.instanceFor("id=" + config.getName());
    
      cellRegistry = new CellFactory(config,
                                       new ProposerEvents(timerQueue, config.getMembership()),
                                       new MessageSendHook(this, metricRecorder, sink),
                                       context,
                                       this,
                                       observer);

    this.store =
      new CellManager(
        config.getName(),
        config.getNameHash(),
        config.getMembership(),
        config.getCellTimeoutMs(),
        config.getMaxLeaseTimeoutMs(),
        config.getPriority(),
        observer,
          cellRegistry);
    
    // In debug mode no lock file is made, and the stage receives null.
    LockFile lock = debug ? null : new LockFile(config, host);
    
    ownerRegistry = new Acceptor(this, config, observer);
    
    this.acceptor =
      new FleaseStage(
        store,
        config,
        ownerRegistry,
        cellRegistry,
        context,
        timerQueue,
        sink,
        lock,
        debug);
    }

  /**
   * Variant that takes the caller's scheduler instead of building a CellFactory; it uses a bounded
   * queue and a BatchQueue dispatcher.
   */
  public FleaseThread(
      FleaseConfig config,
      String host,
      MessageSender sendQueue,
      boolean debug,
      CellStore observer,
      LeaseStatusListener context,
      Scheduler cellRegistry)
    throws IOException 
    {
    super(config.getLabel() + "flease-" + config.getName());
    assert sendQueue != null;
    assert context != null;
    assert config.getMembership() != null;
    
    queue = new ArrayBlockingQueue(50000);
    this.config = config; 
    
    this.cellRegistry = cellRegistry;
    
    this.store =
      new CellManager(
        config.getName(),
        config.getNameHash(),
        config.getMembership(),
        config.getCellTimeoutMs(),
        config.getMaxLeaseTimeoutMs(),
        config.getPriority(),
        observer,
        cellRegistry);
    
    LockFile lock = debug ? null : new LockFile(config, host);
    
    ownerRegistry = new Acceptor(this, config, observer);
    
    TimerDispatcher timerQueue = new BatchQueue(this, backoff);
    this.acceptor =
      new FleaseStage(
        store,
        config,
        ownerRegistry,
        cellRegistry,
        context,
        timerQueue,
        sendQueue,
        lock,
        debug);
    }

  @Override
  public Membership getDeviceKey() {
    return config.getMembership();
  }

  /** The one stage of this thread is the one of its own member. */
  @Override
  public FleaseStage getStage(Membership member) {
    // Any other member gets null, so a caller looking up a foreign member finds no stage here.
    return config.getMembership().equals(member) ? acceptor : null;
  }

  @Override
  public void enqueue(FleaseMessage message) {
    queue.add(new EnqueueMessageTask(this, message));
  }

  /**
   * May be called once; beginCycle then marks every loop iteration so the watchdog can see stalls,
   * and endCycle the end of the thread.
   */
  public void setWatchdog(StallWatchdog target) {
    // Attach happens before the watchdog is published to the volatile field, so the loop never
    // sees a watchdog that has no thread attached.
    assert watchdog == null;
    target.attach(this);
    this.watchdog = target;
    }
  
  @Override
  public Lease acquireLease(ByteString cellId) {
    long now = Clock.currentTimeMillis();
    // Runs on the caller's thread against the store, not through the queue.
    return store.acquireFast(acceptor, cellId, now);
    }

  /** Enqueues a proposal for the cell with the given list of acceptor ids. */
  @Override
  public void enqueueLeaseList(
      ByteString cellId,
      List acceptorIds) 
    {
    assert acceptorIds != null;
    queue.add(new ProposalTask(this, cellId, acceptorIds));
    }

  @Override
  public void enqueueLeaseRemoval(ByteString cellId, List removeAcceptors) {
    assert removeAcceptors != null;
    queue.add(new CollectionTask(this, cellId, removeAcceptors));
    }

  /**
   * Changes the state of an individual cell.
   */
  @Override
  public void enqueueSetting(
      ByteString cellId,
      boolean active,
      Callback callback) 
    {
    queue.add(new LeaseNotifyTask(this, cellId, active, callback));
    }

  /**
   * Changes the state of the entire service.
   */
  @Override
  public void enqueueToggle(boolean paused, Callback callback) {
    queue.add(new FlagNotifyTask(this, paused, callback));
    }
  
  public boolean isRunning() { return !terminated; }

  @Override
  public SortedMap snapshotLeases() throws InterruptedException {
    // The AtomicReference is both the result slot and the monitor; checking it under the lock
    // skips the wait when the snapshot was stored before the caller got there.
    AtomicReference removeAcceptors = new AtomicReference();
    queue.add(new SnapshotTask(this, removeAcceptors));
    synchronized (removeAcceptors) {
      if (removeAcceptors.get() == null)
        removeAcceptors.wait();
      return (SortedMap) removeAcceptors.get();
    }
  }

  @Override
  public String describeLease(ByteString cellId) {
    // Reads the stage directly on the caller's thread.
    return acceptor.getLeaseHolder(cellId);
    }

  /** Enqueues a message for processing on the flease thread. */
  @Override
  public void enqueueMessage(Message2 message) {
    queue.add(new EnqueueMessageTask(this, message));
    }

  @Override
  public void enqueueBatch(Collection items) {
    queue.add(new EnqueueBatchTask(this, items));
    }

  @Override
  public void onLearned(ByteString cellId, String host, long deadline) {
    // Reached on the flease thread from RegisterLeaseTask, as well as through the LearnListener
    // interface.
    acceptor.onLearned(cellId, host, deadline);
    }

  @Override
  public void logCellStatus(ByteString id) {
    store.logStatus(id);
    }
  
  @Override
  public void run() {
    CpuPinning.setNativeThreadName(Thread.currentThread().getName());
    
    // With the defaults of -1 and 4, the real-time branch is skipped and setPriority(4) is called.
    if (RT_PRIORITY.get() > 0) {
      CpuPinning.trySetRTPriority(RT_PRIORITY.get(), -19);
    }
    else if (OTHER_PRIORITY.get() > 0) {
      CpuPinning.setPriority(OTHER_PRIORITY.get());
    }
    
    if (PIN_THREAD.get()) {
      ThreadHook threadhook =
        CpuPinningManager.getInstance().getPool("lowlatency").pinnedThreadHook();
      // Only a thread that actually got pinned is logged; pinning is attempted only when
      // PIN_THREAD is on.
      if (threadhook.isPinned()) {
        Logging.logMessage(Logging.LEVEL_INFO,
                   this,
                   "Pinned flease thread for for device %s to cores %s",
                   config.getName(),
                   threadhook);
    }
    }
    
    // Thread-local marker for code that checks whether it runs on a flease thread; it is removed
    // again after the loop ends.
    FleaseStage.fleaseThreadFlag.set(Boolean.TRUE);
    Logging.logMessage(Logging.LEVEL_DEBUG, this, "Flease thread is running.");

  	// A start of 0 makes cleanup due as soon as the clock value passes one interval.
  	long startCleanup = 0L;
    long cleanupInterval = ACCEPTOR_CLEANUP_INTERVAL.get() * config.getMaxLeaseTimeoutMs();
    // Initial poll wait, used until the first tick of the wheel returns its own value.
    long nextTimerTimeoutMs = 10L;
    // Zero means no tick has happened yet; the late-timer warning tests for this so the first tick
    // cannot warn.
    long lastTimerCheck = 0L;
    
    long timerDuration = 0L;
    long maintenanceDuration = 0L;
    notifyStarted();
    
    // Sized for one polled task plus the 25 that drainTo may add.
    Deque batch = new ArrayDeque(26);
    
    int messageCount = 0;
    long batchDuration = 0L;
  	
    while (!terminated) {
      if (watchdog != null) {
        // Stamps the start of each iteration so the watchdog's checker can measure how long it
        // runs.
        watchdog.beginCycle();
        }

      try {
          long t0 = Clock.currentTimeMillis();
          FleaseTask message = (FleaseTask)
              queue.poll(nextTimerTimeoutMs, TimeUnit.MILLISECONDS);
          // Shutdown adds a StopTask only to wake this poll; the loop leaves here without running
          // it.
          if (terminated) {
            break;
        }

          long timeNow = Clock.currentTimeMillis();
          // The overshoot past the expected wait, in microseconds; for example, t0 1000, a timeout
          // of 10 and a wake at 1013 give 3000. An early return gives a negative value, which is
          // not recorded.
          long poll_delay = (timeNow - (t0 + nextTimerTimeoutMs)) * 1000L;
          if (poll_delay > 0) {
            POLL_WAIT_DELAY.record(poll_delay);
          }
          
          // A task that arrives before the timer deadline skips the tick; for example, last check
          // 1000, timeout 10 and a wake at 1005. After a batch the timeout is 0, so the next
          // iteration always ticks.
          if (message != null && timeNow < lastTimerCheck + nextTimerTimeoutMs) {
            timerDuration = 0L;
          }
          else {
            // Warns when more than a second passed between ticks, and reports the phase durations
            // of the previous iteration and the queue length.
            if (lastTimerCheck > 0 && timeNow - lastTimerCheck > 1000) {
              TIMER_LATE.increment();
              Logging.logMessage(
                Logging.LEVEL_WARN,
                this,
                "Last flease timer check more %d ms ago, system seems to be slow:\n"
                    + " %s timer processing\n"
                    + " %s acceptor cell cleanup\n"
                    + " %s message batch processing (size: %d)\n"
                    + " %s blocked waiting for messages (expected limit: %s)\n"
                    + "message: %s "
                    + "elements: %d",
                timeNow - lastTimerCheck,
                UnitFormatter.formatMicrosAscii(timerDuration),
                UnitFormatter.formatMicrosAscii(maintenanceDuration),
                UnitFormatter.formatMicrosAscii(batchDuration),
                    messageCount,
                UnitFormatter.formatShortDuration(timeNow - t0),
                UnitFormatter.formatShortDuration(nextTimerTimeoutMs),
                message != null  ? "yes" : "no",
                queue.size());
            }
            
            /** Dispatch requests scheduled in the backoff timer queue. */
            MetricTimer timerWheelTimer = TIMER_WHEEL_DURATION.startTimer();
            // Runs every due timer entry on this thread and returns the wait until the next one,
            // which the assertion keeps below one second.
            nextTimerTimeoutMs = backoff.tick(timeNow);
            assert nextTimerTimeoutMs < 1000 :
              "Next flease run scheduled in " + nextTimerTimeoutMs + "ms, "
              + "exceeding the maximum of 1000ms.";
            lastTimerCheck = timeNow;
            // Recorded in microseconds so the late-timer warning can report it.
            timerDuration = timerWheelTimer.stop();
          }

          /** Perform regular maintenance: clean up cells periodically. */
          maintenanceDuration = 0;
          // Cleanup is timed, and its duration is kept for the slow-system warning.
          if (timeNow >= startCleanup + cleanupInterval) {
            maintenanceDuration = acceptor.cleanupCells();
            startCleanup = timeNow;
          }

          // Nothing arrived, so batch statistics are reset and the next poll uses the timeout just
          // returned by the tick.
          if (message == null) {
            batchDuration = 0;
            messageCount = 0;
            continue;
          }

        // Poll without waiting on the next iteration.
          nextTimerTimeoutMs = 0;

          MetricTimer messageProcessingTimer = BATCH_PROCESSING_DURATION.startTimer();

          batch.add(message);
          // Takes up to 25 more tasks without blocking, so one iteration runs at most 26.
          queue.drainTo(batch, 25);
          messageCount = batch.size();
          while (!batch.isEmpty()) {
            FleaseTask each = (FleaseTask) batch.removeFirst();
            // If a task throws, the tasks still in the batch stay in the deque and run first in
            // the next batch.
            each.run();
            // Queue-to-completion delay in microseconds, from the task's creation time.
            long delay = (Clock.nanoTime() - each.getStartTime()) / 1000L;
            acceptor.recordMessageDelay(delay);
          }
          
          batchDuration = messageProcessingTimer.stop();

          // The limit is 800000 microseconds, 0.8 s, for the whole batch.
          if (batchDuration > 800000L) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Flease time of %s for processing %d messages exceeds limit of %s.",
                UnitFormatter.formatMicrosAscii(batchDuration),
                messageCount,
                UnitFormatter.formatMicrosAscii(800000L));
    }
    
        }
      catch (InterruptedException e) {
          // The loop keeps running unless shutdown was requested; the interrupt flag is restored
          // only on the way out, so the next poll does not throw again at once.
        if (!terminated) {
          continue;
          }
          Thread.currentThread().interrupt();
        break;
        }
      catch (Throwable e) {
        // If notifyCrashed returns, the loop goes on with the next iteration.
        notifyCrashed(e);
        }
      }

    // endCycle sets the terminated mark, so the registry drops this watchdog at its next sample.
    if (watchdog != null) {
      // Mark the watchdog as terminated.
      watchdog.endCycle();
      }
    // Shuts the stage down on this thread, after the last task has run.
    acceptor.shutdown();
    FleaseStage.fleaseThreadFlag.remove();
    Logging.logMessage(Logging.LEVEL_DEBUG, this, "Flease thread was stopped.");
    
    notifyStopped();
  }

  /** Requests the thread to stop. */
  @Override
  public void shutdown() {
    Logging.logMessage(Logging.LEVEL_DEBUG, this, "received shutdown call...");
    // The flag is set before the wake-up task is added, so the loop sees it as soon as the poll
    // returns.
    terminated = true;
    queue.add(new StopTask(this));
    }

  /** Reprocesses a message after some time. */
  void scheduleMessage(Message2 message, int after) {
    // The message is marked scheduled before the timer entry exists, and the entry fires during a
    // later tick of the run loop.
    message.markScheduled();
    backoff.schedule(after, new MessageTimerTask(this, message));
    }

  CellManager getStore() {
    return this.store;
    }

  Scheduler getCellRegistry() {
    return this.cellRegistry;
    }

  Acceptor getOwnerRegistry() {
    return this.ownerRegistry;
    }

  @Override
  public void flushState() {
    store.removeAllCells();
    }

  void awaitProcessed(Message2 message)
    throws InterruptedException
    {
    // The flag is both the result and the monitor. The caller waits up to 1 s, then up to 2 s more
    // if the flag is still unset, and returns without an error after about 3 s in any case.
    AtomicBoolean processed = new AtomicBoolean();
    queue.add(new AwaitProcessedTask(this, message, processed));
    synchronized (processed) {
      processed.wait(1000L);
      }
    if (!processed.get()) {
      synchronized (processed) {
        processed.wait(2 * 1000L);
        }
      }
    }

  void enqueueRegister(ByteString id, String host, long timeoutMs) {
    queue.add(new RegisterLeaseTask(this, id, host, timeoutMs));
    }

  /** Waits until the queue is empty. */
  void awaitDrained()
    throws InterruptedException
    {
    // An empty queue only means every task was taken off it; the last batch may still be running.
    while (!queue.isEmpty()) {
      Thread.sleep(100L);
      }
    }

  @Override
  public int getLeaseCount() {
    return store.getTicks();
  }
}
