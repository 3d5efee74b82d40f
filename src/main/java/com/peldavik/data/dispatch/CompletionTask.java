package com.peldavik.data.dispatch;

import java.util.Collection;

/**
 * The outcome of an object load, handed back to the object loader thread, which runs these before
 * new requests in each cycle.
 */
interface CompletionTask extends LoaderTask {

  /** Gives a cached load's token back to its priority's bucket. */
  static void releaseToken(ObjectLoaderImpl owner, LoadRequest load) {
    // Only cached loads hold a bucket token, so other loads give nothing back.
    if (load.isCached()) {
      owner.priorityBuckets.get(load.getKind()).releaseToken((CachedLoad) load);
    }
  }

  /** Answers the finished requests and takes them out of their buckets. */
  static void completeRequests(ObjectLoaderImpl owner, Collection<PendingRequest> finished) {
    // Each request is answered first and then dequeued from the bucket of its own kind.
    for (PendingRequest request : finished) {
      request.complete();
      owner.priorityBuckets.get(request.kind).dequeue(request);
    }
  }
}
