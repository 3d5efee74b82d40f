/*
 * Shows a confirmation dialog that lists the selected devices and, once confirmed, sends a list of
 * update requests that either change their device mode or set their LED status. The constructors
 * store the selection, the device map and the wanted status, then render the dialog at once:
 * title, warnings, confirm text, one row per device and a comment field. Warnings are chosen by
 * scanning the selected devices for data, defects or decommissioned metadata/registry content. On
 * confirm, processYesClick builds the request list for the active target, passes it to every
 * registered observer, and hides the dialog; cancel only hides it.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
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
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxListWidget;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent.ContentType;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceStatus;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.LEDStatus;
import com.peldavik.ui.webconsole.shared.devices.DeviceHealth;
import com.peldavik.ui.webconsole.shared.devices.UpdateDeviceRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A dialog for changing the mode or LED status of devices.
 */
public class DeviceSetDialogBox extends ConfirmationDialogBoxGeneric {

	private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
	
	/**
	 * Upper bound passed to the base dialog; the 380 px comment field below is sized to fit inside
	 * it.
	 */
	private static final int DIALOG_MAX_WIDTH_PX = 470;

    /**
     * Carries the finished request list from processYesClick to every observer added through
     * addUpdateDeviceObserver.
     */
    private final Observable<List<UpdateDeviceRequest>> updateDeviceObservable = Observable.<List<UpdateDeviceRequest>>createObservable();
    /**
     * Device IDs picked by the user; they filter deviceMap in the warning scans, give one list row
     * each, and must parse as decimal longs when requests are built.
     */
    private final Set<String> selectedDevices;
	/**
	 * All known devices keyed by device ID; rows and requests look up each selected ID here.
	 */
	private final Map<String, DeviceDescriptor> deviceMap;
	/**
	 * Set only for the DEVICE_MODE target; the LED constructor leaves it null.
	 */
	private DeviceStatus deviceStatus;
	/**
	 * Set only for the LED_STATUS target; the mode constructor leaves it null.
	 */
	private LEDStatus ledStatus;
	/**
	 * Chooses the branch taken in renderDialogBox, addDialogListRow and processYesClick.
	 */
	private UpdateTarget updateTarget;
	/**
	 * Created in renderDialogBox and read in processYesClick, so its text becomes the comment on
	 * every request.
	 */
	private TextBox commentField;
	
	/**
	 * The kind of change the dialog performs; each public constructor fixes one value.
	 */
	public enum UpdateTarget{
		DEVICE_MODE,
		LED_STATUS;
	}
	
	/**
	 * Placeholders such as {0} follow GWT message formatting, and several texts carry HTML such as
	 * <br> that the dialog renders as markup.
	 */
	public interface WidgetMessages extends Messages {
		@DefaultMessage("Change Device Mode")
		@Description("Title of dialog box for setting a device mode")
		String titleSetMode();

		@DefaultMessage("Change LED Status")
		@Description("Title of dialog box for setting a LED status")
		String titleSetLEDstatus();
		
		@DefaultMessage("Change the device {0} of the selected devices.")
		@Description("Headline for the list of data devices which get a new mode.")
		String dialogMessage(String info);

		@DefaultMessage("List of selected devices")
		@Description("Headline for the list of data devices.")
		String listHeaderDevices();
		
		@DefaultMessage("online")
		@Description("item name for online status")
		String online();
		
		@DefaultMessage("offline")
		@Description("item name for offline status")
		String offline();
		
		@DefaultMessage("drain")
		@Description("item name for drain status")
		String drain();
		
		@DefaultMessage("decommissioned")
		@Description("item name for decommissioned status")
		String decommissioned();
		
		@DefaultMessage("locate LED on")
		@Description("item name status")
		String locateOn();
		
		@DefaultMessage("failure LED on")
		@Description("item name status")
		String failureOn();
		
		@DefaultMessage("LED off")
		@Description("item name status")
		String off();
		
		@DefaultMessage("Change {0}")
		@Description("Text on confirm button")
		String confirmButton(String info);	

