/*
 * Handles the reply to recording a scrubbed file as lost. A true reply logs the scrubber's message
 * when one was given and counts a newly errored file. After any successful reply the scrubber's
 * result goes to its parent. A failed reply counts as success when the file no longer exists
 * (ENOENT) and is otherwise forwarded to the parent as a failure.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class FileErrorCallback extends Callback {
    final FileScrubber scrubber;
    final String message;

    FileErrorCallback(FileScrubber scrubber, String message) {
        this.scrubber = scrubber;
        this.message = message;
    }

    public void onRepairDone(Boolean result) {
        if (result) {
            // failFile passes a null message, so only callers of reportLostFile that supply a log
            // text produce a log line.
            if (message != null) {
                Logging.logMessage(
                        Logging.LEVEL_WARN, scrubber, message);
            }
            scrubber.fileStore.incrementNewFileWithErrorCount();
        }
        scrubber.parent.onSuccess(scrubber.result);
    }

    public void onRepairError(RPC.RPCHeader.ErrorResponse errorResponse) {

        if (errorResponse.getPosixErrno()
                == RPC.POSIXErrno.POSIX_ERROR_ENOENT) {
            // file has been deleted in the meantime: done
            scrubber.result.verified = true;
            scrubber.parent.onSuccess(scrubber.result);
        } else {
            // pass the error on to the parent
            scrubber.parent.onFailure(errorResponse);
        }
    }

    @Override
    public void handle(Object o) {
        onRepairDone((Boolean) o);
    }

    @Override
    public void onError(Object o) {
        onRepairError((RPC.RPCHeader.ErrorResponse) o);
    }
}
