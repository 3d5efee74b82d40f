/*
 * Keeps per-device, failure-domain, external-volume, catch-up and error usage in step with file
 * replicas, layout maps and remote stubs by sending signed deltas to a shared VolumeAccounting.
 * Add methods have remove counterparts that send the negated value, so a pair balances only when
 * both get the same arguments. logRemoteLinkChange combines several of them with a JournalWriter
 * over the same store to move a file's usage from its local layout to a remote stub.
 */
package com.peldavik.metadata.volume;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.database.transaction.ErrorClassifier;

import java.util.Collection;
import java.util.Map;

/**
 * Tracking of device usage inside a volume.
 */
class RemoteStubJournal {

    private final VolumeAccounting store;

    RemoteStubJournal(VolumeAccounting store) {
        this.store = store;
    }

    /**
     *
     * Add a device reference for the fileInodeId to the device specified by
     * deviceUid.
     *
     */
    public void addHardLinkRef(long fileInodeId, long deviceUid,
            boolean isInDeletedDir, ErrorClassifier errorClassifier) {
        // The second component is one only when the file is in a deleted directory;
        // removeHardLinkRef must get the same isInDeletedDir or that component drifts.
        this.store.addDeviceUsage(
                MetadataOperation.addReplica(fileInodeId),
                deviceUid,
                new com.peldavik.metadata.accounting.AccountingValue(1L, isInDeletedDir ? 1L : 0L),
                errorClassifier);
    }

    /**
     *
     * Remove a device reference for the fileInodeId for the device specified by
     * deviceUid.
     *
     */
    public void removeHardLinkRef(long fileInodeId, long deviceUid,
            boolean isInDeletedDir, ErrorClassifier errorClassifier) {

        this.store.addDeviceUsage(
                MetadataOperation.deleteReplica(fileInodeId),
                deviceUid,
                new com.peldavik.metadata.accounting.AccountingValue(-1L, isInDeletedDir ? -1L : 0L),
                errorClassifier);
    }

    /**
     * One call per element, so a device id listed twice is counted twice.
     */
    public void addHardLinkRefs(long fileInodeId, Collection<Long> deviceIds,
            boolean isInDeletedDir, ErrorClassifier errorClassifier) {
        for (Long deviceId : deviceIds) {
            addHardLinkRef(fileInodeId, deviceId, isInDeletedDir, errorClassifier);
        }
    }

    public void removeHardLinkRefs(long fileInodeId, Collection<Long> deviceIds,
            boolean isInDeletedDir, ErrorClassifier errorClassifier) {
        for (Long deviceId : deviceIds) {
            removeHardLinkRef(fileInodeId, deviceId, isInDeletedDir, errorClassifier);
        }
    }

    /**
     * Adds the device usage of the file's layout and moves its usage into the
     * file's failure domain.
     */
    public void logXattrUpdate(InodeMetadata m, FileMetadata fm,
            ErrorClassifier errorClassifier) {

        Map blockMap =
                fm.getLayoutMap();

        // Both steps share one createPlacement operation: the layout's device usage is added at
        // scale 1 as not in a deleted directory, and the file's value moves from no failure domain
        // (null) into fm's.
        store.applyDeviceUsageScaled(
                MetadataOperation.createPlacement(m.getId()),
                blockMap, 1, false, errorClassifier);

        store.moveFailureDomainUsage(
                MetadataOperation.createPlacement(m.getId()),
                null,
                fm.getFailureDomainType(),
                com.peldavik.metadata.accounting.AccountingValue.forInode(m),
                errorClassifier);
    }

    public void logMapUpdate(long fileInodeId,
            Map oldBlockMap,
            Map newBlockMap,
            boolean isInDeletedDir,
            ErrorClassifier errorClassifier) {
        // The store works out the difference between the two maps itself; this call only tags it
        // addSegment.
        store.applyDeviceUsageDiff(
                MetadataOperation.addSegment(fileInodeId),
                oldBlockMap,
                newBlockMap, isInDeletedDir,
                errorClassifier);
    }

    public void addRemoteStub(long fileInodeId,
            MRCDATAMODEL.RemoteFileStub remoteStub,
            ErrorClassifier errorClassifier) {
        // stubs with a materializer command are not counted here
        if (remoteStub.hasMaterializerCommand()) {
            return;
        }
        // Keyed by the stub's volume connection id, so stubs in different remote volumes add to
        // separate totals.
        this.store.addExternalUsage(
                MetadataOperation.createStub(fileInodeId),
                remoteStub.getVolumeConnectionId(),
                com.peldavik.metadata.accounting.AccountingValue.forStub(remoteStub),
                errorClassifier);
    }

