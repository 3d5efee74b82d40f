/*
 * Lists the direct entries of one directory, sorts them by path, keeps those the filter accepts,
 * and hands them out one at a time while counting how many were taken; close releases the
 * directory listing.
 */
package com.peldavik.data.metadata;

import com.google.common.base.Strings;
import lombok.SneakyThrows;

import java.io.Closeable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * Iterates over the sorted and filtered entries of a directory.
 */
class SortedPathIterator implements Closeable, Iterator {
    private final Stream<Path> filteredPaths;
    private final Iterator<Path> iterator;
    long visitedCount;
        
    /**
     * Files.list throws a checked IOException, which SneakyThrows lets escape the constructor
     * undeclared.
     */
    @SneakyThrows
    SortedPathIterator(final Path root, final String glob) {
        /* Filter and sort the paths and then add them to the iterator. */
        Stream<Path> paths = Files.list(root).sorted();
        // A null or empty glob selects the shared default shard filter.
        if (Strings.isNullOrEmpty(glob)) {
            filteredPaths = paths.filter(ShardIterator.defaultFilter);
        } else {
            filteredPaths = paths.filter(new PrefixPathFilter(this, glob));
        }
        iterator = filteredPaths.iterator();
    }
    
    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }
    
    public Path nextPath() {
        // Counted before next() runs, so a call past the end still increments; ShardIterator's
        // limit assertion reads this count.
        ++visitedCount;
        return iterator.next();
    }
    
    @Override
    public void close() {
        // Closing the filtered stream also closes the Files.list source and its open directory
        // handle.
        filteredPaths.close();
    }
    
    @Override
    public Object next() {
        return nextPath();
    }
}
