/*
 * Collects one batch of read results with the offset and key to resume from and a count of
 * examined records left out.
 */
package com.peldavik.metadata;

import java.util.ArrayList;
import java.util.List;

public class ReadBatch {
    public static final long ZERO_OFFSET = 0;
    final List items;
    long nextOffset;
    byte[] resumeKey;
    private long droppedCount;

    ReadBatch(int maxItems) {
        // maxItems only sizes the list initially; add does not enforce it.
        this.items = new ArrayList(maxItems);
    }

    public void add(Object object) {
        items.add(object);
    }

    public List getItems() {
        return items;
    }

    public long getNextOffset() {
        return nextOffset;
    }

    public byte[] getResumeKey() {
        return resumeKey;
    }

    public long getDroppedCount() {
        return droppedCount;
    }

    /**
     * @param totalCount number of records examined; those not among the items count as dropped.
     */
    final void setTotalCount(long totalCount) {
        // Call after all items are added, e.g. 10 records examined with 7 items gives 3 dropped;
        // calling earlier overstates the count.
        droppedCount = totalCount - items.size();
    }
}
