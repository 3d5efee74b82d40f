/*
 * Dialog that lists the selected devices and lets the user assign a new content type to them, or
 * remove their type. The constructor runs addDialogListRow for each selected device. That call
 * sorts devices into listed, actionable ones and excluded ones that still hold references. It also
 * gathers the counters and name lists that drive the warning text and the preselected list entry.
 * On confirm, processYesClick turns the choice into add and remove UpdateDeviceRequests for the
 * actionable devices. It passes them to observers registered through addUpdateDeviceObserver, then
 * hides the dialog.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.base.Joiner;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxListWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.UpdateDeviceRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dialog box that allows to change the type of the selected devices.
 */
public class UpdateDeviceTypeDialogBox extends ConfirmationDialogBoxGeneric {
  private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * List value for "No type". processYesClick relies on it not parsing as a ContentType, which
   * leads to removal requests only.
   */
  private static final String REMOVE_DEVICE_TYPE = "remove";
  /**
   * Carries the request list built on confirmation to every registered observer.
   */
  private final Observable<List<UpdateDeviceRequest>> updateDeviceObservable = Observable.createObservable();
  /**
   * Ids of devices that got a row in the dialog, in selection order; only these receive requests.
   */
  private final List<String> actionableDevices;
  private Map<String, DeviceDescriptor> deviceMap;

  private ListBoxExtended deviceTypeListBox;
  /**
   * Counts of listed DATA and METADATA entries. They decide which type the list box preselects.
   */
  private int dataDeviceCounter;
  private int metadataDeviceCounter;
  /**
   * Kept as a list so the warning names devices in the order they were added.
   */
  private final List<String> devicesWithMultipleTypes;
  /**
   * A set, so each device with references is named once even when several of its types are
   * blocked; join order follows the HashSet.
   */
  private final Set<String> devicesWithReferences;

  public UpdateDeviceTypeDialogBox(Set<String> deviceIds, Map<String, DeviceDescriptor> deviceMap) {
    super();
    this.deviceMap = deviceMap;

    super.setText(MESSAGES.dialogTitle());
    super.setDialogBoxMaxWidthInPx(420);
    super.getConfirmButton().setText(MESSAGES.changeDeviceType());

    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());

    this.actionableDevices = new ArrayList<>();
    this.devicesWithReferences = new HashSet<>();
    this.devicesWithMultipleTypes = new ArrayList<>();

    // Becomes true once any device passes addDialogListRow. It stays false when every selected
    // device is excluded for references.
    boolean hasDeviceSelection = false;
    super.addDialogHeader(MESSAGES.listHeaderDevices(), true);
    for (String deviceId : deviceIds) {
      DeviceDescriptor deviceDescriptor = deviceMap.get(deviceId);
      if (deviceDescriptor == null) {
        return;
      }

      hasDeviceSelection |= addDialogListRow(deviceDescriptor);
    }

    // With no listed device the dialog shows a placeholder and disables confirmation, so
    // processYesClick cannot run.
    if (!hasDeviceSelection) {
      Label dialogEntryValue = new Label("no selection");
      dialogEntryValue.addStyleName(APPStyle.getCss().label12_16_R());
      super.addDialogEntry(dialogEntryValue);
      super.getConfirmButton().setEnabled(false);
    }

    // Add warning messages
    String warningMessages = "";
    if (!devicesWithMultipleTypes.isEmpty()) {
      // The boolean picks the plural or singular alternate message, for example "Devices a, b
      // use..." for two names.
      warningMessages = MESSAGES.warningMultipleDeviceTypes(Joiner.on(", ").join(
          devicesWithMultipleTypes), devicesWithMultipleTypes.size() > 1);
    }

    if (!devicesWithReferences.isEmpty()) {
      // The line break is inserted only when the multiple-types warning is already present.
      warningMessages += (warningMessages.isEmpty() ? "" : "<br>") + MESSAGES.devicesWithRefernces(
          Joiner.on(", ").join(devicesWithReferences), devicesWithReferences.size() > 1);
    }

    if (!warningMessages.isEmpty()) {
      // The info hint is attached under the warning only when there is something to act on.
      super.setDialogMessage(DialogBoxGeneric.createDangerMessage(null,
          warningMessages, hasDeviceSelection ? MESSAGES.infoMessage() : null));
    } else {
      super.setDialogMessage(hasDeviceSelection ? MESSAGES.infoMessage() : null);
    }

