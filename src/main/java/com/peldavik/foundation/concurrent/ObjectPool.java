package com.peldavik.foundation.concurrent;

/**
 * Represents a pool of handlers. The concrete handler is provided at {@code acquire} time.
 */
public class ObjectPool extends WorkerScheduler {
  /**
   * @param initialWorkers is the number of workers to initialize the scheduler with.
   * @param queueLimit is the maximum number of entries waiting to execute.
   * @param pinnedToCore whether to pin the executors to cores.
   * @param name is the executor thread base name.
   */
  public ObjectPool(int initialWorkers, int queueLimit, boolean pinnedToCore, String name) {
    // queueLimit is passed for two parameters of WorkerScheduler.
    super(initialWorkers, queueLimit, queueLimit, pinnedToCore, name);
  }

  /**
   * Each call creates a new ShardExecutor; nothing is cached per id.
   */
  public ShardExecutor acquire(Object id) {
    return new ShardExecutor(id,
        queueLimit,
        pinnedToCore, name, this);
  }
}
