/*
 * Builds a GWT panel for editing a NetworkConfig: two lists of network entries (service and
 * client), a list of RDMA network pairs, and three numeric RDMA QoS fields. setData stores the
 * config as the baseline, fills one NetworkScopeContainer per list, and fills the text boxes. Add
 * buttons, removal observers and setData share one explaining message per list, showing it only
 * while that list is empty. isValid checks every entry widget and then the numeric ranges, writing
 * the first error into the shared warningLabel. hasChanges compares the current widgets and text
 * boxes against the stored baseline.
 */
package com.peldavik.ui.webconsole.client.ui.config.network;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.HasDefaults;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable.Header;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryButton;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.SeverityMessage;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.SeverityMessage.Level;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextBoxWithFocus;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.shared.configs.NetworkConfig;
import com.peldavik.ui.webconsole.shared.configs.NetworkPair;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The panel implements HasDefaults, and setDefaults is also called at the end of the constructor,
 * so a fresh instance starts with empty lists and all three QoS boxes set to "0".
 */
public class GeneralNetworkConfigTable extends Composite implements HasDefaults {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Preferred Service Backend Networks")
        @Description("Heading")
        String serviceNetworks();

        @DefaultMessage("The service networks configuration determines which network interfaces will be preferred to communicate among"
                + " services. If empty, all service network interfaces may be used for communication.")
        @Description("Notice")
        String serviceNetworksNote();

        /**
         * Messages texts follow MessageFormat quoting, so the doubled apostrophe renders as a
         * single one. The <br> is real markup, because the constructor inserts this text through
         * appendHtmlConstant.
         */
        @DefaultMessage("No preferred service networks are configured; all network interfaces will be used for communication.<br>"
                + " We recommend to configure at least one service network if your services don''t use certificates.")
        @Description("Label when no networks are configured.")
        String noServiceNetworks();

        @DefaultMessage("Add service backend network")
        @Description("Text for the add network button")
        String addServiceNetwork();

        @DefaultMessage("Changing service backend networks requires a restart of all services.")
        @Description("Warning")
        String presaveWarningServices();

        @DefaultMessage("Preferred Service Frontend Networks")
        @Description("Heading")
        String clientNetworks();

        @DefaultMessage("The service frontend networks configuration determines which service-side network interfaces clients may use"
                + " to address services. Use the tenant network configuration,"
                + " certificates or access keys to restrict client access.")
        @Description("Notice")
        String clientNetworksNote();

        @DefaultMessage("No service frontend networks configured. Clients may use all service network interfaces.")
        @Description("Label when no client configured")
        String noClientNetworks();

        @DefaultMessage("Add service frontend network")
        @Description("Label")
        String addClientNetwork();

        @DefaultMessage("Changing service frontend networks may take up to 48 hours to propagate. Restart clients if you want changes to"
                + " become effective immediatly.")
        @Description("Warning")
        String presaveWarningClients();

        @DefaultMessage("RDMA Networks")
        @Description("Heading")
        String rdmaNetworks();

        @DefaultMessage("The RDMA networks configuration determines between which interfaces RDMA communication is enabled. Connections that"
                + " are not between the listed networks will use regular TCP.")
        @Description("Notice")
        String rdmaNetworksNote();

        /**
         * This HTML version is kept in noRdmaInfoHtml and swapped back in whenever the RDMA list
         * becomes empty.
         */
        @DefaultMessage("No RDMA communication configured. To use RDMA add the network pairs which should communicate<br>"
                + " using RDMA with each other.")
        @Description("Comment")
        String noRdmaNetworks();

        @DefaultMessage("Add RDMA enabled pair")
        @Description("Button")
        String addRdmaNetwork();

        /**
         * Shown in place of the no-RDMA notice as soon as the RDMA list holds at least one pair,
         * whether the pair was added by the button or by setData.
         */
        @DefaultMessage("All communication uses RDMA")
        @Description("Comment")
        String hasRdmaNetwork();

        @DefaultMessage("InfiniBand Traffic Class")
        @Description("Comment")
        String rdmaTrafficClass();

        @DefaultMessage("When using InfiniBand, this field is used to specify the type of service in the Global Route Header (GRH).<br>")
        @Description("Notice")
        String rdmaTrafficClassNotice();

        @DefaultMessage("InfiniBand Service Level")
        @Description("Comment")
        String rdmaServiceLevel();

        @DefaultMessage("When using InfiniBand, this field is used to specify the type of service in the Local Route Header (LRH).<br>")
        @Description("Notice")
        String rdmaServiceLevelNotice();

