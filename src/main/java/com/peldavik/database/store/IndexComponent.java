package com.peldavik.database.store;

import com.peldavik.database2.IndexRecord2;
import com.peldavik.database2.Store;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * An index a service keeps beside a database's own indexes, built from some of them: loaded from
 * the database's store, told of each update to its indexes as it is applied, and saved back.
 */
public interface IndexComponent {

    /** The ids of the database indexes this component is built from. */
    int[] getIndexIds();

    void open(boolean isDebugMode);

    /**
     * Separate from clear, which only drops the content.
     */
    void close();

    /** Drops the component's content. */
    void clear();

    /**
     * load may fail with ErrorResponseException. save declares no checked failure.
     */
    void load(Store store) throws ErrorResponseException;

    void save(Store store);

    /** Applies an update of one of its indexes, logged at the given LSN. */
    void apply(LogSequenceNumber lsn, int indexId, IndexRecord2 update) throws ErrorResponseException;
}
