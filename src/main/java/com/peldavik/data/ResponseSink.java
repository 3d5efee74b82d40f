package com.peldavik.data;

import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC;

/**
 * Receives either a value or an error together with an {@link ExecutionPolicy}.
 * {@link #submit} forwards values, {@link #submitError} error responses.
 * {@link #asCallback} adapts the sink to a {@link Callback}.
 * <p>
 * {@link #ofCallback} wraps an existing Callback and ignores the policy;
 * {@link #ofClosingCallback} additionally closes the given file reference after each delivery.
 */
public abstract class ResponseSink<T> {
    /**
     * The final entry points always go to the subclass hooks, so wrappers like asCallback route
     * through deliver and deliverError.
     */
    public final void submit(T value, ExecutionPolicy callback) {
        deliver(value, callback);
    }

    public final void submitError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy callback) {
        deliverError(error, callback);
    }

    public abstract void deliver(T value, ExecutionPolicy callback);
    public abstract void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy callback);

    /**
     * Every adapter call passes the same policy to the sink.
     */
    public Callback asCallback(ExecutionPolicy callback) {
        return new CallbackAdapter(this, callback);
    }

    public static ResponseSink ofCallback(Callback callback) {
        return new SimpleSink(callback);
    }

    public static ResponseSink ofClosingCallback(ReplicationFileRef resource, Callback callback) {
        return new ClosingSink(callback, resource);
    }
}
