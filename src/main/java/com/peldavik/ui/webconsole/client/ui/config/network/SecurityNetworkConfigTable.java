/*
 * Builds a two-section GWT form for a network configuration: a list of trusted service networks
 * (CIDR strings) and a list of encrypted network pairs. The constructor lays out each section as a
 * ConfigTable holding an explanatory message, a NetworkScopeContainer with a single NETWORK cell,
 * an add button and a pre-save warning, then resets everything via setDefaults. setData fills both
 * containers from a NetworkConfig and keeps it as the baseline that hasChanges compares the
 * current entries against. isValid checks entries in order and writes the first failure into one
 * shared warning label. Add buttons and remove observers keep each section's explanatory message
 * in step with whether its container is empty.
 */
package com.peldavik.ui.webconsole.client.ui.config.network;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.HasDefaults;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryButton;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.SeverityMessage;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.shared.configs.NetworkConfig;
import com.peldavik.ui.webconsole.shared.configs.NetworkPair;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SecurityNetworkConfigTable extends Composite implements
    HasDefaults {

  private final static WidgetMessages MESSAGES = GWT
      .create(WidgetMessages.class);

  private UserPrivileges userPrivileges;

  private HTML explainingMessageTrustedServices;
  private HTML explainingEncryptionMessage;
  /**
   * Built once in the constructor and reused by the remove observer and setData to put the
   * no-encryption text back whenever the encrypted list becomes empty.
   */
  private SafeHtml noEncryptionInfoHtml;

  private AddScopeEntryButton addTrustedServiceNetworkLabel;
  private AddScopeEntryButton addNetworkEncryptionLabel;

  private NetworkScopeContainer trustedServiceNetworkScopesContainer;
  private NetworkScopeContainer networkEncryptionScopesContainer;
  private ConfigTable encryptionTable;
  /**
   * Shared error line for both sections; isValid, setData and setDefaults all clear it before
   * anything else touches it.
   */
  private Label warningLabel;

  /**
   * Baseline for hasChanges, replaced by each setData call; null means no configuration was
   * loaded, and hasChanges then treats any entry as a change.
   */
  private NetworkConfig data;

  public SecurityNetworkConfigTable(UserPrivileges userPrivileges) {
    this.userPrivileges = userPrivileges;

    FlowPanel rootPanel = new FlowPanel();

    FlowPanel configPanel = new FlowPanel();
    configPanel.addStyleName(APPStyle.getCss().configBox());
    rootPanel.add(configPanel);

    ConfigTable table = new ConfigTable(MESSAGES.trustedServiceNetworks(),
                                       MESSAGES.trustedServiceNetworksNote(),
                                       ConfigTable.Header.H1, false);
    configPanel.add(table);

    explainingMessageTrustedServices = new HTML();
    // The message text is concatenated into appendHtmlConstant rather than appended as escaped
    // text, so the <br> tags inside noTrustedServiceNetworks render as line breaks.
    SafeHtml safeTrustedNetworkInfo = new SafeHtmlBuilder().appendHtmlConstant("<table><tr><td valign='top'>")
        .append(SharedIcons.WARNING_SQUARE_ICON)
        .appendHtmlConstant("</td>")
        .appendHtmlConstant("<td valign='top'>" + MESSAGES.noTrustedServiceNetworks()+  "</td></tr></table>")
        .toSafeHtml();
    explainingMessageTrustedServices.addStyleName(APPStyle.getCss().label14_16_R());
    explainingMessageTrustedServices.getElement().getStyle().setHeight(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
    // Starts hidden; it is shown only when setData finds no trusted networks or when the remove
    // observer sees the NETWORK cell empty.
    explainingMessageTrustedServices.setVisible(false);
    explainingMessageTrustedServices.setHTML(safeTrustedNetworkInfo);
    table.addRow(explainingMessageTrustedServices);

    trustedServiceNetworkScopesContainer = new NetworkScopeContainer();
    trustedServiceNetworkScopesContainer.addScopeCell(ScopeKey.NETWORK);
    // Only the NETWORK cell is ever added to this container, so any other key is treated as an
    // impossible state. When no NETWORK entries remain at notification time, the security warning
    // is shown again.
    trustedServiceNetworkScopesContainer.addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<ScopeKey,RemovableScopeWidget>>() {
      @Override
      public void update(EnumKeyAndValue<ScopeKey, RemovableScopeWidget> value) {
        switch (value.getKey()) {
        case NETWORK:
          if (trustedServiceNetworkScopesContainer.getCellEntries(ScopeKey.NETWORK).size() == 0) {
            explainingMessageTrustedServices.setVisible(true);
          }
          break;
        default:
          throw new IllegalStateException("Unknown scope key: " + value.getKey());
        }
      }
    });
    table.addRow(trustedServiceNetworkScopesContainer);

    addTrustedServiceNetworkLabel = new AddScopeEntryButton(MESSAGES.addTrustedServiceNetwork()) {
      @Override
      protected void processClick() {
        // A null element with editable mode gives a fresh entry for the user to fill in; the flash
        // style marks it as just added.
        NetworkScopeEntryWidget widget =
            createNetworkScopeEntryWidget(null, false);
        widget.setStyleName(APPStyle.getCss().formBoxEntryFlash(), true);
        trustedServiceNetworkScopesContainer.addScopeCellEntry(ScopeKey.NETWORK, widget);

        // The container now has at least one entry, so the empty-list warning no longer applies.
        explainingMessageTrustedServices.setVisible(false);

      }
    };
    addTrustedServiceNetworkLabel.addStyleName(APPStyle.getCss().primaryButtonSmall());
    table.addRow(addTrustedServiceNetworkLabel);

    SeverityMessage infoMessage =
            new SeverityMessage(MESSAGES.preSaveInfoTrusted(), SeverityMessage.Level.WARNING);
    infoMessage.addStyleName(APPStyle.getCss().configPreSaveInfoBox());
    table.addRow(infoMessage);

    encryptionTable = new ConfigTable(MESSAGES.encriptionHeader(),
                                      MESSAGES.encryptionNote(),
                                      ConfigTable.Header.H1, false);
    // Hidden until setData decides visibility from the user's privileges; setDefaults hides it
    // again.
    encryptionTable.setVisible(false);
    configPanel.add(encryptionTable);
    encryptionTable.getElement().getStyle().setMarginTop(APPStyle.getCss()
                                                             .marginSize7(),
                                                         Style.Unit.PX);

    noEncryptionInfoHtml = new SafeHtmlBuilder()
        .appendHtmlConstant("<table><tr><td valign='top'>")
        .append(SharedIcons.INFO_SQUARE_ICON)
        .appendHtmlConstant("</td>")
        .appendHtmlConstant("<td valign='top'>"
                            + MESSAGES.noEncryptedNetworks() + "</td></tr></table>")
        .toSafeHtml();

    explainingEncryptionMessage = new HTML();
    explainingEncryptionMessage.addStyleName(APPStyle.getCss().label14_16_R());
    explainingEncryptionMessage.getElement().getStyle().setHeight(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
    // Unlike the trusted-services message, this one stays visible and only swaps its content
    // between the no-encryption text and hasEncryptedNetwork.
    explainingEncryptionMessage.getElement().getStyle().setMarginTop(40, Style.Unit.PX);
    explainingEncryptionMessage.setHTML(noEncryptionInfoHtml);

    encryptionTable.addRow(explainingEncryptionMessage);

    networkEncryptionScopesContainer   = new NetworkScopeContainer();
    networkEncryptionScopesContainer.addScopeCell(ScopeKey.NETWORK);
    networkEncryptionScopesContainer.addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<ScopeKey,RemovableScopeWidget>>() {
      @Override
      public void update(EnumKeyAndValue<ScopeKey, RemovableScopeWidget> value) {
        switch (value.getKey()) {
        case NETWORK:
          if (networkEncryptionScopesContainer.getCellEntries(ScopeKey.NETWORK).size() == 0) {
            // Restores the no-encryption explanation once the last pair is removed; removing a
            // pair while others remain leaves the text unchanged.
            explainingEncryptionMessage.setHTML(noEncryptionInfoHtml);
          }
          break;
        default:
          throw new IllegalStateException("Unknown scope key: " + value.getKey());
        }
      }
    });
    encryptionTable.addRow(networkEncryptionScopesContainer);

    addNetworkEncryptionLabel = new AddScopeEntryButton(
                                                        MESSAGES.addNetworkEncryption()) {
      @Override
      protected void processClick() {
        NetworkPairScopeEntryWidget widget =
            createNetworkEncryptionScopeEntryWidget(null, false);
        widget.setStyleName(APPStyle.getCss().formBoxEntryFlash(), true);
        networkEncryptionScopesContainer.addScopeCellEntry(ScopeKey.NETWORK, widget);
        // With at least one pair present, the explanation switches to the hasEncryptedNetwork
        // text.
        explainingEncryptionMessage.setHTML(MESSAGES.hasEncryptedNetwork());
      }
    };
    addNetworkEncryptionLabel.addStyleName(APPStyle.getCss().primaryButtonSmall());
    encryptionTable.addRow(addNetworkEncryptionLabel);

    SeverityMessage encryptionInfoMessage =
        new SeverityMessage(MESSAGES.preSaveInfoEncryption(), SeverityMessage.Level.WARNING);
    encryptionInfoMessage.addStyleName(APPStyle.getCss().configPreSaveInfoBox());
    encryptionTable.addRow(encryptionInfoMessage);

    warningLabel = new Label();
    warningLabel.addStyleName(APPStyle.getCss().label14_21_R_g());
    warningLabel.addStyleName(APPStyle.getCss().labelError());
    warningLabel.getElement().getStyle().setPaddingTop(APPStyle.getCss().marginBetweenConfigTableRows(), Style.Unit.PX);
    configPanel.add(warningLabel);

    initWidget(rootPanel);

    // Called last so every field it touches has already been created.
    setDefaults();
  }

  @Override
  public void setDefaults() {
    // Does not reset data or the encryption message text; a following setData call restores both
    // along with the encryption table's visibility.
    explainingMessageTrustedServices.setVisible(false);
    trustedServiceNetworkScopesContainer.clearScopeCells();
    encryptionTable.setVisible(false);
    networkEncryptionScopesContainer.clearScopeCells();

    warningLabel.setText("");
  }

  /**
   * Stores the config before the null check, so after setData(null) hasChanges reports a change
   * for any entry the user adds.
   */
  public void setData(NetworkConfig networkConfig, boolean isReadOnly) {
    this.data = networkConfig;
    warningLabel.setText("");

    // The encrypted-networks section is shown or hidden purely by the encrypted TLS feature check
    // against the FULL and READONLY access types, independent of isReadOnly.
    encryptionTable.setVisible(userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_ENCRYPTED_TLS,
                                                               UserPrivileges.AccessType.FULL,
                                                               UserPrivileges.AccessType.READONLY));

    // In read-only mode the add buttons disappear and every entry below is built read-only too.
    addTrustedServiceNetworkLabel.setVisible(!isReadOnly);
    addNetworkEncryptionLabel.setVisible(!isReadOnly);

    // With no config, both lists are emptied and the method returns early, so the explanatory
    // messages keep whatever state they had before.
    if (networkConfig == null) {
      trustedServiceNetworkScopesContainer.clearScopeCells();
      networkEncryptionScopesContainer.clearScopeCells();
      return;
    }

    if ((networkConfig.getTrustedServiceNetworks() != null)
        && !networkConfig.getTrustedServiceNetworks().isEmpty()) {
      // Keep the current height while the entries are rebuilt to avoid layout jumps.
      int currentHeight = trustedServiceNetworkScopesContainer.getOffsetHeight();
      // Pins the container to its current pixel height while it is cleared and refilled, then
      // clears the height again once the entries are added.
      trustedServiceNetworkScopesContainer.getElement().getStyle().setHeight(currentHeight, Style.Unit.PX);
      trustedServiceNetworkScopesContainer.clearScopeCells();
      explainingMessageTrustedServices.setVisible(false);
      // One entry widget per CIDR string in list order; a CIDR listed twice produces two widgets.
      for (String networkCIDR : networkConfig.getTrustedServiceNetworks()) {
        trustedServiceNetworkScopesContainer.addScopeCellEntry(ScopeKey.NETWORK,
                                                  createNetworkScopeEntryWidget(new NetworkConfigElement(networkCIDR),
                                                                                isReadOnly));
      }
      trustedServiceNetworkScopesContainer.getElement().getStyle().clearHeight();
    } else {
      // A null or empty list both count as "no trusted networks" and show the warning.
      explainingMessageTrustedServices.setVisible(true);
      trustedServiceNetworkScopesContainer.clearScopeCells();
    }

    if ((networkConfig.getEncryptedNetworkPairs() != null)
        && !networkConfig.getEncryptedNetworkPairs().isEmpty()) {
      int currentHeight = networkEncryptionScopesContainer.getOffsetHeight();
      networkEncryptionScopesContainer.getElement().getStyle().setHeight(currentHeight, Style.Unit.PX);
      networkEncryptionScopesContainer.clearScopeCells();
      // The swap to hasEncryptedNetwork happens before the loop, so the message matches the
      // non-empty list about to be built.
      explainingEncryptionMessage.setHTML(MESSAGES.hasEncryptedNetwork());

      for (NetworkPair networkPair : networkConfig.getEncryptedNetworkPairs()) {
        networkEncryptionScopesContainer.addScopeCellEntry(ScopeKey.NETWORK,
                                       createNetworkEncryptionScopeEntryWidget(networkPair, isReadOnly));
      }
      networkEncryptionScopesContainer.getElement().getStyle().clearHeight();
    } else {
      explainingEncryptionMessage.setHTML(noEncryptionInfoHtml);
      networkEncryptionScopesContainer.clearScopeCells();
    }
  }

  /**
   * Returns whatever list the container gives for the NETWORK cell; isValid and hasChanges both
   * iterate it.
   */
  public List<RemovableScopeWidget> getTrustederviceNetworkWidgets() {
    return trustedServiceNetworkScopesContainer.getCellEntries(ScopeKey.NETWORK);
  }

  public List<RemovableScopeWidget> getEncryptedNetworkWidgets() {
    return networkEncryptionScopesContainer.getCellEntries(ScopeKey.NETWORK);
  }

  /**
   * Trusted networks are checked before encrypted pairs, and the first invalid entry stops the
   * check, so only one message is shown at a time. With both lists empty the result is true. The
   * casts rely on entries having been created by the two factory methods.
   */
  public boolean isValid() {
    warningLabel.setText("");

    for (RemovableScopeWidget widget : getTrustederviceNetworkWidgets()) {
      ValidationResult result =
          ((NetworkScopeEntryWidget) widget).validateAndGetMessage();
      if (!result.isValid()) {
        warningLabel.setText(result.getInvalidMessage());
        return false;
      }
    }

    for (RemovableScopeWidget widget : getEncryptedNetworkWidgets()) {
      ValidationResult result =
          ((NetworkPairScopeEntryWidget) widget).validateAndGetMessage();
      if (!result.isValid()) {
        warningLabel.setText(result.getInvalidMessage());
        return false;
      }
    }

    return true;
  }

  /**
   * Any entry at all counts as a change when no baseline was loaded.
   */
  public boolean hasChanges() {
    if (data == null) {
      return !getTrustederviceNetworkWidgets().isEmpty()
             || !getEncryptedNetworkWidgets().isEmpty();
    }
    if ((data.getTrustedServiceNetworks() != null)
        && !data.getTrustedServiceNetworks().isEmpty()) {
      // Compares as sets, so order and repeated entries don't count. Example: saved [A, B] and
      // widgets [A, A] give found {A}, size 1 against 2, so a change is reported. Saved [A] and
      // widgets [A, A] give equal sizes and no change. Any widget CIDR not in the saved set
      // returns true immediately.
      Set<String> networkCIDRs = new HashSet<>(data.getTrustedServiceNetworks());
      Set<String> foundNetworkCIDRs = new HashSet<>();
      for (RemovableScopeWidget entry : getTrustederviceNetworkWidgets()) {
        NetworkScopeEntryWidget entryWidget = (NetworkScopeEntryWidget) entry;
        String networkCIDR = entryWidget.getNetworkInCIDR();
        if (!networkCIDRs.contains(networkCIDR)) {
          return true;
        }
        foundNetworkCIDRs.add(networkCIDR);
      }
      if (networkCIDRs.size() != foundNetworkCIDRs.size()) {
        return true;
      }
    } else {
      // With nothing saved, any trusted-network widget is a change.
      if (!getTrustederviceNetworkWidgets().isEmpty()) {
        return true;
      }
    }

    if ((data.getEncryptedNetworkPairs() != null)
        && !data.getEncryptedNetworkPairs().isEmpty()) {
      // Pairs are matched by their hashCode values alone, so the result depends on how NetworkPair
      // implements hashCode. The same set logic as for CIDRs then applies: an unknown hash returns
      // true, and differing set sizes mean a saved pair was removed.
      Set<Integer> networkPairHashCodes = new HashSet<>();
      for (NetworkPair networkPair : data.getEncryptedNetworkPairs()) {
        networkPairHashCodes.add(networkPair.hashCode());
      }

      Set<Integer> foundNetworkPairHashCodes = new HashSet<>();
      for (RemovableScopeWidget entry : getEncryptedNetworkWidgets()) {
        NetworkPairScopeEntryWidget entryWidget =
            (NetworkPairScopeEntryWidget) entry;
        NetworkPair networkPair = entryWidget.getNetworkPair();
        int hashCode = networkPair.hashCode();
        if (!networkPairHashCodes.contains(hashCode)) {
          return true;
        }
        foundNetworkPairHashCodes.add(hashCode);
      }
      if (networkPairHashCodes.size() != foundNetworkPairHashCodes.size()) {
        return true;
      }
    } else {
      // With no saved pairs, any encrypted-pair widget is a change.
      if (!getEncryptedNetworkWidgets().isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Shared by the add button, which passes null for a new entry, and by setData, which passes the
   * loaded CIDR. Read-only mode is applied before the data is set.
   */
  private static NetworkScopeEntryWidget createNetworkScopeEntryWidget(NetworkConfigElement data,
                                                                    boolean isReadOnly) {
    NetworkScopeEntryWidget widget = new NetworkScopeEntryWidget();
    widget.setReadOnly(isReadOnly);
    widget.setData(data);
    return widget;
  }

  /**
   * Pair counterpart of createNetworkScopeEntryWidget, used the same way by the encryption add
   * button and setData.
   */
  private static NetworkPairScopeEntryWidget createNetworkEncryptionScopeEntryWidget(NetworkPair data,
                                                                                      boolean isReadOnly) {
    NetworkPairScopeEntryWidget widget = new NetworkPairScopeEntryWidget();
    widget.setReadOnly(isReadOnly);
    widget.setData(data);
    return widget;
  }

  public interface WidgetMessages extends Messages {

    @DefaultMessage("Trusted Service Networks")
    @Description("Heading")
    String trustedServiceNetworks();

    @DefaultMessage("The trusted service networks configuration determines which IPs will be trusted"
                    + " as services. This setting is ignored if services are configured with service"
                    + " certificates.In multi-homed systems with a backend network, this is usually a"
                    + " superset of the preferred backend service networks.")
    @Description("Notice")
    String trustedServiceNetworksNote();

    /**
     * Contains <br> tags because it is inserted as HTML in the constructor; a translation must
     * keep valid markup.
     */
    @DefaultMessage("No trusted service networks configured."
                    + "<br>If service certificates are configured, this is irrelevant."
                    + "<br>If certificates are not configured, this is a serious security problem, "
                    + " as any IP is trusted as a privileged service and tenant and volume access networks are not effective.")
    @Description("Label when no networks are configured.")
    String noTrustedServiceNetworks();

    @DefaultMessage("Add trusted service network")
    @Description("Text for the add network button")
    String addTrustedServiceNetwork();

    @DefaultMessage("Encrypted Networks")
    @Description("Heading")
    String encriptionHeader();

    @DefaultMessage("Defines between which network pairs the communication should be encrypted."
                    + " Services must be configured with X.509 certificates.")
    @Description("Notice")
    String encryptionNote();

    /**
     * Also inserted as HTML, so the <br> splits the sentence across two lines.
     */
    @DefaultMessage("No communication encryption configured."
                    + " To use encryption add the network pairs which should communicate<br>"
                    + " securely with each other.")
    @Description("Comment")
    String noEncryptedNetworks();

    /**
     * Shown in place of noEncryptedNetworks whenever at least one encrypted pair exists.
     */
    @DefaultMessage("Encrypt all communication")
    @Description("Comment")
    String hasEncryptedNetwork();

    @DefaultMessage("Add encrypted network pair")
    @Description("Button")
    String addNetworkEncryption();

    /**
     * Shown as a WARNING-level SeverityMessage under the encrypted-networks list.
     */
    @DefaultMessage("Changing encrypted networks may take up to 48 hours to propagate. "
                    + "Restart clients and services if you want changes to become effective immediately.")
    @Description("Message")
    String preSaveInfoEncryption();

    /**
     * Shown as a WARNING-level SeverityMessage under the trusted-networks list.
     */
    @DefaultMessage("Changes to trusted service networks become effective immediately.")
    @Description("Message")
    String preSaveInfoTrusted();

  }

}
