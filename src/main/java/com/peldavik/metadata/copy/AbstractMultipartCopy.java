/*
 * Splits one large copy between Peldavik and another store into byte-range CopyworkerJobs and
 * tracks them as a single task. start() calls createParts(), which numbers jobs from partNumber,
 * gives them one shared PartCopyListener that counts the parts down, and then submits each job to
 * the CopyScheduler. When the count reaches zero the listener calls completeWith, and a failed
 * part leads to cancelUpload. Subclasses supply createPart and may override onCancelled and
 * completeWith.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.copy.RetryDispatcher;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metrics.Counter2;
import com.peldavik.proto.COPYWORKER.CopyLocation;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** Base class for logic to process multipart uploads that require more coordination. */
abstract class AbstractMultipartCopy implements CopyTask {
  protected MetadataRequests metadataClient;
  protected final AccessContext ownerInfo;
  private final String uploadKey; // format "sourcePath;destinationKey"
  protected final String destinationPath;
  protected final long partSize;
  private final long totalSize;
  protected final CopyStatusStore config;
  protected final CopyScheduler tracker;
  protected final Callback callback;
  protected final RetryDispatcher rpcClient;

  /**
   * Holds the jobs made by createParts. That method only appends, so a second call would add the
   * jobs again with later part numbers.
   */
  private final List parts;
  /**
   * Set by the first cancelUpload. It is volatile so that every thread calling cancelUpload sees
   * the write.
   */
  private volatile boolean cancelled;
  /**
   * Number given to the next part. It starts at lastTransmittedIndex (0 from the shorter
   * constructor) and ends one past the last part created.
   */
  protected int partNumber;

  protected final COPYWORKER.CopyLocation source;
  protected COPYWORKER.CopyLocation destination;

  protected static final Counter2
      CANCELLATION_FAILURES =
      new Counter2("/copyworker_dispatcher/multipart_upload/cancellation_failures",
          Metrics.MetricDescription.Unit.NO_UNIT,
          "Number of multipart upload cancellation failures.");

  AbstractMultipartCopy(RetryDispatcher rpcClient,
      MetadataRequests metadataClient,
      AccessContext ownerInfo, String uploadKey, String destinationPath,
      COPYWORKER.CopyLocation source,
      COPYWORKER.CopyLocation destination,
      long chunkSize,
      long totalSize, CopyStatusStore config,
      CopyScheduler tracker, Callback callback) {
    this(rpcClient, metadataClient,
        ownerInfo, uploadKey, destinationPath, 0, source, destination,
        chunkSize, totalSize,
        config, tracker,
        callback);
  }

  AbstractMultipartCopy(RetryDispatcher rpcClient,
      MetadataRequests metadataClient,
      AccessContext ownerInfo, String uploadKey, String destinationPath, int lastTransmittedIndex,
      COPYWORKER.CopyLocation source,
      COPYWORKER.CopyLocation destination,
      long chunkSize,
      long totalSize, CopyStatusStore config,
      CopyScheduler tracker, Callback callback) {
    // With assertions on, uploadKey must split on ';' into exactly two pieces, for example
    // "src;dst".
    assert uploadKey.contains(";") && uploadKey.split(";").length == 2;
    this.rpcClient = rpcClient;
    this.metadataClient = metadataClient;
    this.ownerInfo = ownerInfo;
    this.uploadKey = uploadKey;
    this.destinationPath = destinationPath;
    this.source = source;
    this.destination = destination;
    this.partSize = chunkSize;
    this.config = config;
    this.totalSize = totalSize;
    this.callback = callback;
    this.partNumber = lastTransmittedIndex;
    this.tracker = tracker;
    this.parts = new LinkedList();
  }

