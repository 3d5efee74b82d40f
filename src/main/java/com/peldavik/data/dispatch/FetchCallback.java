/*
 * Completes one remote object read for a load request. It stops the timer, treats a missing or
 * empty buffer as not found, and records the size before handing real data to the owner loader. On
 * error it rotates the request to its next target and fetches again while attempts remain.
 * Otherwise it queues an ErrorTask on the owner's completed queue and reports the error through
 * the sink, deferred.
 */
package com.peldavik.data.dispatch;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

/**
 * Receives an object read from a remote replica. The data goes on to be written locally; a failed
 * read is tried on the load's next source, and fails the load once every source failed.
 */
class FetchCallback extends Callback<ChunkBuffer, RPC.RPCHeader.ErrorResponse> {
  final ObjectLoaderImpl owner;
  final BucketedTimer timer;
  final String fileId;
  final LoadRequest request;
  final DeviceTarget target;
  final ResponseSink responseSink;
  final long deviceId;

  FetchCallback(ObjectLoaderImpl owner, BucketedTimer timer, String fileId, LoadRequest request,
      DeviceTarget target, ResponseSink responseSink, long deviceId) {
    this.owner = owner;
    this.timer = timer;
    this.fileId = fileId;
    this.request = request;
    this.target = target;
    this.responseSink = responseSink;
    this.deviceId = deviceId;
  }

  @Override
  public void handle(ChunkBuffer chunk) {
    timer.stop();
    if (chunk.getBuffer() == null || chunk.getBuffer().remaining() == 0) {
      // The empty chunk is freed here because the error path never uses it.
      chunk.free();
      onError(ErrorResponses.entityNotFound(String.format(
          "object %d of %s has no data on %s", request.getObjectNumber(), fileId, target)));
      return;
    }
    ObjectLoaderImpl.receivedObjectSize.record(chunk.getBuffer().remaining());
    owner.handleFetchedData(request, chunk, request.getKind(), responseSink);
  }

  @Override
  public void onError(RPC.RPCHeader.ErrorResponse error) {
    // A request with a single target never retries, since the first clause needs more than one
    // target.
    if (request.getTargetCount() > 1 && request.nextAttempt() < request.getTargetCount()) {
      request.rotateTargets();
      owner.startFetch(request, responseSink);
      return;
    }
    owner.enqueue(owner.completedRequests, new ErrorTask(owner, request, error));
    responseSink.submitError(error, ExecutionPolicy.deferred());
  }
}
