/*
 * Lets the user edit the trusted networks of a tenant. The user either chooses unrestricted access
 * or lists network ranges in CIDR form. setTenant loads a TenantConfig into the list box and the
 * entry container. The confirm button validates the entries and publishes a copy of the config,
 * rebuilt with the new network list, to the update observers. Unrestricted access is stored as the
 * two catch-all ranges for IPv4 and IPv6 together. Loading drops these ranges from the entries,
 * and saving in restricted mode rejects them. The list box choice shows or hides the entry
 * container and the add label.
 */
package com.peldavik.ui.webconsole.client.ui.config.tenantdomain;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.shared.volumes.TenantConfig;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Dialogbox to edit the trusted networks for a tenant
 */
public class EditTenantNetworksDialogBox extends ConfirmationDialogBoxGeneric {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private static final String UNRESTRICTED_KEY = "UNRESTRICTED";
  private static final String RESTRICTED_KEY = "RESTRICTED";

  /**
   * Catch-all ranges for IPv4 and IPv6. Both are stored together to mean that access is
   * unrestricted.
   */
  private static final String UNRESTRICTED_IP4 = "0.0.0.0/0";
  private static final String UNRESTRICTED_IP6 = "::0/0";

  /**
   * Used as both the dialog's maximum width and the list box width, in pixels.
   */
  private static final int DIALOG_BOX_WIDTH = 425;
  private final Observable<TenantConfig> updateConfigObservable = Observable
      .createObservable();
  private ListBoxExtended networkRestrictionListBox;
  private NetworkAccessScopeContainer networkAccessScopeContainer;
  private Label addNetworkLabel;
  private TenantConfig tenantConfig;

  public EditTenantNetworksDialogBox() {
    // Setup ui
    super.setText(MESSAGES.titlePanelLabelEditDomain());
    super.getConfirmButton().setText(SharedMessages.MESSAGES.save());
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
    super.setDialogBoxMaxWidthInPx(DIALOG_BOX_WIDTH);

    super.setDialogMessage(DialogBoxGeneric.createWarningMessage(null,
        MESSAGES.noTrustedNetworkWarning(), MESSAGES.remark()));

    // renderDialog creates the widgets that switchRestrictionViews reads, so it must run first.
    renderDialog();
    switchRestrictionViews();
  }

  public HandlerRegistration addUpdateConfigObserver(Observer<TenantConfig> observer) {
    return updateConfigObservable.registerObserver(observer);
  }

  /**
   * Current tenant to modify
   * 
   * @param tenant tenant to configure networks for
   */
  public void setTenant(@Nullable TenantConfig tenant) {
    this.tenantConfig = tenant;

    // With no tenant, the dialog shows an error and disables saving. It returns early, so earlier
    // entries, the visibility state and the dialog position stay untouched.
    if (tenant == null) {
      setErrorMessage(MESSAGES.invalidConfig());
      super.getConfirmButton().setEnabled(false);
      return;
    } else {
      setErrorMessage(null);
      super.getConfirmButton().setEnabled(true);
      // Clears the old entries so that reusing the dialog for another tenant does not carry over
      // the previous tenant's networks.
      networkAccessScopeContainer.clearEntries();
      if (tenant.getRestrictToNetwork() != null && !tenant.getRestrictToNetwork()
          .isEmpty()) {
        HashSet<String> networks = Sets.newHashSet(tenant.getRestrictToNetwork());
        for (String network : networks) {
          if (!network.equals(UNRESTRICTED_IP4) && !network.equals(UNRESTRICTED_IP6)) {
            networkAccessScopeContainer.addNetworkEntry(network, null);
          }
        }
        networkRestrictionListBox
            .setSelectedValue(networkAccessScopeContainer.hasEntries() ?
                RESTRICTED_KEY : UNRESTRICTED_KEY);
      } else {
        // An empty or missing list means no network has access, so the dialog shows restricted
        // mode with no entries. If saved unchanged, this publishes an empty list.
        networkRestrictionListBox.setSelectedValue(RESTRICTED_KEY);
      }
    }
    switchRestrictionViews();

    // The content height may have changed, so a visible dialog is centred again.
    if (isShowing()) {
      // Reposition dialog
      showCentered();
    }
  }

