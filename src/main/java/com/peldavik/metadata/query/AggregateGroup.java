/*
 * Holds one group of a group-by query. Its extracted group values serve as the hash map key, while
 * the output keys, functions and per-aggregate accumulators are attached later through init, when
 * the group is first stored. Records are folded in with accumulate, and writeRow emits one table
 * row whose columns follow the order of the function list.
 */
package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.peldavik.common.queryengine.AggregateAccumulator;
import com.peldavik.common.queryengine.PropertyReader;
import com.peldavik.common.queryengine.PropertyRegistry;
import com.peldavik.common.queryengine.QueryAggregates;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.AGGREGATES.TableRow;
import com.peldavik.proto.MRCQUERYRUNNER.QueryProcessor.AggregationFunctionName;
import com.peldavik.proto.MRCQUERYRUNNER.QueryProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A group identified by a particular set of group values.
 * This also tracks the functions and accumulators for the group.
 * Each aggregated property has a single accumulator.
 */
class AggregateGroup {
  /**
   * Hash of the group values, computed once because the group is used as a HashMap key.
   */
  private final int hash;

  // Group values used for hashing and equality.
  private final Object[] values;

  // Set by init when the group is first added.
  private ValueExtractor extractor;
  private List<AggregationFunctionName> functions;
  private ArrayList<QueryProperty> aggregateProperties;

  private ByteString[] groupKeys;
  private ArrayList<AggregateAccumulator> accumulators;
  public AggregateGroup(Object[] values) {
    this.values = values;
    this.hash = Objects.hash(values);
  }

  public void init(ValueExtractor extractor,
      ByteString[] groupKeys,
      List<AggregationFunctionName> functions,
      ArrayList<QueryProperty> aggregateProperties
  ) {
    this.extractor = extractor;
    this.functions = functions;
    this.aggregateProperties = aggregateProperties;
    this.groupKeys = groupKeys;
    // Both accumulate and writeRow index these accumulators by position among the non-GROUP_BY
    // functions, which is also the order of aggregateProperties.
    this.accumulators = QueryAggregates.createAccumulators(functions);
  }

  @Override
  public boolean equals(Object o) {
    // Group values are compared position by position; groups from one aggregator always have
    // arrays of the same length.
    AggregateGroup other = (AggregateGroup) o;
    for (int i = 0; i < values.length; i++) {
      if (!values[i].equals(other.values[i])) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    return hash;
  }

  void accumulate(FileView inode, AccessSession currentSession) {
    for (int i = 0; i < aggregateProperties.size(); i++) {
      QueryProperty property = aggregateProperties.get(i);
      PropertyReader reader = PropertyRegistry.readerFor(property);
      Long value = extractor.extractLong(property, reader, null, inode, currentSession);
      accumulators.get(i).add(value);
    }
  }

  public void writeRow(TableRow.Builder row) {
    int iKey = 0;
    int iAggregate = 0;
    for (AggregationFunctionName fn : functions) {
      // Columns come out in function order: for GROUP_BY, an aggregate, then GROUP_BY again, the
      // row is key 0, accumulator 0's result, then key 1.
      if (fn == AggregationFunctionName.GROUP_BY) {
        row.addColumn(this.groupKeys[iKey++]);
      } else {
        AggregateAccumulator accumulator = accumulators.get(iAggregate++);
        row.addColumn(accumulator.getResult());
      }
    }
  }

  public int estimateBytes() {
    int size = 0;
    for (int i = 0; i < values.length; i++) {
      // Rough size: each group key's bytes plus 6, then 8 per aggregate plus 2; two keys of 3 and
      // 5 bytes with one aggregate give 9 + 11 + 8 + 2 = 30.
      size += groupKeys[i].size() + 6;
    }
    size += 8 * aggregateProperties.size() + 2;
    return size;
  }
}
