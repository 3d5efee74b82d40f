package com.peldavik.metadata.changestream;

import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.LruCache;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeManager;

import java.util.AbstractMap.SimpleImmutableEntry;

/**
 * Resolves inode to volume-relative path.
 *
 * <p>
 * Inode-to-parent mappings are cached in an LRU cache.
 */
public class PathResolver implements PoliciesHandle {
    /**
     * Sets the number of inode entries kept in the cache, read once when the resolver is built.
     */
    private final static IntegerConstant inodeCacheSize = new IntegerConstant("kafka.inodeCacheSize", 1024);
    private final VolumeManager metadataStore;
    private final LruCache pathCache;

    public PathResolver(VolumeManager metadataStore) {
        this.metadataStore = metadataStore;
        pathCache = new LruCache(inodeCacheSize.get());
    }

    @Override
    public ByteString resolvePath(ByteString volumeUuid, long inode) {
        try (AccessSession session = metadataStore.openOnlineVolume(volumeUuid,
                IsolationMode.NON_ISOLATED)) {
            InodeMetadata resolved = session.getFile(inode);
            // A null return, whether the inode is missing or the lookup failed, means the event is
            // sent without a path.
            return (resolved == null) ? null : buildPath(session, resolved);
        } catch (Exception e) {
            // ErrorResponseException and RetryableException come from the session undeclared
            // (SneakyThrows); anything else goes on.
            if (!(e instanceof ErrorResponseException || e instanceof RetryableException)) {
                throw e;
            }
            Logging.logMessage(Logging.LEVEL_INFO, null,
                    "Could not resove path for file %s:%d for file change event: %s", volumeUuid, inode, e);
            return null;
        }
    }

    /** Builds a full path for a given {@link InodeMetadata}. */
    private ByteString buildPath(AccessSession session, InodeMetadata inodeMetadata) {
        long currentEntry;
        ByteString currentName;
        SimpleImmutableEntry<Long, ByteString> entry = new SimpleImmutableEntry<>(inodeMetadata.getParentId(),
                inodeMetadata.getFileName());
        currentName = entry.getValue();
        // Stop when arriving at the root or when a parent could not be resolved
        while ((currentEntry = entry.getKey()) > 1) {
            entry = resolveEntry(session, currentEntry);
            if (entry == null) {
                // Setting 0 here means a broken chain is returned without the leading separator,
                // which marks it as a partial path.
                currentEntry = 0;
                break;
            }

            // Add another path component
            currentName = entry.getValue().concat(PathConstants.SEPARATOR).concat(currentName);
        }

        // The collected path has no leading slash; add it when the root was reached
        if (currentEntry >= 1) {
            currentName = PathConstants.SEPARATOR.concat(currentName);
        }
        return currentName;
    }

    /**
     * Looks up the parent and name of a single inode, using the cache first.
     *
     * @return (parentId, name) pair or null if the inode is unknown
     */
    private synchronized SimpleImmutableEntry<Long, ByteString> resolveEntry(AccessSession session, long inode) {
        // The cache key pairs the inode with the volume name, so identical inode numbers on
        // different volumes do not collide.
        SimpleImmutableEntry<Long, ByteString> spec = new SimpleImmutableEntry<>(inode, session.getVolumeUuidBytes());
        SimpleImmutableEntry<Long, ByteString> result = (SimpleImmutableEntry<Long, ByteString>) this.pathCache
                .get(spec);
        if (result != null) {
            return result;
        }
        InodeMetadata resolved = session.getFile(inode);
        if (resolved == null) {
            return null;
        }
        // Cached entries are never invalidated here, so after a rename or move a cached parent or
        // name can be stale until it is evicted.
        result = new SimpleImmutableEntry<>(resolved.getParentId(),
                resolved.getFileName());
        pathCache.put(spec, result);
        return result;
    }
}
