/*
 * Pairs a token with its MonitoredLock so that closing the lease, as try-with-resources does,
 * passes the token back to unlockExclusive.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;

import java.io.Closeable;

public class Lease implements Closeable, AutoCloseable {
    private final MonitoredLock owner;
    private final long token;

    public Lease(MonitoredLock owner, long token) {
        this.owner = owner;
        this.token = token;
    }

    @Override
    public void close()  {
        try {
            owner.unlockExclusive(token);
        } catch (ErrorResponseException e) {
            FatalErrorHandler.handle(e);
        }
    }
}
