/*
 * Runs after an earlier step succeeds, then issues a conditional rename. The rename moves the
 * source entry, found by parent id and name, to the destination's parent and name, and sends the
 * destination's recorded atime and ctime with it. TimestampCheckCallback turns the rename's
 * outcome into a CommitRecodeResult for the stored callback, while an error from the earlier step
 * goes to that callback directly.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.RPC.RPCHeader;

class RenameCallback extends Callback {
  final MrcMetadataClient client;
  final boolean skipTimestampCheck;
  final FileInfo destination;
  final FileEntryInfo source;
  final Callback callback;

  RenameCallback(
      MrcMetadataClient client,
      boolean skipTimestampCheck,
      FileInfo destination,
      FileEntryInfo source,
      Callback callback) {
    this.client = client;
    this.skipTimestampCheck = skipTimestampCheck;
    this.destination = destination;
    this.source = source;
    this.callback = callback;
  }

  public void handleSuccess(Void v) {
    // True only when the timestamp check is not skipped and InodeMetadata reports the
    // destination's atime and ctime as within the tombstone window; it is passed as the middle one
    // of the three boolean arguments.
    boolean noExpectedTimestamps =
        !skipTimestampCheck
            && InodeMetadata.isWithinTombstoneWindow(
                destination.getFileStatus().getAtimeS(), destination.getFileStatus().getCtimeS());
    client.clusterClient.conditionalRename(
        client.volumeUuid,
        source.getParentId(),
        source.getName(),
        destination.getParentId(),
        destination.getName(),
        destination.getFileStatus().getAtimeS(),
        destination.getFileStatus().getCtimeS(),
        true,
        noExpectedTimestamps,
        true,
        new TimestampCheckCallback(this));
  }

  public void handleError(RPCHeader.ErrorResponse error) {
    callback.onFailure(error);
  }

  @Override
  public void handle(Object result) {
    handleSuccess((Void) result);
  }

  @Override
  public void onError(Object error) {
    handleError((RPCHeader.ErrorResponse) error);
  }
}
