package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.Callback;

/**
 * Calls back with the destination ID of the parent of the {@code FileInfo} that was passed to
 * {@link DirectoryMapper#mapEntry(FileInfo, Callback)}.
 */
class ParentResolveCallback extends Callback<Void, Object> {
  /**
   * Turns a completed parent mapping into the destination ID of the entry's parent.
   */
  final Callback<Long, Object> callback;
  final FileInfo entry;
  final DirectoryMapper owner;

  ParentResolveCallback(DirectoryMapper owner, Callback<Long, Object> callback, FileInfo entry) {
    this.owner = owner;
    this.callback = callback;
    this.entry = entry;
  }

  public void onDestinationResolved(Void result) {
    // Reads the map right after the mapping finished; this relies on the entry not being evicted
    // from the LRU cache in between.
    callback.onSuccess(owner.getDestinationId(entry.getParentId()));
  }

  public void onMappingFailure(MappingFailure failure) {
    callback.onFailure(failure);
  }

  @Override
  public void handle(Void result) {
    onDestinationResolved(result);
  }

  @Override
  public void onError(Object error) {
    onMappingFailure((MappingFailure) error);
  }

}
