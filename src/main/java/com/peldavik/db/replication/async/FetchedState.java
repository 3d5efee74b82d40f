/*
 * Pairs a decoded state response with the RPC response buffer it arrived in, so that the receiver
 * can return the buffer to the pool.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.DBREPLICATION.GetStateResponse;

public class FetchedState {
    public final DBREPLICATION.GetStateResponse response;
    public final ReusableBuffer buffer;


    public FetchedState(DBREPLICATION.GetStateResponse response, ReusableBuffer buffer) {
        this.response = response;
        this.buffer = buffer;
    }
}
