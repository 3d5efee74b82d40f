package com.peldavik.rpc.server;

import com.peldavik.authorization.IdentityProvider;
import com.peldavik.foundation.CpuPinningManager;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.TimedTask;
import com.peldavik.foundation.concurrent.Takeable;
import com.peldavik.foundation.concurrent.TrackedExecutor;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.server.RpcServerRequest;
import com.peldavik.metrics.Counter;
import com.peldavik.rpc.RpcInvoker;

import java.util.Map;

/**
 * Worker thread that takes requests from one queue and processes them one at a time. The current
 * request is visible to the watchdog.
 */
public class RequestWorker extends TimedTask
{
  /**
   * Every worker allocates its own 1 MiB scratch buffer once and reuses it for every request.
   */
  private static final int IO_REQUEST_BUFFER_SIZE = 1024 * 1024;

  private final Takeable requestQueue;
  private final RequestDispatcher processor;
  private final TrackedExecutor listener;
  private final Counter statsRecorder;
  private final byte[] buffer;

  /**
   * Volatile so the watchdog thread can read it without locking. It is null whenever no request is
   * being processed.
   */
  private volatile RpcServerRequest currentRequest;

  public RequestWorker(Map interfaces, Takeable requestQueue,
                       RpcInvoker rpcFactory, IdentityProvider identityProvider, TrackedExecutor listener,
                       Counter statsRecorder)
  {
    this.requestQueue = requestQueue;
    this.processor = new RequestDispatcher(rpcFactory, identityProvider, interfaces);
    this.listener = listener;
    this.statsRecorder = statsRecorder;
    this.buffer = new byte[IO_REQUEST_BUFFER_SIZE];
    if (identityProvider == null)
      Logging.logMessage(Logging.LEVEL_INFO, this, "No IdentityProvider for RPC server configured");
  }

  @Override
  public void run()
  {
    try
    {
      // Pins this thread to CPUs that are not reserved before it registers with the listener.
      CpuPinningManager.getInstance().getUnreservedCpus().threadHook().beforeRun();
      this.listener.register(this);
      // while not interrupted
      while (!Thread.interrupted())
      {
        // Blocks until a request arrives. An interrupt here ends the loop through the
        // InterruptedException handler.
        currentRequest = (RpcServerRequest) this.requestQueue.take();

        currentRequest.setExecutorName(this.listener.getName());
        // record statistics
        statsRecorder.increment();
        // Returns the time the request spent queued, which is recorded as queuing delay.
        long waitTime = currentRequest.finishProcessing();
        listener.recordQueuingDelay(waitTime);
        listener.beginTask();
        // run the actual RPC
        try (ContextScope ctx = ExecutionContext.attach(currentRequest))
        {
          processCurrent(currentRequest);
        } finally
        {
          // Cleared before endTask so the watchdog cannot report a request that has already
          // finished.
          currentRequest = null;
          listener.endTask();
          statsRecorder.decrement();
        }
      }
    } catch (InterruptedException ignored) {
    } catch (Throwable e) {
      FatalErrorHandler.handle(e);
    }
  }

  /**
   * @param currentRequest the request to process
   */
  private void processCurrent(RpcServerRequest currentRequest)
  {
    // Uses the field rather than the parameter; both refer to the same request here.
    processor.handleRequest(this.currentRequest, buffer);
  }

  /**
   * If request has been running since now - processing timeout, return it.
   *
   * @param now                     tick count for current time
   * @param rpcProcessingTimeoutIqt processing timeout in ticks
   * @return a request if it has processed too long and it is still being processed,
   * null otherwise
   */
  RpcServerRequest getTimedOutRequest(long now, long rpcProcessingTimeoutIqt)
  {
    final RpcServerRequest request = currentRequest;

    if (request == null)
      return null;

    // now minus the timeout is the cutoff. For example, with now=1000 and a timeout of 60, a task
    // that started before tick 940 counts as stalled.
    if (!isStalled(now - rpcProcessingTimeoutIqt))
      return null;

    // The request might have finished already and be waiting for the
    // death match with the watchdog, so check again.
    return currentRequest == request ? request : null;
  }
}
