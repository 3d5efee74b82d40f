package com.peldavik.foundation.concurrent;

import com.peldavik.proto.RPC;

/**
 * Executor that combines multiple underlying executors.
 */
public interface PartitionedExecutor {

  /**
   * Starts the underlying executors.
   */
  void start();

  /**
   * Shuts down the underlying executors.
   */
  void shutdown();

  /**
   * Submits a new task to this executor.
   * 
   * @return a Cancellable to cancel the task.
   */
  Cancellable submit(AbstractRpcTask task);

  /** Name for metrics. */
  String getName();

  /**
   * Returns true when there are any tasks in the thread pool's queues.
   */
  boolean hasPending();

  /**
   * Attempt to cancel the tasks running longer than the given time (ns) with the given error response.
   * 
   * @return the number of tasks that have been tried to cancel.
   */
  int cancelTasks(long count, RPC.RPCHeader.ErrorResponse errorResponse);

  /**
   * Returns the number of threads of this executor.
   */
  int size();

  /**
   * From now on, this interceptor will additionally be used to execute tasks.
   */
  void addInterceptor(ExecutionQueue interceptor);

  /**
   * The given interceptor is not being called anymore and removed from the queue
   * of used interceptors.
   */
  void removeInterceptor(ExecutionQueue interceptor);
}
