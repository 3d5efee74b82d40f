/*
 * Runs each submitted task at once on the calling thread, so nothing is ever queued. Start,
 * shutdown and the interceptor calls do nothing, and the pending and cancel results are fixed at
 * false and zero. Every submit returns one shared handle.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.proto.RPC.RPCHeader;

/**
 * Executor running tasks inline and returning a no-op handle.
 */
public class DirectSequencer implements PartitionedExecutor {

  private static final Cancellable noOpHandle = new NoOpHandle();

  @Override
  public void start() {
  }

  @Override
  public void shutdown() {
  }

  @Override
  public Cancellable submit(AbstractRpcTask task) {
    // The task has completed or thrown before submit returns, so the returned handle has nothing
    // left to cancel.
    task.run();
    return noOpHandle;
  }

  @Override
  public int size() {
    return 1;
  }

  @Override
  public String getName() {
    return "directseq";
  }

  @Override
  public boolean hasPending() {
    return false;
  }

  @Override
  public int cancelTasks(long ino, RPCHeader.ErrorResponse reason) {
    return 0;
  }

  @Override
  public void addInterceptor(ExecutionQueue i) {
  }

  @Override
  public void removeInterceptor(ExecutionQueue i) {
  }
}