  private void renderDialog() {
    networkRestrictionListBox = new ListBoxExtended();
    networkRestrictionListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    networkRestrictionListBox.getElement().getStyle()
        .setWidth(DIALOG_BOX_WIDTH, Style.Unit.PX);
    networkRestrictionListBox.addItem(MESSAGES.unrestrictedSelection(), UNRESTRICTED_KEY);
    networkRestrictionListBox.addItem(MESSAGES.accessibleSelection(), RESTRICTED_KEY);
    networkRestrictionListBox.addChangeHandler(new ChangeHandler() {
      @Override
      public void onChange(ChangeEvent event) {
        switchRestrictionViews();
      }
    });
    addDialogEntry(networkRestrictionListBox);

    networkAccessScopeContainer = new NetworkAccessScopeContainer(MESSAGES.noNetwork());
    addDialogEntry(networkAccessScopeContainer);

    addNetworkLabel = new Label(MESSAGES.add());
    addNetworkLabel.addStyleName(APPStyle.getCss().label14_16_R());
    addNetworkLabel.addStyleName(APPStyle.getCss().clickableLabel());
    addNetworkLabel.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Adds a blank entry and focuses its address field, then centres again because the dialog
        // has grown.
        networkAccessScopeContainer.addNetworkEntry(null, null).setFocusOnAddress(true);
        showCentered();
      }
    });
    addFooterEntry(addNetworkLabel);
  }

  /**
   * Show / hide input control based on restriction flag
   */
  private void switchRestrictionViews() {
    boolean visibility = networkRestrictionListBox.getSelectedValueAsString()
        .equals(RESTRICTED_KEY);
    networkAccessScopeContainer.setVisible(visibility);
    addNetworkLabel.setVisible(visibility);
  }

  private void saveRestrictToNetworkConfig() {
    String errorMessage = null;
    Set<String> networksInCidr = Sets.newHashSet();

    // Any value other than the unrestricted key is handled as restricted.
    if (!networkRestrictionListBox.getSelectedValueAsString()
        .equals(UNRESTRICTED_KEY)) {
      for (NetworkAccessEntryWidget entry : networkAccessScopeContainer.getEntries()) {
        // Stops at the first invalid entry, so only that entry's message is shown.
        ValidationResult result = entry.validateAndGetMessage();
        if (!result.isValid()) {
          errorMessage = result.getInvalidMessage();
          break;
        }
        String currentCIDR = entry.getNetworkInCidr();
        // A catch-all range inside restricted mode would grant access from everywhere. The user
        // must choose unrestricted explicitly instead.
        if (currentCIDR.equals(UNRESTRICTED_IP4) || currentCIDR.equals(UNRESTRICTED_IP6)) {
          entry.setFocusOnAddress(true);
          errorMessage = MESSAGES.invalidRestriction(currentCIDR);
          break;
        } else {
          // Duplicate ranges collapse in the set, and the saved list follows set iteration order,
          // not the order of the entries.
          networksInCidr.add(entry.getNetworkInCidr());
        }
      }
    } else {
      networksInCidr.add(UNRESTRICTED_IP4);
      networksInCidr.add(UNRESTRICTED_IP6);
    }
    // Observers are notified before the dialog hides. With no tenant loaded, the dialog only
    // closes and nothing is published.
    if (Strings.isNullOrEmpty(errorMessage)) {
      if (tenantConfig != null) {
        updateConfigObservable.notifyObservers(
          tenantConfig.toBuilder().restrictToNetwork(Lists.newArrayList(networksInCidr)).build());
      }
      hide();
    } else {
      // On an error the dialog stays open, so the user can correct the entry.
      setErrorMessage(errorMessage);
    }
  }

  @Override
  protected void processYesClick() {
    saveRestrictToNetworkConfig();
  }

  @Override
  protected void processNoClick() {
    hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int unicode) {
    return false;
  }

  public interface WidgetMessages extends Messages {

    @DefaultMessage("Configure tenant access networks")
    @Description("Title for the dialog box")
    String titlePanelLabelEditDomain();

    @DefaultMessage("Add network")
    @Description("Item label")
    String add();

    @DefaultMessage("Invalid network entry")
    @Description("Error message for empty input for network")
    String emptyNetworkEntry();

    /**
     * In GWT message format a doubled apostrophe gives a single apostrophe in the text.
     */
    @DefaultMessage("Couldn''t receive configuration for current tenant")
    @Description("Error message")
    String invalidConfig();

    @DefaultMessage("Use access networks to assign clients via their IP to tenants. These clients become a trusted source of user identity for access to the respective tenant." +
                    " Changes to this configuration will be propagated asynchronously to services and clients and may take several minutes to become effective.")
    @Description("Message")
    String remark();

    @DefaultMessage("Unrestricted access (from all networks)")
    @Description("List box item")
    String unrestrictedSelection();

    @DefaultMessage("Accessible from networks")
    @Description("List box item")
    String accessibleSelection();

    @DefaultMessage("No networks configured yet. Tenant is not directly accessible.")
    @Description("List box item")
    String noNetwork();

    /**
     * {0} is replaced by the network argument.
     */
    @DefaultMessage(
        "Invalid value for network restriction. Defined network \"{0}\" allows unrestricted access from all networks.")
    @Description("Message")
    String invalidRestriction(String network);

    @DefaultMessage(
        "Tenant and volume access networks are not effective when no trusted service networks are configured, as any IP is trusted then.")
    @Description("Message")
    String noTrustedNetworkWarning();
  }
}
