/*
 * Wraps a titled DetailsTable whose body and footer widgets come from subclasses, with an optional
 * unit label in the right header. The constructor calls createContent and createFooter before
 * initWidget, so those subclass implementations run before the subclass's own constructor body and
 * cannot rely on fields it sets.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.plots;

import com.google.common.base.Strings;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsTable;

/**
 * Wrapper of the {@link DetailsTable}.
 */
public abstract class ChartTable extends Composite {
    private DetailsTable table;

    public ChartTable(final String title, final String tableCssStyle) {
        table = new DetailsTable.Builder()
            .title(title)
            .tableCssStyle(tableCssStyle)
            .build();

        final Widget widget = createContent();
        table.setWidget(widget);

        Widget footer = createFooter();
        table.setFooter(footer);

        initWidget(table);
    }

    /**
     * A null or empty unit clears the header label; otherwise the unit text is escaped inside a
     * styled span.
     */
    public void setUnitHeader(String unit) {
        if (Strings.isNullOrEmpty(unit)) {
            table.setRightHeaderLabel(new SafeHtmlBuilder().toSafeHtml());

            return;
        }

        table.setRightHeaderLabel(new SafeHtmlBuilder()
            .appendHtmlConstant("<span style='font-weight: 600; font-size: 12px; " +
                                                   "line-height: 16px; color: " + APPStyle.getCss().gray1() + "'>")
            .appendEscaped(unit)
            .appendHtmlConstant("</span>").toSafeHtml());
    }

    protected abstract Widget createContent();

    protected abstract Widget createFooter();
}
