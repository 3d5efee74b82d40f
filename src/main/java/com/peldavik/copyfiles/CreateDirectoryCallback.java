/*
 * Handles the result of creating the destination directory for a source directory whose mapping is
 * in flight. On success it stores the source-to-destination mapping and then finishes the mapping,
 * which calls back the first requester and every backlogged request; on failure it finishes the
 * mapping with a MappingError instead.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/** Creates a directory on the destination and completes the mapping entry. */
class CreateDirectoryCallback extends Callback<FileEntryInfo, Object> {

  final MappingLookupCallback owner;
  /**
   * Used here only in the failure message, to name where the creation was attempted.
   */
  final long destinationParentId;

  CreateDirectoryCallback(MappingLookupCallback owner, long destinationParentId) {
    this.owner = owner;
    this.destinationParentId = destinationParentId;
  }

  public void onDirectoryCreated(FileEntryInfo destinationDir) {
    // Record the mapping before completing the waiting requests.
    owner.owner.owner.putMapping(owner.entry.getFileId(), destinationDir.getFileId());

    // A null failure reports success to the requester held by SourcePathCallback and to all
    // waiting requests.
    owner.owner.owner.finishMapping(owner.entry.getFileId(), null, owner.owner.callback);
  }

  public void onCreateFailure(ErrorResponse error) {
    // Add the source directory details to the error message.
    ErrorResponse errorWithMessage = error.toBuilder()
        .setErrorMessage("Failed to create source directory (id: " + owner.entry.getFileId()
            + ", name: " + (owner.entry.getName() == null ? "" : owner.entry.getName().toStringUtf8())
            + ") under destination parent id "
            + destinationParentId + ": " + error.getErrorMessage()).build();

    // The entry is known at this stage, so it is passed instead of a descriptive name.
    MappingError failure = new MappingError(owner.entry, null, errorWithMessage);
    owner.owner.owner.finishMapping(owner.entry.getFileId(), failure, owner.owner.callback);
  }

  @Override
  public void handle(FileEntryInfo destinationDir) {
    onDirectoryCreated(destinationDir);
  }

  @Override
  public void onError(Object error) {
    onCreateFailure((ErrorResponse) error);
  }

}
