/*
 * Adapts GroupAggregator to the entry visitor interface. Each accepted entry is counted and handed
 * to the aggregator, whose return value decides whether the listing continues, and the finished
 * groups are written as a single table aggregate named files.
 */
package com.peldavik.metadata.query;

import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.MRCQUERYRUNNER.OutputAggregate;
import com.peldavik.proto.MRCQUERYRUNNER.QueryProcessor.AggregationFunctionName;
import com.peldavik.proto.MRCQUERYRUNNER.QueryProperty;
import com.peldavik.proto.MRCQUERYRUNNER.QueryResponse;

import java.util.List;

/**
 * This class performs group queries with aggregates per group.
 */
class GroupAggregateProcessor implements EntryVisitor {
  private static final int PROCESSOR_ID = 2;

  private final GroupAggregator aggregator;
  private int processedCount;

  GroupAggregateProcessor(PropertyResolver resolver,
      List<QueryProperty> queryProperties,
      List<String> extendedAttributeNames,
      List<AggregationFunctionName> functions
  ) {
    aggregator = new GroupAggregator(new ValueExtractor(resolver), queryProperties,
        extendedAttributeNames, functions);
  }

  @Override
  public boolean accept(FileView inode, AccessSession currentSession) {
    processedCount++;
    // Returns false once the aggregator's estimated table size reaches its limit, which stops
    // further visits.
    return aggregator.addRecord(inode, currentSession);
  }

  @Override
  public void writeTo(QueryResponse.Builder result) {
    result.addOutputAggregate(OutputAggregate.newBuilder()
        .setName("files")
        .setTable(aggregator.toTableAggregate()));
  }

  @Override
  public int getProcessedCount() {
    return processedCount;
  }
}
