package com.peldavik.metadata.changestream;

import com.google.protobuf.ByteString;

/**
 * Resolves a file of a volume to its volume-relative path, for the path of change events.
 */
public interface PoliciesHandle {

    /** The path of the inode, or null when it cannot be resolved. */
    ByteString resolvePath(ByteString volumeUuid, long inode);
}
