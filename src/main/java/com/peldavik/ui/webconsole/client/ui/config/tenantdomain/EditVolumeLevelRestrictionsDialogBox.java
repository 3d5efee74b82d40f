/*
 * Edits the access networks of one volume inside a tenant configuration and hands a rebuilt tenant
 * to observers on save. The dialog is built in two steps: the constructor shows only a loading
 * indicator, and setData later renders the content from the tenant. setData indexes every volume
 * access entry of the tenant by volume UUID, takes the current volume's entries and picks one of
 * three display modes from the tenant's own networks. On save, the current volume's entries are
 * replaced by the edited rows and checked, and the entries of all volumes are written into a copy
 * of the tenant made with toBuilder.
 */
package com.peldavik.ui.webconsole.client.ui.config.tenantdomain;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.shared.volumes.TenantConfig;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Update the access networks of a volume and write them back into the tenant.
 * TenantConfig is used as Data container only.
 */
public class EditVolumeLevelRestrictionsDialogBox extends ConfirmationDialogBoxGeneric {

  /**
   * Localized texts; GWT.create supplies an implementation that returns the default messages
   * unless a translation overrides them.
   */
  public interface WidgetMessages extends Messages {
    @Description("Title for the dialog box")
    @DefaultMessage("Configure access networks")
    String titlePanelLabel();

    @Description("Title of the dialog box")
    @DefaultMessage("Volume: {0}")
    String volume(String volumeName);

    @Description("Item label")
    @DefaultMessage("Accessible from networks:")
    String restrictToNetwork();

    @Description("Item label")
    @DefaultMessage("Add network")
    String add();

    @Description("Item label")
    @DefaultMessage("Illegal value for tenant: null")
    String illegalTenant();

    @Description("Item label")
    @DefaultMessage("Multiple entries for network {0}. Use only one.")
    String multipleEntries(String network);

    @Description("Message for network setup")
    @DefaultMessage("This volume is currently accessible for Peldavik and NFS clients from anywhere (0.0.0.0/0, ::0/0) by the tenant networks.<br>No additional access networks needs to be defined.")
    String allNetwork();

    @Description("Message")
    @DefaultMessage("Tenant and volume access networks are not effective when no trusted service networks are configured, as any IP is trusted then.")
    String noTrustedNetworkWarning();

    @Description("Message for network setup")
    @DefaultMessage("This volume is currently accessible for Peldavik and NFS clients from the networks listed below.")
    String hasVolumeButNoTenantNetwork();

    @Description("Message for network setup")
    @DefaultMessage("This volume is currently not directly accessible: no networks configured neither for tenant nor for volume.<br>Add here networks for volume access.")
    String notAccessible();

    @Description("Message for network setup")
    @DefaultMessage("This volume is currently accessible for Peldavik and NFS clients from <b><i>{0}</i></b> by the tenant networks.<br>Add here additional networks for volume access.")
    String accessibleFrom(String tenantNetworks);

    @Description("Message for network setup")
    @DefaultMessage("This volume is currently accessible for Peldavik and NFS clients from <b><i>{0}</i></b> by the tenant networks and additionally from the networks listed below.")
    String accessibleFromTenantAndVolume(String tenantNetworks);

    @Description("Loader")
    @DefaultMessage("Retrieving the configuration")
    String loadingMessage();
  }

  /**
   * Derived in setData from the tenant's own network list; it decides whether the editor is shown
   * and which hint text is used.
   */
  private enum NetworkAccessMode {
    NO_TENANT_NETWORK,
    ACCESS_FROM_EVERYWHERE,
    CUSTOM;
  }

  public interface Resources extends ClientBundle {
    @Source("css/EditVolumeLevelRestrictionsDialogBox.css")
    Css css();

    public interface Css extends CssResource {
      String volumeLabel();
    }
  }

  /**
   * Created once per class and shared by all dialog instances.
   */
  private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private final static Resources RES = GWT.create(Resources.class);
  private final static Resources.Css CSS = RES.css();
  private final static int WIDTH_IN_PX = 540;

  static {
    CSS.ensureInjected();
  }

