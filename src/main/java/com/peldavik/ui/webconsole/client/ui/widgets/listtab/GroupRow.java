/*
 * Assembles a two-row widget through its nested Builder. Widgets are collected into two EntryRow
 * builders, one for the header row and one for the data row. build() builds both rows, places the
 * header in cell (0,0) and the data row in cell (1,0) of one FlexTableExtended, and hands the
 * result to GroupRow. GroupRow then uses that table as its root widget.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

/**
 * Creates a Widget consisting of an {@link EntryRow} header and a second
 * {@link EntryRow} below it.
 */
public class GroupRow extends Composite {

  public static class Builder {

    /**
     * These defaults are what the height getters return unless the setters replace them.
     */
    private static final int HEADER_ROW_HEIGHT = 36;
    private static final int DATA_ROW_HEIGHT = 20;

    private EntryRow.Builder headerRowBuilder;
    private EntryRow.Builder dataRowBuilder;


    private int hederRowHeight = HEADER_ROW_HEIGHT;
    private int dataRowHeight = DATA_ROW_HEIGHT;

    /**
     * The table is created once in the constructor. headerRow and dataRow stay null until build()
     * fills them, and the GroupRow constructor then copies them.
     */
    private FlexTableExtended groupRow;
    private EntryRow headerRow;
    private EntryRow dataRow;

    public Builder() {
      super();
      groupRow = new FlexTableExtended(0);
      headerRowBuilder = new EntryRow.Builder();
      dataRowBuilder = new EntryRow.Builder();
    }

    public void setHederRowHeight(int hederRowHeight) {
      this.hederRowHeight = hederRowHeight;
    }

    public void setDataRowHeight(int dataRowHeight) {
      this.dataRowHeight = dataRowHeight;
    }

    /**
     * The widget is styled as a group header before it joins the header row. xRatio, xPos and yPos
     * go unchanged to EntryRow.Builder.addWidget.
     */
    public void addHeaderLabel(Widget widget, Integer xRatio, int xPos, int yPos) {
      EntryRow.decorateLabelAsGroupHeader(widget);
      headerRowBuilder.addWidget(widget, xRatio, xPos, yPos);
    }

    public void addHeaderContextLabel(Label label, Integer xRatio, int xPos, int yPos) {
      EntryRow.decorateLabelAsGroupContext(label);
      headerRowBuilder.addWidget(label, xRatio, xPos, yPos);
    }

    public void addDataContextLabel(Label label, Integer xRatio, int xPos, int yPos) {
      EntryRow.decorateLabelAsGroupContext(label);
      dataRowBuilder.addWidget(label, xRatio, xPos, yPos);
    }

    /**
     * This returns the same builder instance that build() uses, so widgets added through it also
     * end up in the header row.
     */
    public EntryRow.Builder getHeaderRowBuilder() {
      return headerRowBuilder;
    }

    public EntryRow.Builder getDataRowBuilder() {
      return dataRowBuilder;
    }

    public int getHeaderRowHeight() {
      return hederRowHeight;
    }

    public int getDataRowHeight() {
      return dataRowHeight;
    }

    /**
     * Call this only after all widgets are added. Each call rebuilds both rows from the builders
     * and writes them into cells (0,0) and (1,0) of the same table.
     */
    public GroupRow build() {
      headerRow = headerRowBuilder.build();
      dataRow = dataRowBuilder.build();

      groupRow.setWidget(0, 0, headerRow);
      groupRow.setWidget(1, 0, dataRow);

      return new GroupRow(this);
    }

  }

  private EntryRow headerRow;
  private EntryRow dataRow;
  private FlexTableExtended groupRow;

  /**
   * Takes the rows and table built by Builder.build(). If build() never ran, both rows are null.
   */
  public GroupRow(Builder builder) {
    this.headerRow = builder.headerRow;
    this.dataRow = builder.dataRow;
    this.groupRow = builder.groupRow;
    initWidget(groupRow);
  }

  public EntryRow getHeaderRow() {
    return headerRow;
  }

  public EntryRow getDataRow() {
    return dataRow;
  }
}
