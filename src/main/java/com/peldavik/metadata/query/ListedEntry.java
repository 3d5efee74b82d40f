/*
 * Exposes one entry from DirectoryLister's walk as a FileHandle whose id and metadata both come
 * from the wrapped DirectoryEntry.
 */
package com.peldavik.metadata.query;

import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.accounting.DirectoryEntry;

/** File entry produced by listing files in a directory */
class ListedEntry extends FileHandle {

  private final DirectoryEntry entry;
  final DirectoryLister owner;

  ListedEntry(DirectoryLister owner, DirectoryEntry entry,
      AccessSession access) {
    super(entry.getMetadata().getId(), access);
    this.owner = owner;
    this.entry = entry;
  }

  @Override
  public InodeMetadata getInodeMetadata() {
    // No lookup: returns the metadata already read with the directory entry.
    return entry.getMetadata();
  }

}
