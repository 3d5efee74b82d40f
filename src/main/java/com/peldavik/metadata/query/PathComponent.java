package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;

/**
 * A single component of a path
 */
class PathComponent {
    /**
     * Holds the id of the directory whose name is stored here, used as a cache key.
     */
    final long parentId;
    final ByteString name;

    PathComponent(long parentId, ByteString name) {
        this.parentId = parentId;
        this.name = name;
    }

}
