/*
 * A dialog row for a group feature: the base constructor places a name label, the text box built
 * in createValueWidget and a delete label, and setData, getGroup and setFocus then read and write
 * that box. The label reads Primary group or Member of group, and is an empty string for the two
 * tenant features.
 */
package com.peldavik.ui.webconsole.client.ui.config.users.dialog;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

public class GroupEntryWidget extends UserFeatureEntryWidget implements UserFeatureEntryWidget.UsersTenantEntry {

    /**
     * Assigned only inside createValueWidget, which the base constructor calls. A field
     * initializer here would run after super() returns and reset the box to null, so the field
     * must stay without one.
     */
    private TextBox textBox;

    public GroupEntryWidget(UserFeature userFeature,
                            TenantResolver tenantResolver,
                            int nameLabelWidth,
                            int valueWidth) {
        super(userFeature, tenantResolver, nameLabelWidth, valueWidth);
    }

    public void setData(String group) {
        textBox.setText(group);
    }

    public String getGroup() {
        return textBox.getText();
    }

    public void setFocus(boolean focused) {
        textBox.setFocus(focused);
    }

    @Override
    protected String defineItemName(UserFeature userFeature) {
        if (userFeature == UserFeature.PRIMARY_GROUP) {
            return "Primary group";
        } else if (userFeature == UserFeature.MEMBER_OF_GROUP) {
            return "Member of group";
        }

        return "";
    }

    @Override
    protected Widget createValueWidget(TenantResolver tenantResolver, int valueWidth) {
        textBox = new TextBox();
        textBox.addStyleName(APPStyle.getCss().inputField());
        textBox.getElement().getStyle().setWidth(valueWidth, Style.Unit.PX);
        return textBox;
    }
}
