/*
 * Decides whether a failure kept by a SegmentGroupTask still stands, using the file metadata
 * re-read after all segments answered. A file now of size zero, a newer layout version, or a file
 * that no longer exists clears the result's layout and message. The result, cleared or not, is
 * then passed to the owner's parent onSuccess, while any other lookup error goes to its onFailure.
 */
package com.peldavik.catchup;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.TruncateInfo;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class DescriptorCallback extends Callback {
  final SegmentGroupTask owner;

  DescriptorCallback(SegmentGroupTask segmentGroupTask) {
    this.owner = segmentGroupTask;
  }

  public void handleDescriptor(TruncateInfo attr) {
    // Example: a stored layout version of 3 and a fetched version of 4 clear the failure; equal
    // versions keep it.
    if (attr.getSize() > 0) {
      // keep error only if layout didn't change
      if (owner.file.getFileLayout().getVersion()
          < attr.getFileStorageDescriptor().getFileLayout().getVersion()) {
        owner.result.layout = null;
        owner.result.errorMessage = null;
      }
    } else {
      owner.result.layout = null;
      owner.result.errorMessage = null;
    }
    owner.parentCallback.onSuccess(owner.result);
  }

  public void handleError(RPC.RPCHeader.ErrorResponse error) {
    if (RPC.POSIXErrno.POSIX_ERROR_ENOENT == error.getPosixErrno()
        || RPC.ErrorType.ENTITY_NOT_FOUND == error.getErrorType()) {
      // file was deleted => nothing to do
      owner.result.layout = null;
      owner.result.errorMessage = null;
      owner.parentCallback.onSuccess(owner.result);
    } else {
      owner.parentCallback.onFailure(error);
    }
  }

  @Override
  public void handle(Object o) {
    handleDescriptor((TruncateInfo) o);
  }

  @Override
  public void onError(Object o) {
    handleError((RPC.RPCHeader.ErrorResponse) o);
  }
}
