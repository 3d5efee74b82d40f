/*
 * Routes incoming RPC requests to worker pools keyed by interface ID and supervises them with a
 * periodic watchdog. Interfaces are registered before start. Each one is served by the shared
 * default pool, by its own RpcWorkerPool, or by a caller-supplied ServerLifecycle handler. start
 * then starts the default pool, every registered handler and the watchdog, and shutdown stops them
 * in reverse order. The server passes itself to each pool it builds and, as WorkerFactory, creates
 * the RequestWorkers that share its interface map, invoker and identity provider.
 */
package com.peldavik.rpc.server;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.authorization.IdentityProvider;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.Takeable;
import com.peldavik.foundation.concurrent.TrackedExecutor;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.server.RequestDispatcher;
import com.peldavik.foundation.pbrpc.server.RpcServerRequest;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics;
import com.peldavik.rpc.ErrorReporter;
import com.peldavik.rpc.ErrorReportingInvoker;
import com.peldavik.rpc.RpcInvoker;
import com.peldavik.rpc.RpcMethod;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RpcServer
  implements RequestDispatcher, MethodNameResolver, WorkerFactory
{
  /**
   * Queue limit used when a constructor or registerInterfaceWithPoolSize receives no explicit
   * queue size.
   */
  static final IntegerConstant defaultQueueLimitPerPriority =
      new IntegerConstant("rpc.server.defaultQueueLimitPerPriority", 30000);

  /**
   * Used in start as both the initial delay and the fixed delay between watchdog runs.
   */
  private static final TimeConstant watchdogCheckInterval =
      new TimeConstant("rpc.server.watchdogCheckInterval", 29L, TimeUnit.SECONDS);

  static final TimeConstant watchdogRequestProcessingTimeout =
      new TimeConstant("rpc.server.watchdogRequestProcessingTimeout", 1L, TimeUnit.MINUTES);

  /**
   * These metrics are static and every pool built here receives them, so their counts add up
   * across all pools of all servers.
   */
  private static final Metric receiveQueueFullMetric = new CounterMetric("/rpc/server/receive_queue_full",
      Metrics.MetricDescription.Unit.NO_UNIT,
      "SERVICE_OVERLOADED due to receive queue full");

  private static final Metric rpcWorkerBusyMetric = new GaugeMetric("/rpc/server/rpc_worker_busy",
      Metrics.MetricDescription.Unit.NO_UNIT,
      "Number of workers processing a request");

  /**
   * A single thread that runs WatchdogTask; uncaught errors on it go to FatalErrorHandler.
   */
  private final ScheduledExecutorService watchdogExecutor;

  final RpcWorkerPool defaultPool;
  /**
   * Maps interface ID to ServerLifecycle handler. Only interfaces registered with a pool or
   * handler appear here; requests for the others fall back to defaultPool.
   */
  final Map handlersByInterfaceId;
  /**
   * Maps interface ID to RpcMethod for every registered interface. Registration writes it under
   * the server lock, and it is handed to every RequestWorker.
   */
  private final Map interfacesById;
  private final String serverName;
  private final RpcInvoker rpcFactory;

  private final IdentityProvider identityProvider;

  /**
   * Set only at the end of start and read only by the registration asserts.
   */
  private boolean started;

  /**
   * Wraps the given invoker so that errors go to the supplied ErrorReporter.
   */
  public RpcServer(String serverName, RpcInvoker rpcFactory, ErrorReporter errorReporter,
                   IdentityProvider identityProvider, int poolSize, int queueSize)
  {
    this(serverName, new ErrorReportingInvoker(rpcFactory, errorReporter), identityProvider, poolSize, queueSize);
  }

  public RpcServer(String serverName, IdentityProvider identityProvider,
                   int serviceIqWorkerCount, int serviceIqWorkerQueueLimit)
  {
    this(serverName, new ErrorReportingInvoker(), identityProvider, serviceIqWorkerCount, serviceIqWorkerQueueLimit);
  }

  /**
   * Uses defaultQueueLimitPerPriority for the default pool's queue.
   */
  public RpcServer(String serverName, IdentityProvider identityProvider, int serviceIqWorkerCount)
  {
    this(serverName, new ErrorReportingInvoker(), identityProvider, serviceIqWorkerCount, defaultQueueLimitPerPriority.get());
  }

  private RpcServer(String serverName, RpcInvoker rpcFactory, IdentityProvider identityProvider,
                    int serviceIqWorkerCount, int serviceIqWorkerQueueLimit)
  {
    assert !Strings.isNullOrEmpty(serverName);

    this.serverName = serverName;
    this.rpcFactory = rpcFactory;
    this.identityProvider = identityProvider;

    // The watchdog thread is named after the server; for a server named "store" the first thread
    // is "store-Rwatchdog-0".
    watchdogExecutor = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactoryBuilder()
            .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
            .setNameFormat(serverName + "-Rwatchdog-%d")
            .build());
    handlersByInterfaceId = new HashMap();
    interfacesById = new HashMap();
    // The shared fallback pool, named "Rdef" and not FIFO.
    defaultPool = new RpcWorkerPool(serverName, "Rdef", serviceIqWorkerCount, serviceIqWorkerQueueLimit, false, this,
        receiveQueueFullMetric, rpcWorkerBusyMetric);
  }

  public synchronized void registerInterface(RpcMethod method)
  {
    // The ID is narrowed to int for the map key, so it must stay below Integer.MAX_VALUE.
    assert method.getDeclaration().getInterfaceId() < Integer.MAX_VALUE;
    assert !started;

    // The interface only enters interfacesById, so its requests go to defaultPool. Duplicates are
    // caught only by the assert; without assertions the later method replaces the earlier one.
    RpcMethod previous = (RpcMethod) interfacesById.put((int) method.getDeclaration().getInterfaceId(), method);
    assert previous == null : "duplicate interface registration for ID " + method.getDeclaration().getInterfaceId();
  }

  public synchronized void registerInterfaceWithPoolSize(RpcMethod method, int poolSize)
  {
    // The queue limit is always the default.
    registerInterfaceWithLimits(method, poolSize, defaultQueueLimitPerPriority.get());
  }

  /**
   * Gives the interface a dedicated pool named "Ri-<id>"; interface 7 gets "Ri-7". The pool is
   * started and shut down with the server.
   */
  public synchronized void registerInterfaceWithLimits(RpcMethod method, int poolSize, int queueSize)
  {
    assert method.getDeclaration().getInterfaceId() < Integer.MAX_VALUE;
    assert !started;
    int interfaceId = (int) method.getDeclaration().getInterfaceId();

    assert poolSize > 0;

    RpcMethod previous = (RpcMethod) interfacesById.put((int) method.getDeclaration().getInterfaceId(), method);
    assert previous == null : "duplicate interface registration for ID " + method.getDeclaration().getInterfaceId();

    handlersByInterfaceId.put(interfaceId, new RpcWorkerPool(serverName, "Ri-" + interfaceId, poolSize, queueSize,
        false, this, receiveQueueFullMetric, rpcWorkerBusyMetric));
  }

  /**
   * Builds a pool named "Rsh-<poolName>" but neither registers nor starts it. The caller decides
   * where it goes, for example by handing it to registerInterfaceWithHandler so that start and
   * shutdown reach it.
   */
  public RpcWorkerPool createPool(String poolName, int workerCount, int queueLimit, boolean fifo)
  {
    return new RpcWorkerPool(serverName, "Rsh-" + poolName, workerCount, queueLimit, fifo, this, receiveQueueFullMetric,
        rpcWorkerBusyMetric);
  }

  /**
   * The handler receives every request for this interface and is started and shut down together
   * with the server.
   */
  public synchronized void registerInterfaceWithHandler(final RpcMethod method, final ServerLifecycle handler)
  {
    assert method.getDeclaration().getInterfaceId() < Integer.MAX_VALUE;
    assert !started;

    int interfaceId = (int) method.getDeclaration().getInterfaceId();
    RpcMethod previous = (RpcMethod) interfacesById.put((int) method.getDeclaration().getInterfaceId(), method);
    assert previous == null : "duplicate interface registration for ID " + method.getDeclaration().getInterfaceId();

    handlersByInterfaceId.put(interfaceId, handler);
  }

  public synchronized void registerInterfaceWithAlternateHandler(final RpcMethod method, final ServerLifecycle handler)
  {
    assert method.getDeclaration().getInterfaceId() < Integer.MAX_VALUE;
    assert !started;

    int interfaceId = (int) method.getDeclaration().getInterfaceId();
    RpcMethod previous = (RpcMethod) interfacesById.put((int) method.getDeclaration().getInterfaceId(), method);
    assert previous == null : "duplicate interface registration for ID " + method.getDeclaration().getInterfaceId();

    handlersByInterfaceId.put(interfaceId, handler);
  }

  /**
   * Pools and handlers start before the watchdog is scheduled, so its first check, one interval
   * later, finds them running.
   */
  public synchronized void start()
  {
    defaultPool.start();
    for (ServerLifecycle interfaceHandler : (Collection<ServerLifecycle>) handlersByInterfaceId.values())
      interfaceHandler.start();
    watchdogExecutor.scheduleWithFixedDelay(new WatchdogTask(this), watchdogCheckInterval.getInMs(),
        watchdogCheckInterval.getInMs(), TimeUnit.MILLISECONDS);
    started = true;
  }

  /**
   * shutdownNow interrupts a watchdog check that is in progress. Any failure while stopping it is
   * swallowed so that the handlers and the default pool are still shut down.
   */
  public synchronized void shutdown()
  {
    try { watchdogExecutor.shutdownNow(); } catch (Throwable th) { }
    for (ServerLifecycle interfaceHandler : (Collection<ServerLifecycle>) handlersByInterfaceId.values())
      interfaceHandler.shutdown();
    defaultPool.shutdown();
  }

  @Override
  public void dispatchRequests(List requests)
  {
    // A separate pass, so the per-request logging costs nothing unless debug is on.
    if (Logging.isDebug())
    {
      for (RpcServerRequest request : (List<RpcServerRequest>) requests)
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "received new request: %s", request);
    }

    for (RpcServerRequest request : (List<RpcServerRequest>) requests)
    {
      // The handler is looked up by the interface ID in the request header; a miss sends the
      // request to the default path below.
      ServerLifecycle handler = (ServerLifecycle) handlersByInterfaceId.get(request.getHeader().getRequestHeader().
          getInterfaceId());

      if (handler != null)
      {
        handler.enqueue(request);
        continue;
      }

      // Requests with a shard ID need a registered handler; one that reaches here is reported to
      // FatalErrorHandler.
      assert !request.getHeader().getRequestHeader().hasShardId() : "Used dedicated executor" + request.getHeader();
      if (request.getHeader().getRequestHeader().hasShardId())
        FatalErrorHandler.handle(new Throwable("FIFO RPCs need dedicated executor: " + request.getHeader().getRequestHeader()));
      else
        handler = defaultPool;

      handler.enqueue(request);
    }
  }

  public List getInterfaces()
  {
    // Returns a copy, so later registrations do not show up in the returned list.
    return ImmutableList.copyOf(interfacesById.values());
  }

  public String getName()
  {
    return serverName;
  }

  @Override
  public String describeProcedure(int interfaceId, int procedureId)
  {
    // Unregistered interface IDs yield "n/a"; otherwise the result is the interface name and the
    // procedure name joined by "/".
    if (!interfacesById.containsKey(interfaceId))
      return "n/a";

    final RpcMethod method = (RpcMethod) interfacesById.get(interfaceId);

    return method.getDeclaration().getInterfaceName() + "/" + method.getDeclaration().getProcName(procedureId);
  }

  @Override
  public RequestWorker createWorker(Takeable requestQueue, TrackedExecutor listener, Counter statsRecorder)
  {
    // Every worker receives the same interfacesById instance that registration fills.
    return new RequestWorker(interfacesById, requestQueue, rpcFactory, identityProvider, listener, statsRecorder);
  }

  public Map getInterfaceMap()
  {
    // Returns the live map itself rather than the copy that getInterfaces makes.
    return interfacesById;
  }
}