  /**
   * Receives the rebuilt tenant when the user saves with valid entries; cancelling notifies
   * nobody.
   */
  private final Observable<TenantConfig> updateTenantObservable = Observable.createObservable();
  /**
   * Holds the access entries of every volume in the tenant, not only the edited one, so that a
   * save can write the other volumes back unchanged.
   */
  private ListMultimap<String, TenantConfig.VolumeAccess> volumeAccessByVolumeUuidMap;
  private String volumeUuid;
  private VolumeResolver volumeResolver;
  /**
   * Only created by renderAndSetDialog, so it stays null in the access-from-everywhere mode, where
   * the save button is hidden.
   */
  private NetworkAccessScopeContainer networkAccessScopeContainer;
  /**
   * Kept so that a save can copy it with toBuilder; it is never changed in place.
   */
  private TenantConfig tenant;

  /**
   * Both buttons stay hidden and a loading indicator is shown until setData provides the tenant.
   */
  public EditVolumeLevelRestrictionsDialogBox(String volumeUuid, VolumeResolver volumeResolver) {
    this.volumeUuid = volumeUuid;
    this.volumeResolver = volumeResolver;

    volumeAccessByVolumeUuidMap = ArrayListMultimap.create();

    super.setText(MESSAGES.titlePanelLabel());
    super.getConfirmButton().setText(SharedMessages.MESSAGES.save());
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
    super.getConfirmButton().setVisible(false);
    super.getDenyButton().setVisible(false);
    setLoadingIndicator(MESSAGES.loadingMessage());
  }

  public HandlerRegistration addUpdateTenantObserver(Observer<TenantConfig> observer) {
    return updateTenantObservable.registerObserver(observer);
  }

  /**
   * Meant to be called once the tenant is loaded: it clears the loading indicator and then adds
   * its widgets to the dialog.
   */
  public void setData(@Nullable TenantConfig tenant) {
    this.tenant = tenant;

    setLoadingIndicator(null);

    // Without a tenant there is nothing to edit, so only the error is shown and saving is
    // disabled.
    if (tenant == null) {
      setErrorMessage(MESSAGES.illegalTenant());
      super.getConfirmButton().setEnabled(false);
      return;
    }

    String volumeName = volumeResolver.getVolumeName(volumeUuid);
    // Falls back to the UUID when the resolver has no name, e.g. a null or "" name gives "Volume:
    // <uuid>".
    Label volumeLabel = new Label(MESSAGES.volume(Strings.isNullOrEmpty(volumeName) ? volumeUuid : volumeName));
    volumeLabel.addStyleName(APPStyle.getCss().label14_17_M());
    volumeLabel.getElement().getStyle().setWidth(WIDTH_IN_PX, Style.Unit.PX);
    addDialogEntry(volumeLabel);

    List<String> tenantNetworks = tenant.getRestrictToNetwork();
    NetworkAccessMode state = NetworkAccessMode.CUSTOM;
    if (tenantNetworks == null || tenantNetworks.isEmpty()) {
      state = NetworkAccessMode.NO_TENANT_NETWORK;
    } else {
      if (tenantNetworks.contains("0.0.0.0/0") &&
          tenantNetworks.contains("::0/0")) {
        state = NetworkAccessMode.ACCESS_FROM_EVERYWHERE;
      }
    }

    // Rebuilt from scratch on each call so that entries from an earlier tenant do not remain.
    volumeAccessByVolumeUuidMap.clear();
    List<TenantConfig.VolumeAccess> volumeAccess = tenant.getVolumeAccess();
    if (volumeAccess != null && !volumeAccess.isEmpty()) {
      for (TenantConfig.VolumeAccess va : volumeAccess) {
        if (va == null) {
          continue;
        }
        String volumeUuid = va.getVolumeUuid();
        volumeAccessByVolumeUuidMap.put(volumeUuid, va);
      }
    }

    // Guava's get returns a live view, so removing duplicates and sorting this list below also
    // change the multimap used on save.
    List<TenantConfig.VolumeAccess> volumeAccessToEdit = volumeAccessByVolumeUuidMap.get(volumeUuid);
    removeDuplicates(volumeAccessToEdit);

    switch (state) {
      // All networks are already allowed, so no editor is built; only a close button is offered.
      case ACCESS_FROM_EVERYWHERE:
        super.getConfirmButton().setVisible(false);
        super.getDenyButton().setVisible(true);
        super.getDenyButton().setText(SharedMessages.MESSAGES.close());
        super.getDenyButton().setStyleName(APPStyle.getCss().primaryButton());
        setDialogMessage(DialogBoxGeneric.createWarningMessage(null,
            MESSAGES.noTrustedNetworkWarning(), MESSAGES.allNetwork()));
        break;
      case NO_TENANT_NETWORK:
        super.getConfirmButton().setVisible(true);
        super.getDenyButton().setVisible(true);
        if (volumeAccessToEdit != null && !volumeAccessToEdit.isEmpty()) {
          setDialogMessage(DialogBoxGeneric.createWarningMessage(null,
              MESSAGES.noTrustedNetworkWarning(), MESSAGES.hasVolumeButNoTenantNetwork()));
        } else {
          setDialogMessage(DialogBoxGeneric.createWarningMessage(null,
              MESSAGES.noTrustedNetworkWarning(), MESSAGES.notAccessible()));
        }
        // The warning differs only in whether the volume already has its own networks.
        renderAndSetDialog(volumeAccessToEdit);
        break;
      case CUSTOM: {
        super.getConfirmButton().setVisible(true);
        super.getDenyButton().setVisible(true);
        String acceptNetworks = Joiner.on(", ").skipNulls().join(tenantNetworks);
        if (volumeAccessToEdit != null && !volumeAccessToEdit.isEmpty()) {
          setDialogMessage(DialogBoxGeneric.createWarningMessage(null,
              MESSAGES.noTrustedNetworkWarning(), MESSAGES.accessibleFromTenantAndVolume(acceptNetworks)));
        } else {
          setDialogMessage(DialogBoxGeneric.createWarningMessage(null,
              MESSAGES.noTrustedNetworkWarning(), MESSAGES.accessibleFrom(acceptNetworks)));
        }
        renderAndSetDialog(volumeAccessToEdit);
        break;
      }
    }

    // Re-centers an already visible dialog, because adding the content above changes its size.
    if (isShowing()) {
      showCentered();
    }
  }

