package com.peldavik.data.replication2;

import com.peldavik.foundation.ErrorResponseException;

/**
 * Hands out unique, strictly increasing object versions (an epoch counter, a range reserved from
 * one, or the fast write counter).
 */
public interface ChecksumProvider {

    /** Returns the next version and advances the counter. */
    long nextVersion() throws ErrorResponseException;
}
