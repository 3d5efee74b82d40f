package com.peldavik.data.metadata;

import com.peldavik.foundation.logging.Logging;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * Class for iterating over all files in the shard directories below a given
 * root directory of an object store. Shard directories are visited in sorted
 * order.
 */

public class ShardIterator implements Closeable, Iterator {

    /**
     * Filter for shard directories used when no glob is given.
     */
    static final Predicate defaultFilter =
            new DefaultPathFilter();

    private final Path root;
    
    private final SortedPathIterator shards;
    private ShardFileIterator currentShard;
    
    /**
     * The limit on how many shard files may be visited.
     */
    private final long limit;

    ShardIterator(final String path) {
        // An empty glob selects the default shard filter, and -1 means there is no limit.
        this(path, "", -1L);
    }
    
    ShardIterator(final String path, final String glob, final long limit) {
        this.limit = limit;
        this.root = new File(path).toPath();
        this.shards = new SortedPathIterator(this.root, glob);
    }

    /**
     * There are two loops to be evaluated in order to tell whether this
     * iterator has any more products. The lower level loop is the iteration
     * over the file entries in the currently loaded shard directory.
     * The higher level loop is the loading of shard directories at the level
     * below the root shard directory.
     *
     * @return true if there are more elements to be iterated, otherwise false.
     */
    @Override
    public synchronized boolean hasNext() {
        return (currentShard != null && currentShard.hasNext())
                || shards.hasNext();
    }

    /**
     * Gets the next entry. When a new shard directory is opened, null is
     * returned for this step.
     *
     * @return the next directory entry or null when none was found.
     */
    /* synchronized is intended to prevent concurrent access */
    public synchronized DirectoryEntry nextEntry() {
        // A null result does not mean the end. It marks that a new shard was opened, or that no
        // readable shard was left.
        if (hasNext()) {
            // The finished shard is closed before moving on, so at most one directory stream is
            // open.
            if (currentShard != null && !currentShard.hasNext()) {
                currentShard.close();
                currentShard = null;
            }
            while (currentShard == null && shards.hasNext()) {
                final Path next = shards.nextPath();
                // Only checked with assertions enabled. A limit of zero or below means there is no
                // limit.
                assert limit <= 0 || shards.visitedCount <= limit :
                    "Shard iterator overflow: root=" + root + " next=" + next +
                    " hasNext=" + shards.hasNext() + " limit=" + limit;
                try {
                    currentShard = new ShardFileIterator(root, next);
                    // Primes the new shard's iterator so that later hasNext calls see its state.
                    currentShard.hasNext();
                    return null;
                } catch (final NotDirectoryException ex) {
                    // Skip entries that are not directories.
                } catch (final IOException ex) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                        "shard directory %s could not be iterated because %s",
                        next, ex);
                }
            }
            // Reached only when the current shard still has entries, or no shard could be opened.
            return currentShard != null ? currentShard.nextEntry() : null;
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public synchronized void close() {
        shards.close();
        if (currentShard != null) {
            currentShard.close();
            currentShard = null;
        }
    }
    
    @Override
    public Object next() {
        // May return null, see nextEntry.
        return nextEntry();
    }
}
