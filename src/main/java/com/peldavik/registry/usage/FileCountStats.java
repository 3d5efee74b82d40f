package com.peldavik.registry.usage;

import com.google.protobuf.ByteString;
import com.peldavik.proto.ACCOUNTING;

/**
 * The usage counters of one accounted entity (volume, tenant, user, group, failure domain, the
 * system): file counts and logical, allocated and physical bytes per storage class.
 */
public interface FileCountStats {

    /** The id of the entity the counters belong to. */
    ByteString getIdentifier();

    /**
     * Unlike the other counters, this one is an int.
     */
    int getVolumeCount();

    long getFileCount();

    long getErrorCount();

    long getDirectoryCount();

    long getSpecialFilesCount();

    long getDeleteAfterRetentionFileCount();

    long getLogicalBytes();

    /**
     * Physical and allocated bytes are kept separately for each of HDD, SSD and NVMe; logical
     * bytes are counted once over all classes.
     */
    long getHddPhysicalBytes();

    long getHddAllocatedBytes();

    long getSsdPhysicalBytes();

    long getSsdAllocatedBytes();

    long getNvmePhysicalBytes();

    long getNvmeAllocatedBytes();

    ACCOUNTING.Usage toProto();
}
