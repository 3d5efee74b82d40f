/*
 * Inline host restriction entry wrapping a CIDR network text box: setData fills it,
 * validateAndGetMessage checks it, and getHost reads it back for the edit dialog's save.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.dialog;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.NetworkTextboxInCIDR;

public class HostRestrictionWidget extends CertificateRestrictionScopeWidget {

    /**
     * Set inside createValueWidget, which the base constructor calls, so it must stay without a
     * field initializer.
     */
    private NetworkTextboxInCIDR networkField;

    public HostRestrictionWidget(TenantResolver tenantResolver, VolumeResolver volumeResolver) {
        // true picks the base class's single-row layout: name, field, delete control.
        super(tenantResolver, volumeResolver, true);
    }

    public void setData(String host) {
        this.networkField.setNetworkInCIDR(host);
    }

    public void setFocus(boolean hasFocus) {
        networkField.setFocusOnAddress(hasFocus);
    }

    /**
     * The dialog calls this before getHost and stops at the first invalid result.
     */
    public ValidationResult validateAndGetMessage() {
        return this.networkField.validate(true);
    }

    public String getHost() {
        return this.networkField.getNetworkInCIDR();
    }

    @Override
    protected String defineItemName() {
        return "Host restrictions";
    }

    @Override
    protected Widget createValueWidget(TenantResolver tenantResolver,
            VolumeResolver volumeResolver) {
        this.networkField = new NetworkTextboxInCIDR();
        //to keep some space between host restriction and remove (x) field
        this.networkField.getElement().getStyle().setPaddingRight(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
        return networkField;
    }
}
