package com.peldavik.data.replication2;

/**
 * Turns the results a {@link QuorumOperation} collected per replica into the one result handed to
 * its {@link CompletionHandler} once the quorum succeeded.
 */
public interface ResultMapper {
    /**
     * The return value is handed on untyped; the handler must know which mapper produced it.
     */
    Object map(QuorumOperation results);
}
