package com.peldavik.replication.state;

import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.DBREPLICATION;

/**
 * A getState() reply: the response message and the log data sent with it (may be null). Whoever
 * holds it owns the buffer.
 */
class StateResponse {
    final DBREPLICATION.GetStateResponse response;
    final ReusableBuffer buffer;

    /**
     * The buffer is stored as given; whoever holds this object frees it.
     */
    StateResponse(DBREPLICATION.GetStateResponse response, ReusableBuffer buffer) {
        this.response = response;
        this.buffer = buffer;
    }
}
