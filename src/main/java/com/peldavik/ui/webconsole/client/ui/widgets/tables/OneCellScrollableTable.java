/*
 * Builds a scrollable single-column table. Builder appends each widget as a new row with its own
 * pixel paddings, and build wraps the accumulated grid in a ScrollPanel that becomes this
 * composite's widget. The constructor is private, so instances come only from Builder.build.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.tables;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;

public class OneCellScrollableTable extends Composite {
    private FlexTableExtended grid;

    public static class Builder {

        private FlexTableExtended grid = new FlexTableExtended(0);

        public Builder addRow(Widget row, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom) {
            int rowCount = grid.getRowCount();
            grid.setWidget(rowCount, 0, row);
            // Paddings are set after setWidget, because FlexTableExtended.setWidget first writes
            // its own zero paddings to the cell, and those would otherwise replace these values.
            grid.getCellFormatter().getElement(rowCount, 0).getStyle().setPaddingLeft(paddingLeft, Style.Unit.PX);
            grid.getCellFormatter().getElement(rowCount, 0).getStyle().setPaddingRight(paddingRight, Style.Unit.PX);
            grid.getCellFormatter().getElement(rowCount, 0).getStyle().setPaddingBottom(paddingBottom, Style.Unit.PX);
            grid.getCellFormatter().getElement(rowCount, 0).getStyle().setPaddingTop(paddingTop, Style.Unit.PX);
            return this;
        }

        public OneCellScrollableTable build() {
            return new OneCellScrollableTable(this);
        }
    }

    private OneCellScrollableTable(Builder builder) {
        this.grid = builder.grid;
        ScrollPanel sp = new ScrollPanel();
        sp.add(grid);
        initWidget(sp);
    }
}
