/*
 * Supplies the tenant picker for a certificate subject restriction. createValueWidget builds a
 * tenant suggestion box fed with the resolver's tenant ids, and the other methods fill, focus and
 * read that same box. setData shows a tenant id with the name the resolver gives for it, and
 * getTenant turns the selection back into an id, which may be null.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.dialog;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.TenantSuggestionBox;

import javax.annotation.Nullable;

public class TenantSubjectEntry extends SubjectScopeWidget {

  /**
   * Assigned only in createValueWidget; every other method dereferences it, so that method must
   * have run before they are called.
   */
  private TenantSuggestionBox tenantField;

  public TenantSubjectEntry(TenantResolver tenantResolver, VolumeResolver volumeResolver) {
    super(tenantResolver, volumeResolver);
  }

  public void setData(String uuid) {
    // Null and empty ids both clear the box without asking the resolver for a name.
    if (Strings.isNullOrEmpty(uuid)) {
      tenantField.setText("");
    } else {
      tenantField.setText(uuid, tenantResolver.getTenantName(uuid));
    }
  }

  public void setFocus(boolean enable) {
    tenantField.setFocus(enable);
  }

  @Nullable
  public String getTenant() {
    return tenantField.getValueAsTenantId();
  }

  public boolean isKeyEventConsumer(int keycode) {
    return tenantField.isKeyEventConsumer(keycode);
  }

  @Override
  protected Widget createValueWidget(TenantResolver tenantResolver, VolumeResolver volumeResolver) {
    tenantField = new TenantSuggestionBox(TenantSuggestionBox.InputType.NAME);
    tenantField.addStyleName(APPStyle.getCss().inputField());
    tenantField.getValueBox().getElement().getStyle().setWidth(224, Style.Unit.PX);
    // Suggestions come from the tenant ids the resolver knows, and the resolver also supplies the
    // names shown for them.
    tenantField.setOracle(tenantResolver.getTenantIds(), tenantResolver);
    tenantField.presetValueIfOnlyOneSuggestion();
    return tenantField;
  }

  @Override
  protected String defineItemName() {
    return "Restrict access to volumes in a specific tenant";
  }
}
