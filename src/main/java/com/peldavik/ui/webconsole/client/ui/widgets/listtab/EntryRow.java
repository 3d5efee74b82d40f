package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

/**
 * A single row of column entries.
 * The EntryRows should always have the same height. Everything higher will be cut.
 * Using this class will automatically add a fix right padding to the widgets and truncate the extra content.
 *
 */
public class EntryRow extends Composite {
  FlexTableExtended rowGrid;

  public static class Builder {
    /**
     * Default cell height in pixels when setRowHeight is not called.
     */
    private static final int ENTRY_ROW_HEIGHT = 32;

    FlexTableExtended rowGrid;
    private int rowHeight = ENTRY_ROW_HEIGHT;

    public Builder() {
      rowGrid = new FlexTableExtended(0);
    }

    /**
     * Only affects columns added afterwards, since each add writes the height into its own cell.
     */
    public void setRowHeight(int rowHeight) {
      this.rowHeight = rowHeight;
    }

    /**
     * Adds a HTML to the EntryRow and will add a fix padding at the right.
     *
     * @param entry     HTML to separate different components of the entry.
     * @param minWidth  Width of the column content; the column is fixed to this width plus margins.
     * @param marginLeft Margin between content and left border of the column.
     * @param marginRight Margin between content and right border of the column.
     * @return index of the column in that row entry.
     */
    public int addHtml(HTML entry, Integer minWidth, int marginLeft, int marginRight) {
      decorateAsListEntryLabel(entry);
      return addWidget(entry, minWidth, marginLeft, marginRight, false);
    }

    /**
     * Adds a Label to the EntryRow and will add a fix padding at the right.
     *
     * @param entry       Label to separate different components of the entry.
     * @param minWidth    Width of the column content; the column is fixed to this width plus margins.
     * @param marginLeft Margin between content and left border of the column.
     * @param marginRight Margin between content and right border of the column.
     * @return index of the column in that row entry.
     */
    public int addLabel(Label entry, Integer minWidth, int marginLeft, int marginRight) {
      decorateAsListEntryLabel(entry);
      return addWidget(entry, minWidth, marginLeft, marginRight, false);
    }

    public int addTableHtml(HTML entry, Integer minWidth, int extraLeftMarge, int marginRight) {
      decorateAsTableListLabel(entry);
      return addWidget(entry, minWidth, extraLeftMarge, marginRight, false);
    }

    public int addTableLabel(Label entry, Integer minWidth, int extraLeftMarge, int extraRightMarge) {
      decorateAsTableListLabel(entry);
      return addWidget(entry, minWidth, extraLeftMarge, extraRightMarge, false);
    }

    /**
     * Adds a Widget to the EntryRow
     * @param entryLabel specific widget.
     * @param minWidth  Width of the column content; the column is fixed to this width plus margins.
     * @param marginLeft Margin between content and left border of the column.
     * @param marginRight Margin between content and right border of the column.
     * @return index of the column in that row entry.
     */
    public int addWidget(Widget entryLabel, Integer minWidth, int marginLeft, int marginRight) {
      return addWidget(entryLabel, minWidth, marginLeft, marginRight, false);
    }

