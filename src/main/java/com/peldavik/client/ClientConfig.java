package com.peldavik.client;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.metrics.LatencyHistogramMetric;

/**
 * Settings and metrics of the file system client's Java API.
 */
public final class ClientConfig {

  /** Size of the buffers a request body is read into before it is written to a file. */
  public static final IntegerConstant WRITE_BUFFER_SIZE =
      new IntegerConstant("client.writeBufferSize", 128 * 1024);

  /** Largest single write handed to the native client. */
  public static final IntegerConstant MAX_WRITE_SIZE =
      new IntegerConstant("client.maxWriteSize", 1024 * 1024);

  /** Latencies of the client's file operations, qualified by FileOperation. */
  public static final LatencyHistogramMetric metrics = new LatencyHistogramMetric(
      "/client/file/latency", "Latency of file operations of the client",
      LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

  /**
   * This class holds only static settings and metrics, so it is never instantiated.
   */
  private ClientConfig() {
  }
}
