/*
 * Holds the process-wide buffer pool backend behind static methods and forwards allocation, status
 * and sizing calls to it. A default bucketed pool is created lazily on first use, unless a
 * configure method installs one first. unconfigure shuts the backend down and clears it, so the
 * next use creates a default again. The bridge methods separately start and stop the native pool
 * and track that with a flag.
 */
package com.peldavik.foundation.buffer;

import com.peldavik.bridge.Bridge;
import com.peldavik.bridge.BridgeConfig;
import com.peldavik.foundation.logging.Logging;

import java.util.Collection;

/**
 * A wrapper for the currently active buffer pool implementation.
 */
@SuppressWarnings("rawtypes")
public final class BufferPool {
  /**
   * Volatile so the double-checked creation in getBackend publishes a fully constructed pool to
   * other threads.
   */
  private static volatile BufferPoolBackend backend;

  private BufferPool() {
    // static class
  }

  private static BufferPoolBackend getBackend() {
    if (backend == null) {
      synchronized (BufferPool.class) {
        // The second null check under the lock keeps two racing threads from both creating a pool.
        if (backend == null) {
          backend = BucketedBufferPool.createDefault();
        }
      }
    }
    return backend;
  }

  public static void configureForBasicRpc() {
    // Must run before any allocation; otherwise getBackend has already installed the default pool.
    assert (backend == null);
    assert (BucketedBufferPool.defaultBucketCounts.length == 9);
    // Cuts the 8 MiB bucket's base count to 1 by writing into the shared default array, which also
    // affects any default pool created later.
    BucketedBufferPool.defaultBucketCounts[7] = 1;
    backend = BucketedBufferPool.create(BucketedBufferPool.defaultBucketSizes,
        BucketedBufferPool.defaultBucketCounts, new DefaultBufferAllocator());
  }

  public static void configure() {
    configure(BucketedBufferPool.defaultBucketSizes,
        BucketedBufferPool.defaultBucketCounts);
  }

  /**
   * The first array is passed on as bucket sizes and the second as base counts.
   */
  public static void configure(int[] maxNumByBucketSize,
      int[] maxSizeByBucketInKb) {
    configure(maxNumByBucketSize, maxSizeByBucketInKb,
        new DefaultBufferAllocator());
  }

  public static void configure(int[] maxNumByBucketSize,
      int[] maxSizeByBucketInKb, BufferAllocator bufferAllocator) {
    assert (backend == null);
    backend = BucketedBufferPool.create(maxNumByBucketSize, maxSizeByBucketInKb,
        bufferAllocator);
  }

  static boolean isInitialized = false;

  /*
   * Initializes the native buffer pool of the bridge; later calls only log a
   * warning.
   */
  public static void initializeBridge(BridgeConfig bridgeConfig) {
    if (isInitialized) {
      Logging.logMessage(Logging.LEVEL_WARN, BufferPool.class, "BufferPool was already initialized");
      return;
    }
    isInitialized = true;
    Bridge.initializeBufferPool(bridgeConfig.getEnabled(), bridgeConfig.getDeviceName(),
        bridgeConfig.getPort(),
        bridgeConfig.getMaxSize(),
        bridgeConfig.getTimeout(),
        bridgeConfig.getStatsInterval());
  }

  public static void initializeBridge() {
    initializeBridge(new BridgeConfig());
  }

  /*
   * Unconfigures the Java-side pool, if any, before the native buffer pool is
   * shut down.
   */
  public static void shutdownBridge() {
    assert (isInitialized);
    if (backend != null) {
      unconfigure();
    }
    isInitialized = false;
    Bridge.shutdownBufferPool();
  }

  /**
   * Replaces any current backend without shutting it down.
   */
  public static void configureForTesting() {
    backend = new TestingBufferPool();
  }

  public static void unconfigure() {
    // Requires an installed backend; shutdownBridge checks for one before calling. Leaked buffers
    // only cause a warning, after which pooled buffers are freed and the field is cleared.
    if (!backend.areAllBuffersFreed()) {
      Logging.logMessage(Logging.LEVEL_WARN, backend,
          "Not all buffers were freed on BufferPool unconfigure.");
    }
    backend.shutdown();
    backend = null;
  }

  public static String getStatus() {
    return getBackend().toString();
  }

  /**
   * Goes through getBackend, so the first allocation may create the default pool.
   */
  public static ReusableBuffer allocate(int size) {
    ReusableBuffer result = getBackend().allocate(size);
    assert (result.refCount.get() == 1) : "newly allocated buffer has invalid reference count: " + result.refCount.get();
    assert (result != null);
    return result;
  }

  /**
   * Allocates from the given pool instead of the global backend; the returned buffer must belong
   * to that pool.
   */
  public static ReusableBuffer allocateFromPool(int size, BufferPoolBackend pool) {
    ReusableBuffer result = pool.allocate(size);
    assert (result.refCount.get() == 1) : "newly allocated buffer has invalid reference count: " + result.refCount.get();
    assert (result != null);
    assert (result.getBufferPool() == pool);
    return result;
  }

  public static void free(ReusableBuffer buffer) {
    if (buffer == null) {
      return;
    }
    buffer.freeBuffer();
  }

  /**
   * Each element is cast to ReusableBuffer, and null elements are skipped by the single-buffer
   * overload.
   */
  public static void free(Collection buffers) {
    if (buffers == null) {
      return;
    }
    for (Object buffer : buffers) {
      free((ReusableBuffer) buffer);
    }
  }

  public static long getPoolSizeForBufferSize(long bufferSize) {
    return getBackend().getPoolSizeForBufferSize(bufferSize);
  }

  public static int getFittingOrLargestBucketSize(int hintBufferSize) {
    return getBackend().getFittingOrLargestBucketSize(hintBufferSize);
  }

  public static boolean areAllBuffersFreed() {
    return getBackend().areAllBuffersFreed();
  }

  /**
   * Returns the field as is, without creating a pool, so the result is null before first use and
   * after unconfigure.
   */
  public static BufferPoolBackend getImplementation() {
    return backend;
  }

}
