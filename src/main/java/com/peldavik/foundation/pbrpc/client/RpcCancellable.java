package com.peldavik.foundation.pbrpc.client;

/** An RPC in flight that its caller may cancel. */
public interface RpcCancellable {

    /** @return true if this call cancelled the RPC, false if it was done or cancelled already */
    boolean cancel();

    /**
     * Whether a cancel() of this RPC has taken effect.
     */
    boolean isCancelled();
}
