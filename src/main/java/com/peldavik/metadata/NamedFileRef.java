/*
 * Pairs an inode with the parent directory id and name under which it is reached, plus a file
 * layout.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.accounting.DirectoryEntry;
import com.peldavik.proto.MRCDATAMODEL;

public class NamedFileRef {
    /**
     * Not final, unlike the other fields, but no method here changes it.
     */
    private long parentId;
    private final ByteString name;
    private final InodeMetadata node;
    private final MRCDATAMODEL.FileLayout fileLayout;

    /**
     * Takes parent id, name and metadata from a directory entry, with the layout given separately.
     */
    private NamedFileRef(DirectoryEntry dirEntry, MRCDATAMODEL.FileLayout fileLayout) {
        parentId = dirEntry.getParentId();
        name = dirEntry.getFileName();
        node = dirEntry.getMetadata();
        this.fileLayout = fileLayout;
    }

    public NamedFileRef(InodeMetadata node, MRCDATAMODEL.FileLayout fileLayout) {
        // Directories only: for a file with hard links, the node's own parent and name identify
        // just one of its links.
        assert node.getFileType() == FileType.DIRECTORY : "getParentId and getFileName does not work with hardlinks (gets one of the hard links).";
        parentId = node.getParentId();
        this.name = node.getFileName();
        this.node = node;
        this.fileLayout = null;
    }

    public NamedFileRef(long parentId, ByteString name, InodeMetadata node, MRCDATAMODEL.FileLayout fileLayout) {
        this.parentId = parentId;
        this.name = name;
        this.node = node;
        this.fileLayout = fileLayout;
    }

    public ByteString getName() {
        return name;
    }

    public long getParentId() {
        // Asserts the parent id is not -1; with assertions disabled, -1 is returned as is.
        assert parentId != -1;
        return parentId;
    }

    public InodeMetadata getNode() {
        return node;
    }

    public MRCDATAMODEL.FileLayout getFileLayout() {
        return fileLayout;
    }

}
