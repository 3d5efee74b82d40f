/*
 * Shows one editable network row made of a CIDR text box and a delete label. NetworkConfigElement
 * supplies the address and the mask, which are loaded into the box separately. setReadOnly stores
 * a flag that takes effect only at the next setData, which then disables the box and hides the
 * delete label. The row value is read back as one CIDR string through getNetworkInCIDR.
 */
package com.peldavik.ui.webconsole.client.ui.config.network;

import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.NetworkTextboxInCIDR;

public class NetworkScopeEntryWidget extends Composite implements RemovableScopeWidget,
        HasValueChangeHandlers<Boolean> {

    private DeleteLabel deleteLabel;
    private NetworkTextboxInCIDR network;

    private boolean readOnly;

    public NetworkScopeEntryWidget() {
        final FlexTableExtended mainTable = new FlexTableExtended();
        mainTable.setCellPadding(0);
        mainTable.setCellSpacing(0);
        mainTable.setCellPaddingRightPx(APPStyle.getCss().marginItemAndRightLabel());
        mainTable.setCellPaddingBottomPx(APPStyle.getCss().marginItemAndRightLabel());

        initWidget(mainTable);

        network = new NetworkTextboxInCIDR();
        mainTable.setWidget(0, 0, network);

        deleteLabel = new DeleteLabel();
        deleteLabel.addStyleName(APPStyle.getCss().label14_16_R());
        mainTable.setWidget(0, 1, deleteLabel);
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Boolean> handler) {
        // Handlers are registered on this composite itself through its handler manager.
        return addHandler(handler, ValueChangeEvent.getType());
    }

    @Override
    public HandlerRegistration addRemoveClickObserver(final Observer<Void> observer) {
        // Delete clicks go straight to the observer; the row does not remove itself.
        return deleteLabel.registerObserver(observer);
    }

    @Override
    public void showOperator(boolean visible) {
        // Nothing
    }

    @Override
    public void setOperatorValue(String operatorValue) {
        // Nothing
    }

    public void setData(final NetworkConfigElement networkElement) {
        // Read-only state is applied before the null check, so a null element still updates
        // enabled state and delete visibility.
        network.setEnabled(!readOnly);

        deleteLabel.setVisible(!readOnly);

        if (networkElement == null) {
            return;
        }

        // Address and mask are set separately; a stored value without "/" gets an empty mask.
        network.setAddress(networkElement.getNetworkAddress());
        network.setNetmask(networkElement.getNetworkMask());
    }

    public void setDefaultFocus() {
        // Nothing
    }

    public ValidationResult validateAndGetMessage() {
        // Validation is delegated to the text box with the same true argument that
        // NetworkPairScopeEntryWidget uses.
        return network.validate(true);
    }

    public String getNetworkInCIDR() {
        return network.getNetworkInCIDR();
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
