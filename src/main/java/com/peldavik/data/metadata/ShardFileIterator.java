package com.peldavik.data.metadata;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates the data files of one shard folder in name order. The folder is listed once when the
 * iterator is made.
 */
class ShardFileIterator implements Closeable {

    private final Path root;
    private final Iterator<Path> files;

    /** @throws java.nio.file.NotDirectoryException if shard is not a folder. */
    ShardFileIterator(Path root, Path shard) throws IOException {
        this.root = root;
        // The whole listing is read here and the stream is closed before the constructor returns.
        // Files added or removed later are not seen.
        List<Path> dataFiles = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(shard)) {
            for (Path file : stream) {
                // Only names that DeviceDirectory accepts as data file names are kept. Every other
                // entry is skipped.
                if (DeviceDirectory.isDataFileName(file.getFileName().toString())) {
                    dataFiles.add(file);
                }
            }
        }
        // All paths share the shard folder as parent, so sorting the paths gives file name order.
        Collections.sort(dataFiles);
        this.files = dataFiles.iterator();
    }

    boolean hasNext() {
        return files.hasNext();
    }

    /**
     * Call only after hasNext returned true. Otherwise files.next() throws NoSuchElementException.
     */
    DirectoryEntry nextEntry() {
        Path file = files.next();
        String name = file.getFileName().toString();
        return new DirectoryEntry(file, root.relativize(file), DeviceDirectory.fileIdOf(name),
            DeviceDirectory.formatOf(name));
    }

    @Override
    public void close() {
        // the listing is read completely in the constructor
    }
}
