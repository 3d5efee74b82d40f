/*
 * Subject entry holding a single group name in a fixed-width text box, read back exactly as typed.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.dialog;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

public class GroupSubjectEntry extends SubjectScopeWidget {

    /**
     * Assigned only in createValueWidget; setData, setFocus and getGroup all need that to have run
     * first.
     */
    private TextBox groupField;

    public GroupSubjectEntry(TenantResolver tenantResolver, VolumeResolver volumeResolver) {
        super(tenantResolver, volumeResolver);
    }

    public void setData(String group) {
        // Null and empty both clear the field, so setData(null) after "admins" leaves "".
        if (Strings.isNullOrEmpty(group)) {
            groupField.setText("");
        } else {
            groupField.setText(group);
        }
    }

    public void setFocus(boolean hasFocus) {
        groupField.setFocus(hasFocus);
    }

    /**
     * Returns the raw, untrimmed text; an untouched field gives "" rather than null.
     */
    public String getGroup() {
        return groupField.getText();
    }

    @Override
    protected Widget createValueWidget(TenantResolver tenantResolver,
            VolumeResolver volumeResolver) {
        groupField = new TextBox();
        groupField.addStyleName(APPStyle.getCss().inputField());
        groupField.getElement().getStyle().setWidth(224, Style.Unit.PX);

        return groupField;
    }

    @Override
    protected String defineItemName() {
        return "Restrict access to specific group";
    }
}
