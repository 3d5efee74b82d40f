/*
 * Holds one file that the volume deletion task must remove, either as a physical file with a
 * storage descriptor or as a remote file with a stub and its external storage location. Each
 * public constructor fills exactly one of the two cases, leaves the other null, and delegates to
 * the private constructor that stores all fields. Callers test hasDescriptor or hasRemoteStub
 * before calling the matching getter, whose assertions enforce that order. The file id is also the
 * sort key.
 */
package com.peldavik.f.deletion;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.proto.FILEDATAMODEL.FileStorageDescriptor;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;

public class FileToDelete implements CorrectionEvent {

    /**
     * A file that is deleted physically.
     */
    public FileToDelete(final Long fileId,
                        FILEDATAMODEL.FileStorageDescriptor fileStorageDescriptor,
                        long fileSize) {
        // The null check comes after delegation because a this(...) call must be the first
        // statement of a constructor.
        this(fileId, fileStorageDescriptor, null, null, fileSize);

        assert fileStorageDescriptor != null;
    }

    /**
     * A file that exists remotely and is deleted remotely.
     */
    public FileToDelete(final Long fileId,
                        final MRCDATAMODEL.RemoteFileStub remoteFileStub,
                        GLOBALCONFIGURATION.ExternalStorageLocation externalStorageLocation,
                        long fileSize) {
        this(fileId, null, remoteFileStub, externalStorageLocation, fileSize);

        assert remoteFileStub != null && externalStorageLocation != null;
    }

    private FileToDelete(final Long fileId,
                        final FILEDATAMODEL.FileStorageDescriptor fileStorageDescriptor,
                        final MRCDATAMODEL.RemoteFileStub remoteFileStub,
                        final GLOBALCONFIGURATION.ExternalStorageLocation externalStorageLocation,
                        long fileSize) {
        // Both cases need the id, because it is the sort key and the id used to mark the file
        // finished.
        assert fileId != null;

        this.fileId = fileId;
        this.descriptor = fileStorageDescriptor;
        this.remoteStub = remoteFileStub;
        this.location = externalStorageLocation;
        this.fileSize = fileSize;
    }

    public Long getFileId() {
        return fileId;
    }

    @Override
    public Comparable getSortKey() {
        return getFileId();
    }

    boolean hasDescriptor() {
        return descriptor != null;
    }

    boolean hasRemoteStub() {
        return remoteStub != null;
    }

    FILEDATAMODEL.FileStorageDescriptor getFileStorageDescriptor() {
        assert hasDescriptor();
        return descriptor;
    }

    MRCDATAMODEL.RemoteFileStub getRemoteStub() {
        assert hasRemoteStub();
        return remoteStub;
    }

    /**
     * The location is only set together with a remote stub, so it is guarded by the same check as
     * the stub.
     */
    GLOBALCONFIGURATION.ExternalStorageLocation getExternalLocation() {
        assert hasRemoteStub();
        return location;
    }

    long getFileSize() {
        return fileSize;
    }

    private final Long fileId;
    private final FILEDATAMODEL.FileStorageDescriptor descriptor;
    private final MRCDATAMODEL.RemoteFileStub remoteStub;
    private final GLOBALCONFIGURATION.ExternalStorageLocation location;
    private final long fileSize;
}
