package com.peldavik.maintenance.rpc;

/**
 * A request a limiter holds a slot or a queue place for. It describes itself for the status
 * pages; requests that can be withdrawn implement the cancellation (the others never are).
 */
public interface Cancellable {

    default boolean isCancelled() {
        return false;
    }

    /** @return true if a request in flight accepted the cancellation */
    default boolean cancel() {
        // By default the request cannot be withdrawn and the cancellation is refused.
        return false;
    }

    String describe();
}
