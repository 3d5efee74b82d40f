package com.peldavik.data.metadata;

import com.peldavik.proto.FILEDATAMODEL;

import java.nio.file.Path;

/** A file replica found in a shard folder of a device: its data file. */
public class DirectoryEntry {

    private final Path path;
    /**
     * Relative to the device folder as "shard/file"; its string form is what
     * DeviceDirectory.iterateFrom takes to resume in the same shard.
     */
    private final Path name;
    private final String fileId;
    private final FILEDATAMODEL.PersistentFormat persistentFormat;

    DirectoryEntry(Path path, Path name, String fileId,
            FILEDATAMODEL.PersistentFormat persistentFormat) {
        this.path = path;
        this.name = name;
        this.fileId = fileId;
        this.persistentFormat = persistentFormat;
    }

    /** The data file. */
    public Path getPath() {
        return path;
    }

    /** The data file relative to the device folder (shard folder and file name). */
    public Path getName() {
        return name;
    }

    public String getFileId() {
        return fileId;
    }

    public FILEDATAMODEL.PersistentFormat getPersistentFormat() {
        return persistentFormat;
    }

    @Override
    public String toString() {
        // The relative name, the form iterateFrom accepts.
        return name.toString();
    }
}
