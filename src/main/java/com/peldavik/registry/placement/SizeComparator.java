/*
 * Orders volume placements by metadata size in bytes, smallest first when ascending is set and
 * largest first otherwise.
 */
package com.peldavik.registry.placement;

import java.util.Comparator;

class SizeComparator implements Comparator<VolumePlacement> {
  final boolean ascending;
  final PlacementState state;

  SizeComparator(PlacementState state, boolean ascending) {
    this.state = state;
    this.ascending = ascending;
  }

  public int compareBySize(VolumePlacement o1, VolumePlacement o2) {
    if (ascending) {
      return Long.compare(o1.getMetadataSizeBytes(), o2.getMetadataSizeBytes());
    }
    // Descending order swaps the operands; equal sizes still compare as 0, so a stable sort keeps
    // ties in their input order.
    return Long.compare(o2.getMetadataSizeBytes(), o1.getMetadataSizeBytes());
  }

  @Override
  public int compare(VolumePlacement o1, VolumePlacement o2) {
    return compareBySize(o1, o2);
  }
}
