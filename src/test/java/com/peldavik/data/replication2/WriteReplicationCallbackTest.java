/*
 * Builds a primary handler whose only set field is its file state, runs a write replication
 * callback for object 2 carrying one block at version 7 and 100 bytes of data, and checks that the
 * client receives the acknowledging response and that the primary's object version and file size
 * move forward to match the write.
 */
package com.peldavik.data.replication2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.metadata.BlockMetadataRecord;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import java.util.Collections;
import org.junit.jupiter.api.Test;

/** A replicated object write the quorum acknowledged becomes the primary's file state. */
public class WriteReplicationCallbackTest {

    @Test
    public void acknowledgedWriteAdvancesPrimaryState() throws Exception {
        // Blocks are 4096 bytes and objects 16384 bytes, that is four blocks per object.
        BlockMetadataRecord layout = new BlockMetadataRecord(FILEDATAMODEL.OnDiskFormat.newBuilder()
                .setBlockSizeBytes(4096).setObjectSizeBytes(16384).build());
        // All four collaborators are null; the test assigns primaryState directly before use.
        PrimaryReplicaHandler primary = new PrimaryReplicaHandler(null, null, null, null);
        primary.primaryState = new ReplicatedFileState(GlobalTypes.DeviceClass.SSD, layout, 1);
        ObjectWrite write = new ObjectWrite(2,
                Collections.singletonList(STORAGESERVICE.BlockMetadata.newBuilder()
                        .setBlockNumber(0).setBlockVersion(7).build()),
                layout, ReusableBuffer.wrap(new byte[100]));
        // One-element array so the anonymous sink can store whatever reaches it, a response or an
        // error, for the assertion.
        final Object[] delivered = new Object[1];
        ResponseSink<GlobalTypes.OSDWriteResponse> client = new ResponseSink<GlobalTypes.OSDWriteResponse>() {
            @Override
            public void deliver(GlobalTypes.OSDWriteResponse value, ExecutionPolicy policy) {
                delivered[0] = value;
            }

            @Override
            public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
                delivered[0] = error;
            }
        };

        // Submitting the default write response stands for the quorum's acknowledgement of this
        // write.
        new WriteReplicationCallback(primary, null, write, false, false, client, null, null)
                .submit(GlobalTypes.OSDWriteResponse.getDefaultInstance(), null);

        assertEquals(GlobalTypes.OSDWriteResponse.getDefaultInstance(), delivered[0]);
        // The object version is taken from the block metadata's version, 7.
        assertEquals(7, primary.primaryState.getObjectVersion(2));
        // Object 2 starts at 2 × 16384 = 32768 bytes, and the write puts 100 bytes there, so the
        // file ends at 32868.
        assertEquals(2 * 16384 + 100, primary.primaryState.getFileSize());
    }
}
