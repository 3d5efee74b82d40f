/*
 * Asks for confirmation before preparing the selected drives for removal. It lists each known
 * device's health, emptiness and status, and offers a single comment field. On Proceed it builds
 * one UpdateDeviceRequest per selected id found in deviceMap, sets the LED to LOCATE, the mount
 * state to UNMOUNTED and the status to DECOMMISSIONED, and attaches the comment. It hands the list
 * to the observers added with addUpdateDeviceObserver and then hides. Cancel hides without
 * notifying anyone.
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
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxListWidget;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.UpdateDeviceRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dialog box explaining that the selected devices will be prepared for ejection.
 * <p>
 * On confirmation an UpdateDeviceRequest is sent for every selected device which switches its
 * LED on, unmounts it and sets its mode to DECOMMISSIONED.
 */
public class EjectDrivesDialogBox  extends ConfirmationDialogBoxGeneric {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final int DIALOG_MAX_WIDTH_PX = 470;

    private final Observable<List<UpdateDeviceRequest>> updateDeviceObservable = Observable
            .createObservable();

    /**
     * Not sorted here; the rows and requests follow the set's iteration order.
     */
    private Set<String> selectedDevices;
    private Map<String, DeviceDescriptor> deviceMap;
    private TextBox commentField;

    public EjectDrivesDialogBox(Set<String> selectedDevices, Map<String, DeviceDescriptor> deviceMap) {
        this.selectedDevices = selectedDevices;
        this.deviceMap = deviceMap;

        super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
        super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
        super.setDialogBoxMaxWidthInPx(DIALOG_MAX_WIDTH_PX);

        super.setText(MESSAGES.title());
        super.getConfirmButton().setText(MESSAGES.confirmButton());
        super.setDialogMessage(MESSAGES.dialogMessage());

        super.addDialogHeader(MESSAGES.listHeaderDevices(), true);
        // Ids without a descriptor are skipped here and in processYesClick, so the list shown
        // matches the requests sent.
        for (String s : selectedDevices) {
            if (deviceMap.get(s) == null) {
                continue;
            }

            List<DialogBoxListWidget.RowEntryData> row = new ArrayList <>();
            // Four columns at 104, 100, 100 and 120 px, 424 px in total, within the 470 px maximum
            // width.
            row.add(new DialogBoxListWidget.RowEntryData(s, 104, 8, 8, false));
            row.add(new DialogBoxListWidget.RowEntryData(deviceMap.get(s).isDefective() ? "defective" : "healthy",
                    100, 8, 8, true));
            row.add(new DialogBoxListWidget.RowEntryData(deviceMap.get(s).isEmpty() ? "empty" : "not empty",
                    100, 8, 8, true));
            row.add(new DialogBoxListWidget.RowEntryData(deviceMap.get(s).getStatus().name(),
                    120, 8, 8, true));

            super.addDialogListEntry(row, false);
        }

        // Its text is read only on Proceed, and the same comment goes into every request.
        commentField = new TextBox();
        commentField.addStyleName(APPStyle.getCss().inputField());
        commentField.getElement().getStyle().setWidth(380, Style.Unit.PX);
        super.addFooterEntry(new DialogBoxEntry(MESSAGES.comment(), commentField, 110, true));
    }

    public HandlerRegistration addUpdateDeviceObserver(Observer<List<UpdateDeviceRequest>> observer) {
        return updateDeviceObservable.registerObserver(observer);
    }

    @Override
    protected void processYesClick() {
        List<UpdateDeviceRequest> updateRequests = Lists.newArrayList();

        for (String deviceID : selectedDevices) {
            if (deviceMap.get(deviceID) == null) {
                continue;
            }

            // The id string is parsed with Long.valueOf, which throws NumberFormatException for a
            // non-numeric id before any observer is notified.
            UpdateDeviceRequest request = new UpdateDeviceRequest.Builder()
                    .deviceId(Long.valueOf(deviceID))
                    .ledStatus(DeviceDescriptor.LEDStatus.LOCATE)
                    .mountState(DeviceDescriptor.MountState.UNMOUNTED)
                    .deviceStatus(DeviceDescriptor.DeviceStatus.DECOMMISSIONED)
                    .comment(commentField.getText())
                    .build();
            updateRequests.add(request);
        }

        // Sent even when no id had a descriptor; the list is then empty.
        updateDeviceObservable.notifyObservers(updateRequests);

        super.hide();
    }

    @Override
    protected void processNoClick() {
        super.hide();
    }

    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
        // Always false: no widget in this dialog claims key events.
        return false;
    }

    public interface WidgetMessages extends Messages {

        @DefaultMessage("Prepare Device for Ejection")
        @Description("Title of dialog box for setting a device mode")
        String title();

        /**
         * In GWT Messages two single quotes yield one apostrophe; the text is HTML with an ordered
         * list of the three steps.
         */
        @DefaultMessage("To prepare the drive for ejection this procedure will" +
                "<ol style=\"padding-left: 20px\">" +
                "<li>set drive''s LED on</li>" +
                "<li>unmount it</li>" +
                "<li>set the device mode to DECOMMISSIONED</li>" +
                "</ol>" +
                "After this the drive can be safely removed from the machine.")
        @Description("Dialog message")
        String dialogMessage();

        @DefaultMessage("Selected devices")
        @Description("Headline for the list of devices.")
        String listHeaderDevices();

        @DefaultMessage("Proceed")
        @Description("Button text")
        String confirmButton();

        @DefaultMessage("Comment")
        @Description("Item label")
        String comment();
    }
}
