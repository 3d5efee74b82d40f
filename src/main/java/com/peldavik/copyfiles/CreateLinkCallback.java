/*
 * Runs after a preceding step succeeds and then renames the source entry into the target parent
 * under the destination's name, through the cluster client. CreateLinkResultCallback reports the
 * rename's outcome through this object's callback field. An error from the preceding step goes
 * straight to that callback as a failure.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader;

class CreateLinkCallback extends Callback {
  final MrcMetadataClient client;
  final FileEntryInfo source;
  /**
   * Parent inode id used for the new name; the destination's own parent id is not consulted.
   */
  final long targetParentId;
  final FileInfo destination;
  final Callback callback;

  CreateLinkCallback(
      MrcMetadataClient client,
      FileEntryInfo source,
      long targetParentId,
      FileInfo destination,
      Callback callback) {
    this.client = client;
    this.source = source;
    this.targetParentId = targetParentId;
    this.destination = destination;
    this.callback = callback;
  }

  /**
   * Moves the source entry to the destination name. The zero timestamps and false check flag mean
   * no timestamp comparison is made.
   */
  public void handleSuccess(Void v) {
    client.clusterClient.conditionalRename(
        client.volumeUuid,
        source.getParentId(),
        source.getName(),
        targetParentId,
        destination.getName(),
        0L,
        0L,
        true,
        false,
        false,
        new CreateLinkResultCallback(this));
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