    public void logRemoteLinkChange(InodeMetadata inode, FileMetadata fm,
            long oldSize,
            Collection entries,
            MRCDATAMODEL.RemoteFileStub remoteStub,
            boolean isDeletedDir,
            ErrorClassifier errorClassifier) {

        // This map is what step 2 subtracts at scale -1.
        Map oldBlockMap =
                fm.getLayoutMap();

        // 1. size update for the file
        JournalWriter linkedWriter = new JournalWriter(store);
        // oldSize serves as the offset from which the new entries are counted.
        linkedWriter.logAddChildEntries(inode, fm, oldSize, entries, errorClassifier);

        // 2. remove the old device and failure domain usage
        store.applyDeviceUsageScaled(
                MetadataOperation.deleteFile(inode.getId()),
                oldBlockMap, -1, isDeletedDir, errorClassifier);

        // With assertions off a stub with a materializer command still passes; the local usage is
        // then removed while addRemoteStub adds nothing.
        assert !remoteStub.hasMaterializerCommand();
        store.addFailureDomainUsage(MetadataOperation.updatePlacement(inode.getId()),
                fm.getFailureDomainType(),
                com.peldavik.metadata.accounting.AccountingValue.forInode(inode).negate(),
                errorClassifier);
        // 3. add usage for the data in the remote volume
        addRemoteStub(inode.getId(), remoteStub, errorClassifier);
    }

    /**
     * Removes the device usage of the old file layout.
     */
    public void logXattrSet(long inodeId, FileMetadata old,
            boolean isDeletedDir,
            ErrorClassifier errorClassifier) {
        // Scale -1 subtracts what logXattrUpdate added at scale 1, but passes isDeletedDir through
        // instead of false.
        store.applyDeviceUsageScaled(
                MetadataOperation.deleteFile(inodeId),
                old.getLayoutMap(),
                -1,
                isDeletedDir,
                errorClassifier);
    }

    /**
     * Replaces the usage of the old remote file stub by the new one.
     */
    public void replaceRemoteStub(long inodeId,
            MRCDATAMODEL.RemoteFileStub old,
            MRCDATAMODEL.RemoteFileStub remoteStub,
            ErrorClassifier errorClassifier) {
        // Reference comparison: the same object returns at once, while distinct stubs with equal
        // content still go through a remove and an add. Either side may be null, covering a first
        // stub (old null) and dropping one (new null).
        if (old == remoteStub) {
            return;
        }
        if (old != null) {
            removeRemoteStub(inodeId, old, errorClassifier);
        }
        if (remoteStub != null) {
            addRemoteStub(inodeId, remoteStub, errorClassifier);
        }
    }

    public void removeRemoteStub(long inodeId,
            MRCDATAMODEL.RemoteFileStub remoteStub,
            ErrorClassifier errorClassifier) {
        // stubs with a materializer command are not counted here
        if (remoteStub.hasMaterializerCommand()) {
            return;
        }
        // The negated value is recorded under the same createStub operation that addRemoteStub
        // uses.
        long volumeId = remoteStub.getVolumeConnectionId();
        store.addExternalUsage(
                MetadataOperation.createStub(inodeId),
                volumeId,
                com.peldavik.metadata.accounting.AccountingValue.forStub(remoteStub).negate(),
                errorClassifier);
    }

    /**
     * Updates the catch-up counter when the open flag of a file changes.
     */
    public void logSetOpenFlag(long inodeId, boolean isOpen,
            ErrorClassifier errorClassifier) {

        // No previous state is passed in, so each call moves the counter by one; two calls with
        // true add 2.
        if (isOpen) {
            store.addCatchUpDelta(MetadataOperation.addCatchUpRequired(inodeId),
                    1, errorClassifier);
        } else {
            store.addCatchUpDelta(MetadataOperation.removeCatchUpRequired(inodeId),
                    -1, errorClassifier);
        }
    }

    /**
     * Sets or clears the file error usage for the file's layout.
     */
    public void logSetCounter(long inodeId, FileMetadata metadata,
            boolean setOrClear, ErrorClassifier errorClassifier) {
        // Applies +1 or -1 over the file's layout map through applyErrorUsage, tagged setFileError
        // or clearFileError.
        if (setOrClear) {
            store.applyErrorUsage(MetadataOperation.setFileError(inodeId),
                    metadata.getLayoutMap(), 1, errorClassifier);
        } else {
            store.applyErrorUsage(MetadataOperation.clearFileError(inodeId),
                    metadata.getLayoutMap(), -1, errorClassifier);
        }
    }
}
