/*
 * Pairs an on/off Switch with a text label in a one-row table, switch first. The value and enabled
 * state are read from and passed to the switch.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.Switch;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

public class SwitchEntry extends Composite {

  private Switch switchWidget;
  private Label label;

  public SwitchEntry(String label) {
    // Defaults to the small switch size when none is given.
    this(label, Switch.SwitchSize.S);
  }

  public SwitchEntry(String label, Switch.SwitchSize size) {
    final FlexTableExtended flexTable = new FlexTableExtended(0);
    this.switchWidget = new Switch(Switch.Type.ON_OFF, size);
    // The right margin separates the switch from the label in the next cell.
    switchWidget
        .getElement()
        .getStyle()
        .setMarginRight(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
    flexTable.setWidget(0, 0, this.switchWidget);

    this.label = new Label(label);
    flexTable.setWidget(0, 1, this.label);
    flexTable.getCellFormatter().addStyleName(0, 1, APPStyle.getCss().label14_16_R());

    initWidget(flexTable);
  }

  public Switch getSwitchWidget() {
    return switchWidget;
  }

  public Label getLabel() {
    return label;
  }

  public void setSwitchOn(boolean switchOn) {
    this.switchWidget.setSwitchOn(switchOn);
  }

  /**
   * The notify flag is passed through to the switch, which decides whether its listeners hear
   * about the change.
   */
  public void setSwitchOn(boolean switchOn, boolean notify) {
    this.switchWidget.setSwitchOn(switchOn, notify);
  }

  public boolean getValue() {
    return this.switchWidget.getValue();
  }

  public void setEnabled(boolean enabled) {
    this.switchWidget.setEnabled(enabled);
  }

  public boolean isEnabled() {
    return this.switchWidget.isEnabled();
  }
}
