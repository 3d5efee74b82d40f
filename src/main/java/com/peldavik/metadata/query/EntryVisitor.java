package com.peldavik.metadata.query;

import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.MRCQUERYRUNNER;

/** Processes the entries a query lists and writes its output aggregates. */
interface EntryVisitor {

  /** @return false to stop the listing, e.g. when the output is full */
  boolean accept(FileView file, AccessSession session);

  /**
   * Adds what accept gathered to the response.
   */
  void writeTo(MRCQUERYRUNNER.QueryResponse.Builder result);

  /** The number of entries accepted so far. */
  int getProcessedCount();

  /** The query's filter as this processor needs it; by default unchanged. */
  default MRCQUERYRUNNER.QueryFilter applyFilter(MRCQUERYRUNNER.QueryFilter filter) {
    // Unchanged: this visitor adds no predicate of its own.
    return filter;
  }
}