		/**
		 * The &nbsp entities add fixed spacing between the label and the status inserted for {0}.
		 */
		@DefaultMessage("Change to: &nbsp&nbsp&nbsp&nbsp{0}")
		@Description("Label for the new device mode drop down menu")
		String changeTo(String status);
		
		@DefaultMessage("Comment ")
		@Description("Label for the comment field")
		String comment();
		
		@DefaultMessage("Selection contains non-empty device(s)."
				+ " Decommissioning will lead to unrecoverable loss of any data saved on device(s)."
				+ "<br>Are you sure?")
		@Description("Warning if decommissioned device is not empty")
		String decommissionedWarning();
		
		@DefaultMessage("Selection contains device(s) marked as defective."
				+ " Changing the mode will automatically clear device(s) health."
				+ "<br> Are you sure?")
		@Description("Warning if deffective device is set to online mode")
		String defectiveWarning();
		
		@DefaultMessage("Selection contains non-empty ONLINE device(s)."
				+ " Setting non-empty devices OFFLINE should be done only for maintenance purposes as it may affect availability of data."
				+ "<br> Please make sure to set these devices back to ONLINE mode after maintenance.")
		@Description("Warning if non-empty device is set to offline mode")
		String nonEmptyToOffline();
		
		/**
		 * The doubled apostrophe is the message-format escape for a single quote; {0} receives the
		 * comma-separated ID list built by getDecommissionedMetadataAndRegistryDeviceIds.
		 */
		@DefaultMessage("Metadata/registry devices in DECOMMISSIONED mode must not be put into service again without "
				+ "erasing the peldavik-* directories from their local file system."
				+ "<br> Please confirm that you''ve cleared the contents of metadata/registry type device(s) {0}.")
		@Description("Warning if decommissioned metadata or registry devices are supposed to change the mode.")
		String metadataAndRegistryWarning(String ids);
	}
	 
	/** 
	 * Constructor for the device update dialog box.
	 * @param selectedIdSet - Contains the IDs of the selected devices. 
	 * @param deviceMap - Contains all available devices.
	 * @param newDeviceStatus - The new status, the selected devices should get.
	 */
	public DeviceSetDialogBox(Set<String> selectedIdSet, Map<String, DeviceDescriptor> deviceMap, @Nullable DeviceStatus newDeviceStatus) {
		// Delegates with a null LED status so only the mode branch applies.
		this(selectedIdSet, deviceMap, newDeviceStatus, null, UpdateTarget.DEVICE_MODE);
	}
	
	/** 
	 * Constructor for the device update dialog box.
	 * @param selectedIdSet - Contains the IDs of the selected devices. 
	 * @param deviceMap - Contains all available devices.
	 * @param newLEDStatus - The new LED status, the selected devices should get.
	 */
	public DeviceSetDialogBox(Set<String> selectedIdSet, Map<String, DeviceDescriptor> deviceMap, @Nullable LEDStatus newLEDStatus) {
		// Delegates with a null device status so only the LED branch applies.
		this(selectedIdSet, deviceMap, null, newLEDStatus, UpdateTarget.LED_STATUS);
	}
	
	/**
	 * All fields are assigned before renderDialogBox runs, because rendering reads the selection,
	 * map, statuses and target.
	 */
	private DeviceSetDialogBox(Set<String> selectedIdSet, Map<String, DeviceDescriptor> deviceMap,  @Nullable DeviceStatus newDeviceStatus,  @Nullable LEDStatus newLEDStatus, UpdateTarget updateTarget) {
		this.selectedDevices = selectedIdSet;
		this.deviceMap = deviceMap;
		this.deviceStatus = newDeviceStatus;
		this.ledStatus = newLEDStatus;
		this.updateTarget = updateTarget;
		renderDialogBox();
	}

    /**
     * The returned registration lets the caller detach the observer again.
     */
    public HandlerRegistration addUpdateDeviceObserver(Observer<List<UpdateDeviceRequest>> observer) {
        return this.updateDeviceObservable.registerObserver(observer);
    }
    
    /**
     * Builds the whole dialog content once, in construction. The mode branch may replace the plain
     * dialog message with a danger or warning message; a later setDialogMessage call overwrites an
     * earlier one.
     */
    private void renderDialogBox() {
		super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
        super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());

