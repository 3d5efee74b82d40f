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

  private static final long IDLE_WAIT_MS = 10;

  private final String name;
  private final int numThreads;
  private final TaskQueue queue;
  private final List<Thread> workers = new ArrayList<>();
  private final Object idle = new Object();
  private volatile boolean stopped;

  public ThreadPoolScheduler(String name, int numThreads, TaskQueue queue) {
    this.name = name;
    this.numThreads = numThreads;
    this.queue = queue;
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

  public void shutdown() {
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
  }

  public Cancellable submit(AbstractRpcTask task) {
    Cancellable handle = queue.execute(task, (int) task.getPriority2());
    synchronized (idle) {
      idle.notify();
    }
    return handle;
  }

  public boolean hasPending() {
    return !queue.isEmpty();
  }

  public int size() {
    return (int) queue.getTotalLength();
  }

  /**
   * Takes up to count tasks from the queue and fails them with the given error instead of running
   * them.
   *
   * @return the number of tasks failed.
   */
  public int cancelTasks(long count, RPC.RPCHeader.ErrorResponse errorResponse) {
    int cancelled = 0;
    while (cancelled < count) {
      Runnable next = queue.next();
      if (next == null) {
        break;
      }
      ((CallbackRunnable) next).getCallback().onFailure(errorResponse);
      if (next instanceof Cancellable) {
        ((Cancellable) next).cancel();
      }
      cancelled++;
    }
    return cancelled;
  }

  public void addInterceptor(ExecutionQueue interceptor) {
    interceptor.register(queue);
  }

  public void removeInterceptor(ExecutionQueue interceptor) {
    interceptor.unregister(queue);
  }

  private void workLoop() {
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
      try {
        if (next instanceof ContextRunnable2) {
          ((ContextRunnable2) next).runWithContext();
        } else {
          next.run();
        }
      } catch (RuntimeException | Error e) {
        Logging.logError(3, this, e, "%s: %s failed", name, next);
      }
    }
  }

  @Override
  public String toString() {
    return name;
  }
}
