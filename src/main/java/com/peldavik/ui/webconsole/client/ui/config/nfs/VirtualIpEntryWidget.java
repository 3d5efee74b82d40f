/*
 * Shows one virtual IP as a single table row holding an IP text box, an optional service UUID
 * affinity box and a delete control. setData keeps the given VirtualIp as a baseline and fills the
 * boxes from it. hasChanges compares the boxes against that baseline, validateAndGetMessage checks
 * the IP text, and getVirtualIp builds a new VirtualIp from the trimmed box contents. Removal is
 * signalled through observers registered on the delete label, which is hidden in read-only mode.
 */
package com.peldavik.ui.webconsole.client.ui.config.nfs;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextBoxWithFocus;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.configs.VirtualIp;

/**
 * Widget contains one {@link VirtualIp} entry.
 */
public class VirtualIpEntryWidget extends Composite implements RemovableScopeWidget {
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    @SuppressWarnings("WeakerAccess")
    public interface WidgetMessages extends Messages {
        @DefaultMessage("IP")
        @Description("Label")
        String ipAddress();

        @DefaultMessage("preferred for service uuid")
        @Description("Label")
        String preferred();
    }

    /**
     * Pixel width shared by both text boxes.
     */
    private static final double WIDGET_WIDTH = 320;

    private TextBoxWithFocus ipAddressBox;
    private TextBox serviceBox;
    private DeleteLabel deleteLabel;

    /**
     * Baseline for hasChanges; it is null for an entry created without data.
     */
    private VirtualIp data;

    public VirtualIpEntryWidget() {
        // All cells sit in row 0, where columns 0 to 4 hold the IP label, IP box, service label,
        // service box and delete label.
        FlexTableExtended mainTable = new FlexTableExtended(0);
        mainTable.setCellPaddingBottomPx(APPStyle.getCss().marginItemAndRightLabel());
        initWidget(mainTable);

        Label ipAddressLabel = new Label(MESSAGES.ipAddress());
        ipAddressLabel.addStyleName(APPStyle.getCss().label14_16_R());
        ipAddressLabel.getElement().getStyle().setPaddingRight(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        mainTable.setWidget(0, 0, ipAddressLabel);

        ipAddressBox = new TextBoxWithFocus();
        ipAddressBox.addStyleName(APPStyle.getCss().inputField());
        ipAddressBox.getElement().getStyle().setWidth(WIDGET_WIDTH, Style.Unit.PX);
        mainTable.setWidget(0, 1, ipAddressBox);

        Label preferredServiceLabel = new Label(MESSAGES.preferred());
        mainTable.setWidget(0, 2, preferredServiceLabel);
        preferredServiceLabel.addStyleName(APPStyle.getCss().label14_16_R());
        preferredServiceLabel.getElement().getStyle().setPaddingLeft(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        preferredServiceLabel.getElement().getStyle().setPaddingRight(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);

        serviceBox = new TextBox();
        serviceBox.addStyleName(APPStyle.getCss().inputField());
        serviceBox.getElement().getStyle().setWidth(WIDGET_WIDTH, Style.Unit.PX);
        // Validation never checks this box, so empty text is accepted and reaches getVirtualIp as
        // an empty string.
        serviceBox.getElement().setPropertyString("placeholder", "optional");
        mainTable.setWidget(0, 3, serviceBox);

        deleteLabel = new DeleteLabel();
        deleteLabel.addStyleName(APPStyle.getCss().label14_16_R());
        mainTable.setWidget(0, 4, deleteLabel);
    }

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        if (deleteLabel == null) {
            return null;
        }
        return deleteLabel.registerObserver(observer);
    }

    @Override
    public void showOperator(boolean show) {
    }

    @Override
    public void setOperatorValue(String value) {
    }

    /**
     * @param virtualIp Virtual IP config entry
     */
    public void setData(VirtualIp virtualIp) {
        this.data = virtualIp;
        // A null entry leaves the boxes as they are, so a fresh widget stays blank and hasChanges
        // treats it as new.
        if (virtualIp == null) {
            return;
        }
        ipAddressBox.setText(virtualIp.getIp());
        serviceBox.setText(virtualIp.getServiceUuidAffinity());
    }

    public void setReadOnly(boolean readOnly) {
        // Disabling both boxes and hiding the delete label keeps a read-only row from being edited
        // or removed.
        ipAddressBox.setEnabled(!readOnly);
        serviceBox.setEnabled(!readOnly);
        if (deleteLabel != null) {
            deleteLabel.setVisible(!readOnly);
        }
    }

    public boolean hasChanges() {
        boolean changes = false;
        if (data == null) {
            // New entry without data: any entered text counts as a change
            changes |= !ipAddressBox.getText().equals("") || !serviceBox.getText().equals("");
            return changes;
        }
        // Compares raw, untrimmed text, so adding only spaces to a loaded value counts as a change
        // even though getVirtualIp would trim them away.
        changes |= !data.getIp().equals(ipAddressBox.getText());
        changes |= !data.getServiceUuidAffinity().equals(serviceBox.getText());
        return changes;
    }

    public ValidationResult validateAndGetMessage() {
        // This emptiness check uses untrimmed text, so a box holding only spaces passes here and
        // is left to the format check below.
        if (Strings.isNullOrEmpty(ipAddressBox.getText())) {
            // Set focus to the IP box if it is empty
            ipAddressBox.setFocus(true);
            return ValidationResult.createInvalid("IP address is missing");
        }
        // The trimmed text must parse as either IPv4 or IPv6; when both checks fail, focus moves
        // to the box so the user can correct it.
        if (!Tools.isValidIPv4Address((ipAddressBox.getText().trim())) &&
                !Tools.isValidIPv6Address(ipAddressBox.getText().trim())) {
            // Set focus to the IP box if the address is invalid
            ipAddressBox.setFocus(true);
            return ValidationResult.createInvalid("Invalid IP address format");
        }
        return ValidationResult.createValid();
    }

    public VirtualIp getVirtualIp() {
        VirtualIp.Builder builder = new VirtualIp.Builder();
        // Both values are trimmed, so spaces the user typed around them are not stored.
        builder.ip(ipAddressBox.getText().trim())
                .serviceUuidAffinity(serviceBox.getText().trim());
        return builder.build();
    }

    public void setFocusOnIpField(boolean focus) {
        ipAddressBox.setFocus(focus);
    }

}
