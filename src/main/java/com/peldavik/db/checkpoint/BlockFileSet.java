package com.peldavik.db.checkpoint;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader;
import com.peldavik.proto.RPC;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;

/**
 * The block files of one checkpoint directory (blockfile_N.idx, see
 * {@link CheckpointFileSet#blockFilePattern}), opened as mapped files; file index i is the file
 * numbered i.
 */
class BlockFileSet {

    private final List<CheckpointFile2> files = new ArrayList<>();
    private final long totalSize;

    BlockFileSet(String checkpointDirPath, CheckpointHeader.Version version) throws ErrorResponseException {
        // The TreeMap keeps files sorted by number, so the gap check below sees 0, 1, 2 and so on
        // in order.
        TreeMap<Integer, File> byNumber = new TreeMap<>();
        File[] entries = new File(checkpointDirPath).listFiles();
        // listFiles returns null when the path is not a readable directory.
        if (entries == null) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "Cannot list checkpoint directory " + checkpointDirPath);
        }
        for (File entry : entries) {
            Matcher matcher = CheckpointFileSet.blockFilePattern.matcher(entry.getName());
            if (matcher.matches()) {
                byNumber.put(Integer.parseInt(matcher.group(1)), entry);
            }
        }
        // A directory with no block files gives zero files and a total size of 0, with no error.
        long size = 0;
        int expected = 0;
        for (java.util.Map.Entry<Integer, File> entry : byNumber.entrySet()) {
            // Block locations address files by number, so a gap would shift every later file.
            if (entry.getKey() != expected++) {
                // Example: with files 0, 1 and 3, this fails at key 3 and reports block file 2
                // missing. The files opened so far are closed first.
                close();
                throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                        "Block file " + (expected - 1) + " missing in " + checkpointDirPath);
            }
            CheckpointFile2 file = CheckpointFile2.open(entry.getValue().getPath(), version);
            files.add(file);
            // The size is taken from the file on disk.
            size += entry.getValue().length();
        }
        this.totalSize = size;
    }

    CheckpointFile2 getBlockFile(short fileIndex) {
        // fileIndex is the file number. An index at or past the count throws
        // IndexOutOfBoundsException.
        return files.get(fileIndex);
    }

    int getBlockFileCount() {
        return files.size();
    }

    /** The bytes of all block files on disk. */
    long getTotalSize() {
        return totalSize;
    }

    void close() throws ErrorResponseException {
        for (CheckpointFile2 file : files) {
            file.close();
        }
        // The list is cleared, so a second close finds nothing left to close.
        files.clear();
    }
}
