/*
 * hasError tests only the error field, so a holder with a null value and no error counts as a
 * successful null result.
 */
package com.peldavik.data;

import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC;

/**
 * Value or error, plus the {@link com.peldavik.foundation.concurrent.ExecutionPolicy} it was delivered with.
 */
public class ResultHolder<T> {

    private final Object value;
    private final RPC.RPCHeader.ErrorResponse error;
    /**
     * The policy that came with the delivery, kept so that whoever reads the result can act on it.
     */
    private final ExecutionPolicy callback;

    public ResultHolder(Object value, RPC.RPCHeader.ErrorResponse error, ExecutionPolicy callback) {
        this.value = value;
        this.error = error;
        this.callback = callback;
    }

    public boolean hasError() {
        return error != null;
    }

    public RPC.RPCHeader.ErrorResponse getError() {
        return error;
    }

    public Object getValue() {
        return value;
    }

    public ExecutionPolicy getCallback() {
        return callback;
    }
}
