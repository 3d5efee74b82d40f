package com.peldavik.common.report;

import com.peldavik.proto.AGGREGATES;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Aggregated values of files, kept per cell (one coordinate per dimension, e.g. a size bucket or a
 * placement), sent to the caller of a query as a {@link AGGREGATES.DataCubeAggregate}.
 */
public class DataCube {

  private final List<String> dimensionNames;
  private final List<String> valueNames;
  /**
   * Insertion order, so cells are sent in the order they were first used.
   */
  private final Map<CubeCell, RedundancyStats> cells = new LinkedHashMap<>();

  protected DataCube(List<String> dimensionNames, List<String> valueNames) {
    this.dimensionNames = dimensionNames;
    this.valueNames = valueNames;
  }

  /** A new cell with every coordinate 0; set them with {@link CubeCell#add}. */
  public CubeCell newCell() {
    // One coordinate per dimension name.
    return new CubeCell(new long[dimensionNames.size()]);
  }

  /** The values of a cell, created as zeros on the first call for its coordinates. */
  public RedundancyStats statsFor(CubeCell cell) {
    RedundancyStats stats = cells.get(cell);
    if (stats == null) {
      // One count per value name, in the order of the names.
      stats = new RedundancyStats(new long[valueNames.size()]);
      // A copy, so a caller changing its cell afterwards does not move the entry.
      cells.put(new CubeCell(cell.getCoordinates().clone()), stats);
    }
    return stats;
  }

  public AGGREGATES.DataCubeAggregate.Builder toBuilder() {
    AGGREGATES.DataCubeAggregate.Builder builder = AGGREGATES.DataCubeAggregate.newBuilder()
        .addAllDimensionName(dimensionNames)
        .addAllValueName(valueNames);
    for (Map.Entry<CubeCell, RedundancyStats> cell : cells.entrySet()) {
      AGGREGATES.DataCubeAggregate.Entry.Builder entry = AGGREGATES.DataCubeAggregate.Entry.newBuilder();
      // Coordinates and values keep the order of the names sent above.
      for (long coordinate : cell.getKey().getCoordinates()) {
        entry.addDimension(coordinate);
      }
      for (long value : cell.getValue().counts) {
        entry.addValue(value);
      }
      builder.addEntry(entry);
    }
    return builder;
  }

  /**
   * E.g. SIZE_BYTES gives "size_bytes"; the returned list cannot be changed.
   */
  static List<String> namesOf(Enum<?>[] constants) {
    String[] names = new String[constants.length];
    for (int i = 0; i < constants.length; i++) {
      names[i] = constants[i].name().toLowerCase();
    }
    return List.of(names);
  }
}
