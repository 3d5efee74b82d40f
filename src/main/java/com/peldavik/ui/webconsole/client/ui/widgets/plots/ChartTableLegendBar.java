/*
 * Shows a one-row strip of legend entries, each a small circle icon followed by a label, drawn in
 * the entry's color. Entries are collected through the Builder and laid out left to right in the
 * order they were added.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.plots;

import com.google.common.collect.Lists;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;

import java.util.List;

public class ChartTableLegendBar extends Composite {
    /**
     * Holds the label text and the color string for one legend entry.
     */
    public static class ChartLegend {
        private String label;
        private String colorHex;

        public ChartLegend(String label, String colorHex) {
            this.label = label;
            this.colorHex = colorHex;
        }

        public String getLabel() {
            return label;
        }

        public String getColorHex() {
            return colorHex;
        }
    }

    public static class Builder {
        private List<ChartLegend> legends;

        /**
         * The list is created on the first added legend, so build needs at least one addLegend
         * call; the constructor iterates the list without a null check.
         */
        public Builder addLegend(ChartLegend legend) {
            if(legends == null) {
                legends = Lists.newArrayList();
            }

            legends.add(legend);

            return this;
        }

        public ChartTableLegendBar build() {
            return new ChartTableLegendBar(this);
        }
    }

    private ChartTableLegendBar(Builder builder) {
        final FlexTableExtended legendTable = new FlexTableExtended(0);
        legendTable.getElement().getStyle().setHeight(100, Style.Unit.PCT);
        legendTable.setCellPaddingRightPx(16);

        for (ChartLegend legend : builder.legends) {
            // Each legend goes into the next free cell of row 0, whose cell count starts at zero.
            legendTable.setWidget(0, legendTable.getCellCountOrZero(0), createFooterLabel(legend.getLabel(), legend.getColorHex()));
        }

        initWidget(legendTable);
    }

    private static HTML createFooterLabel(final String label, final String colorHex) {
        final HTML html = new HTML(new SafeHtmlBuilder().append(new FontAwesome5.Builder()
                .icon(FontAwesome5.Icon.CIRCLE)
                .size(FontAwesome5.Size.FA_XS)
                .build().toSafeHtml())
            .appendHtmlConstant("&nbsp")
            .appendEscaped(label).toSafeHtml());

        html.addStyleName(APPStyle.getCss().label9_10_R());
        // The color is set on the element that holds both the icon and the label; the label text
        // itself is HTML-escaped.
        html.getElement().getStyle().setColor(colorHex);

        return html;
    }
}
