/*
 * Two-row table with a styled title label above any widget, shifted down by a caller-given top
 * margin in pixels.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

public class ConfigEntry extends FlexTableExtended {


    public ConfigEntry(String title, Widget widget, double topMargin) {
        super(0);
        Label label = new Label(title);
        label.addStyleName(APPStyle.getCss().label12_18_M_g());
        // Leaves a 4 px gap between the title and the widget below it.
        label.getElement().getStyle().setMarginBottom(4, Style.Unit.PX);
        setWidget(0, 0, label);
        setWidget(1, 0, widget);

        getElement().getStyle().setMarginTop(topMargin, Style.Unit.PX);
    }

    public void setTitle(String title) {
        try {
            // If cell 0,0 holds a widget that is not a Label, this cast throws, and the catch
            // below swallows the exception.
            Label label = (Label) getWidget(0, 0);
            label.setText(title);
        } catch (Exception ignoredException) {
            // the title cell does not hold a label; nothing to update
        }
    }
}
