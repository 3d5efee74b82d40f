package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;

/** Second stage of mapping the source directory into the Destination volume. */
class MappingLookupCallback extends Callback<Void, Object> {

  final SourcePathCallback owner;
  final CopyFileInfo entry;

  MappingLookupCallback(SourcePathCallback owner, CopyFileInfo entry) {
    this.owner = owner;
    this.entry = entry;
  }

  /**
   * Another path may have created this directory while its parent was being mapped, so the map is
   * checked again before creating it.
   */
  public void onMappingCheck(Void v) {
    if (owner.owner.hasMapping(entry.getFileId())) {
      owner.owner.finishMapping(entry.getFileId(), null, owner.callback);
      return;
    }

    // The parent is known to be mapped at this point, because this stage runs only after
    // mapDirectoryEntry reported success for it.
    long destinationParentId = owner.owner.getDestinationId(entry.getParentId());
    Callback<FileEntryInfo, Object> queued = owner.owner.destinationResolver
        .wrapCallback(owner.owner.volumeName, new CreateDirectoryCallback(this, destinationParentId));
    if (queued == null) {
      // No wrapped callback: the mapping is abandoned without calling back.
      return;
    }
    // Create directory on destination for the source directory.
    owner.owner.copyOperations.copyDirectoryEntry(destinationParentId,
        entry,
        owner.owner.keepMetadata, queued);
  }

  public void onMappingFailure(MappingFailure failure) {
    owner.owner.finishMapping(entry.getFileId(), failure, owner.callback);
  }

  @Override
  public void handle(Void v) {
    onMappingCheck(v);
  }

  @Override
  public void onError(Object error) {
    onMappingFailure((MappingFailure) error);
  }

}
