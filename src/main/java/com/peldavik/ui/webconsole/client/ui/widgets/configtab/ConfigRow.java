/*
 * One-row, two-cell layout with a left widget, usually a caption label, and a right widget, both
 * top-aligned with no padding or spacing. The caption constructor delegates to the widget
 * constructor, then styles the label and pushes it down 5 px.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

/**
 * A row in a configuration table. Can be used like this:
 * ConfigRow(label, field, width);
 * or
 * ConfigRow(button, showField, width);
 */
public class ConfigRow extends Composite {

    private Widget left;

    public ConfigRow(String caption, Widget right, int labelWidth) {
        // The delegated constructor stores the new Label in left, which is why it can be styled
        // after this call.
        this(new Label(caption), right, labelWidth);
        left.addStyleName(APPStyle.getCss().label12_18_M_g());
        final double marginTopPx = 5;
        left.getElement().getStyle().setMarginTop(marginTopPx, Style.Unit.PX);
        if (!Strings.isNullOrEmpty(caption)) {
            Label labelForHeight = new Label(caption);
            final double labelHeightPx = 22;
            labelForHeight.getElement().getStyle().setHeight(labelHeightPx, Style.Unit.PX);
        }
    }

    public ConfigRow(Widget left, Widget right, int labelWidth) {
        this.left = left;
        FlexTableExtended container = new FlexTableExtended();
        container.setCellPadding(0);
        container.setCellSpacing(0);
        // A width of zero or less leaves the left widget's width unset, so the table sizes it.
        if (labelWidth > 0) {
            left.getElement().getStyle().setWidth(labelWidth, Style.Unit.PX);
        }
        container.setWidget(0, 0, left);
        // Top alignment keeps a short caption level with the top of a taller right widget.
        container.getCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_TOP);
        container.setWidget(0, 1, right);
        container.getCellFormatter().setVerticalAlignment(0, 1, HasVerticalAlignment.ALIGN_TOP);
        initWidget(container);
    }
}
