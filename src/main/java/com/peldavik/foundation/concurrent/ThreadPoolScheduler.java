package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread pool whose workers take their tasks from a {@link TaskQueue} (which decides the order).
 * Interceptors (e.g. the expired-operation pruner) are registered with that queue.
 */
public class ThreadPoolScheduler {

  /**
   * Bounds an idle wait: a worker that misses a notify still looks at the queue again within 10
   * ms.
   */
  private static final long IDLE_WAIT_MS = 10;

  private final String name;
  private final int numThreads;
  private final TaskQueue queue;
  private final List<Thread> workers = new ArrayList<>();
  /**
   * Monitor the idle workers wait on; submit() wakes one of them.
   */
  private final Object idle = new Object();
  /** Per worker: the task it runs (null when idle) and since when (System.nanoTime()). */
  private final Runnable[] running;
  /**
   * Guarded by the monitor of running, like running itself.
   */
  private final long[] runningSince;
  private volatile boolean stopped;

  public ThreadPoolScheduler(String name, int numThreads, TaskQueue queue) {
    this.name = name;
    this.numThreads = numThreads;
    this.queue = queue;
    this.running = new Runnable[numThreads];
    this.runningSince = new long[numThreads];
  }

  public String getName() {
    return name;
  }

  public synchronized void start() {
    for (int i = 0; i < numThreads; i++) {
      final int index = i;
      // Threads are named name-0 to name-(n-1); daemon, so they do not keep the JVM alive.
      Thread worker = new Thread(() -> workLoop(index), name + "-" + i);
      worker.setDaemon(true);
      workers.add(worker);
      worker.start();
    }
  }

  public void shutdown() {
    stopped = true;
    List<Thread> threads;
    synchronized (this) {
      threads = new ArrayList<>(workers);
      workers.clear();
    }
    for (Thread worker : threads) {
      // The interrupt ends an idle wait early; the worker then finds stopped set and leaves its
      // loop.
      worker.interrupt();
    }
    for (Thread worker : threads) {
      try {
        worker.join();
      } catch (InterruptedException e) {
        // The interrupt status is restored and the remaining workers are not joined.
        Thread.currentThread().interrupt();
        break;
      }
    }
  }

  public Cancellable submit(AbstractRpcTask task) {
    // The scheduling priority is narrowed to int for the queue.
    Cancellable handle = queue.execute(task, (int) task.getSchedulingPriority());
    synchronized (idle) {
      // Wakes one idle worker; the others still see the task within IDLE_WAIT_MS.
      idle.notify();
    }
    return handle;
  }

  public boolean hasPending() {
    return !queue.isEmpty();
  }

  /** The number of worker threads (what a stall check compares its cancelled tasks with). */
  public int size() {
    return numThreads;
  }

  /**
   * Fails the running tasks that started more than ageNanos ago with the given error (each task
   * once).
   *
   * @return the number of tasks failed.
   */
  public int cancelTasks(long ageNanos, RPC.RPCHeader.ErrorResponse errorResponse) {
    long now = System.nanoTime();
    int cancelled = 0;
    synchronized (running) {
      for (int i = 0; i < running.length; i++) {
        Runnable task = running[i];
        // Ages come from System.nanoTime(): with ageNanos 5_000_000_000 only tasks running over 5
        // s are failed.
        if (task == null || now - runningSince[i] <= ageNanos) {
          continue;
        }
        // The slot is cleared first, so a later call does not fail the same task again. The worker
        // thread is not interrupted here.
        running[i] = null;
        if (task instanceof CallbackRunnable) {
          ((CallbackRunnable) task).getCallback().onFailure(errorResponse);
        }
        if (task instanceof Cancellable) {
          ((Cancellable) task).cancel();
        }
        cancelled++;
      }
    }
    return cancelled;
  }

  public void addInterceptor(ExecutionQueue interceptor) {
    interceptor.register(queue);
  }

  public void removeInterceptor(ExecutionQueue interceptor) {
    interceptor.unregister(queue);
  }

  private void workLoop(int index) {
    while (!stopped) {
      Runnable next = queue.next();
      if (next == null) {
        synchronized (idle) {
          try {
            idle.wait(IDLE_WAIT_MS);
          } catch (InterruptedException e) {
            // shutdown() interrupts: the loop condition decides.
          }
        }
        continue;
      }
      synchronized (running) {
        // Task and start time are set under the lock cancelTasks reads them under, so it sees both
        // or neither.
        running[index] = next;
        runningSince[index] = System.nanoTime();
      }
      try {
        if (next instanceof ContextRunnable2) {
          ((ContextRunnable2) next).runWithContext();
        } else {
          next.run();
        }
      } catch (RuntimeException | Error e) {
        Logging.logError(Logging.LEVEL_ERROR, this, e, "%s: %s failed", name, next);
      } finally {
        synchronized (running) {
          // Cleared whether the task returned or threw; a slot cancelTasks already cleared stays
          // null.
          running[index] = null;
        }
      }
    }
  }

  @Override
  public String toString() {
    return name;
  }
}
