package com.peldavik.rpc.server;

/**
 * Run periodically by {@link RpcServer}: reports requests that its worker pools have been
 * processing for longer than the processing timeout.
 */
class WatchdogTask implements Runnable {
  private final RpcServer server;

  WatchdogTask(RpcServer server) {
    this.server = server;
  }

  @Override
  public void run() {
    long timeoutNanos = RpcServer.watchdogRequestProcessingTimeout.getInNanos();
    server.defaultPool.checkStalls(timeoutNanos);
    // Only RpcWorkerPool handlers are checked; the default pool was checked above, and other
    // handlers have no worker threads to stall.
    for (Object handler : server.handlersByInterfaceId.values()) {
      if (handler instanceof RpcWorkerPool) {
        ((RpcWorkerPool) handler).checkStalls(timeoutNanos);
      }
    }
  }
}
