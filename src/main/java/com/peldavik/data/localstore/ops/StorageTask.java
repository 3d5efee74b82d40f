/*
 * Base for queued storage operations: run starts the owner's device busy timer, passes the result
 * of doWork to the callback, and turns any throwable into an error response labeled with the
 * operation name and description. The busy timer is stopped in a finally block, so it is paired on
 * success and failure.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.metadata.FileLoadException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.AbstractRpcTask;
import com.peldavik.foundation.concurrent.Callback;

import java.io.IOException;

public abstract class StorageTask extends AbstractRpcTask {

    final StorageOperations owner;
    protected final String operationName;

    protected StorageTask(StorageOperations owner, String name, Callback cb) {
        super(cb);
        this.owner = owner;
        this.operationName = name;
    }

    /**
     * Tasks of this base are keyed by operation name.
     */
    @Override
    public String getKey() {
        return this.operationName;
    }

    /**
     * Performs the operation.
     *
     * @return the result passed to the callback
     * @throws FileLoadException
     * @throws ErrorResponseException
     * @throws IOException
     */
    protected abstract Object doWork() throws FileLoadException, ErrorResponseException,
            IOException;

    @Override
    public final void run() {
        // A task with a nonzero scheduling priority must not have been rejected by the time it
        // runs.
        assert getSchedulingPriority() == 0 || !isRejected();
        try {
            this.owner.getStorageDevice().startBusyTimer();
            getCallback().onSuccess(doWork());
        } catch (Throwable e) {
            getCallback().onFailure(
                    this.owner.getStorageDevice().toErrorResponse(operationName, getDescription(), e));
        }
        finally {
            this.owner.getStorageDevice().stopBusyTimer();
        }
    }
}
