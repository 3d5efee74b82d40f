/*
 * Runs one write, read, truncate, reopen and corrupt sequence for two persistent formats.
 * ObjectFileManager.create opens a FileHandle on a DeviceDirectory using a BlockMetadataRecord
 * built from the on-disk format. The handle is closed and reopened to check that size, object
 * version and data persist. Last, the data file is patched directly on disk, and a fresh handle
 * must raise ChecksumException. BufferPool.configureForTesting runs before any buffer is used.
 */
package com.peldavik.data.metadata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldavik.bridge.NativeCrc;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.FILEDATAMODEL.PersistentFormat;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.STORAGESERVICE;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * A file replica on a device, in the separate metadata file (V1) and in the 4 KiB header (V3):
 * an object written with its block checksums is read back, survives a truncate through a block
 * and a reopen, and a flipped byte in the data file fails the checksummed read.
 */
class FileOnDiskSeparateCrcTest {

    private static final int OBJECT_SIZE = 16384;
    private static final int BLOCK_SIZE = 4096;

    @TempDir
    File dir;

    /**
     * Copies the chunk's bytes through a duplicate, so the position does not move, then frees the
     * chunk; the chunk is unusable afterwards.
     */
    private static byte[] bytes(ChunkBuffer chunk) {
        ByteBuffer data = chunk.getBuffer().getBuffer().duplicate();
        byte[] result = new byte[data.remaining()];
        data.get(result);
        chunk.free();
        return result;
    }

    @ParameterizedTest
    @EnumSource(value = PersistentFormat.class,
            names = {"V1_METADATA_FILE", "V3_METADATA_HEADER_4K_BLOCK_LENGTH"})
    void objectIsReadBackThroughTruncateAndReopenAndCorruptionIsDetected(PersistentFormat format)
            throws Exception {
        BufferPool.configureForTesting();
        DeviceDirectory device = DeviceDirectory.open(DevicePaths.forDevice(dir.getPath()));
        ObjectFileManager store = new ObjectFileManager(device, GlobalTypes.DeviceClass.SSD,
                new String[] {"t"}, "t");
        BlockMetadataRecord layout = new BlockMetadataRecord(FILEDATAMODEL.OnDiskFormat.newBuilder()
                .setPersistentFormat(format).setBlockSizeBytes(BLOCK_SIZE).setObjectSizeBytes(OBJECT_SIZE)
                .setCrcMethod(FILEDATAMODEL.OnDiskFormat.CrcMethod.CRC_32_ISCSI).build());
        String fileId = "vol:1#0";
        byte[] data = new byte[2 * BLOCK_SIZE];
        new Random(1).nextBytes(data);
        // Blocks 0 and 1 both get version 5 and the CRC of their own 4,096-byte slice of data.
        List<STORAGESERVICE.BlockMetadata> blocks = List.of(0, 1).stream()
                .map(b -> STORAGESERVICE.BlockMetadata.newBuilder().setBlockNumber(b)
                        .setBlockVersion(5)
                        .setCrc(NativeCrc.a(b, BLOCK_SIZE, BLOCK_SIZE, ByteBuffer.wrap(data))).build())
                .toList();

        FileHandle file = store.create(fileId, layout);
        // Writes both blocks of object 1, so object 0 lies before them as a gap.
        file.write(new ObjectWrite(1, blocks, layout, ReusableBuffer.wrap(data)),
                false, false, false, false, 0, null, ReusableBuffer.wrap(data), null);
        // 16,384 for object 0 plus 8,192 written: 24,576.
        assertEquals(OBJECT_SIZE + data.length, file.getFileSize());
        // Offset 100 over 5,000 bytes crosses from block 0 into block 1 and must return
        // data[100..5100).
        assertArrayEquals(Arrays.copyOfRange(data, 100, 5100),
                bytes(file.read(1, 100, 5000, false, false, false, null, null, null)));
        // Cuts object 1 inside its first block.
        assertEquals(20000, file.truncate(20000, 2, 7, 6, null).getSizeInBytes());
        // notifyClose comes before close, and the same id is opened again right after.
        file.notifyClose();
        file.close();

        file = store.create(fileId, layout);
        // The size survives the reopen: object 1 keeps 20,000 − 16,384 = 3,616 bytes, inside its
        // first block.
        assertEquals(20000, file.getFileSize());
        // The object version read back is the 6 passed to truncate, so it was persisted too.
        assertEquals(6, file.getObjectVersion(1));
        // Asking for a full block returns only the 3,616 bytes left, equal to the first 3,616
        // bytes written.
        assertArrayEquals(Arrays.copyOfRange(data, 0, 20000 - OBJECT_SIZE),
                bytes(file.read(1, 0, BLOCK_SIZE, false, false, false, null, null, null)));
        // A read past the end, starting inside a block, finds no data.
        assertEquals(0, bytes(file.read(1, 5000, 100, false, false, false, null, null, null)).length);
        file.close();

        // The V1 data file starts with object data at byte 0, while V3 puts a header of
        // ObjectFileManager.BLOCK_SIZE bytes in front.
        long header = format == PersistentFormat.V1_METADATA_FILE ? 0 : ObjectFileManager.BLOCK_SIZE;
        try (RandomAccessFile raf = new RandomAccessFile(device.dataPath(fileId, format), "rw")) {
            // Seeks to byte 10 of object 1, inside block 0: 16,394 for V1 and 4,096 more for V3.
            raf.seek(header + OBJECT_SIZE + 10);
            int b = raf.read();
            // read() advanced the pointer by one, so it steps back and overwrites the same byte
            // with its bits inverted.
            raf.seek(raf.getFilePointer() - 1);
            raf.write(b ^ 0xff);
        }
        FileHandle corrupt = store.create(fileId, layout);
        // The short read of 100 bytes is enough to fail the check, and the exception must name
        // object 1, block 0.
        ChecksumException e = assertThrows(ChecksumException.class, () -> corrupt.read(1, 0, 100, null));
        assertEquals(1, e.getObjectNumber());
        assertEquals(0, e.getBlockNumber());
    }
}
