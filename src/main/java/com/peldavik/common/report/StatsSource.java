package com.peldavik.common.report;

import com.peldavik.proto.AGGREGATES;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * The cells of one kind of data cube as read back from the queries' outputs (e.g. the "filecube"
 * of every volume of a report), with their summed values as its own totals.
 */
public class StatsSource extends RedundancyStats {

  /** {@link #aggregate(int)} with this keeps no dimension: all cells in one. */
  static final int NO_DIMENSION = -1;

  private final List<long[]> coordinates;
  private final List<long[]> values;
  private final int valueCount;

  /** The cells of all given cubes; cubes of one kind, so their dimensions and values agree. */
  public StatsSource(Iterable<AGGREGATES.DataCubeAggregate> cubes) {
    // valueCount is the largest value-name count over all cubes, taken before any cell is read. No
    // cubes gives 0 and empty arrays.
    this(new ArrayList<>(), new ArrayList<>(), valueCountOf(cubes));
    for (AGGREGATES.DataCubeAggregate cube : cubes) {
      for (AGGREGATES.DataCubeAggregate.Entry entry : cube.getEntryList()) {
        // Cells are not merged here: equal coordinates from two volumes stay two cells, and only
        // aggregate(int) combines them.
        long[] cell = new long[entry.getDimensionCount()];
        for (int i = 0; i < cell.length; i++) {
          cell[i] = entry.getDimension(i);
        }
        long[] cellValues = new long[valueCount];
        // Shorter entries are padded with zeros and longer ones cut to valueCount, so every cell
        // has valueCount values.
        for (int i = 0; i < Math.min(valueCount, entry.getValueCount()); i++) {
          cellValues[i] = entry.getValue(i);
        }
        add(cell, cellValues);
      }
    }
  }

  private StatsSource(List<long[]> coordinates, List<long[]> values, int valueCount) {
    // This array holds the running totals that add keeps in step.
    super(new long[valueCount]);
    this.coordinates = coordinates;
    this.values = values;
    this.valueCount = valueCount;
  }

  private static int valueCountOf(Iterable<AGGREGATES.DataCubeAggregate> cubes) {
    int count = 0;
    for (AGGREGATES.DataCubeAggregate cube : cubes) {
      count = Math.max(count, cube.getValueNameCount());
    }
    return count;
  }

  private void add(long[] cell, long[] cellValues) {
    coordinates.add(cell);
    values.add(cellValues);
    // Totals are summed as each cell is added, so aggregate() needs no scan.
    addTo(counts, cellValues);
  }

  private static void addTo(long[] sum, long[] cellValues) {
    for (int i = 0; i < sum.length; i++) {
      sum[i] += cellValues[i];
    }
  }

  /** The dimension the counters of a counter cube are broken down by: none. */
  public int counterField() {
    return NO_DIMENSION;
  }

  /** The totals of all cells. */
  public RedundancyStats aggregate() {
    // A copy, so callers cannot change the running totals.
    return new RedundancyStats(counts.clone());
  }

  /** The totals of the cells the filter selects by their coordinates. */
  public RedundancyStats aggregate(Predicate<long[]> filter) {
    long[] sum = new long[valueCount];
    for (int i = 0; i < coordinates.size(); i++) {
      if (filter.test(coordinates.get(i))) {
        addTo(sum, values.get(i));
      }
    }
    return new RedundancyStats(sum);
  }

  /**
   * The cells rolled up onto one dimension: the other coordinates set to 0 and the cells that then
   * coincide added up.
   */
  public StatsSource aggregate(int dimension) {
    return aggregate(dimension, cell -> true);
  }

  /** As {@link #aggregate(int)}, of the cells the filter selects. */
  public StatsSource aggregate(int dimension, Predicate<long[]> filter) {
    // Keys are List<Long> because long[] compares by identity. The LinkedHashMap keeps cells in
    // first-seen order.
    Map<List<Long>, long[]> rolledUp = new LinkedHashMap<>();
    for (int i = 0; i < coordinates.size(); i++) {
      long[] cell = coordinates.get(i);
      if (!filter.test(cell)) {
        continue;
      }
      List<Long> key = new ArrayList<>();
      for (int d = 0; d < cell.length; d++) {
        // For dimension 1, cell {4096, 7, 3} becomes {0, 7, 0}. With NO_DIMENSION every cell
        // becomes all zeros, so all selected cells sum into one.
        key.add(d == dimension ? cell[d] : 0L);
      }
      addTo(rolledUp.computeIfAbsent(key, k -> new long[valueCount]), values.get(i));
    }
    // add builds the result's totals from the rolled-up cells, which covers only the selected
    // cells.
    StatsSource result = new StatsSource(new ArrayList<>(), new ArrayList<>(), valueCount);
    for (Map.Entry<List<Long>, long[]> cell : rolledUp.entrySet()) {
      long[] key = new long[cell.getKey().size()];
      for (int d = 0; d < key.length; d++) {
        key[d] = cell.getKey().get(d);
      }
      result.add(key, cell.getValue());
    }
    return result;
  }

  /**
   * The values by coordinate on the dimension, in ascending order; the kind's fixed buckets are
   * all listed, with zeros where no file falls.
   */
  public Map<Long, RedundancyStats> distribution(int dimension, StatKind kind) {
    Map<Long, RedundancyStats> distribution = valueDistribution(dimension);
    // DEFAULT has no fixed buckets and returns only the coordinates that occur.
    if (kind.getBuckets() != null) {
      for (long bucket : kind.getBuckets()) {
        // putIfAbsent keeps real values; fixed buckets without files get zeros. The TreeMap keeps
        // them sorted.
        distribution.putIfAbsent(bucket, new RedundancyStats(new long[valueCount]));
      }
    }
    return distribution;
  }

  /** The values by coordinate on the dimension, of the coordinates that occur, ascending. */
  public Map<Long, RedundancyStats> valueDistribution(int dimension) {
    TreeMap<Long, RedundancyStats> distribution = new TreeMap<>();
    for (int i = 0; i < coordinates.size(); i++) {
      long key = coordinates.get(i)[dimension];
      RedundancyStats stats = distribution.get(key);
      if (stats == null) {
        stats = new RedundancyStats(new long[valueCount]);
        distribution.put(key, stats);
      }
      // Adds into stats.counts in place, relying on RedundancyStats keeping its array.
      addTo(stats.counts, values.get(i));
    }
    return distribution;
  }
}
