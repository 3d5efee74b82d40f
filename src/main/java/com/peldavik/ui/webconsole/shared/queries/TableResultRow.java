package com.peldavik.ui.webconsole.shared.queries;

import java.io.Serializable;
import java.util.List;

/**
 * One row of a query result table: the values of its columns in order.
 */
public class TableResultRow implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private List<String> column;

    public Builder column(List<String> column) {
      this.column = column;
      return this;
    }

    public TableResultRow build() {
      return new TableResultRow(this);
    }
  }

  private List<String> column;

  @Deprecated
  public TableResultRow() {
  }

  /**
   * Keeps the builder's list itself, so later changes to that list show in this row.
   */
  public TableResultRow(Builder builder) {
    this.column = builder.column;
  }

  /**
   * The stored list, not a copy; null when column() was never called.
   */
  public List<String> getColumn() {
    return column;
  }
}
