/*
 * Collects header cells keyed by title, builds a ListTabHeader from them and rebuilds it later.
 * Each addCell overload creates a ListTabHeaderCell with an optional sort state and widget.
 * setCellVisibility only flags a cell, so updateHeader has to follow for the row to be laid out
 * again. createTableHeader must run before updateHeader, because updateHeader works on the header
 * it stores.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.header;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.user.client.ui.Widget;

import java.util.LinkedHashMap;

import javax.annotation.Nullable;

public class ListTabHeaderBuilder {

    /**
     * The linked map keeps cells in the order they were first added, and that order becomes the
     * column order; titles act as unique keys.
     */
    private final LinkedHashMap<String, ListTabHeaderCell> cellsMap = Maps.newLinkedHashMap();
    private ListTabHeader tableHeader;

    public ListTabHeaderBuilder addCell(String title, int width) {
        // A title that is already present is ignored, so the first width, sort state and widget
        // given for a title are the ones kept.
        if (!cellExists(title)) {
            cellsMap.put(title, new ListTabHeaderCell(title, width, null, null));
        }
        return this;
    }
    
    public ListTabHeaderBuilder addCell(String title, int width, Widget widget) {
        if (!cellExists(title)) {
            cellsMap.put(title, new ListTabHeaderCell(title, width, null, widget));
        }
        return this;
    }

    public ListTabHeaderBuilder addCell(String title, int width, HeaderSortState sortState) {
        if (!cellExists(title)) {
            cellsMap.put(title,
                    new ListTabHeaderCell(title, width, sortState, null));
        }
        return this;
    }
    
    public ListTabHeaderBuilder addCell(String title, int width, HeaderSortState sortState,Widget widget) {
        if (!cellExists(title)) {
            cellsMap.put(title,
                    new ListTabHeaderCell(title, width, sortState, widget));
        }
        return this;
    }

    public ListTabHeader createTableHeader() {
        // Hands over a fresh list copy of the cells. ListTabHeader throws if no cell was added,
        // and calling this again replaces the stored header.
        tableHeader = new ListTabHeader(Lists.newArrayList(cellsMap.values()));
        return tableHeader;
    }

    public void updateHeader() {
        // Throws a NullPointerException if createTableHeader has not been called yet, since
        // tableHeader is still null.
        tableHeader.updateHeader(Lists.newArrayList(cellsMap.values()));
    }

    public void setCellVisibility(String title, boolean isVisible) {
        // Unknown titles are skipped silently, and the new visibility shows only after
        // updateHeader.
        ListTabHeaderCell headerCell = cellsMap.get(title);
        if (headerCell != null) {
            headerCell.setVisible(isVisible);
        }
    }
    
    /**
     * @return {@link ListTabHeaderCell} if already added via {@link #addCell(String, int)} else null
     */
    public @Nullable ListTabHeaderCell getCell(String title) {
        return cellsMap.get(title);
    }

    private boolean cellExists(String title) {
        return cellsMap.get(title) != null;
    }
    
}
