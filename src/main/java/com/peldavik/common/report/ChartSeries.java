/*
 * Holds one chart series: its display name and label, unit, stats slot index and palette, plus
 * values grouped by key in insertion order. The chart builder appends values through addValue and
 * reads them back through getValuesByKey.
 */
package com.peldavik.common.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChartSeries {

  private String name;
  private String label;
  private ChartUnit format;

  private int index;
  private long threshold;

  private List records;
  private LinkedHashMap valuesByKey; // to group by storage type
  private List colors;

  public ChartSeries(String name,
                     String label,
                     ChartUnit format,
                     int index) {
    this.name = name;
    this.label = label;
    this.format = format;
    this.index = index;

    records = new ArrayList();
    valuesByKey = new LinkedHashMap<>();
  }

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }

  public ChartUnit getFormat() {
    return format;
  }

  public int getIndex() {
    return index;
  }

  public long getThreshold() {
    return threshold;
  }

  public List getRecords() {
    return records;
  }

  public Map getValuesByKey() {
    return valuesByKey;
  }

  /**
   * Missing keys get a fresh list; values are stored as strings, so a null value becomes "null".
   */
  public void addValue(String key, Long value) {
    List values = (List) valuesByKey.get(key);
    if (values == null) {
      values = new ArrayList();
      valuesByKey.put(key, values);
    }
    values.add(String.valueOf(value));
  }

  public void setColors(List colors) {
    this.colors = colors;
  }

  public List getColors() {
    return colors;
  }
}
