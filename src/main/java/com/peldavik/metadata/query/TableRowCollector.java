/*
 * Builds a table with one row per accepted file and one column per requested property, returned
 * under the name "files". Column values come from a ValueExtractor, and extended attribute columns
 * take their names from attributeNames in order. Each row's serialized size plus a fixed overhead
 * adds to a running byte total, and accept returns false once that total reaches the limit, which
 * stops the scan.
 */
package com.peldavik.metadata.query;

import com.peldavik.proto.AGGREGATES;
import com.peldavik.proto.MRCQUERYRUNNER;
import com.peldavik.constants.BytesConstant;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.AGGREGATES.TableAggregate;
import com.peldavik.proto.AGGREGATES.TableRow;
import com.peldavik.proto.MRCQUERYRUNNER.OutputAggregate;
import com.peldavik.proto.MRCQUERYRUNNER.QueryProperty;

import java.util.List;

/** Outputs query results as a table. */
class TableRowCollector implements EntryVisitor {
  /**
   * Limit read through get on every row, with a default of 10,000,000 bytes under the
   * query.maxTableSizeBytes key.
   */
  static final BytesConstant MAX_TABLE_BYTES =
      new BytesConstant("query.maxTableSizeBytes", 10_000_000L);
  static final int ROW_OVERHEAD = 6; // Extra bytes counted per row

  private final ValueExtractor columnBuilder;
  private final List<MRCQUERYRUNNER.QueryProperty> properties;
  private final List<String> attributeNames;
  private final AGGREGATES.TableAggregate.Builder table;
  private long tableBytes;
  private int rowCount;

  TableRowCollector(
      PropertyResolver attrResolver,
      List<MRCQUERYRUNNER.QueryProperty> properties,
      List<String> attributeNames) {
    this.columnBuilder = new ValueExtractor(attrResolver);
    this.properties = properties;
    this.attributeNames = attributeNames;
    this.table = AGGREGATES.TableAggregate.newBuilder();
    this.tableBytes = 0L;
  }

  @Override
  public boolean accept(FileView f, AccessSession tx) {
    ++rowCount;
    final AGGREGATES.TableRow.Builder rowBuilder = AGGREGATES.TableRow.newBuilder();
    int nextXattr = 0;
    for (final MRCQUERYRUNNER.QueryProperty prop : properties) {
      String xattrName = null;
      // Names are consumed in order, one per EXTENDED_ATTRIBUTE property; with fewer names than
      // such properties, List.get throws.
      if (prop == MRCQUERYRUNNER.QueryProperty.EXTENDED_ATTRIBUTE) {
        xattrName = attributeNames.get(nextXattr++);
      }
      rowBuilder.addColumn(columnBuilder.extract(prop, xattrName, f, tx));
    }
    assert rowBuilder.getColumnCount() == properties.size();
    final AGGREGATES.TableRow row = rowBuilder.build();
    table.addRow(row);

    // The row is added before the check, so the row that crosses the limit is kept: rows of 94
    // serialized bytes count 100 each, and the 100,000th row brings the total to 10,000,000 and
    // stops the scan.
    tableBytes += row.getSerializedSize() + ROW_OVERHEAD;
    return tableBytes < MAX_TABLE_BYTES.get();
  }

  @Override
  public void writeTo(MRCQUERYRUNNER.QueryResponse.Builder responseBuilder) {
    responseBuilder.addOutputAggregate(
        MRCQUERYRUNNER.OutputAggregate.newBuilder().setName("files").setTable(table));
  }

  @Override
  public int getProcessedCount() {
    // Counts every accept call, including the final row that hit the size limit.
    return rowCount;
  }
}