		super.setDialogBoxMaxWidthInPx(DIALOG_MAX_WIDTH_PX);
        switch (updateTarget){
        case DEVICE_MODE: 
        	super.setText(MESSAGES.titleSetMode());
    		super.setDialogMessage(MESSAGES.dialogMessage("mode"));
    		super.addDialogHeader(MESSAGES.listHeaderDevices(), true);
    		// The confirm text uses the enum constant name, for example "mode to \"OFFLINE\"" for
    		// DeviceStatus.OFFLINE.
    		super.getConfirmButton().setText(MESSAGES.confirmButton("mode to \"" + deviceStatus.name() + "\""));
    		//check for decommissioned with data warning
    		if(deviceStatus == DeviceStatus.DECOMMISSIONED ){
	    		// The map is scanned and filtered by selection rather than looking up each ID; the
	    		// first selected device that is not empty is enough to show the danger message, so
	    		// the loop stops there.
	    		for (DeviceDescriptor deviceDescriptor : deviceMap.values()) {
					if (selectedDevices.contains(deviceDescriptor.getDeviceId())) {
	    				if (!deviceDescriptor.isEmpty()){
	    					//deviceStatus is set to decommissioned, but selection contains device with data
	    	        		super.setDialogMessage(DialogBoxGeneric.createDangerMessage(null, MESSAGES.decommissionedWarning(), null));
	    					break;
	    				}
					}
				}
    		}
    		//online mode warning if deffective device and metadata plus registry selected.
    		else if (deviceStatus == DeviceStatus.ONLINE){
    			//null if no warning present
    			String warningMessage = null;
	    		// check for defective device in selection
    			boolean defectiveSelected = false;
	    		// Sets the flag if any selected device reports itself defective; the outcome only
	    		// decides whether the defective warning is shown.
	    		for (DeviceDescriptor deviceDescriptor : deviceMap.values()) {
					if (selectedDevices.contains(deviceDescriptor.getDeviceId())) { 
	    				if(deviceDescriptor.isDefective()) {
	    					defectiveSelected = true;
	    				}
					}
				}
	    		if (defectiveSelected) {
	    			warningMessage = MESSAGES.defectiveWarning();
	    		} 
	    		
	    		// add warning if decommissioned registry/ metadata devices were set into online mode.
	    		String metadataAndRegistryDeviceIds = getDecommissionedMetadataAndRegistryDeviceIds(deviceMap.values());
	    		if(!metadataAndRegistryDeviceIds.isEmpty()){
	    			// Combines the warnings: with a defective device and decommissioned metadata
	    			// devices 3 and 5 selected, the result is the defective text, then "<br>",
	    			// then the metadata warning naming "3, 5".
	    			warningMessage = Strings.isNullOrEmpty(warningMessage)
	    					? MESSAGES.metadataAndRegistryWarning(metadataAndRegistryDeviceIds) : warningMessage + "<br>"
	    							+ MESSAGES.metadataAndRegistryWarning(metadataAndRegistryDeviceIds);
	    		}
	    		
	    		if(!Strings.isNullOrEmpty(warningMessage)) {
	        		// The warning keeps the normal dialog message as its third argument, so the
	        		// mode sentence is still shown next to the warning.
	        		super.setDialogMessage(DialogBoxGeneric.createWarningMessage(null,
	        				warningMessage, MESSAGES.dialogMessage("mode")));
	    		}
    		}
    		else if (deviceStatus == DeviceStatus.OFFLINE){
    			//null if no warning present
    			String warningMessage = null;
	    		// check for non-empty device in selection which is set to offline
    			boolean nonEmptySelected = false;
	    		for (DeviceDescriptor deviceDescriptor : deviceMap.values()) {
					if (selectedDevices.contains(deviceDescriptor.getDeviceId())) { 
	    				// Only devices that hold data and are currently ONLINE count; an already
	    				// offline or empty device triggers no warning.
	    				if(!deviceDescriptor.isEmpty() && 
	    						deviceDescriptor.getStatus() == DeviceStatus.ONLINE) {
	    					nonEmptySelected = true;
	    					break;
	    				}
					}
				}
	    		if (nonEmptySelected) {
	    			warningMessage = MESSAGES.nonEmptyToOffline();
	    		} 
	    		
	    		// add warning if decommissioned registry/ metadata devices were set into offline mode.
	    		String metadataAndRegistryDeviceIds = getDecommissionedMetadataAndRegistryDeviceIds(deviceMap.values());
	    		if(!metadataAndRegistryDeviceIds.isEmpty()){
	    			warningMessage = Strings.isNullOrEmpty(warningMessage)
	    					? MESSAGES.metadataAndRegistryWarning(metadataAndRegistryDeviceIds) : warningMessage + "<br>"
	    							+ MESSAGES.metadataAndRegistryWarning(metadataAndRegistryDeviceIds);
	    		}
	    		
	    		if(!Strings.isNullOrEmpty(warningMessage)) {
	        		super.setDialogMessage(DialogBoxGeneric.createWarningMessage(null,
	        				warningMessage, MESSAGES.dialogMessage("mode")));
	    		}
    		}
        	break;
        case LED_STATUS: 
        	super.setText(MESSAGES.titleSetLEDstatus());
    		super.setDialogMessage(MESSAGES.dialogMessage("LED status"));
    		super.addDialogHeader(MESSAGES.listHeaderDevices(), true);
        	// The confirm text comes from the same localized item names as the LED list, passed
        	// through Tools.capitalizeFirstLetter; any other LED value, including a constant added
        	// later, throws.
        	switch (ledStatus){
        	case FAIL :super.getConfirmButton().setText(MESSAGES.confirmButton("status to \"" + Tools.capitalizeFirstLetter(MESSAGES.failureOn()) + "\""));
        		break;
        	case LOCATE :super.getConfirmButton().setText(MESSAGES.confirmButton("status to \"" + Tools.capitalizeFirstLetter(MESSAGES.locateOn()) + "\""));
        		break;
        	case OFF :super.getConfirmButton().setText(MESSAGES.confirmButton("status to \"" + Tools.capitalizeFirstLetter(MESSAGES.off()) + "\""));
        		break;
        	default : throw new IllegalStateException("Unknown LED status: " + ledStatus);
        	}
        	break;
        default : throw new IllegalStateException("Unknown device update target: " + updateTarget);
        }
        // Rows are added after the list header was set in the branch above.
        addDialogListRow();	
        
