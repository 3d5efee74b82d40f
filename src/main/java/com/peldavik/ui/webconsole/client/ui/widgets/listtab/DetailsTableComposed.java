package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

/**
 * Composed of a table with a header row and a detail row beneath the header row.
 */
public class DetailsTableComposed extends Composite {
  private FlexTableExtended table;

  public DetailsTableComposed() {
    table = new FlexTableExtended(0);

    table.addStyleName(APPStyle.getCss().detailsTable());
    initWidget(table);
  }

  /**
   * Add an entry to the table which consists of a label and a detail widget beneath the label.
   * @param label The label shown above the detail widget. If null an empty string will be inserted.
   * @param details Detail to associated with the label. Shown beneath the label.
   * @return the column index of the entry.
   */
  public int addColumn(String label, Widget details) {
    // The next free column is the current cell count of row 0, so columns are appended left to
    // right; an empty table yields 0.
    int columnIndex = table.getCellCountOrZero(0);

    FlowPanel columnContainer = new FlowPanel();
    columnContainer.getElement().getStyle().setPadding(
        APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
    table.setWidget(0, columnIndex, columnContainer);

    Label headerLabel = new Label((label != null) ? label : "");
    headerLabel.addStyleName(APPStyle.getCss().labelTableBoxHeader());
    headerLabel.addStyleName(APPStyle.getCss().rowElementLabel());
    columnContainer.add(headerLabel);

    table.getCellFormatter().addStyleName(0, columnIndex, APPStyle.getCss().detailsTableHeaderContainer());

    FlowPanel content = new FlowPanel();
    content.addStyleName(APPStyle.getCss().detailsTableContent());
    content.add(details);
    table.setWidget(1, columnIndex, content);

    // Top alignment keeps detail widgets of different heights lined up under their headers.
    table.getRowFormatter().setVerticalAlign(1, HasVerticalAlignment.ALIGN_TOP);

    return columnIndex;
  }

  public void setMarginsBetweenColumns(int margin) {
    int columnCount = table.getCellCountOrZero(0);
    // With zero or one column there is no gap between columns to pad.
    if (columnCount <= 1) {
      return;
    }
    // The last column is skipped so the margin only appears between columns, never after the final
    // one; with 3 columns, columns 0 and 1 get the padding.
    for (int i = 0; i < columnCount - 1; i++) {
      table.getCellFormatter().getElement(0, i).getStyle().setPaddingRight(margin, Style.Unit.PX);
      table.getCellFormatter().getElement(1, i).getStyle().setPaddingRight(margin, Style.Unit.PX);
    }
  }

  /**
   * Row count stays 0 until the first addColumn, since every column fills rows 0 and 1.
   */
  public boolean isEmpty() {
    return table.getRowCount() == 0;
  }
}
