/*
 * Copies a byte range from a source endpoint to a target endpoint in fixed-size blocks, optionally
 * verifies it by reading the target back, and reports the outcome over an RPC context. A task
 * moves from QUEUED to RUNNING through tryStart, and then to one terminal status through
 * setFinalResult, whichever caller gets there first; cancel from another thread competes for the
 * same transition. run drives copyData then verifyChecksum, and in its finally sends the response
 * and stamps the finish time. Responses may be deferred and resent to a newer RPC context, and
 * buildResult refreshes the activity time the registry uses to spot stale tasks.
 */
package com.peldavik.data.copy;

import com.google.common.base.Strings;
import com.peldavik.bridge.NativeCrc;
import com.peldavik.client.ChunkedWriter;
import com.peldavik.client.ChunkedReader;
import com.peldavik.client.SeekableWriter;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.Gauge3;
import com.peldavik.metrics.Histogram;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.metrics.RetryCounter;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RpcContext;
import com.peldavik.s3.S3ObjectUploadStream;

import java.io.IOException;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

/**
 * Status, response state and finish time are guarded by the instance lock; bytesCopied and etag
 * are volatile so readers outside the lock see the copy thread's writes.
 */
public class CopyWorkerTask implements Runnable {

  /** The status of a copy with the reason of a failure, if there was one. */
  static final class TaskResult {
    final COPYWORKER.CopyResult.CopyStatusType status;
    /**
     * Not final so a freshly built result can have its reason replaced, as verifyChecksum does;
     * the shared static results below must never be modified this way.
     */
    String failureReason;

    TaskResult(COPYWORKER.CopyResult.CopyStatusType status, String failureReason) {
      this.status = status;
      this.failureReason = failureReason;
    }
  }

  /**
   * These carry no per-copy data, so one instance serves every task; statuses are compared through
   * the status field, not by identity.
   */
  static final TaskResult finishedResult = new TaskResult(
      COPYWORKER.CopyResult.CopyStatusType.FINISHED_COPIED, null);
  static final TaskResult queuedResult = new TaskResult(COPYWORKER.CopyResult.CopyStatusType.QUEUED,
      null);
  static final TaskResult runningResult = new TaskResult(
      COPYWORKER.CopyResult.CopyStatusType.RUNNING, null);
  static final TaskResult cancelledResult = new TaskResult(
      COPYWORKER.CopyResult.CopyStatusType.CANCELLED, "CopyworkerTask cancelled");