    /**
     * Adds a Widget to the EntryRow
     * @param entryLabel specific widget.
     * @param minWidth  Width of the column content; the column is fixed to this width plus margins.
     * @param marginLeft Margin between content and left border of the column.
     * @param marginRight Margin between content and right border of the column.
     * @param skipColumnWidth By default also the widget is forced to the given Min Width.
     *                        If skipColumnWidth is set to true, the widget will keep its preset size.
     * @return index of the column in that row entry.
     */
    public int addWidget(Widget entryLabel, Integer minWidth, int marginLeft, int marginRight, boolean skipColumnWidth) {
      // The new column goes right after the existing ones; getColumnCount returns 0 before the
      // first add.
      final int index = getColumnCount();
      rowGrid.setWidget(0, index, entryLabel);
      rowGrid.getCellFormatter().getElement(0, index).getStyle().setPaddingLeft(marginLeft, Style.Unit.PX);;
      rowGrid.getCellFormatter().getElement(0, index).getStyle().setPaddingRight(marginRight, Style.Unit.PX);;
      rowGrid.getCellFormatter().getElement(0, index).getStyle().setHeight(rowHeight, Style.Unit.PX);
      // Border-box makes the padding part of the set height and width, so the cell stays exactly
      // rowHeight tall and columnWidth wide.
      rowGrid.getCellFormatter().getElement(0, index).getStyle().setProperty("boxSizing", "border-box");

      // A null minWidth leaves the column unconstrained; no width, minimum width or overflow
      // clipping is applied.
      if (minWidth == null) {
        // No fixed width, the column is sized automatically.
        return index;
      }

      // Margins are added to the content width, e.g. 10 + 100 + 8 gives a 118 px column.
      int columnWidth = marginLeft + minWidth + marginRight;
      rowGrid.getCellFormatter().getElement(0, index).getStyle().setWidth(columnWidth, Style.Unit.PX);
      // Setting min-width as well as width keeps the table from shrinking the column below the
      // computed size.
      rowGrid.getCellFormatter().getElement(0, index).getStyle().setProperty("minWidth", columnWidth, Style.Unit.PX);
      // Hidden overflow clips content wider or taller than the cell, which keeps all rows at the
      // same height.
      rowGrid.getCellFormatter().getElement(0, index).getStyle().setOverflow(Style.Overflow.HIDDEN);

      // Unless skipped, the widget itself gets the content width so text is truncated inside the
      // column.
      if (!skipColumnWidth) {
        entryLabel.getElement().getStyle().setWidth(minWidth, Style.Unit.PX);
      }
      return index;
    }

    public int getRowHeight() {
      return rowHeight;
    }

    public int getColumnCount() {
      // Row 0 does not exist until the first widget is added, and the lookup then throws; that
      // case counts as zero columns.
      try {
        return rowGrid.getCellCount(0);
      } catch (IndexOutOfBoundsException e) {
        return 0;
      }
    }

    public EntryRow build() {
      return new EntryRow(this);
    }
  }


  /**
   * The row takes over the builder's table, so the builder should not be used to add columns after
   * build.
   */
  public EntryRow(Builder builder) {
    rowGrid = builder.rowGrid;
    initWidget(rowGrid);
  }

  /**
   * Sets the visibility for the specified column on this row.
   *
   * @param col the column index
   * @param visible <code>true</code> or <code>false</code>
   */
  public void setVisible(int col, boolean visible) {
    // Hides only the cell; the column index and the other cells keep their positions.
    rowGrid.getCellFormatter().setVisible(0, col, visible);
  }

  public static void decorateAsListEntryLabel(Widget widget) {
    widget.addStyleName(APPStyle.getCss().label14_17_M_g());
    widget.addStyleName(APPStyle.getCss().rowElementLabel());
  }

  public static void decorateAsIcon(Widget widget) {
    widget.addStyleName(APPStyle.getCss().labelAsIcon());
    widget.addStyleName(APPStyle.getCss().rowElementLabel());
  }

  public static void decorateLabelAsGroupHeader(Widget widget) {
    widget.addStyleName(APPStyle.getCss().label14_17_M());
    widget.addStyleName(APPStyle.getCss().rowElementLabel());
  }

  public static void decorateLabelAsGroupContext(Widget widget) {
    widget.addStyleName(APPStyle.getCss().label12_16_M_g());
    widget.addStyleName(APPStyle.getCss().rowElementLabel());
  }

  public static void decorateAsTableListLabel(Widget widget) {
    widget.addStyleName(APPStyle.getCss().label12_16_M());
    widget.addStyleName(APPStyle.getCss().rowElementLabel());
  }

  public static void decorateAsDialogBoxContext(Widget widget) {
    widget.addStyleName(APPStyle.getCss().label14_17_M());
    widget.addStyleName(APPStyle.getCss().rowElementLabel());

  }
}
