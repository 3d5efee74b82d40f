/*
 * Records one file whose storage must still be freed after its metadata is gone, in one of two
 * forms set by the constructor. The local form holds a storage descriptor and physical byte count.
 * The remote form holds a remote stub, its external storage location and the stub size. The other
 * form's fields are left null or zero, so hasDescriptor and hasRemoteStub tell callers which
 * cleanup applies. The remote getters assert that no descriptor is present.
 */
package com.peldavik.metadata.ops;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.proto.FILEDATAMODEL.FileStorageDescriptor;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;

public class ForgottenFile {
    /**
     * FileForgetter fills this with the inode's volume name.
     */
    private final ByteString path;
    private final long fileId;
    private final FILEDATAMODEL.FileStorageDescriptor descriptor;
    private final long physicalBytes; // currently only set if there is a descriptor
    private final GLOBALCONFIGURATION.ExternalStorageLocation externalLocation;
    private final MRCDATAMODEL.RemoteFileStub remoteStub;
    private final long remoteStubSize;

    /**
     * Local form: the remote fields stay null and the stub size is 0.
     */
    ForgottenFile(ByteString path, long fileId, FILEDATAMODEL.FileStorageDescriptor descriptor, long physicalBytes) {
        this.path = path;
        this.fileId = fileId;
        assert descriptor != null;
        this.physicalBytes = physicalBytes;
        this.descriptor = descriptor;
        this.externalLocation = null;
        this.remoteStub = null;
        this.remoteStubSize = 0L;
    }

    /**
     * Remote form, as built by FileForgetter.resolveExternalStub: the descriptor is null and
     * physicalBytes is 0.
     */
    ForgottenFile(ByteString path, long fileId, MRCDATAMODEL.RemoteFileStub remoteStub,
                  GLOBALCONFIGURATION.ExternalStorageLocation externalLocation, long remoteStubSize) {
        this.path = path;
        this.fileId = fileId;
        assert remoteStub != null && externalLocation != null;
        this.remoteStub = remoteStub;
        this.externalLocation = externalLocation;
        this.remoteStubSize = remoteStubSize;
        this.descriptor = null;
        this.physicalBytes = 0L;
    }

    public boolean hasDescriptor() {
        return descriptor != null;
    }

    public FILEDATAMODEL.FileStorageDescriptor getDescriptor() {
        return descriptor;
    }

    public long getPhysicalBytes() {
        return physicalBytes;
    }

    public boolean hasRemoteStub() {
        return remoteStub != null;
    }

    public MRCDATAMODEL.RemoteFileStub getRemoteStub() {
        assert !hasDescriptor();
        return remoteStub;
    }

    public GLOBALCONFIGURATION.ExternalStorageLocation getExternalStorageLocation() {
        assert !hasDescriptor();
        return externalLocation;
    }

    public long getRemoteStubSize() {
        return remoteStubSize;
    }

    public long getFileId() {
        return fileId;
    }

    public ByteString getPath() {
        return path;
    }

    @Override
    public String toString() {
        return descriptor != null ? descriptor.toString() : "" + remoteStub != null ? remoteStub.toString() : "";
    }
}