  /**
   * Block size in bytes, 8,000,000 by default; a read shorter than this ends both the copy loop
   * and the verification loop.
   */
  public static final IntegerConstant BUFFER_SIZE =
      new IntegerConstant("copyworker.bufferSize", 8 * 1000_000);
  private static final Counter3 copiedFiles = new Counter3("/copyworker/copied_files",
      MetricDescription.Unit.NO_UNIT, "Counter for number of finished file copies. "
          + "Includes benign ENOENT errors");
  private static final Counter3 copiedBytes = new Counter3("/copyworker/copied_bytes",
      MetricDescription.Unit.BYTES, "Number of bytes copied");
  private static final Counter3 totalCopyDuration = new Counter3("/copyworker/total_copy_duration",
      MetricDescription.Unit.NO_UNIT, "Total copy duration (milli seconds)");
  private static final Gauge3 copySpeed = new Gauge3("/copyworker/copy_speed",
      MetricDescription.Unit.NO_UNIT, "Copy speed (bytes per second)");
  static final Gauge3 queuedCopyJobs = new Gauge3("/copyworker/queued_copy_jobs",
      MetricDescription.Unit.NO_UNIT, "Number of jobs in queue");
  private static final Gauge3 runningCopyJobs = new Gauge3("/copyworker/running_copy_jobs",
      MetricDescription.Unit.NO_UNIT, "Number of jobs currently running");
  final static Gauge3 finishedCopyJobs = new Gauge3("/copyworker/finished_copy_jobs",
          MetricDescription.Unit.NO_UNIT, "Number of known jobs finished");
  public static final Counter3 openClientErrors = new Counter3("/copyworker/open_client_errors",
      MetricDescription.Unit.NO_UNIT, "Number of errors opening a client to source or target" +
          " system");
  private static final Counter3 checksumMismatchErrors =
      new Counter3("/copyworker/checksum_mismatch_errors",
      MetricDescription.Unit.NO_UNIT,
      "Number of mismatches when comparing the checksum of file on source and target Peldavik " +
          "volumes");
  private static final LatencyHistogramMetric copyFailLatency =
      new LatencyHistogramMetric("/copyworker/copy_fail_latency",
          "File copy failure latency", LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

  private static final LatencyHistogramMetric fileCopyDuration =
      new LatencyHistogramMetric("/copyworker/file_copy_duration",
          "File copy duration", LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);
  /**
   * Bucket bounds run from 0 through 1 MiB, 8 MiB, 64 MiB, 256 MiB, 512 MiB, 1 GiB, 8 GiB, 64 GiB
   * and 256 GiB up to 512 GiB.
   */
  private static final Histogram fileCopySize = new Histogram("/copyworker/file_copy_size",
      "Size of copied files",
      new long[] {0, 1048576, 8388608, 67108864, 268435456, 536870912, 1073741824,
          8589934592L, 68719476736L, 274877906944L, 549755813888L},
      MetricDescription.Unit.BYTES);
  private static final CounterMetric externalLocationAccessDenied =
      new CounterMetric("/copyworker/external_location/access_denied",
          MetricDescription.Unit.NO_UNIT, "Number of access denied errors for an external location");
  private static final CounterMetric externalLocationUnavailable =
      new CounterMetric("/copyworker/external_location/unavailable",
          MetricDescription.Unit.NO_UNIT, "Number of connection failure errors for an external " +
          "location");
  private static final String URL_PREFIX = "url=";
  /**
   * Keys for these counters are URL_PREFIX followed by the bucket or container URL, so each
   * external location is counted separately.
   */
  private static final RetryCounter externalLocationWriteRequests =
      new RetryCounter("/copyworker/external_location/write_requests",
          MetricDescription.Unit.NO_UNIT, "Number of write requests to an external location");
  private static final RetryCounter externalLocationReadRequests =
      new RetryCounter("/copyworker/external_location/read_requests",
          MetricDescription.Unit.NO_UNIT, "Number of read requests to an external location");
  private static final RetryCounter externalLocationBytesWritten =
      new RetryCounter("/copyworker/external_location/bytes_written",
          MetricDescription.Unit.NO_UNIT, "Number of bytes written to an external location");
  private static final RetryCounter externalLocationBytesRead =
      new RetryCounter("/copyworker/external_location/bytes_read",
          MetricDescription.Unit.NO_UNIT, "Number of bytes read from an external location");
  private static final String EXTERNAL_LOCATION_ID_PREFIX = "external-location-id=";

  private final CopyEndpoint source;
  private final CopyEndpoint target;
  /**
   * Both offsets are passed unchanged to the writer, the source reader and the verification
   * reader, so all three cover the same range.
   */
  private final long startOffset;
  private final long endOffset;
  private final boolean  createIfMissing;
  private final long startTime;
  private final String targetPath;

  /**
   * Replaced by setResponseHandler; responseSent tracks whether the current handler has been
   * answered.
   */
  private RpcContext responseHandler;
  private boolean responseSent;

  private volatile String etag;
  private volatile long bytesCopied; // set by copyWorker task, retrieved when building response

  /**
   * Current status; read and replaced under the instance lock, except that TaskRegistry.putTask
   * reads it directly.
   */
  TaskResult result;
  /**
   * Refreshed by buildResult; isStale compares it with LEASE_DURATION.
   */
  long lastActivityTime;
  /**
   * Advances by every block read, including all-zero blocks that are skipped, so it is the
   * position the writer seeks to.
   */
  long readOffset;
  /**
   * Running value over source blocks starting from 0, compared with the value built from the
   * target in verifyChecksum.
   */
  int crc = 0;
  boolean verifyChecksum;
  /**
   * Zero means not finished; set both by setFinalResult and at the end of run.
   */
  private long finishTime;
  /**
   * True when the most recent block was skipped by seeking rather than written.
   */
  private boolean needsTrailingByte;

  public CopyWorkerTask(CopyEndpoint source, CopyEndpoint target,
      long startOffset, long endOffset, boolean createIfMissing, String targetPath,
      RpcContext responseHandler) {
        this.source = source;
        this.target = target;
        this.startOffset = startOffset;
        this.readOffset = startOffset;
  	    this.endOffset = endOffset;
  	    this.targetPath = targetPath;
  	    this.responseHandler = responseHandler;
  	    this.createIfMissing = createIfMissing;
  	    // Checksums are compared only when both ends are Peldavik volumes. External stores are read
  	    // back without verification.
  	    this.verifyChecksum = source.isPeldavik() && target.isPeldavik();

        // A new task starts QUEUED, and its lease is counted from creation until the first
        // buildResult.
        this.result = queuedResult;
        this.startTime = Clock.currentTimeMillis();
        this.lastActivityTime = startTime;
  }

  public COPYWORKER.CopyResult.CopyStatusType getStatus() {
    synchronized (this) {
      return result.status;
    }
  }

  public long getBytesCopied() {
    return bytesCopied;
  }

  @Override
  public void run() {
    // A task cancelled while queued is no longer QUEUED, and cancel already decremented
    // queuedCopyJobs, so it returns without touching any metric.
    if (!tryStart()) {
      return;
    }
    queuedCopyJobs.decrement();
    // Stopped only on the ErrorResponseException path, so it records how long failing copies ran.
    MetricTimer mTimer = copyFailLatency.startTimer();
    // Accounting is charged to the Peldavik side of the copy. It is null only when neither end is
    // Peldavik, and then recordCopy is skipped.
    CopyEndpoint peldavikEndpoint = null;
    if (source.isPeldavik()) {
      peldavikEndpoint = source;
    } else {
      if (target.isPeldavik()) {
        peldavikEndpoint = target;
      }
    }
    try {
      MetricTimer mCopyTimer = fileCopyDuration.startTimer();
      runningCopyJobs.increment();
      // copyData may set a retry or ENOENT result without throwing; verifyChecksum then sees a
      // status other than RUNNING and leaves that result in place.
      copyData();
      verifyChecksum();
      finishedCopyJobs.increment();
      copiedFiles.increment();
      fileCopySize.record(bytesCopied);
      long durationInNanos = mCopyTimer.stop();
      long durationInMilliSeconds = durationInNanos / 1000;
      totalCopyDuration.add(durationInMilliSeconds);

      // When the duration is under one whole second the division is skipped and the raw cumulative
      // byte count is set.
      long durationInSeconds = durationInMilliSeconds / 1000;
      if (durationInSeconds > 0) {
        copySpeed.set((long) (copiedBytes.get() / durationInSeconds));
      } else {
        copySpeed.set((long) copiedBytes.get());
      }
      // Accounting is also skipped when targetPath is empty.
      if (peldavikEndpoint != null && !targetPath.isEmpty()) {
        CopyAccounting.INSTANCE.recordCopy(peldavikEndpoint.getPeldavikVolume(), peldavikEndpoint.getUserCredentials2()
            .getUsername(), targetPath, targetPath, bytesCopied, durationInNanos);
      }
    } catch (ErrorResponseException e) {
      mTimer.stop();
      Logging.logError(Logging.LEVEL_DEBUG, this, e,
          "Copyworker (from %s:%s to %s:%s) has encountered an error",
          source.getVolumeId(), source.getObjectId(), target.getHost(), target.getObjectId());

      // Error types listed as retryable by ErrorClassifier give FAILED_RETRY and all others
      // FAILED_DO_NOT_RETRY; if copyData already set a result, setFinalResult keeps it.
      if (ErrorClassifier.retryableErrorTypes.contains(e.getErrorType())) {
        setFinalResult(new TaskResult(COPYWORKER.CopyResult.CopyStatusType.FAILED_RETRY, e
            .getMessage()));
      } else {
        setFinalResult(new TaskResult(COPYWORKER.CopyResult.CopyStatusType.FAILED_DO_NOT_RETRY, e
            .getMessage()));
      }
    } finally {
      // sendResponse does nothing if the current handler was already answered, and markFinished
      // overwrites the time stamped by setFinalResult with the end of the run.
      sendResponse();
      markFinished(Clock.currentTimeMillis());
      runningCopyJobs.decrement();
    }
  }

  /**
   * Only the first caller on a QUEUED task succeeds; a cancelled or finished task returns false,
   * which makes run a no-op for it.
   */
  synchronized boolean tryStart() {
    if (result.status != COPYWORKER.CopyResult.CopyStatusType.QUEUED) {
      return false;
    }
    result = runningResult;
    return true;
  }

  /**
   * Sends the current result at most once per response handler; building it also refreshes
   * lastActivityTime.
   */
  synchronized void sendResponse() {
    if (responseSent) {
      return;
    }

    COPYWORKER.StartCopyResponse.Builder responseBuilder =
        COPYWORKER.StartCopyResponse.newBuilder().setNewCopyJobCreated(true);
    responseBuilder.setCopyResult(buildResult());
    responseHandler.sendResponse(responseBuilder.build(), null);

    responseSent = true;
  }

  /**
   * The first call answers the previous handler if its delay has passed and it is still
   * unanswered; the new handler then starts unanswered and is answered at once if the delay has
   * already passed. Holding the lock keeps run's sendResponse from interleaving with the swap.
   */
  synchronized void setResponseHandler(RpcContext responseHandler, long delayResponsesMs) {
    maybeSendResponse(Clock.currentTimeMillis(), delayResponsesMs);
    this.responseHandler = responseHandler;
    this.responseSent = false;
    maybeSendResponse(Clock.currentTimeMillis(), delayResponsesMs);
  }

  @SneakyThrows
  void copyData() throws ErrorResponseException {
    ReusableBuffer buffer = null;
    ChunkedWriter writer = null;
    ChunkedReader reader = null;
    ErrorResponseException ex = null;
    int read = 0;

    try {
      // Open failures are translated with the endpoint they came from, so error types and counters
      // are charged to the right side.
      try {
        writer = target.openWriter(startOffset, endOffset, !createIfMissing);
      } catch (ErrorResponseException e1) {
        throw translateError(target, e1);
      }

      try {
        reader = source.openReader(startOffset, endOffset);
      } catch (ErrorResponseException e1) {
        throw translateError(source, e1);
      }

      buffer = BufferPool.allocate(BUFFER_SIZE.get());
      int size = 0;

      // Only a seekable writer can skip all-zero blocks; any other writer receives every block.
      boolean canSeek = writer instanceof SeekableWriter;

      do {
        buffer.clear();
        readBuffer(buffer, reader, source);
        // size is taken from buffer.remaining() after the read, so the reader must leave the
        // buffer ready for reading; continue in a do-while jumps to the condition, and 0 is below
        // BUFFER_SIZE, so an empty read ends the loop.
        size = buffer.remaining();
        if (size == 0) {
          continue;
        }

        if (verifyChecksum) {
          // Each block is passed to NativeCrc.a with the running crc and the result replaces crc;
          // the read-only view leaves the buffer position intact for the writer.
          crc = NativeCrc.a(crc, buffer.getBuffer().asReadOnlyBuffer());
        }

        readOffset += size;
        // An all-zero block is not written: the writer seeks past it, and the block is not added
        // to bytesCopied or copiedBytes.
        if (canSeek && isZeroFilled(buffer.getBuffer().asReadOnlyBuffer())) {
          needsTrailingByte = true;
          writer.seek(readOffset);
        } else {
          needsTrailingByte = false;
          writeBuffer(buffer, writer, target);
          bytesCopied += size;
          copiedBytes.add(size);
        }
      } while (size == BUFFER_SIZE.get() && getStatus() != COPYWORKER.CopyResult.CopyStatusType
          .CANCELLED);

      // The last block was zero-filled and only skipped over; write a single zero byte at the
      // end so the target file gets its full size.
      if (needsTrailingByte) {
        buffer.clear();
        buffer.put((byte) 0);
        buffer.flip();

        // For example, after two full blocks with the second all zero, readOffset is 16,000,000,
        // so one byte is written at 15,999,999.
        writer.seek(readOffset - 1);
        writeBuffer(buffer, writer, target);
      }
    } catch (ErrorResponseException e) {
      // EIO and EAGAIN become FAILED_RETRY and ENOENT becomes FINISHED_ENOENT, and the exception
      // is dropped; other errors are kept to rethrow after cleanup.
      ex = e;
      TaskResult toRetry = toRetryResult(ex);
      if (toRetry != null) {
        setFinalResult(toRetry);
        ex = null;
      }
    } finally {
      // Runs even after an error, counting whatever was written so far.
      recordTransferMetrics(bytesCopied);
      BufferPool.free(buffer);

      if (writer != null) {
        try {
          // A sync failure replaces any earlier error, including one already turned into a result,
          // and is thrown after cleanup.
          writer.sync(true);
        } catch (IOException e) {
          ex = ChunkedWriter.toErrorResponse(e);
        }
      }

      // The etag is read only from an S3 upload stream that closed without error; a reader close
      // error overrides a writer one because it is assigned last.
      ErrorResponseException e = closeQuietly(writer, target);
      if (writer != null && e == null && writer instanceof S3ObjectUploadStream) {
        this.etag = ((S3ObjectUploadStream) writer).getEtag();
      }
      if (e != null) {
        ex = e;
      }
      e = closeQuietly(reader, source);
      if (e != null) {
        ex = e;
      }
    }

    // If a result was already set before this throws, run's setFinalResult leaves that result in
    // place.
    if (ex != null) {
      throw ex;
    }
  }

  /**
   * Counts only copies that moved at least one byte between Peldavik and an S3 or Azure location;
   * Peldavik-to-Peldavik copies return early.
   */
  private void recordTransferMetrics(long bytesCopied) {
    if (bytesCopied <= 0) {
      return;
    }

    if (source.isPeldavik() && target.isPeldavik()) {
      return;
    }

    // When the source is external, the transfer counts as a read from it. Otherwise the source is
    // Peldavik and the target external, which counts as a write. Each copy counts as one request
    // whatever its size.
    if (source.getLocation().hasLocationS3Bucket() ||
        source.getLocation().hasLocationAzureContainer()) {
      String url = getLocationUrl(source);
      externalLocationReadRequests.add(URL_PREFIX + url, 1);
      externalLocationBytesRead.add(URL_PREFIX + url, bytesCopied);
      return;
    }

    assert source.isPeldavik();
    assert !target.isPeldavik();
    if (target.getLocation().hasLocationS3Bucket() ||
        target.getLocation().hasLocationAzureContainer()) {
      String url = getLocationUrl(target);
      externalLocationWriteRequests.add(URL_PREFIX + url, 1);
      externalLocationBytesWritten.add(URL_PREFIX + url, bytesCopied);
    }
  }

  /**
   * Returns the URL of the S3 bucket or Azure container the endpoint names; callers check that one
   * of them is present first.
   */
  private static String getLocationUrl(CopyEndpoint endpoint) {
    assert !endpoint.isPeldavik();
    if (endpoint.getLocation().hasLocationS3Bucket()) {
      return endpoint.getLocation().getLocationS3Bucket().getUrl();
    } else if (endpoint.getLocation().hasLocationAzureContainer()) {
      return endpoint.getLocation().getLocationAzureContainer().getUrl();
    }
    assert false : "Unexpecte location " + endpoint;
    return null;
  }

  /**
   * Returns the translated error instead of throwing, so the other stream still gets closed; an
   * IOException goes through ChunkedWriter.toErrorResponse and any other exception becomes
   * IO_ERROR.
   */
  private static ErrorResponseException closeQuietly(AutoCloseable closable, CopyEndpoint endpoint) {
    if (closable == null) {
      return null;
    }

    try {
      closable.close();
    } catch (IOException e) {
      Logging.logMessage(Logging.LEVEL_DEBUG, CopyWorkerTask.class, "Unable to close reader/writer due to %s", e);
      return translateError(endpoint, ChunkedWriter.toErrorResponse(e));
    } catch (Exception e) {
      return translateError(endpoint,
          new ErrorResponseException(RPC.ErrorType.IO_ERROR, e));
    }

    return null;
  }

  @SneakyThrows
  private static void writeBuffer(ReusableBuffer buffer, ChunkedWriter writer,
      CopyEndpoint endpoint) {
    try {
      writer.write(buffer);
    } catch (IOException e) {
      throw translateError(endpoint, ChunkedWriter.toErrorResponse(e));
    }
  }

  @SneakyThrows
  private static void readBuffer(ReusableBuffer buffer, ChunkedReader reader, CopyEndpoint endpoint) {
    try {
      reader.read(buffer);
    } catch (ErrorResponseException e) {
      throw translateError(endpoint, e);
    }
  }

  /**
   * Errors from Peldavik endpoints pass through unchanged. For other endpoints, network errors
   * always become IO_ERROR. ACCESS_DENIED becomes IO_ERROR only for a configured external
   * location, which is also counted per location id.
   */
  private static ErrorResponseException translateError(CopyEndpoint endpoint, ErrorResponseException e) {
    // Endpoints that are neither Peldavik nor an external location leave externalLocationId null,
    // so an ACCESS_DENIED from them is returned unchanged and nothing is counted.
    CopyLocationType type = endpoint.getLocationType();
    if (type == CopyLocationType.PELDAVIK) {
      return e;
    }
    String externalLocationId = null;
    if (type == CopyLocationType.EXTERNAL_LOCATION) {
      externalLocationId= endpoint.getExternalLocationId();
    }
    if (e.getErrorType() == RPC.ErrorType.ACCESS_DENIED) {
      if (externalLocationId != null) {
        e = new ErrorResponseException(RPC.ErrorType.IO_ERROR, e.getMessage());
        externalLocationAccessDenied.counter(EXTERNAL_LOCATION_ID_PREFIX + externalLocationId).increment();
      }
    } else if (e.getErrorType() == RPC.ErrorType.NETWORK_ERROR) {
      e = new ErrorResponseException(RPC.ErrorType.IO_ERROR, e.getMessage());
      if (externalLocationId != null) {
        externalLocationUnavailable.counter(EXTERNAL_LOCATION_ID_PREFIX + externalLocationId).increment();
      }
    }
    return e;
  }

  /**
   * Maps the POSIX errno to a new result, or to null when the error is not handled here; because
   * each call builds a fresh object, its reason can safely be overwritten.
   */
  private TaskResult toRetryResult(ErrorResponseException e) {
    switch (e.getPosixErrno()) {
      case POSIX_ERROR_EIO :
      case POSIX_ERROR_EAGAIN :
        return new TaskResult(COPYWORKER.CopyResult.CopyStatusType.FAILED_RETRY, e.getMessage());
      case POSIX_ERROR_ENOENT :
        return new TaskResult(COPYWORKER.CopyResult.CopyStatusType.FINISHED_ENOENT, e.getMessage());
      default :
        return null;
    }
  }


  /**
   * Reads the target range back and compares values only when both ends are Peldavik and the task
   * is still RUNNING. A mismatch or read error gives FAILED_RETRY unless toRetryResult maps the
   * errno; for example, ENOENT on readback gives FINISHED_ENOENT with the verification message.
   */
  void verifyChecksum() {
    if (!verifyChecksum) {
      setFinalResult(finishedResult);
      return;
    }

    // A result from copyData or a cancellation ends verification here without reading the target.
    if (getStatus() != COPYWORKER.CopyResult.CopyStatusType.RUNNING) {
      return;
    }

    ReusableBuffer buffer = BufferPool.allocate(BUFFER_SIZE.get());

    // The same short-read rule as the copy loop ends this loop.
    try (ChunkedReader reader = target.openReader(startOffset, endOffset)) {
      int size = 0;
      int targetCrc = 0;
      do {
        buffer.clear();
        reader.read(buffer);
        size = buffer.remaining();
        if (size == 0) {
          continue;
        }
        targetCrc = NativeCrc.a(targetCrc, buffer.getBuffer().asReadOnlyBuffer());
      } while (size == BUFFER_SIZE.get() && getStatus() != COPYWORKER.CopyResult.CopyStatusType
          .CANCELLED);

      // A cancelled check stops partway, so its partial value is not compared.
      if (getStatus() != COPYWORKER.CopyResult.CopyStatusType.CANCELLED) {
        if (crc != targetCrc) {
          checksumMismatchErrors.increment();
          String message = "CRC32 mismatch - source CRC32: " + crc +
              " target CRC32: " + targetCrc;
          setFinalResult(
              new TaskResult(COPYWORKER.CopyResult.CopyStatusType.FAILED_RETRY, message));
        }
      }
    } catch (ErrorResponseException e) {
      String message = "Failed while reading data for checksum verification: " + e.getMessage();
      TaskResult result = toRetryResult(e);
      if (result != null) {
        result.failureReason = message;
        setFinalResult(result);
        return;
      }
      setFinalResult(new TaskResult(
          COPYWORKER.CopyResult.CopyStatusType.FAILED_RETRY, message));
    } finally {
      BufferPool.free(buffer);
      // Sets FINISHED_COPIED only when no mismatch, error or cancellation set a result first,
      // since setFinalResult refuses once a terminal status is held.
      setFinalResult(finishedResult);
    }
  }

  public CopyEndpoint getSource() {
    return source;
  }

  public CopyEndpoint getTarget() {
    return target;
  }

  /**
   * The S3 part number is reported with the etag only after the upload stream closed and yielded a
   * non-empty etag; for Azure, the part id is reported when the target carries one. Every build
   * refreshes lastActivityTime, so a task that is polled or answered does not become stale.
   */
  public synchronized COPYWORKER.CopyResult buildResult() {
    COPYWORKER.CopyResult.Builder copyResult =
        COPYWORKER.CopyResult.newBuilder()
            .setCopyStatus(result.status)
            .setBytesCopied(getBytesCopied());

    if (target.getLocation().hasLocationS3Bucket() && !Strings.isNullOrEmpty(etag)) {
      copyResult.setS3PartUploadResponse(
          COPYWORKER.CopyResult.S3PartUploadResponse.newBuilder()
              .setEtag(etag)
              .setPartNumber(target
                  .getLocation()
                  .getLocationS3Bucket()
                  .getUploadPartMetadata()
                  .getPartNumber()));
    } else if (target.getLocation().hasLocationAzureContainer() &&
        target.getLocation().getLocationAzureContainer().hasPartId()) {
      copyResult.setAzurePartId(target.getLocation().getLocationAzureContainer().getPartId());
    }

    if (result.failureReason != null) {
      copyResult.setFailureReason(result.failureReason);
    }
    lastActivityTime = Clock.currentTimeMillis();
    return copyResult.build();
  }

  /**
   * Returns false for a task already in a terminal status, and only then is queuedCopyJobs left
   * unchanged.
   */
  public boolean cancel() {
    boolean cancelled = setFinalResult(cancelledResult);
    if (cancelled) {
      queuedCopyJobs.decrement();
    }
    return cancelled;
  }

  /**
   * Moves the task to a terminal status only from QUEUED or RUNNING, so the first terminal result
   * wins and later calls return false; the finish time is stamped together with it.
   */
  synchronized boolean setFinalResult(TaskResult taskResult) {
    assert taskResult.status == COPYWORKER.CopyResult.CopyStatusType.CANCELLED
        || taskResult.status == COPYWORKER.CopyResult.CopyStatusType.FAILED_RETRY
        || taskResult.status == COPYWORKER.CopyResult.CopyStatusType.FAILED_DO_NOT_RETRY
        || taskResult.status == COPYWORKER.CopyResult.CopyStatusType.FINISHED_ENOENT
        || taskResult.status == COPYWORKER.CopyResult.CopyStatusType.FINISHED_COPIED
        : taskResult.status + " is not a terminal copy status";
    if (this.result.status != COPYWORKER.CopyResult.CopyStatusType.QUEUED
        && this.result.status != COPYWORKER.CopyResult.CopyStatusType.RUNNING) {
      return false;
    }
    markFinished(Clock.currentTimeMillis());
    this.result = taskResult;
    return true;
  }

  public long getStartOffset() {
    return startOffset;
  }

  public long getEndOffset() {
    return endOffset;
  }

  /**
   * Cancelled and FAILED_RETRY tasks expire as soon as they are finished; others stay for
   * FORGET_AFTER, e.g. finished at 1,000 with the default 7,200,000 ms, they expire at now
   * 7,201,001.
   */
  synchronized boolean isExpired(long now) {
    return isFinished() && (getStatus() == COPYWORKER.CopyResult.CopyStatusType.CANCELLED
        || getStatus() == COPYWORKER.CopyResult.CopyStatusType.FAILED_RETRY ||
        now - finishTime > TaskRegistry.FORGET_AFTER.getInMs());
  }

  /**
   * Only unfinished tasks can be stale: QUEUED or RUNNING with no buildResult call for longer than
   * LEASE_DURATION.
   */
  synchronized boolean isStale(long now) {
    return (getStatus() == COPYWORKER.CopyResult.CopyStatusType.QUEUED
        || getStatus() == COPYWORKER.CopyResult.CopyStatusType.RUNNING)
        && now - lastActivityTime > TaskRegistry.LEASE_DURATION.getInMs();
  }

  synchronized void markFinished(long finishTime) {
    this.finishTime = finishTime;
  }

  private synchronized boolean isFinished() {
    return finishTime != 0;
  }

  /**
   * For example, with startTime 1,000 and a delay of 500, nothing is sent at now 1,500 and the
   * response goes out at 1,501.
   */
  public synchronized  void maybeSendResponse(long now, long delayResponsesMs) {
    if (!responseSent && now - startTime > delayResponsesMs) {
      sendResponse();
    }
  }

  /**
   * Consumes the buffer it scans, which is why callers pass a read-only duplicate; an empty buffer
   * counts as zero-filled.
   */
  private static boolean isZeroFilled(ByteBuffer data) {
    while (data.hasRemaining()) {
      byte b = data.get();
      if (b != 0) {
        return false;
      }
    }
    return true;
  }
}
