/*
 * Shows one editable row that reads "between [network] and [network]" followed by a delete label,
 * and turns it into a NetworkPair. setReadOnly only stores a flag, and the flag takes effect at
 * the next setData call, which enables the text boxes and shows the delete label only when the row
 * is editable. Validation checks the first network and then the second. getNetworkPair reads
 * whatever the text boxes currently hold.
 */
package com.peldavik.ui.webconsole.client.ui.config.network;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.NetworkTextboxInCIDR;
import com.peldavik.ui.webconsole.shared.configs.NetworkPair;

public class NetworkPairScopeEntryWidget extends Composite implements RemovableScopeWidget {
    private DeleteLabel deleteLabel;
    private NetworkTextboxInCIDR firstNetwork;
    private NetworkTextboxInCIDR secondNetwork;

    private boolean readOnly;

    public NetworkPairScopeEntryWidget() {
        final FlexTableExtended mainTable = new FlexTableExtended();
        mainTable.setCellPadding(0);
        mainTable.setCellSpacing(0);
        mainTable.setCellPaddingRightPx(APPStyle.getCss().marginItemAndRightLabel());
        mainTable.setCellPaddingBottomPx(APPStyle.getCss().marginItemAndRightLabel());

        initWidget(mainTable);

        // The row cells are laid out in fixed columns 0 to 4: label, first network, label, second
        // network and delete label.
        final Label betweenLabel = new Label("between");
        betweenLabel.addStyleName(APPStyle.getCss().label14_16_R());
        mainTable.setWidget(0, 0, betweenLabel);

        firstNetwork = new NetworkTextboxInCIDR();
        mainTable.setWidget(0, 1, firstNetwork);

        final Label andLabel = new Label("and");
        andLabel.addStyleName(APPStyle.getCss().label14_16_R());
        mainTable.setWidget(0, 2, andLabel);

        secondNetwork = new NetworkTextboxInCIDR();
        mainTable.setWidget(0, 3, secondNetwork);

        deleteLabel = new DeleteLabel();
        deleteLabel.addStyleName(APPStyle.getCss().label14_16_R());
        mainTable.setWidget(0, 4, deleteLabel);
    }

    @Override
    public HandlerRegistration addRemoveClickObserver(final Observer<Void> observer) {
        // Clicks on the delete label are forwarded to the observer; removing the row is left to
        // that observer.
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
    public void setData(final NetworkPair networkPair) {
        // The read-only state is applied before the null check, so even a null pair updates
        // enabled state and delete visibility.
        firstNetwork.setEnabled(!readOnly);
        secondNetwork.setEnabled(!readOnly);

        deleteLabel.setVisible(!readOnly);

        // With a null pair the text boxes keep their current contents.
        if (networkPair == null) {
            return;
        }

        firstNetwork.setNetworkInCIDR(networkPair.getFirstNetwork());
        secondNetwork.setNetworkInCIDR(networkPair.getSecondNetwork());
    }

    public ValidationResult validateAndGetMessage() {
        // The first invalid result is returned; for example, if both boxes are invalid, only the
        // first network's message reaches the caller.
        final ValidationResult firstNetworkValid = firstNetwork.validate(true);
        if (!firstNetworkValid.isValid()) {
            return firstNetworkValid;
        }

        final ValidationResult secondNetworkValid = secondNetwork.validate(true);
        if (!secondNetworkValid.isValid()) {
            return secondNetworkValid;
        }

        // When both boxes are valid, this is the second network's valid result.
        return secondNetworkValid;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public NetworkPair getNetworkPair() {
        return new NetworkPair.Builder()
            .firstNetwork(firstNetwork.getNetworkInCIDR())
            .secondNetwork(secondNetwork.getNetworkInCIDR())
            .build();
    }
}
