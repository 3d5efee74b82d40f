/*
 * Links the device write of a fetched object back to the loader. The write's outcome arrives
 * through deliver or deliverError. Each stops the timer, queues a task on the loader's
 * completedRequests queue, and passes the chunk or the error on to the load's sink. The queued
 * task's run then settles the file's tracker on the loader thread.
 */
package com.peldavik.data.dispatch;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.proto.RPC;

/**
 * Receives the outcome of writing a fetched object to the local device. The chunk then goes on to
 * the load's sink, and the loader thread is told, which finishes the requests waiting for the
 * object.
 */
class ReadCallback extends ResponseSink implements CompletionTask {
  final ObjectLoaderImpl owner;
  final HistogramTimer timer;
  final DeviceLoader deviceLoader;
  final int writeSize;
  final LoadRequest load;
  final ChunkBuffer chunk;
  final long objectVersion;
  final ResponseSink responseSink;
  final String fileId;
  final long objectNumber;
  final long deviceId;

  ReadCallback(ObjectLoaderImpl owner, HistogramTimer timer, DeviceLoader deviceLoader,
      int writeSize, LoadRequest load, ChunkBuffer chunk, ResponseSink responseSink,
      String fileId, long objectNumber, long deviceId) {
    this.owner = owner;
    this.timer = timer;
    this.deviceLoader = deviceLoader;
    this.writeSize = writeSize;
    this.load = load;
    this.chunk = chunk;
    // The version is kept apart from the chunk, because run reads it only after the chunk has been
    // submitted to the sink.
    this.objectVersion = chunk.getObjectVersion();
    this.responseSink = responseSink;
    this.fileId = fileId;
    this.objectNumber = objectNumber;
    this.deviceId = deviceId;
  }

  @Override
  public void deliver(Object written, ExecutionPolicy policy) {
    timer.stop();
    ObjectLoaderImpl.totalBytesWritten.add(writeSize);
    owner.enqueue(owner.completedRequests, this);
    responseSink.submit(chunk, policy);
  }

  @Override
  public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
    timer.stop();
    // On failure, the chunk is freed here and an ErrorTask is queued in place of this object, so
    // run is used only after a successful write.
    chunk.free();
    owner.enqueue(owner.completedRequests, new ErrorTask(owner, load, error));
    responseSink.submitError(error, policy);
  }

  @Override
  public void run() {
    CompletionTask.releaseToken(owner, load);
    FileObjectTracker tracker = owner.findFileLoad(load);
    if (tracker == null) {
      return;
    }
    CompletionTask.completeRequests(owner,
        tracker.onObjectLoaded(load, objectVersion, writeSize));
    owner.cancelFileLoad(deviceId, fileId);
  }
}
