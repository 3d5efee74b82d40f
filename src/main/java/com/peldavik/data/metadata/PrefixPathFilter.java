package com.peldavik.data.metadata;

import java.nio.file.Path;
import java.util.function.Predicate;

/**
 * Accepts the shard folders from the given one on (in name order), so an iteration resumes at the
 * shard it stopped in.
 */
class PrefixPathFilter implements Predicate<Path> {

    final SortedPathIterator owner;
    final String glob;

    PrefixPathFilter(SortedPathIterator owner, String glob) {
        this.owner = owner;
        this.glob = glob;
    }

    @Override
    public boolean test(Path path) {
        String name = path.getFileName().toString();
        // The comparison is a plain string comparison, not a glob match. Non-shard entries are
        // dropped whatever their name, and ">=" keeps the shard where iteration stopped.
        return DeviceDirectory.isShardName(name) && name.compareTo(glob) >= 0;
    }
}
