/*
 * Decides before a query runs whether a filter can match any file in a volume, using a short-lived
 * non-isolated session. Only a file-type equality predicate of "FILE" triggers the checks. Then
 * user and group equality predicates are compared against per-owner file counts, and any zero
 * count makes the result null; otherwise the filter comes back unchanged.
 */
package com.peldavik.metadata.query;

import com.peldavik.proto.MRCQUERYRUNNER;
import com.google.protobuf.ByteString;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.proto.MRCQUERYRUNNER.QueryFilter;
import com.peldavik.proto.MRCQUERYRUNNER.QueryPredicate;
import com.peldavik.proto.MRCQUERYRUNNER.QueryPredicate.Operator;
import com.peldavik.proto.MRCQUERYRUNNER.QueryProperty;

/**
 * Checks whether a query filter can match anything in a volume.
 */
public class FilterRewriter {
  private final VolumeManager store;

  public FilterRewriter(VolumeManager store) {
    this.store = store;
  }

  MRCQUERYRUNNER.QueryFilter applyFilter(
      ByteString volumeUid, final MRCQUERYRUNNER.QueryFilter filter) {
    // The session lives only for this call and is closed on return by try-with-resources.
    try (AccessSession tx = store.openOnlineVolume(
        volumeUid, IsolationMode.NON_ISOLATED)) {
      return restrictToAccessible(filter, tx);
    }
  }

  // Returns null if a file query names a user or group that has no entries in the volume.
  private MRCQUERYRUNNER.QueryFilter restrictToAccessible(
      final MRCQUERYRUNNER.QueryFilter filter, AccessSession tx) {
    MRCQUERYRUNNER.QueryPredicate p = QueryFilters.findPredicate(
        filter, MRCQUERYRUNNER.QueryProperty.FILEMETADATA_TYPE,
        MRCQUERYRUNNER.QueryPredicate.Operator.STRING_EQUALS);
    // Only the first argument is compared; any other type, or no type predicate at all, returns
    // the filter untouched.
    if (p != null && p.getStringArg(0).equals("FILE")) {
      p = QueryFilters.findPredicate(
          filter, MRCQUERYRUNNER.QueryProperty.FILEMETADATA_USER,
          MRCQUERYRUNNER.QueryPredicate.Operator.STRING_EQUALS);
      // A user with a file count of 0 cannot match any file, so null is returned without checking
      // the group.
      if (p != null && tx.getUserFileCount(p.getStringArgBytes(0)) == 0L) {
        return null;
      }
      p = QueryFilters.findPredicate(
          filter, MRCQUERYRUNNER.QueryProperty.FILEMETADATA_GROUP,
          MRCQUERYRUNNER.QueryPredicate.Operator.STRING_EQUALS);
      // The same zero-count test applied to the group's first argument.
      if (p != null && tx.getGroupFileCount(p.getStringArgBytes(0)) == 0L) {
        return null;
      }
    }
    return filter;
  }
}
