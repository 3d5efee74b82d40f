/*
 * One-row, two-cell table showing a checkbox followed by a text label, with value and enabled
 * state delegated to the checkbox.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

public class CheckBoxEntry extends Composite {
    private CheckBox checkBox;
    private Label label;

    public CheckBoxEntry(String label) {
        FlexTableExtended table = new FlexTableExtended(0);
        checkBox = new CheckBox();
        // Spacing between the box and the label comes from the shared stylesheet value, in pixels.
        checkBox.getElement().getStyle().setMarginRight(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        table.setWidget(0, 0, checkBox);

        this.label = new Label(label);
        table.setWidget(0, 1, this.label);
        // The label style is set on the table cell, not on the label widget.
        table.getCellFormatter().addStyleName(0, 1, APPStyle.getCss().label14_16_R());

        initWidget(table);
    }

    public void setValue(Boolean value) {
        checkBox.setValue(value);
    }

    /**
     * The checkbox's Boolean value is unboxed into a primitive here.
     */
    public boolean getValue() {
        return checkBox.getValue();
    }

    public void setEnabled(boolean enabled) {
        checkBox.setEnabled(enabled);
    }
}
