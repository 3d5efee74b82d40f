/*
 * Assigns each visited entry to a group by the values of its GROUP_BY properties and accumulates
 * the remaining properties per group. The constructor splits the parallel property and function
 * lists into group columns and aggregate columns. addRecord looks up an entry's group through a
 * map from each group to itself, creates the group with its output keys on first sight, and stops
 * the query once the estimated output size reaches the table limit. toTableAggregate emits one row
 * per group in creation order.
 */
package com.peldavik.metadata.query;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.AGGREGATES.TableAggregate;
import com.peldavik.proto.AGGREGATES.TableRow;
import com.peldavik.proto.MRCQUERYRUNNER.QueryProcessor.AggregationFunctionName;
import com.peldavik.proto.MRCQUERYRUNNER.QueryProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class maintains the state for the current set of groups. There is an instance for each
 * group query.
 */
class GroupAggregator {
  private final ValueExtractor extractor;
  private final List<QueryProperty> properties;
  private final List<String> extendedNames;
  private final List<AggregationFunctionName> functions;

  private final List<QueryProperty> groupProperties;
  private final List<String> groupNames; // if group is extended attribute
  private final ArrayList<QueryProperty> aggregateProperties;

  /**
   * Maps each group to its stored instance, so a freshly built probe group with equal values finds
   * the instance that holds the accumulators.
   */
  private final Map<AggregateGroup, AggregateGroup> groupIndex;
  /**
   * Keeps groups in creation order for the output rows.
   */
  private final List<AggregateGroup> groups;
  private long aggregateBytes;

  GroupAggregator(ValueExtractor extractor,
      List<QueryProperty> queryProperties,
      List<String> extendedAttributeNames,
      List<AggregationFunctionName> functions
  ) {
    assert queryProperties.size() == functions.size();

    this.extractor = extractor;
    this.properties = queryProperties;
    this.extendedNames = extendedAttributeNames;
    this.functions = functions;

    groupProperties = new ArrayList<>();
    groupNames = new ArrayList<>();
    aggregateProperties = new ArrayList<>();

    // Extended attribute names are consumed in order, one per EXTENDED_ATTRIBUTE property; e.g.
    // properties [EXTENDED_ATTRIBUTE, another, EXTENDED_ATTRIBUTE] take names 0 and 1.
    int extNameIndex = 0;
    for (int i = 0; i < functions.size(); i++) {
      String name = null;
      if (properties.get(i) == QueryProperty.EXTENDED_ATTRIBUTE) {
        name = extendedNames.get(extNameIndex++);
      }

      if (functions.get(i) == AggregationFunctionName.GROUP_BY) {
        groupNames.add(name);
        groupProperties.add(properties.get(i));
      } else {
        aggregateProperties.add(properties.get(i));
      }
    }

    assert !aggregateProperties.isEmpty();

    groupIndex = new HashMap<>();
    groups = new ArrayList<>();
  }

  Object[] groupValues(FileView inode, AccessSession currentSession) {
    Object[] values = new Object[groupProperties.size()];
    for (int i = 0; i < groupProperties.size(); i++) {
      QueryProperty property = groupProperties.get(i);
      values[i] = extractor.extractGroupValue(property, groupNames.get(i), inode, currentSession);
    }
    return values;
  }

  /**
   * Extract the group key as written to the result.
   */
  ByteString[] groupKeys(FileView inode, AccessSession currentSession) {
    ByteString[] keys = new ByteString[groupProperties.size()];
    for (int i = 0; i < groupProperties.size(); i++) {
      QueryProperty property = groupProperties.get(i);
      keys[i] = extractor.extractGroupKey(property, groupNames.get(i), inode, currentSession);
    }
    return keys;
  }

  boolean addRecord(FileView inode, AccessSession currentSession) {
    Object[] values = groupValues(inode, currentSession);
    AggregateGroup group = new AggregateGroup(values);
    AggregateGroup oldGroup = groupIndex.get(group);
    if (oldGroup == null) {
      // Output keys are extracted only for a group's first record, and later records reuse them.
      ByteString[] keys = groupKeys(inode, currentSession);
      group.init(extractor, keys, functions, aggregateProperties);
      groupIndex.put(group, group);
      groups.add(group);

      group.accumulate(inode, currentSession);
      // The size estimate grows only when a group is created, so aggregateBytes follows the number
      // and key sizes of groups, not the record count.
      aggregateBytes += group.estimateBytes();
    } else {
      oldGroup.accumulate(inode, currentSession);
    }

    // Stop once the estimated output size reaches the table size limit.
    return aggregateBytes < TableRowCollector.MAX_TABLE_BYTES.get();
  }

  TableAggregate.Builder toTableAggregate() {
    TableAggregate.Builder tbl = TableAggregate.newBuilder();
    for (AggregateGroup group : groups) {
      TableRow.Builder row = TableRow.newBuilder();
      group.writeRow(row);
      tbl.addRow(row);
    }
    return tbl;
  }
}
