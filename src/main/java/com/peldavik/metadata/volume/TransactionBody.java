package com.peldavik.metadata.volume;

import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;

/**
 * The work of one isolated transaction on a volume (see {@link VolumeManager#runTransaction}): it
 * commits or aborts the session itself. A {@link RetryableException} makes the caller run it again
 * in a new session.
 */
public interface TransactionBody<T> {

    /**
     * Must commit or abort the session before returning. It may run more than once, so keep side
     * effects inside the session.
     */
    T execute(AccessSession session) throws ErrorResponseException, RetryableException;
}
