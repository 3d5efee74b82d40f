package com.peldavik.metadata.ops;

import com.peldavik.metadata.InodeMetadata;

/**
 * 
 * Helper class to make it easier to determine a file's type.
 * 
 */
class FileTypeHolder {
    FileType fileType;
    /**
     * The kind is fixed at construction; later changes to the inode are not reflected.
     */
    FileTypeHolder(InodeMetadata file) {
      fileType = Renamer.kindOf(file);
    }
}