    // Add device type selection
    deviceTypeListBox = new ListBoxExtended();
    deviceTypeListBox.getElement().getStyle().setWidth(207, Style.Unit.PX);
    deviceTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());

    deviceTypeListBox.addItem(MESSAGES.metadataDevice(), DeviceContent.ContentType.METADATA_DEVICE.name());
    deviceTypeListBox.addItem(MESSAGES.dataDevice(), DeviceContent.ContentType.DATA_DEVICE.name());
    deviceTypeListBox.addItem("No type", REMOVE_DEVICE_TYPE);

    // Preselects the type held by fewer listed entries. For example, 3 DATA and 1 METADATA
    // preselects METADATA, while a tie such as 0 and 0 preselects DATA.
    if (dataDeviceCounter > metadataDeviceCounter) {
      deviceTypeListBox.setSelectedValue(DeviceContent.ContentType.METADATA_DEVICE.name());
    } else {
      deviceTypeListBox.setSelectedValue(DeviceContent.ContentType.DATA_DEVICE.name());
    }

    // Hidden when nothing is listed, matching the disabled confirm button.
    super.addDialogEntry("Change selected device(s) to",
        deviceTypeListBox, 187).setVisible(hasDeviceSelection);
  }

  public HandlerRegistration addUpdateDeviceObserver(
      final Observer<List<UpdateDeviceRequest>> observer) {
    return updateDeviceObservable.registerObserver(observer);
  }

  @Override
  protected void processYesClick() {
    DeviceContent.ContentType selectedContentType = null;
    try {
      // valueOf throws for the "remove" value, and the empty catch leaves selectedContentType
      // null. That null means every existing type is removed and none is added.
      selectedContentType = DeviceContent.ContentType.valueOf(deviceTypeListBox.getSelectedValue());
    } catch (Exception e) {
    }

    List<UpdateDeviceRequest> updateDeviceList = new ArrayList<>();
    // For each device, one removal request per existing type that differs from the selection, plus
    // one add request unless no type is selected or the selected type is already present.
    // Example: a device with DATA and
    // METADATA, switched to DATA, yields only a METADATA removal.
    for (String deviceId : actionableDevices) {
      DeviceDescriptor deviceDescriptor = deviceMap.get(deviceId);
      if (deviceDescriptor == null) {
        return;
      }

      boolean sameType = false;
      List<DeviceContent> deviceContentList = deviceDescriptor.getDeviceContentList();
      if (deviceContentList != null && !deviceContentList.isEmpty()) {
        for (DeviceContent deviceContent : deviceContentList) {
          if (deviceContent.getContentType() == selectedContentType) {
            sameType = true;
          } else {
            // The device id string is parsed with Long.valueOf, so a non-numeric id throws
            // NumberFormatException here.
            UpdateDeviceRequest.Builder builder = new UpdateDeviceRequest.Builder()
                .deviceId(Long.valueOf(deviceId))
                .deviceType(deviceContent.getContentType())
                .removeDeviceType(true);
            updateDeviceList.add(builder.build());
          }
        }
      }

      if (!sameType && selectedContentType != null) {
        UpdateDeviceRequest.Builder builder = new UpdateDeviceRequest.Builder()
            .deviceId(Long.valueOf(deviceId))
            .deviceType(selectedContentType)
            .removeDeviceType(false);
        updateDeviceList.add(builder.build());
      }
    }

    // Observers get the list even when it is empty. For example, with DATA chosen, a device
    // holding only DATA yields no request.
    updateDeviceObservable.notifyObservers(updateDeviceList);
    hide();
  }

  @Override
  protected void processNoClick() {
    hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    // does not consume the key event
    return false;
  }

  /**
   * Adds one dialog row for a device and returns true, or returns false without a row when any of
   * its types still has references. A referenced type is one with files for DATA, volume databases
   * for METADATA or registry databases for DIR. Side effects are updating the counters, the
   * warning lists and actionableDevices.
   */
  private boolean addDialogListRow(DeviceDescriptor descriptor) {
    List<String> texts = new ArrayList<>();

    boolean deviceContainsRef = false;
    List<DeviceContent> deviceContentList = descriptor.getDeviceContentList();
    if (deviceContentList != null && !deviceContentList.isEmpty()) {
      // Sorts the descriptor's own list in place by enum ordinal, so the type labels joined below
      // always appear in declaration order.
      Collections.sort(deviceContentList, new Comparator<DeviceContent>() {
        @Override
        public int compare(DeviceContent o1, DeviceContent o2) {
          return Integer.compare(o1.getContentType().ordinal(), o2.getContentType().ordinal());
        }
      });

      // A type with references marks the device as excluded and is not counted; otherwise its
      // label is collected.
      for (DeviceContent deviceContent : deviceContentList) {
        switch (deviceContent.getContentType()) {
          case DATA_DEVICE:
            if (descriptor.getFileCount() > 0) {
              devicesWithReferences.add(descriptor.getDeviceId());
              deviceContainsRef = true;
            } else {
              dataDeviceCounter++;
              texts.add("DATA");
            }
            break;
          case METADATA_DEVICE:
            if (descriptor.getVolumeDatabaseCount() > 0) {
              devicesWithReferences.add(descriptor.getDeviceId());
              deviceContainsRef = true;
            } else {
              metadataDeviceCounter++;
              texts.add("METADATA");
            }
            break;
          case DIR_DEVICE:
            if (descriptor.getRegistryDatabaseCount() > 0) {
              devicesWithReferences.add(descriptor.getDeviceId());
              deviceContainsRef = true;
            } else {
              texts.add("REGISTRY");
            }
            break;
          // Any content type not handled above aborts building the dialog.
          default:
            throw new IllegalStateException("Unknown device type: " + deviceContent.getContentType());
        }
      }
    }

    // An excluded device gets no row and is not actionable; it only appears in the references
    // warning.
    if (deviceContainsRef) {
      return false;
    }

    // Two or more unreferenced types put the device into the multiple-types warning.
    if (texts.size() > 1) {
      devicesWithMultipleTypes.add(descriptor.getDeviceId());
    }

    actionableDevices.add(descriptor.getDeviceId());

    List<DialogBoxListWidget.RowEntryData> rowEntries = new ArrayList<>();
    // Two columns: the device id and the comma-joined type labels, which are empty for a device
    // without content.
    rowEntries.add(new DialogBoxListWidget.RowEntryData(descriptor.getDeviceId(), 170, 8, 8, false));
    rowEntries.add(new DialogBoxListWidget.RowEntryData(Joiner.on(",").join(texts), 190, 8, 8, false));

    super.addDialogListEntry(rowEntries, false);
    return true;
  }

  public static interface WidgetMessages extends Messages {
    @DefaultMessage("Change Device Type")
    @Description("Title for the dialog box")
    String dialogTitle();

    @DefaultMessage("Choose an option in a dropbox to apply it for a selected devices.")
    @Description("message")
    String infoMessage();

    @DefaultMessage("The use of multiple device types is discouraged due to potential performance and management issues.")
    @AlternateMessage({
        "true",
        "Devices {0} use multiple device types. The use of multiple device types is discouraged due to potential performance and management issues.",
        "false",
        "Device {0} uses multiple device types. The use of multiple device types is discouraged due to potential performance and management issues." })
    @Description("message")
    String warningMultipleDeviceTypes(String messageDevices, @Select boolean moreThanOne);
    
    @DefaultMessage("The use of multiple device types is discouraged due to potential performance and management issues.")
    @AlternateMessage({
        "true",
        "Devices {0} are excluded from selection, since their type cannot be changed due to existing file references or volume/registry replicas. Please drain them first.",
        "false",
        "Device {0} is excluded from selection, since its type cannot be changed due to existing file references or volume/registry replicas. Please drain it first." })
    @Description("message")
    String devicesWithRefernces(String messageDevices, @Select boolean moreThanOne);
    
    @DefaultMessage("Data device")
    @Description("Item label")
    String dataDevice();
    
    @DefaultMessage("Metadata device")
    @Description("Item label")
    String metadataDevice();
    
    @DefaultMessage("List of selected devices")
    @Description("Headline for the list of data devices.")
    String listHeaderDevices();
    
    @DefaultMessage("Change device type")
    @Description("Headline for the list of data devices.")
    String changeDeviceType();    
  }
}
