/*
 * Supplies a plain text box for typing a user name as a subject restriction; createValueWidget
 * builds and styles the box, and setData, setFocus and getUser fill, focus and read it, with no
 * resolver lookup at all.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.dialog;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

public class UserSubjectEntry extends SubjectScopeWidget {

  /**
   * Assigned only in createValueWidget, which must run before the other methods use it.
   */
  private TextBox userField;

  public UserSubjectEntry(TenantResolver tenantResolver, VolumeResolver volumeResolver) {
    super(tenantResolver, volumeResolver);
  }

  public void setData(String userName) {
    // A null name is written as empty text, so a cleared entry reads back as an empty string, not
    // null.
    if(Strings.isNullOrEmpty(userName)) {
      userField.setText("");
    } else {
      userField.setText(userName);
    }
  }

  public void setFocus(boolean enable) {
    userField.setFocus(enable);
  }

  /**
   * Returns the raw text, possibly empty; nothing is trimmed or checked here.
   */
  public String getUser() {
    return userField.getText();
  }

  @Override
  protected Widget createValueWidget(TenantResolver tenantResolver, VolumeResolver volumeResolver) {
    userField = new TextBox();
    userField.addStyleName(APPStyle.getCss().inputField());
    // Same 224 px width as the tenant and volume entries.
    userField.getElement().getStyle().setWidth(224, Style.Unit.PX);
    return userField;
  }

  @Override
  protected String defineItemName() {
    return "Restrict access to specific user";
  }
}
