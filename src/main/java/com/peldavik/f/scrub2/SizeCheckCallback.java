/*
 * Handles the reply to the size-update request that FileScrubber.checkFileSize queues once every
 * segment has reported, or at once in a size-only run. A successful reply stores the returned
 * size, sets the data state to OK and hands the shared result to the scrubber's parent. An error
 * either reports the file lost, so that FileErrorCallback notifies the parent later, or flags a
 * checksum violation and notifies the parent directly.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.RPC;
import com.peldavik.client.JniFileOperations;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.util.Codec;
import com.peldavik.util.UnitFormatter;

/**
 * Handles the file size check; its outcome becomes the file's data state.
 */
class SizeCheckCallback extends Callback {
    
    /**
     * The result written below is the same FileScrubResult object that the parent receives.
     */
    final FileScrubber scrubber;

    SizeCheckCallback(FileScrubber fileScrubber) {
        this.scrubber = fileScrubber;
    }

    public void onSizeVerified(Long fileSize) {
        // The size returned by the client replaces any size recorded earlier.
        scrubber.result.size = fileSize;
        scrubber.result.dataState = ScrubOutcome.OK;
        scrubber.parent.onSuccess(scrubber.result);
    }

    public void onSizeError(RPC.RPCHeader.ErrorResponse errorResponse) {
        // Every error marks the data state as a permanent error. Retryable types and ENOENT also
        // mark the file lost; other errors only set the checksum-violated flag.
        scrubber.result.dataState = ScrubOutcome.PERMANENT_ERROR;

        if (JniFileOperations.ERROR_TYPES_RETRYABLE.contains(
                errorResponse.getErrorType())
                || errorResponse.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_ENOENT) {
            // The parent is not notified here. The first message is stored as the file's error,
            // and the second is logged only if marking the file lost succeeds.
            scrubber.reportLostFile(
                    Codec.formatMessage(
                            "available file data does not match the expected "
                                    + "truncate epoch %d or file size %s",
                            scrubber.result.getFile().getTruncateEpoch(),
                            UnitFormatter.formatBinaryBytes(
                                    scrubber.result.getFile().getFileSize())),
                    Codec.formatMessage(
                    "File size validation for file %s failed with "
                            + "error %s/%s",
                    scrubber.fileInfo.getPath().toStringUtf8(),
                    errorResponse.getErrorType() == RPC.ErrorType.ERRNO
                            ? errorResponse.getPosixErrno()
                            : errorResponse.getErrorType(),
                    errorResponse.getErrorMessage()));
        } else {
            // This flag makes ScrubTask count the file as skipped unless an earlier permanent
            // error stops the counting.
            scrubber.result.checksumViolated = true;
            Logging.logMessage(Logging.LEVEL_WARN, scrubber,
                    "JNI client file size verification failed for %s "
                            + "because %s/%s",
                    scrubber.fileInfo.getPath().toStringUtf8(),
                    errorResponse.getErrorType() == RPC.ErrorType.ERRNO
                            ? errorResponse.getPosixErrno()
                            : errorResponse.getErrorType(),
                    errorResponse.getErrorMessage());
            // Here the parent hears at once, with the data state already set to PERMANENT_ERROR.
            scrubber.parent.onSuccess(scrubber.result);
        }
    }

    @Override
    public void handle(Object o) {
        // The client delivers the verified size as a Long.
        onSizeVerified((Long) o);
    }

    @Override
    public void onError(Object o) {
        onSizeError((RPC.RPCHeader.ErrorResponse) o);
    }
}
