/*
 * Checks the written size that ObjectWrite derives from block metadata and the on-disk layout. The
 * layout holds 4096-byte blocks in 16384-byte objects, so each object has four blocks, and the
 * test uses a write that does not start at the beginning of its block.
 */
package com.peldavik.data.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.STORAGESERVICE;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The block metadata of a write checked against the object's layout. */
class ObjectWriteTest {

    /**
     * Shared by every test; both sizes are fixed, so one instance serves them all.
     */
    private static final BlockMetadataRecord LAYOUT = new BlockMetadataRecord(FILEDATAMODEL.OnDiskFormat.newBuilder()
            .setBlockSizeBytes(4096).setObjectSizeBytes(16384).build());

    @Test
    void aShortWriteAtAnOffsetBeyondItsLengthIsAccepted() throws Exception {
        // A 100-byte write that starts at offset 3000 inside block 1 and so ends before the
        // block's end at 4096.
        STORAGESERVICE.BlockMetadata block = STORAGESERVICE.BlockMetadata.newBuilder()
                .setBlockNumber(1).setBlockVersion(1).setBlockOffset(3000).setBlockLength(100).build();

        // The buffer holds exactly the 100 bytes the block's length announces.
        ObjectWrite write = new ObjectWrite(0, List.of(block), LAYOUT, ReusableBuffer.wrap(new byte[100]));

        // Bytes 3000 to 3099 of block 1: the last byte written is 4096 + 3099.
        assertEquals(4096 + 3099, write.getWrittenSize());
    }
}
