/*
 * Receives the source directory looked up by ID and maps that directory's own parent before the
 * directory itself. A locked directory is recorded as a tmp copy directory and finished as
 * skipped. Otherwise a MappingLookupCallback, wrapped by the destination resolver, is passed to
 * mapDirectoryEntry, so creation goes on once the parent exists. A lookup error finishes the
 * mapping of sourceDirectoryId with a MappingError.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.NamedFileRef;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Handles the looked up source directory and maps its parent before the directory itself.
 */
class SourcePathCallback extends Callback<NamedFileRef, Object> {

  final DirectoryMapper owner;
  final Callback<Void, Object> callback;
  final long sourceDirectoryId;

  SourcePathCallback(DirectoryMapper owner, Callback<Void, Object> callback,
      long sourceDirectoryId) {
    this.owner = owner;
    this.callback = callback;
    this.sourceDirectoryId = sourceDirectoryId;
  }

  public void onSourcePathResolved(NamedFileRef fileRef) {
    CopyFileInfo directory = new CopyFileInfo(fileRef);
    if (directory.isLocked()) {
      // Locked tmp copy directory. Skip it.
      owner.tmpCopyDirectoryIds.add(directory.getFileId());
      owner.finishMapping(directory.getFileId(), new MappingSkipped(), callback);
      return;
    }

    Callback<Void, Object> queued = owner.destinationResolver
        .wrapCallback(owner.volumeName, new MappingLookupCallback(this, directory));
    if (queued == null) {
      // No wrapped callback: the mapping is abandoned without calling back.
      return;
    }
    // Mapping the parent first makes the recursion climb until it reaches a mapped ancestor;
    // hasMapping treats ID 1 as mapped, so it stops there at the latest.
    owner.mapDirectoryEntry(directory, queued);
  }

  public void onSourcePathFailure(ErrorResponse error) {
    // Prefixing the message with the directory ID keeps the original error type while saying which
    // lookup failed.
    ErrorResponse errorWithId = error.toBuilder()
        .setErrorMessage("Failed to get path for source directory with ID " + sourceDirectoryId
            + ": " + error.getErrorMessage()).build();
    owner
        .finishMapping(sourceDirectoryId,
            new MappingError(null, "Directory with file ID " + sourceDirectoryId, errorWithId),
            callback);
  }

  @Override
  public void handle(NamedFileRef fileRef) {
    onSourcePathResolved(fileRef);
  }

  @Override
  public void onError(Object error) {
    onSourcePathFailure((ErrorResponse) error);
  }

}
