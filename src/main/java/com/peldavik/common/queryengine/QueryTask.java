package com.peldavik.common.queryengine;

import com.peldavik.proto.AGGREGATES;

import java.util.List;

/** The progress and results of a query over the volumes, as its caller polls them. */
public interface QueryTask {

    /** The error that ended the query, null while none occurred. */
    String getAnyError();

    /**
     * True once the query ended, whether by completion, cancel or error.
     */
    boolean isFinished();

    boolean isCancelled();

    /** The number of entries the queried volumes hold (as far as they were reached). */
    long getItemsTotal();

    /**
     * Entries visited so far. It may differ from getItemsTotal, which sums estimates.
     */
    long getItemsProcessed();

    long getVolumesTotal();

    long getVolumesDone();

    /** The result rows so far; null while there are none. */
    List<AGGREGATES.TableRow> getResultRows();
}
