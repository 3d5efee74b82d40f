package com.peldavik.rpc.admission;

import com.google.common.collect.Maps;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.Gauge2;
import com.peldavik.proto.Metrics;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Limits the number of concurrently handled requests to not exhaust the
 * buffer pool of the RPC server.
 *
 * The control is split into two layers: The global view for all pending
 * requests and a per-target view with its own admission policy.
 *
 * <p>
 * For each handled request the number of in-flight requests and accounted
 * bytes is tracked for both. Thus a <i>Describe</i> request
 * can show the full state.
 * </p>
 */
public class AdmissionControl
{
  private static final Gauge2 requestsInFlightMetric = new Gauge2(
      "/rpc_server/admission/requests_in_flight", Metrics.MetricDescription.Unit.NO_UNIT,
      "Number of requests that are currently in flight");
  private static final Gauge2 bytesInFlightMetric = new Gauge2("/rpc_server/admission/bytes_in_flight",
      Metrics.MetricDescription.Unit.NO_UNIT, "Number of bytes allocated by requests that " +
      "are currently in flight");
  static final Counter2 invalidTargetMetric = new Counter2("/rpc_server/admission/invalid_target",
      Metrics.MetricDescription.Unit.NO_UNIT, "Number of times an RPC target could not be " +
      "be mapped to an admission control policy");
  /**
   * Safety factor applied to the buffer pool size limit.
   */
  private static final DoubleConstant bufferPoolSafetyFactor = new DoubleConstant(
      "rpc.server.bufferPoolSizeLimitSafetyFactor", 0.90d);
  /**
   * The allocatable size of the request buffer pool.
   */
  private static final LongConstant bufferPoolSizeLimit = new LongConstant("rpc.server.bufferPoolSizeLimit",
      BufferPool.getPoolSizeForBufferSize(8L * 1024 * 1024));

  /** Fixed amount added to in flight bytes when tracking temporary accounting. */
  private static final LongConstant temporaryAccountBytes = new LongConstant(
      "rpc.server.temporaryAccountBytes", 8L * 1024 * 1024);

  private static final IntegerConstant maxClientPendingDefault = new IntegerConstant(
      "rpc.admission.maxClientPendingDefault", 500);

  /**
   * Used for targets when no factory is set or when the factory returns null: 500 pending requests
   * by default.
   */
  static final AdmissionPolicy defaultTargetPolicy =
      new RequestCountPolicy(maxClientPendingDefault.get());

  private final Function targetQueueFactory;
  private final Map queuesByTarget;
  private final AdmissionQueue globalQueue;
  final AdmissionPolicyFactory policyFactory;

  private final boolean temporaryAccountingEnabled;

  public AdmissionControl(AdmissionPolicyFactory factory)
  {
    // The default global limit is 90% of the buffer pool size for 8 MiB buffers.
    this(factory, new MemoryLimitPolicy(getDefaultGlobalLimit()));
  }

  public AdmissionControl(AdmissionPolicyFactory factory, AdmissionPolicy globalPolicy)
  {
    targetQueueFactory = new AdmissionQueueFactory(this);
    this.policyFactory = factory;
    this.queuesByTarget = Maps.newConcurrentMap();
    // Without a factory the global queue is unlimited and temporary accounting is off.
    if (factory != null)
    {
      this.globalQueue = new AdmissionQueue(globalPolicy);
      this.temporaryAccountingEnabled = factory.isTemporaryAccounting();
      Logging.logMessage(Logging.LEVEL_INFO, this, "Global admission control limit is %s", globalPolicy);
    }
    else
    {
      this.globalQueue = new AdmissionQueue(new UnlimitedAdmissionPolicy());
      this.temporaryAccountingEnabled = false;
    }
  }

