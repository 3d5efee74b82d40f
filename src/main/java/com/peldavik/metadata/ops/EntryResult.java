package com.peldavik.metadata.ops;

import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.RPC;
import com.peldavik.database2.IndexOrder;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.proto.MRCLOWLEVEL.DirectoryEntryOrder;
import com.peldavik.proto.MRCLOWLEVEL.Stat;
import com.peldavik.proto.RPC.ErrorType;

/** Filesystem entry plus its stat and the directory tree index order. */
public class EntryResult {
    /**
     * Immutable result; the constructor is package-private, so only operations in this package
     * build it.
     */
    private final InodeMetadata entry;
    private final MRCLOWLEVEL.Stat stat;
    /**
     * True only when the entry was returned from a retry rather than created by this call.
     */
    private final boolean existing;
    /**
     * The index order in force when the result was built; getEntryOrder maps it to the wire enum.
     */
    private final IndexOrder entryOrderType;

    /**
     * @param entry created or matched filesystem entry
     * @param stat stat info for the entry
     * @param existing whether the entry already existed (idempotent retry)
     * @param entryOrderType order of the directory tree index
     */
    EntryResult(InodeMetadata entry, MRCLOWLEVEL.Stat stat, boolean existing,
                IndexOrder entryOrderType) {
        this.entry = entry;
        this.stat = stat;
        this.existing = existing;
        this.entryOrderType = entryOrderType;
    }

    /**
     * @return the created or matched filesystem entry
     */
    public InodeMetadata getEntry() {
        return entry;
    }

    /**
     * @return stat info for the entry
     */
    public MRCLOWLEVEL.Stat getStat() {
        return stat;
    }

    /**
     * @return whether the entry already existed (idempotent retry)
     */
    public boolean isExisting() {
        return existing;
    }

    /**
     * @return directory entry order matching the index order
     * @throws ErrorResponseException if the index order type is unknown
     */
    public MRCLOWLEVEL.DirectoryEntryOrder getEntryOrder() throws ErrorResponseException {
        MRCLOWLEVEL.DirectoryEntryOrder order;
        // Only SIGNED and UNSIGNED have a wire value; any other order raises an internal server
        // error when read, not when the result is built.
        switch (entryOrderType) {
            case SIGNED:
                order = MRCLOWLEVEL.DirectoryEntryOrder.ORDER_SIGNED;
                break;
            case UNSIGNED:
                order = MRCLOWLEVEL.DirectoryEntryOrder.ORDER_UNSIGNED;
                break;
            default:
                throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                        "Unknown dir tree index order: %s", entryOrderType);
        }
        return order;
    }
}
