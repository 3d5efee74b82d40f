package com.peldavik.copyfiles;

import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;

/**
 * Maps the outcome of a conditional unlink: done is OK, a changed atime/ctime (EIO) is
 * TIMESTAMPS_MISMATCH, anything else an error response.
 */
class ConditionalUnlinkCallback extends Callback<Object, IOException> {
  final Callback callback;

  ConditionalUnlinkCallback(Callback callback) {
    this.callback = callback;
  }

  @Override
  public void handle(Object result) {
    // The unlink's own result value is not used.
    callback.onSuccess(CommitRecodeResult.OK);
  }

  @Override
  public void onError(IOException e) {
    // Only EIO from a POSIX error means the timestamps changed. It is reported as a success
    // carrying TIMESTAMPS_MISMATCH, so the caller does not treat it as a failure.
    if (e instanceof PosixErrorException
        && ((PosixErrorException) e).getPosixError() == POSIXErrno.POSIX_ERROR_EIO) {
      callback.onSuccess(CommitRecodeResult.TIMESTAMPS_MISMATCH);
    } else {
      callback.onFailure(ErrorResponses.fromIOException(e));
    }
  }
}
