package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread pool running {@link ShardedRunnable}s from a bounded main queue. A runnable that holds a
 * shard (its {@code flags}) hands the shard on to the next backlogged runnable of that shard when it
 * is done, or releases it.
 */
public class WorkerScheduler {

  /**
   * Bounds how long an idle worker takes to notice stopped.
   */
  private static final long POLL_INTERVAL_MS = 100;

  protected final String name;
  /** Backlog capacity of the shards of this pool. */
  protected final int queueLimit;
  protected final boolean pinnedToCore;
  /**
   * Bounded; enqueue refuses a runnable when it is full.
   */
  protected final BlockingQueue<ShardedRunnable> requestQueue;

  private final List<Thread> workers;
  private final int numThreads;
  private volatile boolean stopped;
  /**
   * Runnables being run right now, across all workers.
   */
  private final AtomicLong activeCount = new AtomicLong();
  private final AtomicLong totalCount = new AtomicLong();

  /**
   * @param numThreads number of worker threads.
   * @param maxQueueLength capacity of the main queue.
   * @param queueLimit backlog capacity of the shards.
   * @param pinnedToCore kept for the subclasses (see their use).
   * @param name thread base name.
   */
  public WorkerScheduler(int numThreads, int maxQueueLength, int queueLimit,
      boolean pinnedToCore, String name) {
    this.numThreads = numThreads;
    this.queueLimit = queueLimit;
    this.pinnedToCore = pinnedToCore;
    this.name = name;
    // ArrayBlockingQueue needs a capacity of at least 1, so 0 or a negative length gives 1.
    this.requestQueue = new ArrayBlockingQueue<>(Math.max(1, maxQueueLength));
    this.workers = new ArrayList<>(numThreads);
  }

  public String getName() {
    return name;
  }

  public synchronized void start() {
    for (int i = 0; i < numThreads; i++) {
      Thread worker = new Thread(this::workLoop, name + "-" + i);
      worker.setDaemon(true);
      workers.add(worker);
      worker.start();
    }
  }

  /**
   * Stops the workers; runnables still in the main queue fail and give up their shard.
   */
  public void shutdown() {
    // Set first: enqueue refuses new runnables and the workers leave their loops.
    stopped = true;
    List<Thread> threads;
    synchronized (this) {
      threads = new ArrayList<>(workers);
      workers.clear();
    }
    for (Thread worker : threads) {
      worker.interrupt();
    }
    for (Thread worker : threads) {
      try {
        worker.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    // Each runnable still queued gets the error; one holding a shard gives it up.
    RPC.RPCHeader.ErrorResponse error = ErrorResponses.getErrorResponse(
        RPC.ErrorType.DEVICE_NOT_AVAILABLE, "Executor %s is shut down", name);
    for (ShardedRunnable runnable = requestQueue.poll(); runnable != null;
        runnable = requestQueue.poll()) {
      ShardExecutor shard = runnable.flags;
      // The runnable drops its shard before the error; the shard is released afterwards, so it is
      // not left held by a runnable that will not run.
      runnable.flags = null;
      runnable.deliverError(error);
      if (shard != null) {
        shard.release();
      }
    }
  }

  /**
   * @return false if the main queue is full or the pool is shut down.
   */
  public boolean enqueue(ShardedRunnable runnable) {
    if (stopped) {
      return false;
    }
    // offer, not put: with a full queue the caller gets false at once instead of blocking.
    return requestQueue.offer(runnable);
  }

  /** Whether runnables wait in the main queue. */
  public boolean hasPending() {
    return !requestQueue.isEmpty();
  }

  public PoolStats getPoolStats() {
    PoolStats stats = new PoolStats();
    stats.counters = new HashMap();
    stats.counters.put("queued", requestQueue.size());
    stats.activeCount = activeCount.get();
    stats.totalCount = totalCount.get();
    return stats;
  }

  private void workLoop() {
    while (!stopped) {
      ShardedRunnable runnable;
      try {
        runnable = requestQueue.poll(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        continue;
      }
      // Keeps running the runnables handed back to this worker when the main queue could not take
      // them.
      while (runnable != null) {
        runnable = runAndHandOver(runnable);
      }
    }
  }

  /**
   * Runs the runnable, then passes its shard to the next backlogged runnable.
   *
   * @return a runnable this worker must run next (the main queue was full), or null.
   */
  private ShardedRunnable runAndHandOver(ShardedRunnable runnable) {
    // Read before the run; the shard is handed on only after the run ended, so its runnables run
    // one after another here.
    ShardExecutor shard = runnable.flags;
    activeCount.incrementAndGet();
    try {
      runnable.runWithContext();
    } catch (RuntimeException | Error e) {
      Logging.logError(Logging.LEVEL_ERROR, this, e, "%s: %s failed", name, runnable);
    } finally {
      activeCount.decrementAndGet();
      totalCount.incrementAndGet();
      // Clears the worker's execution context so nothing of this runnable carries over to the
      // next.
      ExecutionContext.clear();
    }
    if (shard == null) {
      return null;
    }
    // This runnable no longer holds the shard once its run is over.
    runnable.flags = null;
    ShardedRunnable next = shard.pollNext();
    if (next == null) {
      // The shard's queue ran empty: the batch its runs were bound to is complete (group commit).
      BatchContext batch = runnable.getBatch();
      // Completed only if not yet done; the batch is bound to this thread while it completes.
      if (batch != null && !batch.isDone()) {
        ShardedRunnable.bindCurrentBatch(batch);
        batch.complete();
      }
      // Gives the next backlogged runnable or, if there is none, releases the shard and returns
      // null.
      next = shard.pollOrRelease();
    }
    if (next == null) {
      // The shard is released: its owner may drop it if nobody else holds it.
      shard.onShutdown();
      return null;
    }
    // The finished runnable gives back its reference; next holds its own since it was backlogged.
    shard.onRelease();
    // The next runnable goes back through the main queue so other work gets turns in between; if
    // the queue is full or the pool is stopping, this worker runs it itself, so a handed-on shard
    // is never left without its runnable.
    if (stopped || !requestQueue.offer(next)) {
      return next;
    }
    return null;
  }

  @Override
  public String toString() {
    return name;
  }
}
