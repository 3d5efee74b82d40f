/*
 * Transaction body that loads the remote file stub named by three long key parts through the
 * session's validateStub, commits, and returns the stub.
 */
package com.peldavik.metadata.filestub;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.TransactionBody;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;

class StubFetchCallback implements TransactionBody<RemoteFileStub> {
    final long keyHigh, keyMid, keyLow;
    final RemoteStubClient stubClient;

    StubFetchCallback(RemoteStubClient stubClient, long keyHigh, long keyMid, long keyLow) {
        this.stubClient = stubClient;
        this.keyHigh = keyHigh;
        this.keyMid = keyMid;
        this.keyLow = keyLow;
    }

    @Override
    public RemoteFileStub execute(AccessSession tx)
            throws ErrorResponseException {
        // The commit runs only after validateStub returns; if validateStub throws, nothing is
        // committed and the exception leaves execute.
        RemoteFileStub stub = tx.validateStub(keyHigh, keyMid, keyLow);
        tx.commit();
        return stub;
    }
}
