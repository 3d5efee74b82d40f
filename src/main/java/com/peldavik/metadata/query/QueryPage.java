package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;

/**
 * Describes the one batch of query results returned to the client.
 */
class QueryPage {
  /**
   * A null continuationCursor means no batch follows.
   */
  public QueryPage(ByteString continuationCursor,
      int itemCount,
      int visitedCount
  ) {
    this.continuationCursor = continuationCursor;
    this.itemCount = itemCount;
    this.visitedCount = visitedCount;
  }

  // Cursor to continue the query with; may be null.
  ByteString continuationCursor;

  // Number of items in this batch.
  int itemCount;

  // The number of entries visited.
  int visitedCount;
}
