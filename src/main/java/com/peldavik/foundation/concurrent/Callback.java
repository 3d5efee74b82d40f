package com.peldavik.foundation.concurrent;

/**
 * Receives the outcome of an asynchronous operation: the result through {@link #onSuccess}, an
 * error through {@link #onFailure}. Once cancelled, neither is passed on any more.
 *
 * @param <T> type of the result
 * @param <E> type of the error
 */
public abstract class Callback<T, E> {

    /**
     * volatile so a cancel() on one thread is seen by the thread that reports the outcome.
     */
    private volatile boolean cancelled;

    /** Reports the result of the operation; handed to {@link #handle} unless cancelled. */
    public void onSuccess(T result) {
        // The flag is read once before handing on; a cancel() while handle() runs does not stop
        // that call.
        if (!cancelled) {
            handle(result);
        }
    }

    /** Reports the failure of the operation; handed to {@link #onError} unless cancelled. */
    public void onFailure(E error) {
        if (!cancelled) {
            onError(error);
        }
    }

    /** Handles the result of the operation. */
    public abstract void handle(T result);

    /** Handles the error of the operation. */
    public abstract void onError(E error);

    /** After this call, results and errors are dropped. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
