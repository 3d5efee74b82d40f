package com.peldavik.checkpoint2;

import com.peldavik.checkpoint.Checksum;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.database.kv.KeyValueEntry;
import com.peldavik.database2.IndexRecord;
import com.peldavik.db.checkpoint.CheckpointFileSet;
import com.peldavik.db.checkpoint.MergeIterator;
import com.peldavik.foundation.ChecksumStrategy;
import com.peldavik.foundation.ChecksummedFrameChannel;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.buffer.ReusableBufferOutputStream;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DBDATAMODEL.CheckpointHeader;
import com.peldavik.proto.RPC;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.zip.CRC32;

/**
 * Writes the checkpoint of one table into a directory, as {@link CheckpointFileSet} reads it: the
 * merged entries in key order, cut into blocks of about the block size, each block one checksummed
 * frame (a {@link SplitRecordSerializer} record: start index of keys, end index of values) in the
 * block files blockfile_N.idx, and the block index blockindex.idx, one frame whose keys are the
 * first key of each block and whose values are the block's location (4-byte offset, 2-byte file
 * number).
 */
public class ScanTask {

    public static final IntegerConstant BLOCK_SIZE = new IntegerConstant("db.checkpoint.blockSize", 64 * 1024);
    static final LongConstant BLOCK_FILE_SIZE =
            new LongConstant("db.checkpoint.blockFileSize", 64 * 1024 * 1024L);

    /**
     * A location takes 6 bytes: a 4-byte offset within the file and a 2-byte file number.
     */
    private static final int LOCATION_LENGTH = Integer.BYTES + Short.BYTES;

    private final String directory;
    private final String tableKey;
    private final CheckpointHeader.Version version;
    /** When set, the checksum is given every frame written; else each file only, by its path. */
    private final boolean checksum2N;
    private final ChecksumStrategy frameChecksum;

    private final BatchRecordSerializer blockIndex = new BatchRecordSerializer(true, false, 16);
    private SplitRecordSerializer block;
    private int blockBytes;
    private byte[] blockFirstKey;

    private FileChannel file;
    private String filePath;
    private CheckpointVersions fileFormat;
    /**
     * Starting at -1 makes the first block file number 0. The log reports fileNumber + 1 files.
     */
    private short fileNumber = -1;
    private int fileDataSize;
    private long bytesWritten;

    public ScanTask(String directory, String tableKey, CheckpointHeader.Version version, boolean checksum2N) {
        // Paths below are built by string concatenation, so the directory needs a trailing
        // separator.
        this.directory = directory.endsWith(File.separator) ? directory : directory + File.separator;
        this.tableKey = tableKey;
        this.version = version;
        this.checksum2N = checksum2N;
        // Only the ISCSI version uses the alternate frame checksum.
        this.frameChecksum = version == CheckpointHeader.Version.CHECKPOINT_FILE_CRC_RECORD_ISCSI
                ? ChecksummedFrameChannel.alternateChecksum : ChecksummedFrameChannel.defaultChecksum;
    }

    /** Writes all entries of the iterator and returns the bytes written to the directory. */
    public long scan(MergeIterator entries, Checksum checksum) throws ErrorResponseException {
        new File(directory).mkdirs();
        try {
            while (entries.hasNext()) {
                IndexRecord entry = entries.next();
                // A block starts with its first entry, whose key becomes the block's key in the
                // block index.
                if (block == null) {
                    block = new SplitRecordSerializer(true, true, 64);
                    blockFirstKey = entry.getKey();
                }
                // This is an estimate of the entry's size: key plus value plus 8 bytes. A 20-byte
                // key with a 100-byte value adds 128. A block is cut once the total reaches the
                // block size, so it may overshoot by one entry.
                blockBytes += entry.getKeyLength() + entry.getValueLength() + 2 * Integer.BYTES;
                block.add(entry);
                entries.releaseConsumed();
                if (blockBytes >= BLOCK_SIZE.get()) {
                    flushBlock(checksum);
                }
            }
            // This flushes the last, partial block; it does nothing when no entries are pending.
            flushBlock(checksum);
            closeFile();

            // The block index is one frame at the start of its own file.
            filePath = directory + CheckpointFileSet.blockIndexFileName;
            openFile(filePath, checksum);
            writeFrame(blockIndex.serialize(), checksum);
            closeFile();
        } catch (IOException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
        }
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Wrote checkpoint of %s to %s: %d bytes in %d block files",
                tableKey, directory, bytesWritten, fileNumber + 1);
        return bytesWritten;
    }

    private void flushBlock(Checksum checksum) throws IOException {
        if (block == null) {
            return;
        }
        // The size check happens before the write, so a block file may exceed BLOCK_FILE_SIZE by
        // one block.
        if (file == null || fileDataSize >= BLOCK_FILE_SIZE.get()) {
            closeFile();
            fileNumber++;
            filePath = directory + CheckpointFileSet.blockFilePrefix + fileNumber + CheckpointFileSet.indexSuffix;
            openFile(filePath, checksum);
        }
        ByteBuffer location = ByteBuffer.allocate(LOCATION_LENGTH);
        // The offset counts only frame data and excludes the file header. writeFrame adds the
        // header size when writing.
        location.putInt(fileDataSize).putShort(fileNumber);
        // The location is recorded before the write, so it points at where the frame starts.
        blockIndex.add(new KeyValueEntry(blockFirstKey, location.array()));

        writeFrame(block.serialize(), checksum);
        block = null;
        blockBytes = 0;
    }

    private void openFile(String path, Checksum checksum) throws IOException {
        // TRUNCATE_EXISTING keeps a rewrite from leaving the tail of an older, longer file behind.
        file = FileChannel.open(new File(path).toPath(), StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, StandardOpenOption.READ);
        fileFormat = new CheckpointVersions(version);
        fileDataSize = 0;
        checksum.startChecksum(path);
    }

    private void writeFrame(ReusableBufferOutputStream data, Checksum checksum) {
        try {
            ReusableBuffer[] buffers = data.getBuffers();
            int dataLength = data.getSize();
            int frameLength = dataLength + (int) ChecksummedFrameChannel.getMinFrameSize();
            // Not closed here: closing the frame channel would close the file.
            ChecksummedFrameChannel frames = new ChecksummedFrameChannel(file, frameChecksum);
            // Frames start after the room kept for the file header, which is only written when the
            // file is closed.
            int written = frames.writeFrame(fileFormat.getHeaderSize() + fileDataSize, dataLength,
                    frameLength, fileFormat.getChecksum(), buffers);
            if (checksum2N) {
                for (ReusableBuffer buffer : buffers) {
                    checksum.updateChecksum(filePath, buffer);
                }
            }
            fileDataSize += written;
            bytesWritten += written;
        } finally {
            // The buffers are released even when the write throws.
            data.releaseAll();
        }
    }

    private void closeFile() throws IOException {
        if (file == null) {
            return;
        }
        try {
            fileFormat.writeHeaderIfNeeded(file);
            file.force(true);
            // Header bytes are added to the total only when the file is closed.
            bytesWritten += fileFormat.getHeaderSize();
        } finally {
            file.close();
            // Setting file to null makes a second closeFile a no-op and makes flushBlock open a
            // new file.
            file = null;
        }
    }
}
