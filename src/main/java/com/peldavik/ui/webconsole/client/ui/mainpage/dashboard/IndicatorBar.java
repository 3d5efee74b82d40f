/*
 * Builds a single-row strip of small colored bars. Each bar sits in its own cell of row 0 and is
 * remembered by its column index, so its width can be changed later.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.common.collect.Maps;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

import java.util.Map;

public class IndicatorBar extends Composite {

    private FlexTableExtended grid;

    /**
     * Maps each column index returned by addBar to the bar panel in that cell.
     */
    Map<Integer, SimplePanel> barMap = Maps.newHashMap();

    public IndicatorBar() {
        grid = new FlexTableExtended(0);
        initWidget(grid);
    }

    public int addBar(String color) {
        int index = 0;
        // An empty table has no row 0, so the first bar goes to column 0; later bars append after
        // the last cell, e.g. the third bar gets index 2.
        if (grid.getRowCount() != 0) {
            index = grid.getCellCount(0);
        }
        SimplePanel bar = new SimplePanel();
        bar.getElement().getStyle().setWidth(1, Style.Unit.PX);
        bar.getElement().getStyle().setHeight(5, Style.Unit.PX);
        bar.getElement().getStyle().setBackgroundColor(color);
        bar.getElement().getStyle().setOpacity(0.7);
        grid.setWidget(0, index, bar);
        barMap.put(index, bar);
        return index;
    }

    public void setBarWidth(int barIdx, double width) {
        // An index that addBar never returned is ignored without error.
        SimplePanel elem = barMap.get(barIdx);
        if (elem == null) {
            return;
        }
        elem.getElement().getStyle().setWidth(width, Style.Unit.PX);
    }
}
