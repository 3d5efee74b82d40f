/*
 * Predicate handed to the metadata listing that accepts only directory entries; test looks at the
 * entry's file type alone and never uses the walker it holds.
 */
package com.peldavik.deletion;

import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;

import java.util.function.Predicate;

class DirectoryFilter implements Predicate<InodeMetadata> {

    final DirectoryWalker walker;

    DirectoryFilter(DirectoryWalker walker) {
        this.walker = walker;
    }

    @Override public boolean test(InodeMetadata inodeMetadata) {
        return isDirectory(inodeMetadata);
    }

    public boolean isDirectory(InodeMetadata entry) {
        return entry.getFileType() == FileType.DIRECTORY;
    }
}
