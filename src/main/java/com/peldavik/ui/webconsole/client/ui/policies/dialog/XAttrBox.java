/*
 * Edits one extended attribute with a name box and a value box side by side in a one-row table.
 * setValue fills the boxes, validate requires a name, and getValue turns the boxes back into an
 * XAttr, or null when no name is given.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.policies.XAttr;

import javax.annotation.Nullable;

public class XAttrBox extends Composite {

    private TextBox nameBox;
    private TextBox valueBox;
    private FlexTableExtended grid = new FlexTableExtended(0);

    public XAttrBox() {
        super();
        nameBox = new TextBox();
        nameBox.addStyleName(APPStyle.getCss().inputField());
        nameBox.getElement().getStyle().setMarginRight(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
        nameBox.getElement().setPropertyString("placeholder", "name");
        grid.setWidget(0, 0 ,nameBox);

        valueBox = new TextBox();
        valueBox.addStyleName(APPStyle.getCss().inputField());
        valueBox.getElement().setPropertyString("placeholder", "value");
        grid.setWidget(0, 1, valueBox);

        initWidget(grid);
    }

    /**
     * grid is the widget passed to initWidget, so toggling it shows or hides the whole box.
     */
    @Override
    public void setVisible(boolean visible) {
        grid.setVisible(visible);
    }

    /**
     * A null XAttr, or a null name or value, leaves the matching box with its current text instead
     * of clearing it.
     */
    public void setValue(XAttr xAttr) {
        if (xAttr == null) return;

        if (xAttr.getName() != null) nameBox.setText(xAttr.getName());
        if (xAttr.getValue() != null) valueBox.setText(xAttr.getValue());
    }

    public ValidationResult validate() {
        if (Strings.isNullOrEmpty(nameBox.getValue())) {
            nameBox.setFocus(true);
            return ValidationResult.createInvalid("xattr name is not defined");
        }

        return ValidationResult.createValid();
    }

    /**
     * Gives null for an empty name, the same case validate rejects. An empty value is kept as an
     * empty string.
     */
    @Nullable
    public XAttr getValue() {
        if (Strings.isNullOrEmpty(nameBox.getValue())) {
            return null;
        }

        return new XAttr.Builder().name(nameBox.getText()).value(valueBox.getText()).build();
    }

    /**
     * Returns the name box's DOM element for callers that need direct access.
     */
    public Element getNameBoxElement() {
        return nameBox.getElement();

    }

    public Element getValueBoxElement() {
      return valueBox.getElement();
    }
}
