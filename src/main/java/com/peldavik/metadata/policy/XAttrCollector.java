/*
 * Reads extended attributes from inodes and walks parent links through the VolumeBackend, wrapping
 * each attribute as an XAttrEntry for PolicyFileEntry.
 */
package com.peldavik.metadata.policy;

import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.proto.GlobalTypes.XAttr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class XAttrCollector {

    /**
     * Smallest valid parent id; any parent id below it, such as 0, counts as having no parent.
     */
    final static long rootId = 1;

    private final VolumeBackend directoryStore;

    public XAttrCollector(VolumeBackend directoryStore) {
        this.directoryStore = directoryStore;
    }


    /**
     * Returns a shared empty list when there are no attributes, otherwise a new list with one
     * entry per attribute in stored order.
     */
    Collection getXAttrs(InodeMetadata directory) {
        Collection<XAttr> xattrs = directory.getXattrs();
        if (xattrs.isEmpty()) {
            return Collections.emptyList();
        } else {
            Collection metadata = new ArrayList<>();
            for (XAttr xattr : xattrs) {
                metadata.add(new XAttrEntry(xattr));
            }
            return metadata;
        }
    }

    InodeMetadata getParent(InodeMetadata directory) {
        return directory.getParentId() >= rootId
                ? directoryStore.getFile(directory.getParentId())
                : null;
    }

    Collection collectXAttrs(InodeMetadata directory,
            boolean recursive) {

        if (recursive) {
            Collection placements = new ArrayList<>();

            // Starts with the given directory itself, then visits each ancestor in turn, nearest
            // first, and stops when getParent returns null; for example, a directory whose parent
            // id is 0 contributes only its own attributes.
            do {
                for (XAttr xattr : directory.getXattrs()) {
                    placements.add(new XAttrEntry(xattr));
                }

            } while ((directory = getParent(directory)) != null);
            return placements;
        }

        return getXAttrs(directory);
    }
}
