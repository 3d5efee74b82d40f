/*
 * Holds one item of a log batch: the entry (null when the batch carries a raw serialized buffer),
 * its buffer views, the caller's execution context and its completion callback.
 */
package com.peldavik.b.f.replica;

import com.peldavik.b.f.log.LogEntry;

import java.util.List;

class BatchEntry {
  final LogEntry entry;
  /**
   * Buffers are written, viewed for replicas and freed with the batch, so they must not be null.
   */
  final List buffers;
  final com.peldavik.foundation.concurrent.ExecutionContext requestContext;
  final com.peldavik.foundation.concurrent.Callback completionCallback;

  BatchEntry(LogEntry entry, List buffers,
      com.peldavik.foundation.concurrent.ExecutionContext requestContext,
      com.peldavik.foundation.concurrent.Callback completionCallback) {
    assert buffers != null;
    this.entry = entry;
    this.buffers = buffers;
    this.requestContext = requestContext;
    this.completionCallback = completionCallback;
  }
}
