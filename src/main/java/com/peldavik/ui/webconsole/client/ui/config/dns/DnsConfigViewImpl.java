/*
 * Builds and runs the GWT form for the DNS server settings: an enable switch, a domain box whose
 * help text follows the typed domain, and a list of preferred network entries. setData loads a
 * DnsServerConfig (or defaults for null), applies read-only mode from the user's privileges, and
 * keeps the config in the data field. hasChanges compares the widgets against that field, or
 * against the defaults when it is null. isValid checks each network entry. Saving builds a new
 * config from the field's builder plus the widget values and hands it to save observers, so
 * setData should run first to carry over fields this form does not edit. Discarding only notifies
 * refresh observers.
 */
package com.peldavik.ui.webconsole.client.ui.config.dns;

import static com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle.getCss;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.inject.Inject;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.config.network.NetworkConfigElement;
import com.peldavik.ui.webconsole.client.ui.config.network.NetworkScopeContainer;
import com.peldavik.ui.webconsole.client.ui.config.network.NetworkScopeEntryWidget;
import com.peldavik.ui.webconsole.client.ui.config.network.ScopeKey;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryButton;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextBoxWithFocus;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.shared.configs.DnsServerConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DnsConfigViewImpl extends ConfigurationForm implements DnsConfigView {

  /**
   * GWT.create produces the implementation of the annotated message interface below through
   * deferred binding.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * These defaults are shared by setDefaults and by hasChanges when no config is loaded, so the
   * two agree on what counts as unchanged.
   */
  private static final boolean DEFAULT_FOR_ENABLE = false;
  private static final String DEFAULT_FOR_DOMAIN = "";

  /**
   * Fired with a null payload by discardChanges; saveObservable is fired by saveConfiguration with
   * the extracted config.
   */
  private final Observable<Void> refreshObservable = Observable.createObservable();
  private final Observable<DnsServerConfig> saveObservable = Observable.createObservable();

  /**
   * Last config passed to setData; null means nothing is loaded. It is the baseline for hasChanges
   * and the starting builder for extractConfig.
   */
  private DnsServerConfig data;
  /**
   * Consulted on every setData to decide whether the form is read-only.
   */
  private UserPrivileges userPrivileges;

  // widgets
  private SwitchEntry enableCheckBox;
  private TextBoxWithFocus domainBox;
  private HTML domainComment;

  private ConfigTable configTable;
  private NetworkScopeContainer preferredNetworkScopesContainer;
  private AddScopeEntryButton addNetworkLabel;

  private Label warningLabel;

  @Inject
  public DnsConfigViewImpl(final UserPrivileges userPrivileges) {
    this.userPrivileges = userPrivileges;
    final FlowPanel content = new FlowPanel();
    content.addStyleName(getCss().configBox());
    super.addConfigContainerEntry(content);

    // config title
    Label title = new Label(MESSAGES.configTitle());
    title.addStyleName(getCss().contentBoxHeader());
    content.add(title);

    HTML description = new HTML(MESSAGES.description());
    description.addStyleName(getCss().configTextField());
    description.addStyleName(getCss().label14_18_R());
    content.add(description);

    enableCheckBox = new SwitchEntry(MESSAGES.enable());
    enableCheckBox
        .getElement()
        .getStyle()
        .setMarginTop(getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
    content.add(enableCheckBox);

    // The switch only shows or hides the whole table, with the domain and the networks; it does
    // not clear them, so hidden values are still saved by extractConfig.
    enableCheckBox.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {

      @Override
      public void update(Boolean value) {
        configTable.setVisible(value);
      }
    });

    // configuration table
    configTable = new ConfigTable("", "");
    content.add(configTable);

    // domain box
    FlexTableExtended domainFlexTable = new FlexTableExtended(0);

    domainBox = new TextBoxWithFocus();
    domainBox.addStyleName(getCss().inputField());
    domainBox.getElement().getStyle().setWidth(310, Style.Unit.PX);
    // Blur and key-up both re-render the domain help so it tracks the typed text.
    domainBox.addBlurHandler(
        new BlurHandler() {

          @Override
          public void onBlur(BlurEvent event) {
            setDomainComment();
          }
        });
    domainBox.addKeyUpHandler(
        new KeyUpHandler() {

          @Override
          public void onKeyUp(KeyUpEvent event) {
            setDomainComment();
          }
        });
    domainFlexTable.setWidget(0, 0, domainBox);
    domainComment = new HTML(MESSAGES.domainComment());
    domainComment.addStyleName(getCss().label12_16_R_g());
    domainComment
        .getElement()
        .getStyle()
        .setPaddingLeft(getCss().marginItemAndRightLabel(), Style.Unit.PX);
    domainFlexTable.setWidget(1, 0, domainComment);
    configTable.addRow(new ConfigEntry(MESSAGES.domainLabel(), domainFlexTable, 0d));

    ConfigTable preferredNetworkConfigTable =
        new ConfigTable(
            MESSAGES.preferredNetworks(),
            MESSAGES.preferredNetworksNote(),
            ConfigTable.Header.H2,
            false);
    configTable.addRow(preferredNetworkConfigTable);

    preferredNetworkConfigTable
        .getElement()
        .getStyle()
        .setMarginTop(getCss().marginSize7(), Style.Unit.PX);
    preferredNetworkScopesContainer = new NetworkScopeContainer();
    // The container holds a single NETWORK cell; the remove observer accepts only that key and
    // throws for any other.
    preferredNetworkScopesContainer.addScopeCell(ScopeKey.NETWORK);
    preferredNetworkScopesContainer.addRemoveScopeCellEntryObserver(
        new Observer<EnumKeyAndValue<ScopeKey, RemovableScopeWidget>>() {

          @Override
          public void update(EnumKeyAndValue<ScopeKey, RemovableScopeWidget> data) {
            switch (data.getKey()) {
              case NETWORK:
                break;
              default:
                throw new IllegalStateException("Unknown scope key: " + data.getKey());
            }
          }
        });
    preferredNetworkConfigTable.addRow(preferredNetworkScopesContainer);
    addNetworkLabel =
        new AddScopeEntryButton(MESSAGES.addNetwork()) {

          @Override
          protected void processClick() {
            // A new entry starts with no data and editable.
            NetworkScopeEntryWidget network = createNetworkScopeEntryWidget(null, /* readOnly */ false);
            preferredNetworkScopesContainer.addScopeCellEntry(ScopeKey.NETWORK, network);
          }
        };
    addNetworkLabel.addStyleName(getCss().primaryButtonSmall());
    preferredNetworkConfigTable.addRow(addNetworkLabel);

    warningLabel = new Label();
    warningLabel.addStyleName(getCss().label14_21_R_g());
    warningLabel.addStyleName(getCss().labelError());
    warningLabel
        .getElement()
        .getStyle()
        .setPaddingTop(getCss().marginBetweenConfigTableRows(), Style.Unit.PX);
    content.add(warningLabel);

    setDefaults();
  }

  @Override
  public HandlerRegistration addSaveObserver(Observer<DnsServerConfig> observer) {
    return saveObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addRefreshObserver(Observer<Void> observer) {
    return refreshObservable.registerObserver(observer);
  }

  @Override
  public void reset() {}

  @Override
  public void resetScroll() {
    Window.scrollTo(0, 0);
  }

  @Override
  public void clearAll() {
    super.clear();
  }

  @Override
  public void setDefaults() {
    enableCheckBox.setSwitchOn(DEFAULT_FOR_ENABLE);
    // Keeps table visibility in step with the switch; with the default false the table starts
    // hidden.
    configTable.setVisible(enableCheckBox.getValue());

    domainBox.setText(DEFAULT_FOR_DOMAIN);

    preferredNetworkScopesContainer.clearScopeCells();
  }

  @Override
  public void setData(DnsServerConfig data) {
    this.data = data;

    // The form is read-only unless the user has FULL access to DEVICE_MANAGER. This is set before
    // the null check, so even a default form follows privileges.
    boolean isReadOnly =
        !userPrivileges.hasAccessToFeature(
            UserPrivileges.UiFeature.DEVICE_MANAGER, UserPrivileges.AccessType.FULL);
    setReadOnly(isReadOnly);

    if (data == null) {
      // data is now null, so hasChanges compares against the defaults and extractConfig starts
      // from a fresh builder.
      setDefaults();
      return;
    }

    enableCheckBox.setSwitchOn(data.isEnable());
    configTable.setVisible(enableCheckBox.getValue());
    domainBox.setText(data.getDomain());
    // Setting text in code fires no key-up or blur event, so the help text is refreshed here by
    // hand.
    setDomainComment();
    if (data.getPreferredHttpFrontendNetworks() != null
        && !data.getPreferredHttpFrontendNetworks().isEmpty()) {
      // keep the current height while the entries are rebuilt
      int height = preferredNetworkScopesContainer.getOffsetHeight();
      // Pinning the height stops the container from collapsing to zero while it is emptied and
      // refilled.
      preferredNetworkScopesContainer.getElement().getStyle().setHeight(height, Style.Unit.PX);

      preferredNetworkScopesContainer.clearScopeCells();
      // Each stored CIDR string becomes one entry, read-only when the form is.
      for (String configEntry : data.getPreferredHttpFrontendNetworks()) {
        NetworkScopeEntryWidget network =
            createNetworkScopeEntryWidget(new NetworkConfigElement(configEntry), isReadOnly);
        preferredNetworkScopesContainer.addScopeCellEntry(ScopeKey.NETWORK, network);
      }

      // allow height to follow in case that the contents changes
      preferredNetworkScopesContainer.getElement().getStyle().clearHeight();
    } else {
      // A null or empty stored list leaves the container empty.
      preferredNetworkScopesContainer.clearScopeCells();
    }
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    // Read-only hides the form buttons and disables the switch and domain box; network entries get
    // their read-only flag when setData creates them.
    super.setButtonsVisible(!readOnly);

    enableCheckBox.setEnabled(!readOnly);
    domainBox.setEnabled(!readOnly);
  }

  /**
   * Returns the entries currently in the NETWORK cell; hasChanges, isValid and extractConfig cast
   * each one to NetworkScopeEntryWidget.
   */
  public List<RemovableScopeWidget> getPreferredNetworkWidgets() {
    return preferredNetworkScopesContainer.getCellEntries(ScopeKey.NETWORK);
  }

  @Override
  public boolean hasChanges() {
    if (data == null) {
      // no stored configuration: compare against the defaults
      return enableCheckBox.getValue() != DEFAULT_FOR_ENABLE
          || !domainBox.getText().equals(DEFAULT_FOR_DOMAIN)
          || !getPreferredNetworkWidgets().isEmpty();
    }

    // Combines the enable and domain differences. Network differences below return true at once,
    // so this value is returned only when the network lists match.
    boolean changes =
        (data.isEnable() != enableCheckBox.getValue())
            | !data.getDomain().equals(domainBox.getText());
    // Compared as sets: stored [A, B] against entries [B, A] shows no change. Entries [A, A] match
    // every lookup, but the checked set has size 1 against 2, so it reports a change. Entries [A,
    // A, B] against [A, B] report none.
    if (data.getPreferredHttpFrontendNetworks() != null
        && !data.getPreferredHttpFrontendNetworks().isEmpty()) {
      // check if the current configured networks still exists
      final Set<String> configuredHttpFrontendNetworks =
          new HashSet<>(data.getPreferredHttpFrontendNetworks());
      final Set<String> checkedHttpFrontendNetworks = new HashSet<>();
      for (RemovableScopeWidget widget : getPreferredNetworkWidgets()) {
        String networkInCIDR = ((NetworkScopeEntryWidget) widget).getNetworkInCIDR();
        if (!configuredHttpFrontendNetworks.contains(networkInCIDR)) {
          return true;
        }

        checkedHttpFrontendNetworks.add(networkInCIDR);
      }
      if (configuredHttpFrontendNetworks.size() != checkedHttpFrontendNetworks.size()) {
        return true;
      }
    } else {
      // With no stored networks, any entry counts as a change, even a blank one just added.
      if (!getPreferredNetworkWidgets().isEmpty()) {
        return true;
      }
    }

    return changes;
  }

  @Override
  protected boolean isValid() {
    // Clears the last message and stops at the first invalid entry, showing its message; later
    // entries are not checked and the domain is not validated here.
    warningLabel.setText("");
    // check the definitions of preferred networks
    for (RemovableScopeWidget widget : getPreferredNetworkWidgets()) {
      final ValidationResult result = ((NetworkScopeEntryWidget) widget).validateAndGetMessage();
      if (!result.isValid()) {
        warningLabel.setText(result.getInvalidMessage());
        return false;
      }
    }

    return true;
  }

  @Override
  protected void saveConfiguration() {
    saveObservable.notifyObservers(extractConfig());
  }

  @Override
  protected void discardChanges() {
    // The widgets are not reset here; refresh observers are told, with a null payload, to reload.
    refreshObservable.notifyObservers(null);
  }

  /**
   * A non-empty domain gives four blocks (nfs, s3, api, console), each built from the escaped
   * domain; an empty one restores the default hint. The domain is HTML-escaped first because
   * appendHtmlConstant inserts text unescaped, so typing a<b shows a&lt;b in the markup.
   */
  private void setDomainComment() {
    String domain = domainBox.getText();
    if (domain != null && !domain.isEmpty()) {
      String escapedDomain = SafeHtmlUtils.htmlEscape(domain);
      domainComment.setHTML(
          new SafeHtmlBuilder()
              .appendHtmlConstant(
                  "<div style=\"margin-bottom:8px;margin-top:8px;\">"
                      + MESSAGES.provideNfs(escapedDomain)
                      + "<br></div>")
              .appendHtmlConstant(
                  "<div style=\"margin-bottom:8px;\">" + MESSAGES.provideS3(escapedDomain) + "<br></div>")
              .appendHtmlConstant(
                  "<div style=\"margin-bottom:8px;\">" + MESSAGES.provideApi(escapedDomain) + "<br></div>")
              .appendHtmlConstant(
                  "<div style=\"margin-bottom:8px;\">"
                      + MESSAGES.provideConsole(escapedDomain)
                      + "<br></div>")
              .toSafeHtml());
    } else {
      domainComment.setHTML(MESSAGES.domainComment());
    }
  }

  /**
   * Read-only is set before the data; a null element gives a blank entry.
   */
  private static NetworkScopeEntryWidget createNetworkScopeEntryWidget(
      NetworkConfigElement scopeElement, boolean isReadOnly) {
    NetworkScopeEntryWidget networkEntry = new NetworkScopeEntryWidget();
    networkEntry.setReadOnly(isReadOnly);
    networkEntry.setData(scopeElement);
    return networkEntry;
  }

  /** Builds the {@link DnsServerConfig} from the current input. */
  private DnsServerConfig extractConfig() {
    DnsServerConfig.Builder builder = new DnsServerConfig.Builder();
    if (data != null) {
      // Starting from the loaded config keeps any fields this form does not edit.
      builder = data.toBuilder();
    }
    builder.enable(enableCheckBox.getValue());
    builder.domain(domainBox.getText());

    // add preferred http frontend networks
    Set<String> networks = new HashSet<>();
    for (RemovableScopeWidget widget : getPreferredNetworkWidgets()) {
      final String networkInCIDR = ((NetworkScopeEntryWidget) widget).getNetworkInCIDR();
      networks.add(networkInCIDR);
    }
    // Values are saved even when the switch is off and the table is hidden.
    builder.setPreferredHttpFrontendNetworks(new ArrayList<>(networks));

    return builder.build();
  }

  /** Messages. */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("DNS server")
    @Description("Title")
    String configTitle();

    @DefaultMessage(
        "The built-in DNS server runs in all Registry services on port 53, and answers DNS queries for configured S3 domains, NFS virtual IPs and API and Webconsole in a way that provides load-balancing and fail-over functionality.<br>Please delegate the domains accordingly from your DNS server.")
    @Description("Description")
    String description();

    @DefaultMessage("Enable DNS server")
    @Description("Label")
    String enable();

    @DefaultMessage("Domain for Peldavik services")
    @Description("Label")
    String domainLabel();

    @DefaultMessage("will provide console., api., nfs.")
    @Description("Comment")
    String domainComment();

    /**
     * {0} is the already escaped domain, so the bold heading reads nfs. followed by the domain.
     */
    @DefaultMessage(
        "<b>nfs.{0}</b><br>A/AAAA records with round-robin IP address (for load balancing) from the virtual IP pool configured for NFS.")
    @Description("Comment")
    String provideNfs(String domain);

    @DefaultMessage(
        "<b>*.s3.{0}</b><br>Wildcard A/AAAA records with round-robin IP address (for load balancing) from pool of all active S3 gateways.")
    @Description("Comment")
    String provideS3(String domain);

    @DefaultMessage(
        "<b>api.{0}</b><br>A/AAAA records with single IP of one active API service (sticky sessions).")
    @Description("Comment")
    String provideApi(String domain);

    @DefaultMessage(
        "<b>console.{0}</b><br>A/AAAA records with single IP of one active Webconsole service (sticky sessions).")
    @Description("Comment")
    String provideConsole(String domain);

    @DefaultMessage("Preferred HTTP frontend network")
    @Description("Header")
    String preferredNetworks();

    @DefaultMessage(
        "Defines a network filter that determines which service IPs are used for HTTP frontend DNS records. If no filter is defined, the records only contain the IP address of the interface with the default gateway.")
    @Description("Comment")
    String preferredNetworksNote();

    @DefaultMessage("Add network")
    @Description("Header")
    String addNetwork();
  }
}
