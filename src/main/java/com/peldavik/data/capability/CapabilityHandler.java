package com.peldavik.data.capability;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Cancellable;

import java.util.List;

/**
 * Checks and runs requests on a replicated file; each step returns a Cancellable, and onResult
 * takes the resulting updates.
 */
public interface CapabilityHandler {

    /**
     * Checks whether the request is valid.
     *
     * @param file request to check
     * @return cancelable
     */
    Cancellable checkRequest(ReplicatedFile file, Callback callback);

    Cancellable processRequest(ReplicatedFile file, Callback callback);

    void onResult(ReplicatedFile file, List updates);

}
