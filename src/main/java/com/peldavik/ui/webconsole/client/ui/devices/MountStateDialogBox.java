/*
 * Confirmation dialog that lists the selected devices with their current mount state and used
 * space, and on confirm emits one mount or unmount request per device. The constructor rejects any
 * operation other than MOUNT or UNMOUNT, then builds the whole dialog, including the comment field
 * that is read on confirm. Observers added through addUpdateDeviceObserver receive the request
 * list when the confirm button is clicked; the deny button only hides the dialog.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionKeys.OperationTypeDevice;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxListWidget.RowEntryData;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.MountState;
import com.peldavik.ui.webconsole.shared.devices.UpdateDeviceRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MountStateDialogBox extends ConfirmationDialogBoxGeneric {

  public interface WidgetMessages extends Messages {

    @DefaultMessage("{0} Device")
    @Description("Title of dialog box")
    String title(String deviceType);

    @DefaultMessage("Comment")
    @Description("Label for the comment field")
    String comment();

    @DefaultMessage("List of selected devices")
    @Description("Headline for the list of data devices")
    String listHeader();

    @DefaultMessage(" ({0} used)")
    @Description("Label shown next to a device indicating the disk usage.")
    String spaceUsed(@Example("128kB") String usedSpace);

    @DefaultMessage("Total storage capacity of detected devices: {0}")
    @Description("Label indicating the total storage (in bytes)")
    String totalSpace(@Example("128kB") String totalCapacity);

  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private final Observable<List<UpdateDeviceRequest>> updateDeviceObservable = Observable
      .createObservable();
  private static final int DIALOG_MAX_WIDTH_PX = 470;

  /**
   * The set and the map are the caller's own objects, stored as passed and read again on confirm,
   * so any change the caller makes before then is reflected in the requests.
   */
  private Set<String> selectedDevices;
  private Map<String, DeviceDescriptor> deviceMap;
  private OperationTypeDevice operation;

  private TextBox commentField;

  public MountStateDialogBox(
      final Set<String> selectedDevices,
      final Map<String, DeviceDescriptor> deviceMap,
      final OperationTypeDevice operation) {

    // Checked before any rendering, so an unsupported operation never produces a half-built
    // dialog.
    if (operation != OperationTypeDevice.MOUNT && operation != OperationTypeDevice.UNMOUNT) {
      throw new IllegalStateException(MountStateDialogBox.class.getSimpleName()
          + ": unsupported operation: " + operation);
    }

    this.selectedDevices = selectedDevices;
    this.operation = operation;
    this.deviceMap = deviceMap;

    renderDialogBox(operation);
  }

  public HandlerRegistration addUpdateDeviceObserver(Observer<List<UpdateDeviceRequest>> observer) {
    return updateDeviceObservable.registerObserver(observer);
  }

  @Override
  protected void processYesClick() {
    // Devices missing from deviceMap are skipped, so the list can be shorter than the selection or
    // even empty; observers are notified either way.
    List<UpdateDeviceRequest> devices = Lists.newArrayList();
    for (String deviceId : selectedDevices) {
      DeviceDescriptor desc = deviceMap.get(deviceId);

      if (desc == null) {
        continue;
      }

      // Each selected id must be a decimal number string, since Long.valueOf throws
      // NumberFormatException otherwise; every request carries the same comment text.
      devices.add(new UpdateDeviceRequest.Builder()
          .deviceId(Long.valueOf(deviceId))
          .mountState(
              operation == OperationTypeDevice.UNMOUNT
                  ? MountState.UNMOUNTED : MountState.MOUNTED)
          .comment(commentField.getText())
          .build());
    }

    updateDeviceObservable.notifyObservers(devices);

    hide();
  }

  @Override
  protected void processNoClick() {
    // Closes the dialog without notifying observers.
    hide();
  }

  private void renderDialogBox(OperationTypeDevice operation) {
    super.setDialogBoxMaxWidthInPx(DIALOG_MAX_WIDTH_PX);
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());

    if (operation == OperationTypeDevice.MOUNT || operation == OperationTypeDevice.UNMOUNT) {
      // The enum name becomes the label text: for example, UNMOUNT gives Unmount, which is used
      // for the title Unmount Device and for the confirm button.
      super.setText(MESSAGES.title(Tools.capitalizeFirstLetter(operation.name().toLowerCase())));
      super.getConfirmButton().setText(
          Tools.capitalizeFirstLetter(operation.name().toLowerCase()));
    }

    super.addDialogHeader(MESSAGES.listHeader(), true);

    // One row per selected device showing the id, mount state and used space; a device absent from
    // the map gets blank state and usage cells.
    for (String deviceId : selectedDevices) {

      List<RowEntryData> headerData = new ArrayList<RowEntryData>();
      headerData.add(new RowEntryData(deviceId, 150, 8, 8, false));
      DeviceDescriptor desc = deviceMap.get(deviceId);
      if (desc != null
          && (operation == OperationTypeDevice.MOUNT || operation == OperationTypeDevice.UNMOUNT)) {
        // A null mount state is shown as MOUNTED.
        headerData.add(new RowEntryData(desc.getMountState() == null
            ? MountState.MOUNTED.name() : desc.getMountState().name(), 190, 8, 8, false));
      } else {
        headerData.add(new RowEntryData("", 190, 8, 8, false));
      }
      if (desc != null) {
        headerData.add(new RowEntryData(NumberUnitFormatter.getDecimalBytesFormat()
            .format(desc.getUsedSpaceInBytes()), 100, 8, 8, true));
      } else {
        headerData.add(new RowEntryData("", 100, 8, 8, true));
      }

      super.addDialogListEntry(headerData, false);
    }

    // Created here, and the constructor always calls this method, so processYesClick finds the
    // field set.
    commentField = new TextBox();
    commentField.addStyleName(APPStyle.getCss().inputField());
    commentField.getElement().getStyle().setWidth(380, Style.Unit.PX);
    super.addFooterEntry(new DialogBoxEntry(MESSAGES.comment(), commentField, 110, true));
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    // Returns false for every key code.
    return false;
  }

}
