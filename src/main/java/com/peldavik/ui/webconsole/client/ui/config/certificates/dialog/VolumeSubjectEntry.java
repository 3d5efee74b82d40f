/*
 * Supplies the volume picker for a certificate subject restriction. createValueWidget builds a
 * volume suggestion box over the resolver's volume uuids, and setData, setFocus, getVolume and
 * isKeyEventConsumer all work on that one box. setData displays a uuid alongside the name the
 * resolver returns for it, and getVolume reads the choice back as a uuid.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.dialog;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.VolumeSuggestionBox;

public class VolumeSubjectEntry extends SubjectScopeWidget {

  /**
   * Created in createValueWidget; the public methods assume it already exists.
   */
  private VolumeSuggestionBox volumeField;

  public VolumeSubjectEntry(TenantResolver tenantResolver, VolumeResolver volumeResolver) {
    super(tenantResolver, volumeResolver);
  }

  public void setData(String uuid) {
    // Null and empty uuids clear the box rather than triggering a name lookup.
    if (Strings.isNullOrEmpty(uuid)) {
      volumeField.setText("");
    } else {
      volumeField.setText(uuid, volumeResolver.getVolumeName(uuid));
    }
  }

  public void setFocus(boolean enable) {
    volumeField.setFocus(enable);
  }

  public String getVolume() {
    return volumeField.getValueAsVolumeUuid();
  }

  /**
   * Delegates the question of whether the suggestion box handles this key itself.
   */
  public boolean isKeyEventConsumer(int keycode) {
    return volumeField.isKeyEventConsumer(keycode);
  }

  @Override
  protected Widget createValueWidget(TenantResolver tenantResolver, VolumeResolver volumeResolver) {
    volumeField = new VolumeSuggestionBox(VolumeSuggestionBox.InputType.NAME);
    volumeField.addStyleName(APPStyle.getCss().inputField());
    volumeField.getValueBox().getElement().getStyle().setWidth(224, Style.Unit.PX);
    // The resolver provides both the set of uuids to suggest and the names displayed for them.
    volumeField.setOracle(volumeResolver.getVolumeUuidSet(), volumeResolver);
    volumeField.presetValueIfOnlyOneSuggestion();
    return volumeField;
  }

  @Override
  protected String defineItemName() {
    return "Restrict access to specific volume";
  }
}
