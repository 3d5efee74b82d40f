/*
 * Carries a pending query's state back to the console. A Builder collects the status, counters and
 * result rows, and the constructor copies its fields into an object that then only exposes
 * getters. Result rows start as null and are only created by addResultRow, so getResultRow returns
 * null rather than an empty list when no row was added.
 */
package com.peldavik.ui.webconsole.shared.queries;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Returns the progress or result of a pending query.
 */
public class GetQueryProgress implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Lifecycle state reported for the query; it stays null if the builder's queryStatus is never
   * called.
   */
  public enum Status {
    RUNNING,
    DONE,
    CANCELLED;
  }

  public static class Builder {
    private Status queryStatus;
    private List<TableResultRow> resultRow;
    private long itemsProcessed;
    private long itemsTotal;
    private int volumesDone;
    private int volumesTotal;

    public Builder queryStatus(Status queryStatus) {
      this.queryStatus = queryStatus;
      return this;
    }

    /**
     * Creates the list on first use and appends in call order, so row 0 is the first row added.
     */
    public Builder addResultRow(TableResultRow resultRow) {
      if (this.resultRow == null) {
        this.resultRow = new ArrayList<>();
      }
      this.resultRow.add(resultRow);
      return this;
    }

    public Builder itemsProcessed(long itemsProcessed) {
      this.itemsProcessed = itemsProcessed;
      return this;
    }

    public Builder itemsTotal(long itemsTotal) {
      this.itemsTotal = itemsTotal;
      return this;
    }

    public Builder volumesDone(int volumesDone) {
      this.volumesDone = volumesDone;
      return this;
    }

    public Builder volumesTotal(int volumesTotal) {
      this.volumesTotal = volumesTotal;
      return this;
    }

    public GetQueryProgress build() {
      return new GetQueryProgress(this);
    }
  }

  private Status queryStatus;
  private List<TableResultRow> resultRow;
  private long itemsProcessed;
  private long itemsTotal;
  private int volumesDone;
  private int volumesTotal;

  @Deprecated
  public GetQueryProgress() {
  }

  /**
   * The result row list is taken by reference, so rows added to the same builder after build also
   * show up in this object.
   */
  public GetQueryProgress(Builder builder) {
    this.queryStatus = builder.queryStatus;
    this.resultRow = builder.resultRow;
    this.itemsProcessed = builder.itemsProcessed;
    this.itemsTotal = builder.itemsTotal;
    this.volumesDone = builder.volumesDone;
    this.volumesTotal = builder.volumesTotal;
  }

  public Status getQueryStatus() {
    return queryStatus;
  }

  public List<TableResultRow> getResultRow() {
    return resultRow;
  }

  public long getItemsProcessed() {
    return itemsProcessed;
  }

  public long getItemsTotal() {
    return itemsTotal;
  }

  public int getVolumesDone() {
    return volumesDone;
  }

  public int getVolumesTotal() {
    return volumesTotal;
  }

  /**
   * Returns the first column of the first result row, or null if there is none.
   */
  @Nullable
  public String getVolumeAnalyzeReportHtml() {
    // Each check guards the next call, so no rows, a null first row, or null or empty columns all
    // return null instead of throwing.
    if (resultRow != null
        && !resultRow.isEmpty()
        && resultRow.get(0) != null
        && resultRow.get(0).getColumn() != null
        && !resultRow.get(0).getColumn().isEmpty()) {
      return resultRow.get(0).getColumn().get(0);
    }
    return null;
  }
}