        @DefaultMessage("RoCE DSCP")
        @Description("Comment")
        String roceDscp();

        @DefaultMessage("When using RoCE, this value is used in the DSCP field to mark RoCE packets.")
        @Description("Notice")
        String roceDscpNotice();

        @DefaultMessage("Changing RDMA networks may take up to 48 hours to propagate. Restart clients and services if you want changes to become"
                + " effective immediately.")
        @Description("Message")
        String preSaveInfoRdma();

        /**
         * These three error texts correspond to the range checks in isValid: traffic class 0..255,
         * service level 0..15 and DSCP 0..63, all inclusive.
         */
        @DefaultMessage("Infiniband traffic class must be a number between 0 and 255")
        @Description("Error message")
        String rdmaTrafficNumberError();

        @DefaultMessage("Infiniband service level must be a number between 0 and 15")
        @Description("Error message")
        String rdmaServiceNumberError();

        @DefaultMessage("RoCE DSCP must be a number between 0 and 63")
        @Description("Error message")
        String roceDscpNumberError();
    }

    /**
     * A single static instance serves every table, because the generated messages hold no
     * per-widget state.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Shown only while the service list is empty. It is hidden by the add button and by setData
     * when entries exist.
     */
    private HTML explainingMessageServices;
    private HTML explainingMessageClients;
    private AddScopeEntryButton addServiceNetworkLabel;
    /**
     * Each container is created with a single ScopeKey.NETWORK cell, and every lookup in this
     * class uses that key.
     */
    private NetworkScopeContainer serviceNetworkScopesContainer;
    private NetworkScopeContainer clientNetworkScopesContainer;
    private AddScopeEntryButton addClientNetworkLabel;
    /**
     * The single error output for isValid. It is cleared by setDefaults, by setData and at the
     * start of each isValid call.
     */
    private Label warningLabel;
    private NetworkScopeContainer rdmaScopesContainer;
    private TextBoxWithFocus rdmaTrafficClassTextBox;
    private TextBoxWithFocus rdmaServiceLevelTextBox;
    private TextBoxWithFocus roceDscpTextBox;
    /**
     * Kept as a field so the RDMA message can switch back to it after its content was replaced
     * with the has-RDMA text.
     */
    private SafeHtml noRdmaInfoHtml;
    private HTML explainingRdmaMessage;
    private AddScopeEntryButton addRdmaLabel;
    /**
     * Baseline from the last setData call, read by hasChanges. Null means no config was loaded,
     * and hasChanges then compares against the defaults.
     */
    private NetworkConfig data;

    /**
     * Sections are added top to bottom: service networks, client networks, RDMA pairs, the three
     * QoS fields, the RDMA warning, then the error label. initWidget must come before setDefaults
     * finishes the setup, and every field setDefaults touches is assigned before it runs.
     */
    public GeneralNetworkConfigTable() {
        FlowPanel configPanel = new FlowPanel();

        FlowPanel configContentPanel = new FlowPanel();
        configContentPanel.addStyleName(APPStyle.getCss().configBox());
        configPanel.add(configContentPanel);

        /*
         * Service networks
         */
        ConfigTable serviceNetworksTable =
                new ConfigTable(MESSAGES.serviceNetworks(), MESSAGES.serviceNetworksNote(), Header.H1, false);
        configContentPanel.add(serviceNetworksTable);

        // The message text is appended as an HTML constant next to the warning icon, so markup
        // inside the text renders instead of being escaped.
        explainingMessageServices = new HTML(new SafeHtmlBuilder().appendHtmlConstant("<table><tr><td valign='top'>")
                .append(SharedIcons.WARNING_SQUARE_ICON).appendHtmlConstant("</td>")
                .appendHtmlConstant("<td valign='top'>" + MESSAGES.noServiceNetworks() + "</td></tr></table>").toSafeHtml());
        explainingMessageServices.addStyleName(APPStyle.getCss().label14_16_R());
        // Height is fixed to the pixel value of marginBetweenConfigEntryColumns, so the notice
        // takes a constant height.
        explainingMessageServices.getElement().getStyle().setHeight(APPStyle.getCss().marginBetweenConfigEntryColumns(), Unit.PX);
        // Hidden at first; setData or removing the last entry makes it visible.
        explainingMessageServices.setVisible(false);
        serviceNetworksTable.addRow(explainingMessageServices);

        serviceNetworkScopesContainer = new NetworkScopeContainer();
        serviceNetworkScopesContainer.addScopeCell(ScopeKey.NETWORK);
        // Fires after an entry is removed from the container. When the NETWORK cell is left with
        // no entries, the empty-list message returns. Only the NETWORK cell exists in this
        // container, so any other key ends in an IllegalStateException.
        serviceNetworkScopesContainer.addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<ScopeKey, RemovableScopeWidget>>() {
            @Override
            public void update(EnumKeyAndValue<ScopeKey, RemovableScopeWidget> obj) {
                switch (obj.getKey()) {
                case NETWORK:
                    final List<RemovableScopeWidget> entries = serviceNetworkScopesContainer.getCellEntries(ScopeKey.NETWORK);
                    if (entries.size() == 0) {
                        explainingMessageServices.setVisible(true);
                    }
                    break;
                default:
                    throw new IllegalStateException("Unknown scope key: " + obj.getKey());
                }
            }
        });
        serviceNetworksTable.addRow(serviceNetworkScopesContainer);

        addServiceNetworkLabel = new AddScopeEntryButton(MESSAGES.addServiceNetwork()) {
            @Override
            protected void processClick() {
                // A null element gives an empty, editable entry. The flash style marks the newly
                // added row.
                NetworkScopeEntryWidget entryWidget = GeneralNetworkConfigTable.createNetworkScopeEntryWidget(null, false);
                entryWidget.setStyleName(APPStyle.getCss().formBoxEntryFlash(), true);

                serviceNetworkScopesContainer.addScopeCellEntry(ScopeKey.NETWORK, entryWidget);

                // The list now holds at least one entry, so the empty-list notice is hidden again.
                explainingMessageServices.setVisible(false);
            }
        };
        addServiceNetworkLabel.addStyleName(APPStyle.getCss().primaryButtonSmall());
        serviceNetworksTable.addRow(addServiceNetworkLabel);

        // The restart warning is always shown under the service section, whatever the list
        // contents.
        SeverityMessage serviceWarning = new SeverityMessage(MESSAGES.presaveWarningServices(), Level.WARNING);
        serviceWarning.addStyleName(APPStyle.getCss().configPreSaveInfoBox());
        serviceNetworksTable.addRow(serviceWarning);

        /*
         * Client networks
         */
        ConfigTable clientNetworksTable =
                new ConfigTable(MESSAGES.clientNetworks(), MESSAGES.clientNetworksNote(), Header.H1, false);
        // Top margin separates this section from the service section above it.
        clientNetworksTable.getElement().getStyle().setMarginTop(APPStyle.getCss().marginSize7(), Unit.PX);
        configContentPanel.add(clientNetworksTable);

        // Built like the service notice, but with the info icon in place of the warning icon.
        explainingMessageClients = new HTML(new SafeHtmlBuilder().appendHtmlConstant("<table><tr><td valign='top'>")
                .append(SharedIcons.INFO_SQUARE_ICON).appendHtmlConstant("</td>")
                .appendHtmlConstant("<td valign='top'>" + MESSAGES.noClientNetworks() + "</td></tr></table>").toSafeHtml());
        explainingMessageClients.addStyleName(APPStyle.getCss().label14_16_R());
        explainingMessageClients.getElement().getStyle().setHeight(APPStyle.getCss().marginBetweenConfigEntryColumns(), Unit.PX);
        explainingMessageClients.setVisible(false);
        clientNetworksTable.addRow(explainingMessageClients);

        clientNetworkScopesContainer = new NetworkScopeContainer();
        clientNetworkScopesContainer.addScopeCell(ScopeKey.NETWORK);
        // Mirrors the service observer: removing the last client entry shows the client notice,
        // and any key other than NETWORK throws.
        clientNetworkScopesContainer.addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<ScopeKey, RemovableScopeWidget>>() {
            @Override
            public void update(EnumKeyAndValue<ScopeKey, RemovableScopeWidget> obj) {
                switch (obj.getKey()) {
                case NETWORK:
                    final List<RemovableScopeWidget> entries = clientNetworkScopesContainer.getCellEntries(ScopeKey.NETWORK);
                    if (entries.size() == 0) {
                        explainingMessageClients.setVisible(true);
                    }
                    break;
                default:
                    throw new IllegalStateException("Unknown scope key: " + obj.getKey());
                }
            }
        });
        clientNetworksTable.addRow(clientNetworkScopesContainer);

        addClientNetworkLabel = new AddScopeEntryButton(MESSAGES.addClientNetwork()) {
            @Override
            protected void processClick() {
                // Same as the service add button: an empty editable entry with the flash style,
                // added to the NETWORK cell.
                NetworkScopeEntryWidget entryWidget = GeneralNetworkConfigTable.createNetworkScopeEntryWidget(null, false);
                entryWidget.setStyleName(APPStyle.getCss().formBoxEntryFlash(), true);

                clientNetworkScopesContainer.addScopeCellEntry(ScopeKey.NETWORK, entryWidget);

                explainingMessageClients.setVisible(false);
            }
        };
        addClientNetworkLabel.addStyleName(APPStyle.getCss().primaryButtonSmall());
        clientNetworksTable.addRow(addClientNetworkLabel);

        SeverityMessage clientWarning = new SeverityMessage(MESSAGES.presaveWarningClients(), Level.WARNING);
        clientWarning.addStyleName(APPStyle.getCss().configPreSaveInfoBox());
        clientNetworksTable.addRow(clientWarning);

        /*
         * RDMA networks
         */

        ConfigTable rdmaNetworksTable =
                new ConfigTable(MESSAGES.rdmaNetworks(), MESSAGES.rdmaNetworksNote(), Header.H1, false);
        rdmaNetworksTable.getElement().getStyle().setMarginTop(APPStyle.getCss().marginSize7(), Unit.PX);
        configContentPanel.add(rdmaNetworksTable);

        // Unlike the other two notices, the RDMA notice stays visible. Only its content is
        // swapped, between this prebuilt HTML and the has-RDMA message.
        noRdmaInfoHtml = new SafeHtmlBuilder().appendHtmlConstant("<table><tr><td valign='top'>")
                .append(SharedIcons.INFO_SQUARE_ICON).appendHtmlConstant("</td>")
                .appendHtmlConstant("<td valign='top'>" + MESSAGES.noRdmaNetworks() + "</td></tr></table>").toSafeHtml();

        explainingRdmaMessage = new HTML();
        explainingRdmaMessage.addStyleName(APPStyle.getCss().label14_16_R());
        explainingRdmaMessage.getElement().getStyle().setHeight(APPStyle.getCss().marginBetweenConfigEntryColumns(), Unit.PX);
        // The extra 40px top margin is applied only to the RDMA notice.
        explainingRdmaMessage.getElement().getStyle().setMarginTop(40, Unit.PX);
        explainingRdmaMessage.setHTML(noRdmaInfoHtml);
        rdmaNetworksTable.addRow(explainingRdmaMessage);

        rdmaScopesContainer = new NetworkScopeContainer();
        rdmaScopesContainer.addScopeCell(ScopeKey.NETWORK);
        // Removing the last RDMA pair restores the no-RDMA notice. As in the other observers, a
        // key other than NETWORK throws.
        rdmaScopesContainer.addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<ScopeKey, RemovableScopeWidget>>() {
            @Override
            public void update(EnumKeyAndValue<ScopeKey, RemovableScopeWidget> obj) {
                switch (obj.getKey()) {
                case NETWORK:
                    final List<RemovableScopeWidget> entries = rdmaScopesContainer.getCellEntries(ScopeKey.NETWORK);
                    if (entries.size() == 0) {
                        explainingRdmaMessage.setHTML(noRdmaInfoHtml);
                    }
                    break;
                default:
                    throw new IllegalStateException("Unknown scope key: " + obj.getKey());
                }
            }
        });
        rdmaNetworksTable.addRow(rdmaScopesContainer);

        addRdmaLabel = new AddScopeEntryButton(MESSAGES.addRdmaNetwork()) {
            @Override
            protected void processClick() {
                // A null pair yields an empty, editable pair editor.
                final NetworkPairScopeEntryWidget entryWidget = createRdmaScopeEntryWidget(null, false);
                entryWidget.setStyleName(APPStyle.getCss().formBoxEntryFlash(), true);

                rdmaScopesContainer.addScopeCellEntry(ScopeKey.NETWORK, entryWidget);

                // setHTML with a String replaces the notice, so it now reads that all
                // communication uses RDMA.
                explainingRdmaMessage.setHTML(MESSAGES.hasRdmaNetwork());
            }
        };
        addRdmaLabel.addStyleName(APPStyle.getCss().primaryButtonSmall());
        rdmaNetworksTable.addRow(addRdmaLabel);

        // The QoS fields use the two-argument ConfigTable constructor and sit directly in the
        // content panel, not inside the RDMA table.
        ConfigTable rdmaTrafficClass = new ConfigTable(MESSAGES.rdmaTrafficClass(), MESSAGES.rdmaTrafficClassNotice());
        rdmaTrafficClass.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        configContentPanel.add(rdmaTrafficClass);

        // The box holds free text. Numbers are parsed only by the getters, by isValid and by
        // hasChanges.
        rdmaTrafficClassTextBox = new TextBoxWithFocus();
        rdmaTrafficClassTextBox.addStyleName(APPStyle.getCss().inputField());
        // The 60px width is enough for the short numbers the three fields accept, up to 255.
        rdmaTrafficClassTextBox.getElement().getStyle().setWidth(60, Unit.PX);
        rdmaTrafficClass.addRow(rdmaTrafficClassTextBox);

        ConfigTable rdmaServiceLevel = new ConfigTable(MESSAGES.rdmaServiceLevel(), MESSAGES.rdmaServiceLevelNotice());
        rdmaServiceLevel.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        configContentPanel.add(rdmaServiceLevel);

        rdmaServiceLevelTextBox = new TextBoxWithFocus();
        rdmaServiceLevelTextBox.addStyleName(APPStyle.getCss().inputField());
        rdmaServiceLevelTextBox.getElement().getStyle().setWidth(60, Unit.PX);
        rdmaServiceLevel.addRow(rdmaServiceLevelTextBox);

        ConfigTable roceDscp = new ConfigTable(MESSAGES.roceDscp(), MESSAGES.roceDscpNotice());
        roceDscp.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        configContentPanel.add(roceDscp);

        roceDscpTextBox = new TextBoxWithFocus();
        roceDscpTextBox.addStyleName(APPStyle.getCss().inputField());
        roceDscpTextBox.getElement().getStyle().setWidth(60, Unit.PX);
        roceDscp.addRow(roceDscpTextBox);

        SeverityMessage rdmaWarning = new SeverityMessage(MESSAGES.preSaveInfoRdma(), Level.WARNING);
        rdmaWarning.addStyleName(APPStyle.getCss().configPreSaveInfoBox());
        // This warning is added to the content panel rather than the RDMA table, so it appears
        // below the QoS fields.
        configContentPanel.add(rdmaWarning);

        // Styled as an error label. It stays empty until isValid finds a problem.
        warningLabel = new Label();
        warningLabel.addStyleName(APPStyle.getCss().label14_21_R_g());
        warningLabel.addStyleName(APPStyle.getCss().labelError());
        warningLabel.getElement().getStyle().setPaddingTop(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        configContentPanel.add(warningLabel);

        initWidget(configPanel);
        // Runs after initWidget so the new panel starts in the default state.
        setDefaults();
    }

    @Override
    public void setDefaults() {
        explainingMessageServices.setVisible(false);
        serviceNetworkScopesContainer.clearScopeCells();
        explainingMessageClients.setVisible(false);
        clientNetworkScopesContainer.clearScopeCells();
        rdmaScopesContainer.clearScopeCells();
        rdmaTrafficClassTextBox.setValue("0");
        rdmaServiceLevelTextBox.setValue("0");
        roceDscpTextBox.setValue("0");
        warningLabel.setText("");
    }

    /**
     * data is stored before any early return, so even a null config becomes the baseline for
     * hasChanges. readOnly hides the three add buttons and disables the QoS boxes; entry widgets
     * get the same flag through the factory methods.
     */
    public void setData(NetworkConfig data, boolean readOnly) {
        this.data = data;
        warningLabel.setText("");
        addServiceNetworkLabel.setVisible(!readOnly);
        addClientNetworkLabel.setVisible(!readOnly);
        rdmaTrafficClassTextBox.setEnabled(!readOnly);
        rdmaServiceLevelTextBox.setEnabled(!readOnly);
        roceDscpTextBox.setEnabled(!readOnly);
        addRdmaLabel.setVisible(!readOnly);

        // With no config, only the three lists are cleared. The notices and QoS boxes keep
        // whatever they showed before.
        if (data == null) {
            serviceNetworkScopesContainer.clearScopeCells();
            clientNetworkScopesContainer.clearScopeCells();
            rdmaScopesContainer.clearScopeCells();
            return;
        }

        // A null list and an empty list both take the else branch, which shows the empty-list
        // notice.
        if (data.getEnabledServiceNetworks() != null && !data.getEnabledServiceNetworks().isEmpty()) {
            // Fixate the height while modifying the container to reduce parent layout changes.
            int height = serviceNetworkScopesContainer.getOffsetHeight();
            // The container's current height, for example 120px, is pinned while every entry is
            // removed and rebuilt. The parent then does not shrink and regrow, and the pin is
            // released once the rebuild is done.
            serviceNetworkScopesContainer.getElement().getStyle().setHeight(height, Unit.PX);

            serviceNetworkScopesContainer.clearScopeCells();
            explainingMessageServices.setVisible(false);
            for (String scope : data.getEnabledServiceNetworks()) {
                // Each CIDR string becomes one entry, in list order. A value that appears twice
                // gets two entries.
                serviceNetworkScopesContainer.addScopeCellEntry(ScopeKey.NETWORK,
                        createNetworkScopeEntryWidget(new NetworkConfigElement(scope), readOnly));
            }

            // Release the fixated height.
            serviceNetworkScopesContainer.getElement().getStyle().clearHeight();
        } else {
            // The container for the scopes is empty, instead display the explaining message.
            explainingMessageServices.setVisible(true);
            serviceNetworkScopesContainer.clearScopeCells();
        }

        if (data.getEnabledClientNetworks() != null && !data.getEnabledClientNetworks().isEmpty()) {
            // Fixate the height while modifying the container to reduce parent layout changes.
            int height = clientNetworkScopesContainer.getOffsetHeight();
            clientNetworkScopesContainer.getElement().getStyle().setHeight(height, Unit.PX);

            clientNetworkScopesContainer.clearScopeCells();
            explainingMessageClients.setVisible(false);
            // Same rebuild as the service list, with the container height pinned and then
            // released.
            for (String scope : data.getEnabledClientNetworks()) {
                clientNetworkScopesContainer.addScopeCellEntry(ScopeKey.NETWORK,
                        createNetworkScopeEntryWidget(new NetworkConfigElement(scope), readOnly));
            }

            // Release the fixated height.
            clientNetworkScopesContainer.getElement().getStyle().clearHeight();
        } else {
            // The container for the scopes is empty, instead display the explaining message.
            explainingMessageClients.setVisible(true);
            clientNetworkScopesContainer.clearScopeCells();
        }

        // RDMA pairs are rebuilt the same way. Here the notice content switches to the has-RDMA
        // text, where the other lists hide their notice.
        if (data.getRdmaNetworkPairs() != null && !data.getRdmaNetworkPairs().isEmpty()) {
            // Fixate the height while modifying the container to reduce parent layout changes.
            int height = rdmaScopesContainer.getOffsetHeight();
            rdmaScopesContainer.getElement().getStyle().setHeight(height, Unit.PX);

            rdmaScopesContainer.clearScopeCells();
            explainingRdmaMessage.setHTML(MESSAGES.hasRdmaNetwork());
            for (NetworkPair pair : data.getRdmaNetworkPairs()) {
                // Each NetworkPair goes to its own pair editor, in list order.
                rdmaScopesContainer.addScopeCellEntry(ScopeKey.NETWORK, createRdmaScopeEntryWidget(pair, readOnly));
            }

            // Release the fixated height.
            rdmaScopesContainer.getElement().getStyle().clearHeight();
        } else {
            // No pairs, so the notice shows the no-RDMA HTML again.
            explainingRdmaMessage.setHTML(noRdmaInfoHtml);
            rdmaScopesContainer.clearScopeCells();
        }

        // Missing QoS settings are shown as "0" in all three boxes, matching the zeros that
        // hasChanges assumes for a null QoS object.
        if (data.getQosSettings() != null) {
            rdmaTrafficClassTextBox.setValue(Integer.toString(data.getQosSettings().getIbTrafficClass()));
            rdmaServiceLevelTextBox.setValue(Integer.toString(data.getQosSettings().getIbServiceLevel()));
            roceDscpTextBox.setValue(Integer.toString(data.getQosSettings().getRoceDscp()));
        } else {
            rdmaTrafficClassTextBox.setValue("0");
            rdmaServiceLevelTextBox.setValue("0");
            roceDscpTextBox.setValue("0");
        }
    }

    /**
     * The three getters return the entries of each container's NETWORK cell. Entries created by
     * this class are NetworkScopeEntryWidget for the two network lists and
     * NetworkPairScopeEntryWidget for RDMA, which is what the casts in isValid and hasChanges rely
     * on.
     */
    public List<RemovableScopeWidget> getPredefinedServiceNetworkWidgets() {
        return serviceNetworkScopesContainer.getCellEntries(ScopeKey.NETWORK);
    }

    public List<RemovableScopeWidget> getPredefinedClientNetworkWidgets() {
        return clientNetworkScopesContainer.getCellEntries(ScopeKey.NETWORK);
    }

    public List<RemovableScopeWidget> getRdmaNetworkWidgets() {
        return rdmaScopesContainer.getCellEntries(ScopeKey.NETWORK);
    }

    /**
     * Integer.parseInt does not trim, so both "" and " 5" throw and give 0 here. Parsable values
     * outside 0..255, such as 300, are returned unchanged; only isValid enforces the range.
     */
    public int getRdmaTrafficClass() {
        try {
            return Integer.parseInt(rdmaTrafficClassTextBox.getValue());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Same parsing rule as getRdmaTrafficClass: any text that does not parse becomes 0.
     */
    public int getRdmaServiceLevel() {
        try {
            return Integer.parseInt(rdmaServiceLevelTextBox.getValue());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Same parsing rule: unparsable text yields 0, and range checks are left to isValid.
     */
    public int getRoceDscp() {
        try {
            return Integer.parseInt(roceDscpTextBox.getValue());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Checks run in a fixed order: service entries, client entries, RDMA pairs, then traffic
     * class, service level and DSCP. The first failure sets its message and returns false, so only
     * one error shows at a time.
     */
    public boolean isValid() {
        warningLabel.setText("");

        for (RemovableScopeWidget w : getPredefinedServiceNetworkWidgets()) {
            // The cast assumes every service entry came from createNetworkScopeEntryWidget.
            final NetworkScopeEntryWidget networkWidget = (NetworkScopeEntryWidget) w;
            final ValidationResult result = networkWidget.validateAndGetMessage();
            if (!result.isValid()) {
                warningLabel.setText(result.getInvalidMessage());
                return false;
            }
        }
        for (RemovableScopeWidget w : getPredefinedClientNetworkWidgets()) {
            final NetworkScopeEntryWidget networkWidget = (NetworkScopeEntryWidget) w;
            final ValidationResult result = networkWidget.validateAndGetMessage();
            if (!result.isValid()) {
                warningLabel.setText(result.getInvalidMessage());
                return false;
            }
        }
        for (RemovableScopeWidget w : getRdmaNetworkWidgets()) {
            // RDMA entries are pair editors, so they are cast to NetworkPairScopeEntryWidget.
            final NetworkPairScopeEntryWidget networkWidget = (NetworkPairScopeEntryWidget) w;
            final ValidationResult result = networkWidget.validateAndGetMessage();
            if (!result.isValid()) {
                warningLabel.setText(result.getInvalidMessage());
                return false;
            }
        }

        // Text that does not parse, such as "" or "abc", gets the same range message as an
        // out-of-range number. Focus moves to the box at fault.
        int trafficClass;
        try {
            trafficClass = Integer.parseInt(rdmaTrafficClassTextBox.getValue());
        } catch (NumberFormatException e) {
            warningLabel.setText(MESSAGES.rdmaTrafficNumberError());
            rdmaTrafficClassTextBox.setFocus(true);
            return false;
        }
        // Bounds are inclusive: 0 and 255 pass, while -1 and 256 fail.
        if (trafficClass < 0 || trafficClass > 255) {
            warningLabel.setText(MESSAGES.rdmaTrafficNumberError());
            rdmaTrafficClassTextBox.setFocus(true);
            return false;
        }

        int serviceLevel;
        try {
            serviceLevel = Integer.parseInt(rdmaServiceLevelTextBox.getValue());
        } catch (NumberFormatException e) {
            warningLabel.setText(MESSAGES.rdmaServiceNumberError());
            rdmaServiceLevelTextBox.setFocus(true);
            return false;
        }

        // Service level accepts 0 through 15. For example, 16 fails and focus moves to the
        // service-level box.
        if (serviceLevel < 0 || serviceLevel > 15) {
            warningLabel.setText(MESSAGES.rdmaServiceNumberError());
            rdmaServiceLevelTextBox.setFocus(true);
            return false;
        }

        int dscp;
        try {
            dscp = Integer.parseInt(roceDscpTextBox.getValue());
        } catch (NumberFormatException e) {
            warningLabel.setText(MESSAGES.roceDscpNumberError());
            roceDscpTextBox.setFocus(true);
            return false;
        }

        // DSCP accepts 0 through 63, a 6-bit range. For example, 64 fails.
        if (dscp < 0 || dscp > 63) {
            warningLabel.setText(MESSAGES.roceDscpNumberError());
            roceDscpTextBox.setFocus(true);
            return false;
        }

        return true;
    }

    /**
     * Compares the editor contents with the baseline from setData and returns true at the first
     * difference found.
     */
    public boolean hasChanges() {
        if (data == null) {
            // With no baseline, any entry counts as a change. A QoS box counts only if its text is
            // not exactly "0", so text such as "00" or "" counts as a change here because the
            // strings are compared.
            return !getPredefinedServiceNetworkWidgets().isEmpty()
                    || !getPredefinedClientNetworkWidgets().isEmpty()
                    || !getRdmaNetworkWidgets().isEmpty()
                    || !rdmaTrafficClassTextBox.getValue().equals("0")
                    || !rdmaServiceLevelTextBox.getValue().equals("0")
                    || !roceDscpTextBox.getValue().equals("0");
        }

        // The comparison ignores order and duplicates. Each widget's CIDR must be in the baseline
        // set, and the distinct counts must match. For baseline [a, b], widgets [a, a] give an
        // actual size of 1 against 2, which is a change. Widgets [b, a, a] give no change.
        if (data.getEnabledServiceNetworks() != null && !data.getEnabledServiceNetworks().isEmpty()) {
            final Set<String> entries = new HashSet<>(data.getEnabledServiceNetworks());
            final Set<String> actual = new HashSet<>();
            for (RemovableScopeWidget w : getPredefinedServiceNetworkWidgets()) {
                String networkCIDR = ((NetworkScopeEntryWidget) w).getNetworkInCIDR();
                if (!entries.contains(networkCIDR)) {
                    return true;
                }
                actual.add(networkCIDR);
            }
            if (entries.size() != actual.size()) {
                return true;
            }
        } else if (!getPredefinedServiceNetworkWidgets().isEmpty()) {
            return true;
        }

        // Same set comparison as for the service networks.
        if (data.getEnabledClientNetworks() != null && !data.getEnabledClientNetworks().isEmpty()) {
            final Set<String> entries = new HashSet<>(data.getEnabledClientNetworks());
            final Set<String> actual = new HashSet<>();
            for (RemovableScopeWidget w : getPredefinedClientNetworkWidgets()) {
                String networkCIDR = ((NetworkScopeEntryWidget) w).getNetworkInCIDR();
                if (!entries.contains(networkCIDR)) {
                    return true;
                }
                actual.add(networkCIDR);
            }
            if (entries.size() != actual.size()) {
                return true;
            }
        } else if (!getPredefinedClientNetworkWidgets().isEmpty()) {
            return true;
        }

        // RDMA pairs are compared by the hashCode values of NetworkPair. The baseline pairs and
        // the pairs read back from each editor through getNetworkPair go into two sets of
        // integers.
        if (data.getRdmaNetworkPairs() != null && !data.getRdmaNetworkPairs().isEmpty()) {
            final Set<Integer> entries = new HashSet<>();
            for (NetworkPair pair : data.getRdmaNetworkPairs()) {
                entries.add(pair.hashCode());
            }

            final Set<Integer> actual = new HashSet<>();
            for (RemovableScopeWidget w : getRdmaNetworkWidgets()) {
                final int pairHashCode = ((NetworkPairScopeEntryWidget) w).getNetworkPair().hashCode();
                if (!entries.contains(pairHashCode)) {
                    return true;
                }
                actual.add(pairHashCode);
            }

            // Equal distinct counts, with every actual value found in the baseline, means the same
            // set of pairs.
            if (entries.size() != actual.size()) {
                return true;
            }
        } else if (!getRdmaNetworkWidgets().isEmpty()) {
            return true;
        }

        // With no QoS settings in the baseline, the parsed box values are compared with 0. Because
        // the getters map unparsable text to 0, text like "abc" counts as unchanged here.
        if (data.getQosSettings() == null) {
            if (getRdmaTrafficClass() != 0) {
                return true;
            }
            if (getRdmaServiceLevel() != 0) {
                return true;
            }
            if (getRoceDscp() != 0) {
                return true;
            }
        } else {
            // Otherwise each parsed box value is compared with the stored QoS value, field by
            // field.
            if (data.getQosSettings().getIbTrafficClass() != getRdmaTrafficClass()) {
                return true;
            }
            if (data.getQosSettings().getIbServiceLevel() != getRdmaServiceLevel()) {
                return true;
            }
            if (data.getQosSettings().getRoceDscp() != getRoceDscp()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Static, so both setData and the anonymous add buttons can use it. readOnly is applied before
     * the data is set, and a null element gives an empty entry.
     */
    private static NetworkScopeEntryWidget createNetworkScopeEntryWidget(NetworkConfigElement element, boolean readOnly) {
        final NetworkScopeEntryWidget networkWidget = new NetworkScopeEntryWidget();
        networkWidget.setReadOnly(readOnly);
        networkWidget.setData(element);
        return networkWidget;
    }

    /**
     * The pair counterpart of createNetworkScopeEntryWidget. A null pair gives an empty editor for
     * the RDMA add button.
     */
    private static NetworkPairScopeEntryWidget createRdmaScopeEntryWidget(NetworkPair pair, boolean readOnly) {
        final NetworkPairScopeEntryWidget networkWidget = new NetworkPairScopeEntryWidget();
        networkWidget.setReadOnly(readOnly);
        networkWidget.setData(pair);
        return networkWidget;
    }
}
