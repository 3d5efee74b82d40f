package com.peldavik.metadata.utils;

import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.rpc.ErrorResponses;

/** Represents a resolved path into a volume. It contains all intermediate file information.
 *
 */
public class ResolvedPath {

    /**
     * Holds one entry per path element; the last is the target, which may be null if it does not
     * exist.
     */
    private final PathConstants path;

    private final InodeMetadata[] elements;

    private final LogSequenceNumber snapshotInfo;

    private final long snapshotVersion;

    private ByteString fileName;
    
    /** Resolves the path on the volume. */
    public ResolvedPath(AccessSession session, PathConstants path, Long snapshotVersion) throws ErrorResponseException {
        this.path = path;
        this.elements = session.getFilesForPathAt(path, snapshotVersion);
        this.snapshotInfo = session.getSnapshotLogPosition(snapshotVersion);
        // A null snapshot version is stored as 0.
        this.snapshotVersion = snapshotVersion == null ? 0 : snapshotVersion;
        //we bail out, if we encountered a null entry before the end of the path
        if(elements.length > 1 && elements[elements.length - 2] == null)
            throw new ErrorResponseException(ErrorResponses.errnoError(RPC.POSIXErrno.POSIX_ERROR_ENOENT, "path '" + path + "' does not exist"));
    }

    /** Creates resolved path from existing file and dir data. */
    public ResolvedPath(PathConstants path, InodeMetadata ... elements) {
        this.path = path;
        this.elements = elements;
        this.snapshotInfo = null;
        // Long.MAX_VALUE and a null snapshotInfo mark paths built from already loaded data rather
        // than resolved at a snapshot.
        this.snapshotVersion = Long.MAX_VALUE;
    }
    
    /**
     * Computed from the path on first use and cached; not synchronized.
     */
    public ByteString getFileName() {
        if(fileName == null)
            fileName = path.getLastComponent();
        return fileName;
    }

    /** Returns the file represented by this path. */
    public InodeMetadata getFile() {
        return elements[elements.length - 1];
    }
    
    public void ensureExists() throws ErrorResponseException {
        if(getFile() == null)
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT, "file or directory '%s' does not exist", path);
    }
    
    /** Returns the id of the parent file (0 if the path has a single element) */
    public long getParentId() {
        // The two-argument constructor has no null check, so this can throw if the parent element
        // is null.
        return elements.length == 1 ? 0 : elements[elements.length - 2].getId();
    }

    /** Returns the parent file info or null if it doesn't exist. */
    public InodeMetadata getParent() {
        return elements.length == 1 ? null : elements[elements.length - 2];
    }

    /** Gets all elements along the resolved path. */
    public InodeMetadata[] getElements() {
        return elements;
    }

    public LogSequenceNumber getSnapshotInfo() {
        return snapshotInfo;
    }
    
    public long getSnapshotVersion() {
        return snapshotVersion;
    }

    @Override
    public String toString() {
        return this.path.toString();
    }
}