		// Comment Field
        this.commentField = new TextBox();
        this.commentField.addStyleName(APPStyle.getCss().inputField());
        this.commentField.getElement().getStyle().setWidth(380, Style.Unit.PX);
        super.addFooterEntry(new DialogBoxEntry(
				MESSAGES.comment(), 
				this.commentField,
				110, true));
	}
    
    /**
     * Adds the selected Devices as a row of the dialog box.
     * Format: MyDeviceIdentifier	D	offline	0 Byte
     */
    private void addDialogListRow() {
		// Adds one row per selected ID in the set's iteration order. Each row has the ID, an
		// optional content column, the current mode or LED status, and the used space.
		for (String deviceId : selectedDevices){
			DeviceDescriptor deviceDescriptor = deviceMap.get(deviceId);
			List<DialogBoxListWidget.RowEntryData> entryList = new ArrayList<DialogBoxListWidget.RowEntryData>();
			entryList.add(new DialogBoxListWidget.RowEntryData(deviceId, 86, 8, 8, false));
			List<DeviceContent> deviceContent = deviceDescriptor.getDeviceContentList();
			if (deviceContent != null){
				// one letter per content type: D = data, M = metadata, R = registry
				String content = "";
				for (DeviceContent contentDevice : deviceContent) {
	                if (contentDevice.getContentType() == ContentType.DATA_DEVICE) {
	                    content += "D ";
	                } else if (contentDevice.getContentType() == ContentType.METADATA_DEVICE) {
	                    content += "M ";
	                } else if (contentDevice.getContentType() == ContentType.DIR_DEVICE) {
	                    content += "R ";
	                }
				}
				entryList.add(new DialogBoxListWidget.RowEntryData(content, 84, 0, 8, false));
			}
			switch (updateTarget){
	        // String.valueOf shows the current status enum name, so the row compares the old mode
	        // with the target in the title.
	        case DEVICE_MODE: entryList.add(new DialogBoxListWidget.RowEntryData(String.valueOf(deviceMap.get(deviceId).getStatus()), 170, 8, 8, false));
	        	break;
	        case LED_STATUS: entryList.add(new DialogBoxListWidget.RowEntryData(Tools.convertLedStatusToHumanReadable(deviceMap.get(deviceId).getLedStatus()), 170, 8, 8, true));
	        	break;
	        }
		    // Used space is shown in decimal byte units through NumberUnitFormatter.
		    entryList.add(new DialogBoxListWidget.RowEntryData(NumberUnitFormatter.getDecimalBytesFormat().format(deviceMap.get(deviceId).getUsedSpaceInBytes()), 100, 8, 8, true));
		    super.addDialogListEntry(entryList, false);
        }	
	}
    
    /** 
     * Creates a list of all update requests.
     * @param deviceStatus - The new device status.
     * @param comment - The comment for the request.
     * @return A list of requests.
     */
    private List<UpdateDeviceRequest> getDeviceStatusRequestList(DeviceStatus deviceStatus, String comment){
    	// Builds one request per selected device whose current status may move to the target
    	// status. IDs missing from the map are skipped, and the list can be empty, for example
    	// when every selected device is already in the target mode.
    	List<UpdateDeviceRequest> requestList = Lists.newArrayList();
    	for (String deviceId : selectedDevices) {
			if (this.deviceMap.get(deviceId) == null) {
                continue;
            }
			DeviceDescriptor selectedDevice = deviceMap.get(deviceId);
			DeviceStatus currentStatus = selectedDevice.getStatus();
			// currentStatusChangeAllowed never allows a status to move to itself, so selecting an
			// ONLINE device and choosing ONLINE produces no request for it.
			if (currentStatusChangeAllowed(currentStatus, deviceStatus)){
				// Long.valueOf throws NumberFormatException if an ID is not a decimal number.
				UpdateDeviceRequest.Builder deviceRequestBuilder = new UpdateDeviceRequest.Builder()
		    		.deviceId(Long.valueOf(deviceId))
	        		.deviceStatus(deviceStatus)
	        		.comment(comment);
				
				// setting a defective device online marks it healthy again
				if (deviceStatus == DeviceStatus.ONLINE
						&& selectedDevice.getDeviceHealth() != null
						&& selectedDevice.getDeviceHealth().getHealthStatus() == DeviceHealth.DeviceHealthStatus.DEFECTIVE){
					// The health reset is sent in the same request as the mode change, matching
					// the text of the defective warning.
					deviceRequestBuilder.deviceHealth(
							new DeviceHealth.Builder().healthStatus(
									DeviceHealth.DeviceHealthStatus.HEALTHY).build());
				}
				requestList.add(deviceRequestBuilder.build());
			} 
        }
    	return requestList;
    }
    
    
    /** 
     * Creates a list of all update requests.
     * @param ledStatus - The new LED status.
     * @param comment - The comment for the request.
     * @return A list of requests.
     */
    private List<UpdateDeviceRequest> getLEDstatusRequestList(LEDStatus ledStatus, String comment){
    	// Unlike mode changes, LED requests are not filtered by the current state: every selected
    	// ID present in the map gets one.
    	List<UpdateDeviceRequest> requestList = Lists.newArrayList();
    	for (String deviceId : selectedDevices) {
			if (this.deviceMap.get(deviceId) == null) {
                continue;
            }
			requestList.add(new UpdateDeviceRequest.Builder()
	    		.deviceId(Long.valueOf(deviceId))
        		.ledStatus(ledStatus)
        		.comment(comment)
        		.build());
        }
    	return requestList;
    }
   
	/** 
	 * Collects the IDs of the selected decommissioned devices that hold metadata or registry content.
	 * @param devicesToUpdate - Not used; all devices of the device map are checked.
	 * @return Comma separated, sorted string of device IDs
	 */
	private String getDecommissionedMetadataAndRegistryDeviceIds(Collection<DeviceDescriptor> devicesToUpdate) {
		// Scans the whole map and keeps only selected DECOMMISSIONED devices whose content list
		// includes metadata or registry content.
		List<String> idSet = new ArrayList<String>();
		for (DeviceDescriptor deviceDescriptor : deviceMap.values()) {
			if (selectedDevices.contains(deviceDescriptor.getDeviceId())
					&& deviceDescriptor.getStatus() == DeviceStatus.DECOMMISSIONED
					&& deviceDescriptor.getDeviceContentList() != null) {
				for (DeviceContent deviceContent : deviceDescriptor.getDeviceContentList()) {
					if (deviceContent.getContentType() == ContentType.METADATA_DEVICE
							|| deviceContent.getContentType() == ContentType.DIR_DEVICE) {
						idSet.add(deviceDescriptor.getDeviceId());
						// Stops at the first matching content entry so a device holding both kinds
						// is listed once.
						break;
					}
				}

			}
		}
		// Sorts with StringUtil.compareAlphanumeric before joining, so the IDs appear in the
		// warning in a stable order.
		idSet.sort(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return StringUtil.compareAlphanumeric(o1, o2);
			}
		});
		// With no match the result is the empty string, which the callers test with isEmpty to
		// skip the warning.
		return Joiner.on(", ").join(idSet);
	}
    
    /**
     * Transition table for device modes. No mode may move to itself, and DECOMMISSIONED may only
     * go to ONLINE or OFFLINE. For example, DRAIN to REGENERATE is allowed, but DECOMMISSIONED to
     * DRAIN is rejected, so no request is built for it. Any current status not listed here throws
     * IllegalStateException.
     */
    private static boolean currentStatusChangeAllowed(DeviceStatus oldStatus, DeviceStatus newStatus) {
        switch (oldStatus) {
        case DECOMMISSIONED:
            return (newStatus == DeviceStatus.ONLINE
                    || newStatus == DeviceStatus.OFFLINE);
        case DRAIN:
            return (newStatus == DeviceStatus.ONLINE
                    || newStatus == DeviceStatus.OFFLINE
                    || newStatus == DeviceStatus.REGENERATE
                    || newStatus == DeviceStatus.DECOMMISSIONED);
        case OFFLINE:
            return (newStatus == DeviceStatus.ONLINE
                    || newStatus == DeviceStatus.DRAIN
                    || newStatus == DeviceStatus.REGENERATE
                    || newStatus == DeviceStatus.DECOMMISSIONED);
        case ONLINE:
            return (newStatus == DeviceStatus.OFFLINE
                    || newStatus == DeviceStatus.DRAIN
                    || newStatus == DeviceStatus.REGENERATE
                    || newStatus == DeviceStatus.DECOMMISSIONED);
        case REGENERATE:
            return (newStatus == DeviceStatus.ONLINE
                    || newStatus == DeviceStatus.DRAIN
                    || newStatus == DeviceStatus.OFFLINE
                    || newStatus == DeviceStatus.DECOMMISSIONED);
        default: throw new IllegalStateException("Unknown device status: " + oldStatus);
        }
    }

	@Override
	protected void processYesClick() {
		// Reads the comment at click time, builds the list for the active target and notifies
		// observers before the dialog is hidden.
		switch (updateTarget){
        case DEVICE_MODE:
        	updateDeviceObservable.notifyObservers(getDeviceStatusRequestList(deviceStatus, commentField.getText()));
        	break;
        case LED_STATUS:
        	updateDeviceObservable.notifyObservers(getLEDstatusRequestList(ledStatus, commentField.getText()));
        	break;
        default : throw new IllegalStateException("Unknown device update target: " + updateTarget);
        }
		hide();
	}

	@Override
	protected void processNoClick() {
		// Cancel closes the dialog without notifying observers, so no requests are sent.
		hide();
	}

	@Override
	protected boolean hasKeyEventConsumer(int keyCode) {
		// Returns false for every key code, whatever the key.
		return false;
	}
}
