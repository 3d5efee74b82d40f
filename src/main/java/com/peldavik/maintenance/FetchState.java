/*
 * Mutable counters updated by one ChunkFetchDispatcher chain: devices from failed local deletions
 * and summed byte sizes.
 */
package com.peldavik.maintenance;

import java.util.ArrayList;
import java.util.List;

public class FetchState {

    public FetchState() {
        super();
        fetchedItems = new ArrayList();
    }

    public List fetchedItems;
    public long bytesFetched;
}
