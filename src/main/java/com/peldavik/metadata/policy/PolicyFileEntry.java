/*
 * Presents an inode to the policy engine as a FileView, either as a whole file or as a single
 * block, exposing size, ages, attributes and inherited placement attributes. The three factories
 * fix what an entry describes. Attributes and placements are loaded lazily through the
 * XAttrCollector on first use and kept for later calls, so one instance reads each from the store
 * at most once. Placements come from the file's parent directory, and in recursive mode from that
 * directory's ancestors as well.
 */
package com.peldavik.metadata.policy;

import com.google.protobuf.ByteString;
import com.peldavik.common.policies.FileView;
import com.peldavik.common.policies.PolicyScope;
import com.peldavik.foundation.Clock;
import com.peldavik.metadata.InodeMetadata;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PolicyFileEntry implements FileView {

    private final PolicyScope scope;
    private final InodeMetadata file;

    // null -> file
    private final Collection<ByteString> blockKeys;

    private final boolean fullFile;
    private final long sizeBytes;
    private final XAttrCollector placementComputer;

    private Collection attributes;
    private Collection directPlacements;
    private Collection recursivePlacements;
    private InodeMetadata parentDirectory;

    /**
     * Whole-file entry with a size supplied by the caller, which may differ from the size the
     * inode records.
     */
    public static PolicyFileEntry ofFullFile(PolicyScope scope,
            InodeMetadata file, long sizeBytes,
            XAttrCollector placementComputer) {

        return new PolicyFileEntry(scope, file, null, true, sizeBytes,
                placementComputer);
    }

    /**
     * Takes the inode's current size but marks the entry as not a full file.
     */
    public static PolicyFileEntry ofFile(PolicyScope scope, InodeMetadata file,
            XAttrCollector placementComputer) {

        return new PolicyFileEntry(scope, file, null, false, file.getSize(),
                placementComputer);
    }

    /**
     * Single-block entry, yet fullFile is still true here; the assert on a non-empty key runs only
     * when assertions are enabled.
     */
    public static PolicyFileEntry ofBlock(PolicyScope scope, InodeMetadata file,
            ByteString blockKey, long sizeBytes,
            XAttrCollector placementComputer) {

        assert !blockKey.isEmpty();
        return new PolicyFileEntry(scope, file, List.of(blockKey), true,
                sizeBytes, placementComputer);
    }

    private PolicyFileEntry(PolicyScope scope, InodeMetadata file,
            Collection<ByteString> blockKeys, boolean fullFile, long sizeBytes,
            XAttrCollector placementComputer) {

        this.scope = scope;
        this.file = file;
        this.blockKeys = blockKeys;
        this.fullFile = fullFile;
        this.sizeBytes = sizeBytes;
        this.placementComputer = placementComputer;
    }

    @Override
    public PolicyScope getVolume() {
        return scope;
    }

    @Override
    public ByteString getFileId() {
        return file.getOwner();
    }

    @Override
    public Collection<ByteString> getBlockKeys() {
        // Null means the entry covers the whole file, so the file's own names are returned
        // instead; a block entry returns its one key.
        return blockKeys == null ? file.getFileNames() : blockKeys;
    }

    @Override
    public boolean isFullFile() {
        return fullFile;
    }

    @Override
    public long getSizeBytes() {
        return sizeBytes;
    }

    @Override
    public long getLastAccessAgeS() {
        // Seconds since last access; the result is negative when the stored time lies ahead of the
        // clock.
        return Clock.currentTimeSeconds() - file.getAtimeS();
    }

    @Override
    public long getLastModificationAgeS() {
        return Clock.currentTimeSeconds() - file.getMtimeS();
    }

    @Override
    public Collection getAttributes() {
        if (attributes == null) {
            attributes = placementComputer.getXAttrs(file);
        }
        return attributes;
    }

    @Override
    public Collection getPlacements(boolean recursive) {
        // The parent is looked up only while neither cache is filled; once either list exists, the
        // stored parentDirectory is reused.
        if (directPlacements == null && recursivePlacements == null) {
            parentDirectory = placementComputer.getParent(file);
        }
        // Filling both caches with empty lists makes later calls skip the lookup and also return
        // empty.
        if (parentDirectory == null) {// no parent directory found
            recursivePlacements = directPlacements = Collections.emptyList();
            return Collections.emptyList();
        }
        // Example: for a file in /a/b, a non-recursive call returns b's attributes, while a
        // recursive call returns b's, then a's, then those of further ancestors.
        if (recursive) {
            if (recursivePlacements == null) {
                recursivePlacements = placementComputer
                        .collectXAttrs(parentDirectory, true);
            }
            return recursivePlacements;
        }
        if (directPlacements == null) {
            directPlacements = placementComputer
                    .collectXAttrs(parentDirectory, false);
        }
        return directPlacements;
    }
}
