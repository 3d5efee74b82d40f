/*
 * Holds one pending file copy: the stub to fetch, the log position it came from, and a copy token
 * that marks a copy as in flight. claimCopyToken, releaseCopyToken and updateStub share the task's
 * monitor, so only one caller at a time can hold the token. A stub replacement clears the token
 * and bumps the generation in one step.
 */
package com.peldavik.metadata.filestub;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * Everything we need to pull in a remote file copy task.
 */
class StubCopyTask {
    MRCDATAMODEL.RemoteFileStub stub;
    final LogSequenceNumber logSequenceNumber;
    final long stubIndex;

    private String copyToken;

    private int generation;
    /**
     * Set by the dispatcher once the copy is scheduled; null before that.
     */
    String copyHandle;

    StubCopyTask(LogSequenceNumber logSequenceNumber, long stubIndex, MRCDATAMODEL.RemoteFileStub stub) {
        assert stub.getVolumeConnectionId() != 0;

        this.logSequenceNumber = logSequenceNumber;
        this.stubIndex = stubIndex;
        this.stub = stub;
    }

    public long getFileSize() {
        return stub.getExternalFileSize();
    }

    @Override
    public String toString() {
        return stub.getExternalFileId() + "@" + logSequenceNumber
                + " (i:" + stubIndex + ", v:" + stub.getStubCreationTimestampMs() + ":" + stub.getStubVersion()
                + ", s:" + stub.getExternalFileSize() + ", R:" + copyToken + ")";
    }

    public synchronized String claimCopyToken() {
        if (copyToken == null) {
            // The token has the form "v<creation ms>.<generation>". For example, creation 1234
            // with generation 0 gives "v1234.0", and after one updateStub the next claim gives
            // "v1234.1".
            copyToken = "v" + stub.getStubCreationTimestampMs() + "." + generation;
            return copyToken;
        }
        return null;
    }

    public synchronized void releaseCopyToken() {
        assert copyToken != null : this;
        copyToken = null;
    }

    public synchronized void updateStub(MRCDATAMODEL.RemoteFileStub newStub) {
        stub = newStub;
        assert copyToken != null : this;
        copyToken = null;
        generation++;
    }
}
