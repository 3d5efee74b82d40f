/*
 * Edits one client scope entry. A filter-type list box in column 0 chooses IP address, network or
 * client type, and column 1 shows the editor for that choice. createValueWidget builds all three
 * editors once and keeps them; switching the type only swaps which editor sits in the value cell,
 * so a hidden editor keeps what was typed into it. setData, validate and getScope read those
 * fields, so createValueWidget must have run before any of them is called. Each of those methods
 * turns the list box's selected string back into a FilterType and branches on it.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.NetworkTextboxInCIDR;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.policies.ClientScope;
import com.peldavik.ui.webconsole.shared.policies.ClientScope.ClientType;
import com.peldavik.ui.webconsole.shared.policies.ClientScope.FilterType;

public class ClientScopeEntryWidget extends PolicyScopeEntryWidget {

    private final static int PADDING = 4;
    private final static double LISTBOX_WIDTH = 268;
    private final static double CLIENT_TYPE_LISTBOX_WIDTH = 375;
    private static final int ADDRESS_BOX_WIDTH_PX = 323;

    private NetworkTextboxInCIDR ipAddressBox;
    private NetworkTextboxInCIDR networkTextBox;
    private ListBoxExtended clientTypeListBox;
    private ListBoxExtended filterTypeListBox;
    private FlexTableExtended grid;
    /**
     * Column of the grid that holds the active value editor; createValueWidget sets it to 1, next
     * to the filter-type list box.
     */
    private int filterValueColumn;

    public ClientScopeEntryWidget() {
        super();

        setOperatorValue("OR");
    }

    public void setData(ClientScope clientScope) {
        // A null scope or a scope without a filter type leaves every widget as it is.
        if (clientScope == null || clientScope.getFilterType() == null) {
            return;
        }
        // The filter type is selected first so that the setFilterValueBox call at the end places
        // the matching editor in the value cell.
        filterTypeListBox.setSelectedValue(clientScope.getFilterType().name());
        switch (clientScope.getFilterType()) {
        case IP_ADDRESS:
            ipAddressBox.setNetworkInCIDR(clientScope.getClientNetworkInCidr());
            break;
        case NETWORK:
            networkTextBox.setNetworkInCIDR(clientScope.getClientNetworkInCidr());
            break;
        case CLIENT_TYPE:
            // With a null client type, the list box keeps its previous selection.
            if (clientScope.getClientType() != null) {
                clientTypeListBox.setSelectedValue(clientScope.getClientType().name());
            }
            break;
        }
        setFilterValueBox();
    }

    public ValidationResult validate() {
        // The list box values are FilterType names (see createValueWidget), so valueOf maps the
        // selection back to the constant.
        FilterType filterType = FilterType.valueOf(filterTypeListBox.getSelectedValueAsString());
        switch (filterType) {
        case IP_ADDRESS:
            return ipAddressBox.validate(true);
        case NETWORK:
            return networkTextBox.validate(true);
        case CLIENT_TYPE:
            // A client type always comes from the fixed list of ClientType values, so there is
            // nothing to check.
            return ValidationResult.createValid();
        }
        // The compiler needs this return because the switch has no default; it runs only if a
        // FilterType has no case above.
        return ValidationResult.createValid();
    }

    public ClientScope getScope() {
        FilterType filterType = FilterType.valueOf(filterTypeListBox.getSelectedValueAsString());
        switch (filterType) {
        case IP_ADDRESS:
            // The IP and network cases both fill only clientNetworkInCidr and do not pass the
            // filter type to the builder; they differ in which editor the value is read from.
            return new ClientScope.Builder().clientNetworkInCidr(ipAddressBox.getNetworkInCIDR())
                                            .build();
        case NETWORK:
            return new ClientScope.Builder().clientNetworkInCidr(networkTextBox.getNetworkInCIDR())
                                            .build();
        case CLIENT_TYPE:
            return new ClientScope.Builder().clientType(ClientType.valueOf(clientTypeListBox
                    .getSelectedValueAsString())).build();
        }
        // Reached only by a FilterType constant that has no case above.
        throw new IllegalStateException("Unknown filter type: " + filterType);
    }

    private void setFilterValueBox() {
        FilterType filterType = FilterType.valueOf(filterTypeListBox.getSelectedValueAsString());
        switch (filterType) {
        case IP_ADDRESS:
            // Setting a widget on the same cell replaces the editor that was there before.
            grid.setWidget(0, filterValueColumn, ipAddressBox);
            break;
        case NETWORK:
            grid.setWidget(0, filterValueColumn, networkTextBox);
            break;
        case CLIENT_TYPE:
            grid.setWidget(0, filterValueColumn, clientTypeListBox);
            break;
        }
    }

    @Override
    protected Widget createValueWidget() {
        // Layout is one row: column 0 is the filter-type list box and column filterValueColumn is
        // the editor for the chosen type.
        grid = new FlexTableExtended();
        grid.setCellPadding(0);
        grid.setCellSpacing(0);
        grid.setCellPaddingRightPx(PADDING);

        filterTypeListBox = new ListBoxExtended();
        filterTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        filterTypeListBox.getElement().getStyle().setWidth(LISTBOX_WIDTH, Style.Unit.PX);
        // Items follow the enum's declaration order, with Tools supplying the display text and the
        // constant name as the value.
        for (FilterType filterType : FilterType.values()) {
            filterTypeListBox.addItem(Tools.convertClientFilterToHR(filterType), filterType.name());
        }
        filterTypeListBox.addChangeHandler(new ChangeHandler() {

            @Override
            public void onChange(ChangeEvent event) {
                setFilterValueBox();
            }
        });
        grid.setWidget(0, 0, filterTypeListBox);
        filterValueColumn = 1;

        // The IP editor is built with the flag true and the network editor without it; both get
        // the same 323 px address width.
        ipAddressBox = new NetworkTextboxInCIDR(true);
        ipAddressBox.setAddressBoxWidthPx(ADDRESS_BOX_WIDTH_PX);
        networkTextBox = new NetworkTextboxInCIDR();
        networkTextBox.setAddressBoxWidthPx(ADDRESS_BOX_WIDTH_PX);

        clientTypeListBox = new ListBoxExtended();
        clientTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        clientTypeListBox.getElement().getStyle().setWidth(CLIENT_TYPE_LISTBOX_WIDTH, Style.Unit.PX);
        for (ClientType clientType : ClientType.values()) {
            clientTypeListBox.addItem(Tools.convertClientScopeClientTypeToHR(clientType),
                    clientType.name());
        }
        // This runs only after all three editors exist, because setFilterValueBox may place any of
        // them.
        setFilterValueBox();
        return grid;
    }
}
