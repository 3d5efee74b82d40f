package com.peldavik.metadata.copy;

import com.peldavik.proto.MRCDATAMODEL;

/**
 * Deletes every copy status of a volume it is shown (the records of a volume being cleared).
 */
class CopyStatusVisitorAdapter implements CopyStatusVisitor {
    private final CopyDispatcher dispatcher;
    private final String volumeUuid;

    CopyStatusVisitorAdapter(CopyDispatcher dispatcher, String volumeUuid) {
        this.dispatcher = dispatcher;
        this.volumeUuid = volumeUuid;
    }

    @Override
    public void visitStatus(String copyId, MRCDATAMODEL.FileCopyStatus.CopyStatus copyStatus,
                            long lastUpdateNs) {
        // Every visited status is deleted, whatever its state, its age or whether it is an upload
        // id entry.
        dispatcher.statusDb.deleteCopyStatus(volumeUuid, copyId);
    }
}
