/*
 * Shows rows of labels inside a bordered vertical container set to 100% width. Each call to addRow
 * turns one list of RowEntryData into a single row built with EntryRow.Builder, one label per
 * entry. setScrollable can cap the container's height and add a vertical scroll bar.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.dialogbox;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;

import java.util.List;

/** List of rows for dialog box */
public class DialogBoxListWidget extends Composite {
  /** data required for building a row entry for dialog box */
  public static class RowEntryData {
    /** info displayed in first row entry */
    private String label;

    /** null for default label width */
    private Integer labelWidthPx;

    /** padding left from principal widget (useful for drop down widgets) */
    private int paddingLeftPx;

    /** padding right from principal widget (useful for drop down widgets) */
    private int paddingRightPx;

    /**
     * When true, the row's label also gets the labelAlignRight style in addRow.
     */
    private boolean labelAlignRight;

    /**
     * The maxLabelWidthPx argument is stored as labelWidthPx and passed on to the row builder;
     * null keeps the builder's default label width.
     */
    public RowEntryData(String label, Integer maxLabelWidthPx, int paddingLeftPx, int paddingRightPx,
                        boolean labelAlignRight) {
      this.label = label;
      this.labelWidthPx = maxLabelWidthPx;
      this.paddingLeftPx = paddingLeftPx;
      this.paddingRightPx = paddingRightPx;
      this.labelAlignRight = labelAlignRight;
    }

    public String getLabel() {
      return label;
    }

    public Integer getLabelWidthPx() {
      return labelWidthPx;
    }

    public int getPaddingLeftPx() {
      return paddingLeftPx;
    }

    public int getPaddingRightPx() {
      return paddingRightPx;
    }

    public boolean isLabelAlignRight() {
      return labelAlignRight;
    }
  }

  private VerticalPanel container;

  public DialogBoxListWidget() {
    container = new VerticalPanel();
    container.addStyleName(APPStyle.getCss().borderedContainer());
    container.getElement().getStyle().setWidth(100, Style.Unit.PCT);
    initWidget(container);
  }

  public void setScrollable(int maxHeightPx) {
    // The height cap is written as a "px" string, and overflowY is forced to scroll, so the scroll
    // bar shows even when the rows fit. DialogBoxGeneric calls this with 115.
    container.getElement().getStyle().setProperty("maxHeight", maxHeightPx + "px");
    container.getElement().getStyle().setProperty("overflowY", "scroll");
    container.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
  }

  public void addRow(List<RowEntryData> rowEntries) {
    // A null list adds nothing, but an empty list still appends a row built from a builder with no
    // widgets.
    if (rowEntries == null) {
      return;
    }
    EntryRow.Builder builder = new EntryRow.Builder();
    for (RowEntryData rowEntry: rowEntries) {
      // The label text doubles as its tooltip, so text cut off by the width limit can still be
      // read on hover.
      Label label = new Label(rowEntry.getLabel());
      label.setTitle(rowEntry.getLabel());
      EntryRow.decorateAsDialogBoxContext(label);

      if (rowEntry.isLabelAlignRight()) {
        label.addStyleName(APPStyle.getCss().labelAlignRight());
      }
      builder.addWidget(label, rowEntry.getLabelWidthPx(), rowEntry.getPaddingLeftPx(), rowEntry.getPaddingRightPx());
    }

    // Each call appends one row below the earlier ones; rows are never removed here.
    container.add(builder.build());
  }
}
