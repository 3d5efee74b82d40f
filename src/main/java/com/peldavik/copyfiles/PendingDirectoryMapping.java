package com.peldavik.copyfiles;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;

/** A mapping request waiting for an in-flight directory mapping to complete. */
class PendingDirectoryMapping {

  /**
   * The entry is kept so that skip metrics can tell files from directories when the wait ends.
   */
  final FileInfo entry;
  final Callback<Void, Object> callback;

  PendingDirectoryMapping(FileInfo entry, Callback<Void, Object> callback) {
    this.entry = entry;
    this.callback = callback;
  }

  @Override
  public String toString() {
    return entry.toString() + " (" + callback + ")";
  }

}
