package com.peldavik.ui.webconsole.client;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/**
 * Class creates a specific vendor css theme based on the configured vendor name
 *
 */
public class VendorPanel extends Composite {

  /**
   * Adds a logo panel only for the STYLEV1 vendor; every other vendor gets an empty styled
   * container.
   */
  public VendorPanel() {

    FlowPanel vendorContainer = new FlowPanel();

    // add customized panels depend on vendor name
    vendorContainer.addStyleName(APPStyle.getCss().vendorContainer());
    switch (APPStyle.getVendorNameOrDefault()) {
      case STYLEV1:
        SimplePanel vendorLogo = new SimplePanel();
        vendorLogo.addStyleName(APPStyle.getCss().vendorLogo());
        vendorContainer.add(vendorLogo);
        break;
      default:
        break;
    }
    initWidget(vendorContainer);
  }
}
