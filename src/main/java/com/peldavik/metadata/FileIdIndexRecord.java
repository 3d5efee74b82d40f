package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;

import java.util.Collection;
import java.util.Collections;

/**
 * One file of a page read from a volume's file id index, as the scan tasks get it: the file id and,
 * where the page holds them, the inode, its storage descriptor and the time of its last scrub. The
 * layout pages and placement re-reads hand it to the tasks that take their files as VolumeRef: it
 * is one.
 */
public class FileIdIndexRecord extends VolumeRef {

    private final InodeMetadata node;

    public FileIdIndexRecord(long fileId) {
        this(fileId, null);
    }

    public FileIdIndexRecord(long fileId, InodeMetadata node) {
        // The defaults are an empty storage descriptor and a last scrub time of 0.
        this(fileId, node, FILEDATAMODEL.FileStorageDescriptor.getDefaultInstance(), 0);
    }

    public FileIdIndexRecord(long fileId, InodeMetadata node,
            FILEDATAMODEL.FileStorageDescriptor descriptor, long lastScrubTimestampS) {
        // Records read from a page have an empty volume id and path, version 0 and condition OK.
        this(ByteString.EMPTY, fileId, ByteString.EMPTY, node, 0, MRCMANAGEMENT.Condition.OK, descriptor,
                lastScrubTimestampS, 0);
    }

    /**
     * A record built from an open file's state keeps that file's volume, path, version, condition
     * and timestamps.
     */
    FileIdIndexRecord(OpenFileState state) {
        this(state.volumeId, state.getFileId(), state.path, state.getNode(), state.version, state.getCondition(),
                state.getFileStorageDescriptor(), state.getLastScrubTimestampS(),
                state.getConvertedEncryptedEcBlocksOfZeroesTimestampsMs());
    }

    private FileIdIndexRecord(ByteString volumeId, long fileId, ByteString path, InodeMetadata node, long version,
            MRCMANAGEMENT.Condition condition, FILEDATAMODEL.FileStorageDescriptor descriptor,
            long lastScrubTimestampS, long convertedTimestampMs) {
        // Size and truncate epoch come from the inode; both are 0 when there is no inode.
        super(volumeId, fileId, path, node == null ? 0 : node.getSize(), version, ByteString.EMPTY, condition, null,
                descriptor, MRCDATAMODEL.DynamicFileMetadata.newBuilder().setLastScrubTimestampS(lastScrubTimestampS)
                        .setConvertedEncryptedEcBlocksOfZeroesTimestampsMs(convertedTimestampMs).build(),
                node == null ? 0 : node.getTruncateEpoch());
        this.node = node;
    }

    /** The ids of the version overlays of the file's inode; none without an inode. */
    public Collection<Long> getFileIds() {
        // The cast requires the inode's overlay ids to be Longs.
        return node == null ? Collections.emptyList() : (Collection<Long>) node.getOverlayFileIds();
    }

    public InodeMetadata getNode() {
        return node;
    }
}
