/*
 * Maps the conditional rename's outcome to a CommitRecodeResult for the rename caller's callback.
 * Success gives OK, and an EIO PosixErrorException gives TIMESTAMPS_MISMATCH as a successful
 * result. Any other IOException becomes a failure through ErrorResponses.fromIOException.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;

class TimestampCheckCallback extends Callback {
  final RenameCallback parent;

  TimestampCheckCallback(RenameCallback parent) {
    this.parent = parent;
  }

  public void handleSuccess(Void v) {
    parent.callback.onSuccess(CommitRecodeResult.OK);
  }

  public void handleError(IOException e) {
    if (e instanceof PosixErrorException
        && ((PosixErrorException) e).getPosixError() == POSIXErrno.POSIX_ERROR_EIO) {
      // EIO is read as a timestamp mismatch; with assertions enabled, the message must mention an
      // expected ctime or atime, or the assertion fails and reports that message.
      assert e.getMessage().contains("does not have expected ctime")
              || e.getMessage().contains("does not have expected atime")
          : e.getMessage();
      parent.callback.onSuccess(CommitRecodeResult.TIMESTAMPS_MISMATCH);
    } else {
      parent.callback.onFailure(ErrorResponses.fromIOException(e));
    }
  }

  @Override
  public void handle(Object result) {
    handleSuccess((Void) result);
  }

  @Override
  public void onError(Object error) {
    handleError((IOException) error);
  }
}