  /**
   * Splits the copy into parts of at most {@code partSize} bytes, numbered from the current part
   * number on.
   */
  @Override
  public List<CopyworkerJob> createParts() {
    assert source.hasLocationPeldavik() || destination.hasLocationPeldavik();
    long offset = 0;

    // size not known: copy in one job
    if (totalSize == -1L) {
      // The job gets the whole uploadKey as its name, the task callback directly and no cancel
      // handler, so no part counting takes place.
      return Collections.singletonList(new CopyworkerJob(uploadKey, destinationPath, ownerInfo,
          source, destination, callback, offset, totalSize, false, false));
    }

    // Example: totalSize 1300 and partSize 512 give ceil(2.54) = 3 parts of 512, 512 and 276
    // bytes. With partSize 0 the whole file is one part, or there are no parts if totalSize is 0.
    long nrOfChunks = partSize == 0 ? Math.min(totalSize, 1L)
        : (long) Math.ceil((double) totalSize / partSize);
    // All parts share one counter and one listener, so completion fires only after the last part
    // succeeds.
    AtomicLong remainingParts = new AtomicLong(nrOfChunks);
    PartCopyListener completionListener = new PartCopyListener(this, remainingParts);
    for (int i = 0; i < nrOfChunks; i++) {
      long part_size = nextPartSize(offset);
      // Stops once offset reaches totalSize, so no zero-length job is created.
      if (part_size == 0) {
        break;
      }
      CopyworkerJob job = createPart(partNumber, offset, part_size, true, completionListener);
      job.setCancelHandler(this);
      job.setQueueEntry(metadataClient);
      parts.add(job);
      offset += part_size;
      partNumber++;
    }
    return parts;
  }

  final void cancelUpload() {
    // Once the flag is set, later calls from cancel() or from failing parts return without
    // notifying the tracker again.
    if (cancelled) {
      return;
    }
    cancelled = true;
    // An ErrorResponseException from the tracker skips onCancelled and is swallowed. The flag
    // stays set, so no second attempt follows.
    try {
      tracker.onVolumeStopped(destinationPath, uploadKey);
      onCancelled();
    } catch (ErrorResponseException e) {
      // ignored
    }
  }

  /**
   * @return true if the error message reports an invalid block list or an invalid part.
   */
  final boolean isRetryableError(String errorMessage) {
    // Plain case-sensitive substring match. CompletionListener uses it to decide whether to run
    // onCancelled.
    return errorMessage.contains("InvalidBlockList") || errorMessage.contains("InvalidPart");
  }

  protected abstract void onPartError(RPC.RPCHeader.ErrorResponse errorResponse);

  private long nextPartSize(long offset) {
    if (offset >= totalSize) {
      return 0;
    }
    long nextChunkSize = totalSize - offset;
    // partSize 0 means no split, so the rest of the file is one part.
    if (partSize == 0) {
      return nextChunkSize;
    }
    return Math.min(nextChunkSize, partSize);
  }

  /**
   * Example: "src;dst" becomes "src;dst;part_uploadId".
   */
  protected String uploadIdKey() {
    return uploadKey + ";part_uploadId";
  }

  protected String partName(int nextPart) {
    return CopyTask.formatPartName(uploadKey, nextPart);
  }

  @Override
  public void start() {
    List parts = createParts();
    for (CopyworkerJob copyworkerJob : (List<CopyworkerJob>) parts) {
      tracker.submitJob(copyworkerJob);
    }
  }

  protected void onCancelled() {
    // do nothing
  }

  /**
   * PartCopyListener passes a CompletionListener here after the last part succeeds. Subclasses may
   * override this to do more work before signalling that listener.
   */
  protected void completeWith(Callback completionListener) {
    // completes immediately unless overridden by subclass
    completionListener.onSuccess(null);
  }

  protected abstract CopyworkerJob createPart(int nextPart,
      long offset, long partSize, boolean isLastPart, Callback partListener);

  @Override
  public void cancel() {
    cancelUpload();
  }

  protected List<CopyworkerJob> getParts() {
    return parts;
  }
}
