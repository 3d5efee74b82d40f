/*
 * Builds and runs a GWT form for one virtual IP group: an interface name, a subnet mask length and
 * a list of IP address entries kept in a scope container. setData fills the fields from a
 * VirtualIpGroup, or resets them on null, and keeps that object as the baseline that hasChanges
 * compares against. extractConfig builds a new group from what is on screen, starting from the
 * stored object's builder when there is one. validateAndGetMessage checks the mask, then each
 * entry, then that IPv4 and IPv6 addresses are not mixed. The delete button only notifies
 * observers registered through addRemoveClickObserver.
 */
package com.peldavik.ui.webconsole.client.ui.config.nfs;

import static com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult.createInvalid;
import static com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult.createValid;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextBoxWithFocus;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.configs.VirtualIp;
import com.peldavik.ui.webconsole.shared.configs.VirtualIpGroup;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class VirtualIpGroupWidget extends Composite implements NfsConfigEntry, HasConfigurationForm<VirtualIpGroup> {
    /**
     * Localized texts for the widget; the default messages apply when no translation for the
     * current locale is given.
     */
    public interface WidgetMessages extends Messages {
        @LocalizableResource.Description("Header")
        @DefaultMessage("Virtual IP group")
        String configTitle();

        @LocalizableResource.Description("Item")
        @DefaultMessage("Remove configuration")
        String delete();

        @LocalizableResource.Description("Item")
        @DefaultMessage("Network interface name")
        String interfaceNameLabel();

        @LocalizableResource.Description("Item")
        @DefaultMessage("Subnet mask")
        String netmaskLabel();

        @LocalizableResource.Description("Button")
        @DefaultMessage("Add IP address")
        String addVirtualIp();

        @LocalizableResource.Description("Header")
        @DefaultMessage("IP addresses")
        String virtualIps();

        @LocalizableResource.Description("Item")
        @DefaultMessage("Specify the virtual IP addresses and optional service preference. "
                + "Mixing of the IPv4 and IPv6 addresses in one group is not allowed.")
        String virtualIpConfigDescription();

        @LocalizableResource.Description("Help")
        @DefaultMessage("The name of the interface to which the virtual IP will be assigned.<br>E.g. eth0, eth1, etc. If empty, it will be autodetected.")
        String interfaceNameLabelHelp();

        @LocalizableResource.Description("Help")
        @DefaultMessage("Subnet mask to be used for the virtual IP addresses. "
                + "Valid value ranges are<br>for IPv4 addresses: [0-32]<br>for IPv6 addresses: [0-128]")
        String netmaskLabelHelp();

        @LocalizableResource.Description("Description")
        @DefaultMessage("A group of IPs in a common subnet.")
        String description();

        @LocalizableResource.Description("Error message")
        @DefaultMessage("Invalid subnetmask. Valid values are [0-32] for IPv4 addresses and [0-128] for IPv6 addresses.")
        String invalidSubnetMask();

        @LocalizableResource.Description("Error message")
        @DefaultMessage("Mixing of IPv4 and Ipv6 addresses in one group is not allowed.")
        String mixedIps();
    }

    /**
     * Resolved by GWT deferred binding into a generated implementation of the messages interface.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Pixel layout values used for the form panel and the add label in the constructor.
     */
    private static final double FORM_PANEL_MARGIN_LEFT_PX = 41D;
    private static final double FORM_PANEL_MARGIN_BOTTOM_PX = 71D;
    private static final double ADD_LABEL_WIDTH_PX = 100D;

    /**
     * Fired with a null value, since the payload type is Void, whenever the delete button is
     * clicked.
     */
    private final Observable<Void> deleteObservable = Observable.createObservable();
    /**
     * Starts as a fresh random id so a new group has an identity before it is saved; replaced only
     * when setData gets a group with a non-empty id. Both getConfigId and extractConfig return it,
     * so repeated extracts of a new group share one id.
     */
    private String virtualIpGroupId = Tools.uuid();
    private TextBoxWithFocus interfaceNameBox;
    private TextBoxWithFocus netmaskBox;
    private Button deleteButton;

    // Controls the ip address entries
    private ScopesContainer<ScopeKey, RemovableScopeWidget> virtualIpEntriesContainer;
    private AddScopeEntryLabel addVirtualIpLabel;

    /**
     * Last group given to setData, or null for a new group; hasChanges compares against it, and
     * extractConfig builds on it so fields this form does not edit carry over.
     */
    private VirtualIpGroup data;
    /**
     * Read whenever an entry widget is created, both for stored addresses in setData and for new
     * ones from the add label, so later entries match the current mode.
     */
    private boolean readOnly;

    /**
     * A single key, so the container holds exactly one cell, and that cell holds all address
     * entries.
     */
    enum ScopeKey {
        VIRTUAL_IP
    }

    /**
     * Lays out a header with title, description and delete button, then a form row with the mask
     * and interface name, then a table holding the address entries and the add label.
     */
    public VirtualIpGroupWidget() {
        FlowPanel container = new FlowPanel();
        container.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        container.getElement().getStyle().setMarginBottom(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);

        FlexTableExtended headerTable = new FlexTableExtended(0);
        Label title = new Label(MESSAGES.configTitle());
        title.addStyleName(APPStyle.getCss().tableBoxHeader());
        headerTable.setWidget(0, 0, title);

        HTML description = new HTML(MESSAGES.description());
        description.addStyleName(APPStyle.getCss().label12_18_M_g());
        description.addStyleName(APPStyle.getCss().configTextField());
        headerTable.setWidget(1, 0, description);

        deleteButton = new Button(MESSAGES.delete());
        deleteButton.addStyleName(APPStyle.getCss().secondaryButtonSmall());
        deleteButton.getElement().getStyle().setMarginLeft(104D, Unit.PX);
        deleteButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                deleteObservable.notifyObservers(null);
            }
        });
        headerTable.setWidget(1, 1, deleteButton);
        container.add(headerTable);

        FlowPanel formPanel = new FlowPanel();
        formPanel.getElement().getStyle().setMarginLeft(FORM_PANEL_MARGIN_LEFT_PX, Unit.PX);
        formPanel.getElement().getStyle().setMarginBottom(FORM_PANEL_MARGIN_BOTTOM_PX, Unit.PX);
        container.add(formPanel);

        FlexTableExtended table = new FlexTableExtended(0);
        formPanel.add(table);

        FlexTableExtended subnetLengthTable = new FlexTableExtended(0);
        formPanel.add(subnetLengthTable);
        // Placed left of the mask box so the value reads as a prefix length, e.g. "/24".
        Label slash = new Label("/");
        slash.addStyleName(APPStyle.getCss().label14_16_R());
        slash.getElement().getStyle().setFontSize(21, Unit.PX);
        slash.getElement().getStyle().setPaddingRight(3D, Unit.PX);
        subnetLengthTable.setWidget(0, 0, slash);
        netmaskBox = new TextBoxWithFocus();
        netmaskBox.addStyleName(APPStyle.getCss().inputField());
        netmaskBox.getElement().getStyle().setWidth(60D, Unit.PX);
        subnetLengthTable.setWidget(0, 1, netmaskBox);

        // Mask and interface name share row 0, in columns 0 and 1; the padding set below separates
        // the two columns.
        table.setWidget(0, 0, new ConfigEntry(
                MESSAGES.netmaskLabel(),
                FlexTableExtended.createRowWithQuestion(
                        subnetLengthTable, MESSAGES.netmaskLabel(), MESSAGES.netmaskLabelHelp()),
                APPStyle.getCss().marginBetweenConfigEntryRows()));

        interfaceNameBox = new TextBoxWithFocus();
        interfaceNameBox.addStyleName(APPStyle.getCss().inputField());
        interfaceNameBox.getElement().getStyle().setWidth(340D, Unit.PX);
        table.setWidget(0, 1, new ConfigEntry(
                MESSAGES.interfaceNameLabel(),
                FlexTableExtended.createRowWithQuestion(interfaceNameBox, MESSAGES.interfaceNameLabel(), MESSAGES.interfaceNameLabelHelp()),
                APPStyle.getCss().marginBetweenConfigEntryRows()));
        table.getCellFormatter().getElement(0, 1).getStyle().setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryColumns(), Unit.PX);

        ConfigTable configTable = new ConfigTable(MESSAGES.virtualIps(), MESSAGES.virtualIpConfigDescription(), true);
        configTable.getElement().getStyle().setPaddingTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Unit.PX);
        configTable.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
        formPanel.add(configTable);

        virtualIpEntriesContainer = new ScopesContainer<>(false);
        // The cell must be registered before entries can be added under this key, both here and in
        // setData.
        virtualIpEntriesContainer.addScopeCell(ScopeKey.VIRTUAL_IP);
        configTable.addRow(virtualIpEntriesContainer);
        // Each click adds one empty entry that takes the current read-only state; the extra style
        // marks the new row.
        addVirtualIpLabel = new AddScopeEntryLabel(MESSAGES.addVirtualIp()) {

            @Override
            protected void processClick() {
                VirtualIpEntryWidget entryWidget = createVirtualIpEntryWidget(null, readOnly);
                virtualIpEntriesContainer.addScopeCellEntry(ScopeKey.VIRTUAL_IP, entryWidget);
                // Passing true adds the style on top of the entry's existing ones instead of
                // replacing them.
                entryWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
            }
        };
        addVirtualIpLabel.addStyleName(APPStyle.getCss().label14_18_R());
        addVirtualIpLabel.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
        addVirtualIpLabel.getElement().getStyle().setWidth(ADD_LABEL_WIDTH_PX, Unit.PX);

        configTable.addRow(addVirtualIpLabel);

        // A Composite must call initWidget in its constructor before it is attached or used.
        initWidget(container);
    }

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        // The returned registration lets the caller unregister the observer again.
        return deleteObservable.registerObserver(observer);
    }

    /**
     * Clears the boxes and every address entry; the stored data and virtualIpGroupId are left as
     * they are.
     */
    @Override
    public void setDefaults() {
        interfaceNameBox.setText("");
        netmaskBox.setText("");

        virtualIpEntriesContainer.clearScopeCells();
    }

    /**
     * With null, the form is reset through setDefaults. Otherwise the id is taken only if
     * non-empty, a null mask length shows as an empty box and a length of 24 as "24", and one
     * entry is added per stored address.
     */
    @Override
    public void setData(VirtualIpGroup data) {
        this.data = data;
        if (data == null) {
            setDefaults();
        } else {
            if (!Strings.isNullOrEmpty(data.getId())) {
                virtualIpGroupId = data.getId();
            }
            interfaceNameBox.setText(data.getInterfaceName());
            netmaskBox.setText(data.getSubnetMaskLength() == null ? "" : String.valueOf(data.getSubnetMaskLength()));

            if (data.getVirtualIps() != null && !data.getVirtualIps().isEmpty()) {
                for (VirtualIp virtualIp : data.getVirtualIps()) {
                    virtualIpEntriesContainer.addScopeCellEntry(ScopeKey.VIRTUAL_IP, createVirtualIpEntryWidget(virtualIp, readOnly));
                }
            }
        }
    }

    /**
     * Disables the boxes, the delete button, each existing entry and the add label; entries
     * created afterwards read the stored flag instead.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        interfaceNameBox.setEnabled(!readOnly);
        netmaskBox.setEnabled(!readOnly);
        deleteButton.setEnabled(!readOnly);

        for (RemovableScopeWidget scopeWidget : virtualIpEntriesContainer.getCellEntries(ScopeKey.VIRTUAL_IP)) {
            ((VirtualIpEntryWidget)scopeWidget).setReadOnly(readOnly);
        }
        addVirtualIpLabel.disableClick(readOnly);
    }

    @Override
    public void showOperator(boolean show) {
        // No operator for a virtual ip group
    }

    @Override
    public void setOperatorValue(String operatorValue) {
        // No operator for a virtual ip group
    }

    @Override
    public String getConfigId() {
        return virtualIpGroupId;
    }

    /**
     * The result is true if any single check finds a difference; no check clears it again.
     */
    @Override
    public boolean hasChanges() {
        boolean hasChanged = false;
        if (data == null) {
            // For a new group any typed text or any added entry counts, e.g. an empty form with
            // one added address gives true.
            hasChanged |= !interfaceNameBox.getText().equals("")
                    || !netmaskBox.getText().equals("")
                    || virtualIpEntriesContainer.hasCellEntries(ScopeKey.VIRTUAL_IP);
        } else {
            // A stored null interface name equals an empty box. The mask is compared as text, so a
            // box holding " 24" differs from a stored 24.
            hasChanged |= !Strings.nullToEmpty(data.getInterfaceName()).equals(interfaceNameBox.getText())
                    || !data.getSubnetMaskLengthAsStringOrEmpty().equals(netmaskBox.getText());
            // With stored addresses, the entry count is compared and the entries now present are
            // asked for changes. The result is the OR of all of them with the field checks above.
            if (data.getVirtualIps() != null && !data.getVirtualIps().isEmpty()) {
                // The count check covers removed entries, which the per-entry checks cannot see:
                // with three stored addresses and two left, this alone gives true.
                hasChanged |= virtualIpEntriesContainer.getCellEntries(ScopeKey.VIRTUAL_IP).size() != data.getVirtualIps().size();
                for (RemovableScopeWidget scopeWidget : virtualIpEntriesContainer.getCellEntries(ScopeKey.VIRTUAL_IP)) {
                    hasChanged |= ((VirtualIpEntryWidget) scopeWidget).hasChanges();
                }
            } else {
                // The stored group has no ips, but entries have been added.
                if (virtualIpEntriesContainer.hasCellEntries(ScopeKey.VIRTUAL_IP)) {
                    hasChanged = true;
                }
            }
        }
        return hasChanged;
    }

    /**
     * Builds the group from what is on screen; the id, interface name, mask and address list
     * always replace what the stored group held.
     */
    public VirtualIpGroup extractConfig() {
        VirtualIpGroup.Builder vipGroupBuilder = new VirtualIpGroup.Builder();
        if (data != null) {
            vipGroupBuilder = data.toBuilder();
        }
        vipGroupBuilder.id(virtualIpGroupId);
        vipGroupBuilder.interfaceName(interfaceNameBox.getText());
        try {
            // Text that does not parse as a number stores a null mask length instead of failing,
            // e.g. "abc" gives null.
            vipGroupBuilder.subnetMaskLength(netmaskBox.getValueAsLongOrThrow());
        } catch (NumberFormatException ignore) {
            vipGroupBuilder.subnetMaskLength(null);
        }

        // Addresses are collected in the container's order, one per entry.
        List<RemovableScopeWidget> cellEntries = virtualIpEntriesContainer.getCellEntries(ScopeKey.VIRTUAL_IP);
        List<VirtualIp> virtualIps = new ArrayList<>();
        for (RemovableScopeWidget scopeWidget : cellEntries) {
            VirtualIpEntryWidget vipEntry = (VirtualIpEntryWidget)scopeWidget;
            virtualIps.add(vipEntry.getVirtualIp());
        }
        vipGroupBuilder.virtualIps(virtualIps);
        return vipGroupBuilder.build();
    }

    @Override
    public ValidationResult validateAndGetMessage() {
        // The mask is checked with the IPv6 rule only, so any value accepted for IPv4 (0 to 32)
        // passes here as well. The IPv4 limit is checked after the entries. The box is
        // focused before returning, so the user lands on the field that failed.
        if (!Tools.isValidIPv6SubnetMask(netmaskBox.getText().trim())) {
            netmaskBox.setFocus(true);
            return createInvalid(MESSAGES.invalidSubnetMask());
        }

        // Track which address families appeared in the entries checked so far.
        boolean isAnyIPv4 = false;
        boolean isAnyIPv6 = false;
        for (RemovableScopeWidget scopeWidget : virtualIpEntriesContainer.getCellEntries(ScopeKey.VIRTUAL_IP)) {
            VirtualIpEntryWidget ipEntry = (VirtualIpEntryWidget) scopeWidget;
            // An entry's own error is returned unchanged and stops the loop, before any family
            // check.
            ValidationResult result = ipEntry.validateAndGetMessage();
            if (!result.isValid()) {
                return result;
            }

            // An address matching neither family sets neither flag and cannot trigger the mixing
            // error.
            boolean isIpv4 = Tools.isValidIPv4Address(ipEntry.getVirtualIp().getIp());
            boolean isIpv6 = Tools.isValidIPv6Address(ipEntry.getVirtualIp().getIp());
            if ((isIpv4 && isAnyIPv6) || (isIpv6 && isAnyIPv4)) {
                ipEntry.setFocusOnIpField(true);
                return createInvalid(MESSAGES.mixedIps());
            }

            isAnyIPv4 |= isIpv4;
            isAnyIPv6 |= isIpv6;
        }
        // With any IPv4 entry, a mask such as 64 passes the earlier IPv6 check but fails here, and
        // the box is focused.
        if (isAnyIPv4 && Integer.parseInt(netmaskBox.getText().trim()) > 32) {
            netmaskBox.setFocus(true);
            return createInvalid(MESSAGES.invalidSubnetMask());
        }
        return createValid();
    }

    /**
     * Read-only is applied before the data, so a stored address arrives in an entry that is
     * already in its final mode.
     */
    private static VirtualIpEntryWidget createVirtualIpEntryWidget(@Nullable final VirtualIp virtualIp, boolean readOnly) {
        VirtualIpEntryWidget vipEntry = new VirtualIpEntryWidget();
        vipEntry.setReadOnly(readOnly);
        vipEntry.setData(virtualIp);
        return vipEntry;
    }
}
