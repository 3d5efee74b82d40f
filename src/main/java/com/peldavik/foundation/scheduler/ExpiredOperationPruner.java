/*
 * Runs a dedicated thread that, once per configured period (one minute by default), walks every
 * registered task queue, removes cancelled or overdue tasks, and records the round's duration and
 * removal count in metrics. Queues join and leave through register and unregister. They are held
 * in a copy-on-write list, so the thread iterates a snapshot while registrations change. The
 * thread begins with start and stops when shutdown interrupts it.
 */
package com.peldavik.foundation.scheduler;

import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.Histogram;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.CpuPinningManager;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.ExecutionQueue;
import com.peldavik.foundation.concurrent.TaskQueue;
import com.peldavik.proto.Metrics;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Thread that periodically prunes expired or canceled operations from all
 * registered queues and records the latency and the number of pruned entries.
 */
public class ExpiredOperationPruner implements ExecutionQueue, Runnable {

  private static final TimeConstant PRUNE_PERIOD =
      new TimeConstant("data.scheduling.pruneExpiredPeriod", 1L, TimeUnit.MINUTES);

  private static final LatencyHistogramMetric PRUNE_LATENCY =
      new LatencyHistogramMetric(
          "data/scheduling/prune_expired_latency",
          "Duration for performing a service-wide cleanup up of expired or " +
              "canceled operations from queues",
          LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

  private static final Histogram PRUNED_PER_ROUND =
      new Histogram(
          "/data/scheduling/pruned_expired_per_round",
          "Number of files purged from the open file table within one round.",
          new long[]{0, 10, 50, 100, 500, 1000, 5000, 10000},
          Metrics.MetricDescription.Unit.NO_UNIT);

  /**
   * Copy-on-write lets the pruning loop iterate without locking against concurrent register and
   * unregister calls.
   */
  private final CopyOnWriteArrayList<TaskQueue> operations = new CopyOnWriteArrayList<>();
  private final Thread thread;

  public ExpiredOperationPruner(String name) {
    thread = new Thread(this);
    thread.setName(name);
  }

  @Override
  public void register(TaskQueue queue) {
    boolean wasAdded = operations.add(queue);
    assert wasAdded;
  }

  @Override
  public void unregister(TaskQueue queue) {
    // Unregistering a queue that was never registered trips this assertion when assertions are
    // enabled.
    boolean wasRemoved = operations.remove(queue);
    assert wasRemoved;
  }

  @Override
  public void start() {
    thread.start();
  }

  @Override
  public void shutdown() {
    thread.interrupt();
  }

  @Override
  public void run() {
    // Binds the thread to the CPUs not reserved elsewhere before the loop begins.
    CpuPinningManager.getInstance().getUnreservedCpus().threadHook().beforeRun();
    while (!Thread.interrupted()) {
      try {
        // Sleeping first means the first round runs one period after start. An interrupt during
        // the sleep ends the loop without a round.
        Thread.sleep(PRUNE_PERIOD.getInMs());
        BucketedTimer time = PRUNE_LATENCY.startTimer();
        long pruned = 0;
        for (TaskQueue s : operations) {
          // getTotalLength removes the cancelled and overdue tasks at the queue heads and returns
          // how many it removed.
          pruned += s.getTotalLength();
        }
        PRUNED_PER_ROUND.record(pruned);
        time.stop();
      } catch (InterruptedException e) {
        // Restoring the flag lets the loop condition see the interrupt and exit.
        Thread.currentThread().interrupt();
      } catch (Throwable t) {
        // Any other failure goes to the fatal handler; if that returns, the loop carries on with
        // the next period.
        FatalErrorHandler.handle(t);
      }
    }
  }
}
