package com.peldavik.common.report;

import java.util.Arrays;

/** The coordinates of one cell of a {@link DataCube}: one value per dimension. */
public class CubeCell {

  private final long[] coordinates;

  /**
   * The array is kept, not copied; DataCube copies it before using a cell as a key.
   */
  CubeCell(long[] coordinates) {
    this.coordinates = coordinates;
  }

  /** Sets the cell's value on the given dimension (a bucket bound or an enum ordinal). */
  public CubeCell add(int dimension, long value) {
    // The dimension must be below the coordinate count, or the array index throws.
    coordinates[dimension] = value;
    return this;
  }

  long[] getCoordinates() {
    return coordinates;
  }

  @Override
  public boolean equals(Object o) {
    // Cells match by coordinate values, so equal coordinates find the same map entry.
    return o instanceof CubeCell && Arrays.equals(coordinates, ((CubeCell) o).coordinates);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(coordinates);
  }
}
