/*
 * Shows one editable network access row: a CIDR text box, an optional read-only switch and a
 * delete label, laid out in one table row. The parent container creates it, fills it through
 * setNetwork and setReadOnly, and registers through addRemoveClickObserver to drop the row when
 * the delete label is clicked. On save the dialog reads the row back with validateAndGetMessage,
 * getNetworkInCidr and getReadOnly.
 */
package com.peldavik.ui.webconsole.client.ui.config.tenantdomain;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.NetworkTextboxInCIDR;

/**
 * Container to hold Network CIDR widget and read-only switch.
 * Also un-related functions are provided by this container:
 * Register for remove label click and validate function.
 */
public class NetworkAccessEntryWidget extends Composite implements RemovableScopeWidget {

  private NetworkTextboxInCIDR networkBox;
  private SwitchEntry readOnlyCheckBox;
  private DeleteLabel deleteLabel;

  /**
   * When withSwitch is false, readOnlyCheckBox stays null and the read-only setter and getter fall
   * back to no switch.
   */
  public NetworkAccessEntryWidget(boolean withSwitch) {
    FlexTableExtended networkScopeItem = new FlexTableExtended(0);
    networkScopeItem.getElement().getStyle().setMarginTop(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);

    networkBox = new NetworkTextboxInCIDR();
    networkScopeItem.setWidget(0, 0, networkBox);

    // The next free column is read from the table, so the delete label lands in column 2 with a
    // switch and in column 1 without one.
    int col = networkScopeItem.getCellCount(0);
    if (withSwitch) {
      readOnlyCheckBox = new SwitchEntry("read-only");
      readOnlyCheckBox.getElement().getStyle().setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
      readOnlyCheckBox.getElement().getStyle().setPaddingRight(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
      networkScopeItem.setWidget(0, col, readOnlyCheckBox);
    }

    col = networkScopeItem.getCellCount(0);
    deleteLabel = new DeleteLabel();
    networkScopeItem.setWidget(0, col, deleteLabel);

    initWidget(networkScopeItem);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void showOperator(boolean show) {
    //NO OP
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setOperatorValue(String value) {
    //NO OP
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
    // Clicks on the delete label are passed on to the observer; the container uses this to remove
    // the row.
    return deleteLabel.registerObserver(observer);
  }

  public void setNetwork(String value) {
    networkBox.setNetworkInCIDR(value);
  }

  public void setReadOnly(Boolean value) {
    // Without a switch the value is ignored; a null value switches it off.
    if (readOnlyCheckBox != null) {
      readOnlyCheckBox.setSwitchOn(value != null ? value : false);
    }
  }

  public String getNetworkInCidr() {
    return networkBox.getNetworkInCIDR();
  }

  public ValidationResult validateAndGetMessage() {
    // The dialog uses this on save and stops at the first row whose result is not valid.
    return networkBox.validate(true);
  }

  /**
   * Rows built without a switch always count as writable.
   */
  public boolean getReadOnly() {
    if (readOnlyCheckBox != null) return readOnlyCheckBox.getValue();
    return false;
  }

  public void setFocusOnAddress(boolean value) {
    networkBox.setFocusOnAddress(value);
  }

  public void setFocusOnNetmask(boolean value) {
    networkBox.setFocusOnNetmask(value);
  }
}
