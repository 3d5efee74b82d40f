package com.peldavik.rpc;

/**
 * Attached to a server-side request ({@link RpcContext#setCallback}) to learn how it ended: complete
 * once the response went out, cancel if the request was not taken on.
 */
public interface CancelHandle {

    /** @param nanos time from the arrival of the request to the end of its response */
    void complete(long nanos);

    /**
     * Ends the request with no duration; nothing is timed for a request that was not taken on.
     */
    void cancel();
}
