package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCQUERYRUNNER;

/** Lists the entries of one index of a volume, one page per call. */
interface EntryLister {

  /**
   * Hands the entries from the cursor on (an empty cursor: from the start) that pass the filter to
   * the visitor, at most about batchSize of them.
   */
  QueryPage listEntries(EntryVisitor visitor, EntryFilter filter, ByteString volumeId,
      int batchSize, ByteString cursor);

  /** The number of entries the index holds for the volume. */
  long countEntries(ByteString volumeId);

  /**
   * The filter with what the listing itself takes care of removed; null when nothing can match. By
   * default unchanged.
   */
  default MRCQUERYRUNNER.QueryFilter rewriteFilter(MRCQUERYRUNNER.QueryFilter filter) {
    // Returned as given, so every predicate is then checked per entry by the EntryFilter.
    return filter;
  }
}
