package com.peldavik.metadata.ops;

import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.database2.IndexOrder;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MRCLOWLEVEL.DirectoryEntry;
import com.peldavik.proto.MRCLOWLEVEL.DirectoryEntryOrder;
import com.peldavik.proto.RPC.ErrorType;

import java.util.ArrayList;
import java.util.List;

/** Result listing for a directory, optionally continued with a cookie. */
public class DirectoryListing {
    /**
     * Entries are kept in insertion order, so the dot entries come before the cursor results.
     */
    private List entries = new ArrayList();
    private ByteString cookie = null;
    /**
     * Null until setCookieAndOrder runs; calling getEntryOrder before that fails when switching on
     * it.
     */
    private IndexOrder entryOrder;

    /**
     * Appends an entry to the listing.
     *
     * @param entry listing entry for a child
     */
    public void addEntry(MRCLOWLEVEL.DirectoryEntry entry) {
        entries.add(entry);
    }

    /**
     * In one go, set the cookie and the directory tree index order.
     *
     * @param cookie directory tree cursor for the next request
     * @param entryOrder directory tree index order for the listing
     */
    public void setCookieAndOrder(ByteString cookie, IndexOrder entryOrder) {
        this.cookie = cookie;
        this.entryOrder = entryOrder;
    }

    /**
     * @return listing entries
     */
    public List getEntries() {
        return entries;
    }

    /**
     * @return number of listing entries
     */
    public int entryCount() {
        return entries.size();
    }

    /**
     * @return opaque cookie for the next listing request
     */
    public ByteString getCookie() {
        return cookie;
    }

    /**
     * @return directory tree index order for this listing
     * @throws ErrorResponseException if the entry order type is unknown
     */
    public MRCLOWLEVEL.DirectoryEntryOrder getEntryOrder() throws ErrorResponseException {
        MRCLOWLEVEL.DirectoryEntryOrder order;
        // Only SIGNED and UNSIGNED map to wire values; any other value raises an internal server
        // error.
        switch (entryOrder) {
            case SIGNED:
                order = MRCLOWLEVEL.DirectoryEntryOrder.ORDER_SIGNED;
                break;
            case UNSIGNED:
                order = MRCLOWLEVEL.DirectoryEntryOrder.ORDER_UNSIGNED;
                break;
            default:
                throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                        "Unknown dir tree index order: %s", entryOrder);
        }
        return order;
    }
}
