package com.peldavik.checkpoint;

import com.peldavik.proto.DBDATAMODEL;
import com.google.common.collect.Sets;
import com.peldavik.db.checkpoint.CheckpointFile2;
import com.peldavik.checkpoint2.CheckpointVersions;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.DBDATAMODEL.CheckpointFileHeader;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader.Version;

import java.util.Set;
import java.util.zip.CRC32;

/**
 * Checksum implementation, using a set of file paths only, where each file
 * has its own checksum details stored in the file header. This checksum must
 * not be used to calculate checksums while the underlying files are modified.
 */
class FileSetChecksum extends Checksum {
    /**
     * Only paths are kept; each file's CRC is read later from its own header, so the files must
     * not change in the meantime.
     */
    private final Set paths = Sets.newHashSet();
    private boolean calculated = false;
    private int result = 0;

    @Override
    public CRC32 startChecksum(String path) {
        assert !calculated : "The result has already been calculated.";

        // Duplicate starts are rejected under assertions; without assertions the set simply
        // absorbs them.
        assert !paths.contains(path) : "File path already exists: " + path;
        paths.add(path);

        // No running CRC is handed out, so callers must not update one for this implementation.
        return null;
    }

    @Override
    public void updateChecksum(String path, ReusableBuffer buffer) {
        assert !calculated : "The result has already been calculated.";

        // Buffer contents are ignored; the set only ensures that the file is counted once.
        paths.add(path);
    }

    @Override
    public int computeChecksum() throws ErrorResponseException {
        if (!calculated) {
            final DBDATAMODEL.CheckpointHeader.Version version =
                    DBDATAMODEL.CheckpointHeader.Version.CHECKPOINT_FILE_CRC;
            // Every file is opened with the same header version, derived from the CRC-bearing
            // checkpoint format.
            final int fileHeaderVersion = CheckpointVersions.headerSizeOf(version);

            for (Object path : paths) {
                DBDATAMODEL.CheckpointFileHeader fileHeader =
                        CheckpointFile2.open((String) path, version, fileHeaderVersion).readHeader();
                // The stored 32-bit checksums are summed with int wraparound; an empty set yields
                // 0.
                result += fileHeader.getChecksum().getValue32Bit();
            }

            // Set only after every header was read, so an exception leaves the result uncached and
            // a later call starts over from the partial sum.
            calculated = true;
        }

        return result;
    }
}