  /**
   * Checks whether a request for the target may be admitted now. If not,
   * the waiter is registered to be resumed once capacity is available.
   *
   * @return <code>true</code> if the request was admitted.
   * @throws IOException if the RPC target is unknown.
   */
  public boolean tryAdmit(RpcTarget target, AdmissionWaiter waiter) throws IOException
  {
    // A waiter that passes the global check can still be parked on the target queue. Passing the
    // global check reserves nothing.
    if (!this.globalQueue.tryAdmitOrWait(waiter))
    {
      com.peldavik.foundation.pbrpc.server.RpcMetrics.blockedConnections.increment();
      return false;
    }

    // A null target is admitted on the global check alone.
    if (target != null)
    {
      AdmissionQueue queue = getOrCreateQueue(target);
      return queue.tryAdmitOrWait(waiter);
    }
    return true;
  }

  private AdmissionQueue getOrCreateQueue(RpcTarget target) throws IOException
  {
    // The factory returns null for targets its policy does not know. computeIfAbsent then stores
    // nothing, so the factory is asked again on every later call.
    AdmissionQueue queue = (AdmissionQueue) this.queuesByTarget.computeIfAbsent(target, this.targetQueueFactory);
    if (queue == null)
      throw new IOException("Unknown RPC target " + target.name);
    return queue;
  }

  /**
   * Tracks the number of allocated bytes for already dispatched
   * requests. It does not fail if the global limit is exceeded
   * as we must accept the request but keep track of the allocated
   * bytes.
   *
   * @param target the target to add the bytes to
   * @param bytes the number of bytes that are added to the target
   * @throws IOException throws an exception if the RPC target is unknown.
   */
  public void addBytesInFlight(RpcTarget target, long bytes) throws IOException
  {
    assert target != null;
    AdmissionQueue queue = getOrCreateQueue(target);
    // Counts one more request and the given bytes on both the target and the global queue, even
    // when this exceeds their limits.
    queue.addBytes(bytes);
    this.globalQueue.addBytes(bytes);
    bytesInFlightMetric.add(bytes);
    requestsInFlightMetric.increment();
  }

  void reserveTemporaryBytes()
  {
    if (temporaryAccountingEnabled)
      globalQueue.addBytes(temporaryAccountBytes.get());
  }

  void releaseTemporaryRequest()
  {
    if (temporaryAccountingEnabled)
      globalQueue.release(1, temporaryAccountBytes.get());
  }

  /**
   * Releases bytes and resume the request processing
   * if possible now.
   *
   * @param target the target of the request
   * @param requests number of requests to release
   * @param bytes number of bytes to release
   */
  public void releaseRequestAndBytes(RpcTarget target, int requests, long bytes)
  {
    assert requests > 0;

    // Requests with a null target were never added here, so nothing is released.
    if (target == null)
    {
      return;
    }
    this.globalQueue.release(requests, bytes);

    assert this.queuesByTarget.containsKey(target);
    AdmissionQueue queue = (AdmissionQueue) this.queuesByTarget.get(target);
    // With assertions off, an unknown target is only logged, but the global queue and the metrics
    // are still decremented.
    if (queue == null)
    {
      Logging.logMessage(Logging.LEVEL_WARN, this, "Got queue null for target %s", target.toString());
    }
    else
    {
      queue.release(requests, bytes);
    }
    bytesInFlightMetric.subtract(bytes);
    requestsInFlightMetric.subtract(requests);
  }

  public Map describe()
  {
    // Sorted by target name, with the global entry stored under "(global)".
    final Map descriptions = new TreeMap();
    for (Map.Entry entry : (Set<Map.Entry>) this.queuesByTarget.entrySet())
    {
      final RpcTarget target = (RpcTarget) entry.getKey();
      final AdmissionQueue queue = (AdmissionQueue) entry.getValue();
      descriptions.put(target.toString(), queue.toString());
    }

    descriptions.put("(global)", this.globalQueue.toString());

    return descriptions;
  }

  public static long getDefaultGlobalLimit()
  {
    // For example, with a pool size of 1,000,000 bytes and the factor 0.90, the limit is 900,000
    // bytes, truncated toward zero.
    return (long) (bufferPoolSizeLimit.get() * bufferPoolSafetyFactor.get());
  }
}
