package com.peldavik.ui.webconsole.client.ui.widgets.textbox;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.utils.CIDRFormatAddress;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.ParseCIDRException;

/**
 * Entry of a network in CIDR notation, address and netmask in boxes of their own, e.g.
 * "10.1.0.0" / "16". For a single address the netmask may be left empty and then covers just
 * the address (32 for IPv4, 128 for IPv6).
 */
public class NetworkTextboxInCIDR extends Composite {

  private static final String SEPARATOR = "/";
  private static final int NETMASK_BOX_WIDTH_PX = 40;

  /**
   * When true, an empty netmask is filled in with the full-length mask for the address.
   */
  private final boolean singleAddress;
  private final TextBoxWithFocus addressBox = new TextBoxWithFocus();
  private final TextBoxWithFocus netmaskBox = new TextBoxWithFocus();

  public NetworkTextboxInCIDR() {
    this(false);
  }

  public NetworkTextboxInCIDR(boolean singleAddress) {
    this.singleAddress = singleAddress;
    netmaskBox.setWidth(NETMASK_BOX_WIDTH_PX + "px");
    HorizontalPanel panel = new HorizontalPanel();
    panel.setVerticalAlignment(HorizontalPanel.ALIGN_MIDDLE);
    panel.add(addressBox);
    panel.add(new InlineLabel(SEPARATOR));
    panel.add(netmaskBox);
    initWidget(panel);
  }

  /**
   * "address/netmask" from the boxes, or an empty string if both are empty.
   */
  public String getNetworkInCIDR() {
    String address = addressBox.getText().trim();
    String netmask = netmaskBox.getText().trim();
    // Both boxes empty gives "", which validate treats as no entry.
    if (address.isEmpty() && netmask.isEmpty()) {
      return "";
    }
    if (singleAddress && netmask.isEmpty()) {
      netmask = Tools.isValidIPv6Address(address) ? "128" : "32";
    }
    return address + SEPARATOR + netmask;
  }

  /**
   * Fills the boxes from "address/netmask"; null or empty clears them, text without "/" goes
   * into the address box.
   */
  public void setNetworkInCIDR(String network) {
    if (Strings.isNullOrEmpty(network)) {
      setAddress("");
      setNetmask("");
      return;
    }
    // Splits at the first "/"; everything after it, any further slashes included, goes into the
    // netmask box.
    int separator = network.indexOf(SEPARATOR);
    if (separator < 0) {
      setAddress(network.trim());
      setNetmask("");
    } else {
      setAddress(network.substring(0, separator).trim());
      setNetmask(network.substring(separator + 1).trim());
    }
  }

  public void setAddress(String address) {
    addressBox.setText(address);
  }

  public void setNetmask(String netmask) {
    netmaskBox.setText(netmask);
  }

  /**
   * Checks the entered network; an empty entry is invalid only if {@code required}.
   */
  public ValidationResult validate(boolean required) {
    String network = getNetworkInCIDR();
    if (network.isEmpty()) {
      return required ? ValidationResult.createInvalid("Please enter a network, e.g. 10.1.0.0/16")
          : ValidationResult.createValid();
    }
    try {
      CIDRFormatAddress.parse(network);
    } catch (ParseCIDRException e) {
      // The parser's message is shown to the user as it is.
      return ValidationResult.createInvalid(e.getMessage());
    }
    return ValidationResult.createValid();
  }

  public TextBoxWithFocus getAddressBox() {
    return addressBox;
  }

  public TextBoxWithFocus getNetmaskBox() {
    return netmaskBox;
  }

  public void setAddressBoxWidthPx(int widthPx) {
    addressBox.getElement().getStyle().setWidth(widthPx, Style.Unit.PX);
  }

  public void setEnabled(boolean enabled) {
    addressBox.setEnabled(enabled);
    netmaskBox.setEnabled(enabled);
  }

  public void setFocusOnAddress(boolean focused) {
    addressBox.setFocus(focused);
  }

  public void setFocusOnNetmask(boolean focused) {
    netmaskBox.setFocus(focused);
  }
}
