/*
 * Feeds the inode metadata of each visited entry into an AggregateCollector and writes that
 * collector's output aggregates into the query response. It narrows the incoming filter with a
 * file-type predicate and never stops the listing early, because accept always returns true.
 */
package com.peldavik.metadata.query;

import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.MRCQUERYRUNNER.QueryFilter;
import com.peldavik.proto.MRCQUERYRUNNER.QueryPredicate;
import com.peldavik.proto.MRCQUERYRUNNER.QueryProperty;
import com.peldavik.proto.MRCQUERYRUNNER.QueryResponse;

/**
 * This processor collects file metadata into datacube output aggregates.
 */
class FileIndexerDatacubeProcessor implements EntryVisitor {
  private int count;

  private final AggregateCollector fileCollector = new AggregateCollector();

  // Restricts the query to regular files.
  private static final QueryPredicate fileTypeFilter = QueryPredicate.newBuilder()
      .setProperty(QueryProperty.FILEMETADATA_TYPE)
      .setOperator(QueryPredicate.Operator.STRING_EQUALS)
      .addStringArg("FILE")
      .build();

  @Override
  public boolean accept(FileView fileView, AccessSession currentSession) {
    // Every visited entry is counted, including ones without inode metadata, which are not
    // accumulated.
    count++;

    InodeMetadata inode = fileView.getInodeMetadata();
    if (inode != null) {
      fileCollector.accumulateFile(inode);
    }
    return true;
  }

  @Override
  public void writeTo(QueryResponse.Builder result) {
    fileCollector.addOutputAggregates(result);
  }

  @Override
  public int getProcessedCount() {
    return count;
  }

  @Override
  public QueryFilter applyFilter(QueryFilter filter) {
    // The type predicate is combined with the caller's filter through QueryFilters.withPredicate.
    return QueryFilters.withPredicate(filter, fileTypeFilter);
  }
}
