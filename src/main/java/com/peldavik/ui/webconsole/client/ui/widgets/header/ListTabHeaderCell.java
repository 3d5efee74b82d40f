/*
 * Adds this header's CSS classes and a pixel width on top of the generic header cell.
 * ListTabHeader reads the width when it lays out the row. The sort icon style only takes effect
 * for sortable cells, because the base class ignores it when there is no sort panel.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.header;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

import javax.annotation.Nullable;

/**
 * Cell of a table header with an optional widget, a title and a sorting arrow.
 *
 * Styles of the table header cell are set in constructor.
 */
public class ListTabHeaderCell extends TableHeaderCellWidget {
    
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    /**
     * Column width in pixels, visible within the package; ListTabHeader applies it to the inner
     * grid and adds it to the total header width.
     */
    final int width;

    static {
        // Injects the stylesheet once, when the class loads, so it is in place before any cell
        // adds these class names.
        CSS.ensureInjected();
    }
    
    public ListTabHeaderCell(String title, int width, @Nullable HeaderSortState sortState,
            @Nullable Widget widget) {
        super(title, sortState, widget);
        this.width = width;
        addHeaderCellStyle(CSS.tableHeaderCell());
        addHeaderLabelStyle(CSS.tableHeaderLabel());
        addHeaderLabelStyle(APPStyle.getCss().label14_21_R_g());
        addSortIconStyle(CSS.sortbyIcon());
        // The clickable-panel class is added only when the cell has a sort key; otherwise
        // setStyleName with false removes it.
        setHasSortingStyle(APPStyle.getCss().clickablePanel());
    }
    
    public Style getHeaderCellStyle() {
        // Returns the live style of the inner grid element, so width changes made through it apply
        // directly to the cell.
        return headerGrid.getElement().getStyle();
    }

    // CSS file

    public interface Resources extends ClientBundle {

        @Source("css/TableHeaderCell.css")
        public Css css();

        public interface Css extends CssResource {
            String tableHeaderCell();
            String tableHeaderLabel();
            String sortbyIcon();
        }
    }
}
