/*
 * Pairs a parent inode id with an entry name to form a directory-tree key. toKey encodes it
 * through DirectoryTreeKeys, and toString prints it as parent/name, for example 5/docs.
 */
package com.peldavik.metadata.mirror;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.index.table.DirectoryTreeKeys;

/**
 * Container for the full directory entry key (parent + name = entry)
 */
class RecordKey {

    final long parentId;

    final ByteString name;

    RecordKey(long parentId, ByteString name) {
        this.parentId = parentId;
        this.name = name;
    }

    byte[] toKey() {
        return DirectoryTreeKeys.toKey(parentId, name);
    }

    @Override
    public String toString() {
        return parentId + "/" + name.toStringUtf8();
    }
}