  @Override
  protected void processYesClick() {
    processOnConfirmation();
  }

  @Override
  protected void processNoClick() {
    hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int mayService) {
    return false;
  }

  /**
   * Adds the network list and the "Add network" footer link, then fills the list with the volume's
   * current entries, sorted by network.
   */
  private void renderAndSetDialog(List<TenantConfig.VolumeAccess> volumeAccessToEdit) {
    addDialogHeader(MESSAGES.restrictToNetwork(), false);
    networkAccessScopeContainer = new NetworkAccessScopeContainer(null);
    networkAccessScopeContainer.addRemoveClickObserver(new Observer<Void>() {
      @Override
      public void update(Void value) {
        // Removing a row shrinks the dialog, so it is re-centered.
        showCentered();
      }
    });
    addDialogEntry(networkAccessScopeContainer);

    Label addLabel = new Label(MESSAGES.add());
    addLabel.addStyleName(APPStyle.getCss().label14_16_R());
    addLabel.addStyleName(APPStyle.getCss().clickableLabel());
    addLabel.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Passing false rather than null gives the new row a read-only switch, which starts off.
        NetworkAccessEntryWidget widget = networkAccessScopeContainer.addNetworkEntry(null, false);
        widget.setFocusOnAddress(true);

        showCentered();
      }
    });
    addFooterEntry(addLabel);

    Collections.sort(volumeAccessToEdit, new Comparator<TenantConfig.VolumeAccess>() {
      @Override
      public int compare(TenantConfig.VolumeAccess t0, TenantConfig.VolumeAccess t1) {
          String restrictToNetwork0 = t0.getRestrictToNetwork();
          String restrictToNetwork1 = t1.getRestrictToNetwork();

          if (restrictToNetwork0 == null) {
            return -1;
          } else if (restrictToNetwork1 == null){
            return 1;
          } else {
            return restrictToNetwork0.compareTo(restrictToNetwork1);
          }
      }
    });

    for (TenantConfig.VolumeAccess va : volumeAccessToEdit) {
      // Entries without a network get no row; they are still in the multimap until a save rebuilds
      // this volume's entries from the rows.
      if (Strings.isNullOrEmpty(va.getRestrictToNetwork())) {
        continue;
      }
      // The flag is passed as it is; the container gives a row a read-only switch only when this
      // value is not null.
      networkAccessScopeContainer.addNetworkEntry(va.getRestrictToNetwork(), va.getReadOnly());
    }
  }

  /**
   * Builds this volume's entries again from the rows on screen, checks them and, if all is valid,
   * publishes a new tenant and closes.
   */
  private void processOnConfirmation() {
    String validationMessage = null;
    // Clearing first means that a second save attempt after an error rebuilds the list from the
    // rows and does not append to the list from the first attempt.
    volumeAccessByVolumeUuidMap.removeAll(volumeUuid);
    for (NetworkAccessEntryWidget networkEntry: networkAccessScopeContainer.getEntries()) {
      ValidationResult vr = networkEntry.validateAndGetMessage();
      // Stops at the first invalid row; the rows before it are already in the map, but the error
      // path below publishes nothing.
      if(!vr.isValid()) {
        validationMessage = vr.getInvalidMessage();
        break;
      }

      String network = networkEntry.getNetworkInCidr();
      TenantConfig.VolumeAccess volumeAccess = new TenantConfig.VolumeAccess();
      volumeAccess.setRestrictToNetwork(network);
      // Rows without a switch report false here.
      volumeAccess.setReadOnly(networkEntry.getReadOnly());
      volumeAccess.setVolumeUuid(volumeUuid);
      volumeAccessByVolumeUuidMap.put(volumeUuid, volumeAccess);
    }
    removeDuplicates(volumeAccessByVolumeUuidMap.get(volumeUuid));

    if (Strings.isNullOrEmpty(validationMessage)) {
      // Runs only when every row was valid, so a row error is not replaced by a duplicate message.
      validationMessage = checkForInvalidAccessConfig(volumeAccessByVolumeUuidMap.get(volumeUuid));
    }

    if (Strings.isNullOrEmpty(validationMessage)) {
      if (tenant != null) {
        // The values of all volumes go into the copy, so the other volumes' entries from setData
        // are kept.
        TenantConfig result = tenant.toBuilder().volumeAccess(Lists.newArrayList(volumeAccessByVolumeUuidMap.values())).build();
        updateTenantObservable.notifyObservers(result);
      }
      hide();
    } else {
      // The dialog stays open so the user can correct the rows and save again.
      setErrorMessage(validationMessage);
    }
  }

  /**
   * Can detect only obvious invalid access configs as defined for this dialog.
   */
  @Nullable
  private static String checkForInvalidAccessConfig(List<TenantConfig.VolumeAccess> volumeAccess) {
    if (volumeAccess == null) {
      return null;
    }

    Set<String> networks = Sets.newHashSet();
    for (TenantConfig.VolumeAccess va : volumeAccess) {
      if (networks.contains(va.getRestrictToNetwork())) {
        return MESSAGES.multipleEntries(va.getRestrictToNetwork());
      } else {
        networks.add(va.getRestrictToNetwork());
      }
    }

    return null;
  }

  /** Remove duplicate entries with the same network and read-only flag. */
  private static void removeDuplicates(List<TenantConfig.VolumeAccess> volumeAccess) {
    // Works in place through the iterator, so callers see the shortened list, and through a
    // multimap view the multimap too; the first of each duplicate set is kept.
    if (volumeAccess == null) {
      return;
    }

    Set<String> seen = Sets.newHashSet();
    Iterator<TenantConfig.VolumeAccess> iterator = volumeAccess.iterator();
    while (iterator.hasNext()) {
      TenantConfig.VolumeAccess va = iterator.next();
      String id = (!Strings.isNullOrEmpty(va.getRestrictToNetwork())? va.getRestrictToNetwork() : "")
          + va.getReadOnly();
      if (seen.contains(id)) {
        iterator.remove();
      } else {
        seen.add(id);
      }
    }
  }
}
