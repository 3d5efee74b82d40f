package com.peldavik.common.report;

import java.util.List;

/** Per-volume {@link StatCounter} counters: a cube without dimensions, so one cell. */
public class GlobalsCube extends DataCube {

  public GlobalsCube() {
    // An empty dimension list gives a single cell holding every StatCounter value.
    super(List.of(), namesOf(StatCounter.values()));
  }
}
