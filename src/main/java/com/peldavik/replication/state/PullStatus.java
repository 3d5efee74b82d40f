package com.peldavik.replication.state;

/**
 * Outcome of one pull step (see {@link FetchResult}): done, more to fetch, or aborted.
 */
public enum PullStatus {
    OK,
    FETCH_MORE,
    /**
     * ChunkFetchCallback handles it in its default branch, failing the catch-up as CANCELLED.
     */
    ABORTED
}
