/*
 * Callback that receives an index kind, a raw key and that key's volume statistics.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.metadata.volume.VolumeStatistics;

public interface EntryHandler {
    
    public void handle(IndexKind result, byte[] key, VolumeStatistics value);

}
