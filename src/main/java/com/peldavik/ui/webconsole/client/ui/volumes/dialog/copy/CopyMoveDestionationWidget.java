/*
 * Lets the user pick where a copy or move task writes its data, and collects that destination. A
 * list box offers destination kinds, filtered by the copy/move right and by whether this is a
 * copy. Each change swaps the matching sub-widget into destinationPanel and announces the chosen
 * key to change-destination observers. Events from the sub-widgets are relayed outward through
 * this widget's own observables, so the dialog registers only here. The runAsUser flag, true by
 * default, is shared by every query, and validation, extraction and key handling all dispatch on
 * the currently selected key.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.DestinationFileSettings;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Location;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class CopyMoveDestionationWidget extends Composite {

	/**
	 * GWT.create binds the Messages interface below to its generated localized implementation.
	 */
	public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
	/**
	 * Relays volume-name requests raised by the external location widget; the answers reach that
	 * widget through setRemoteVolumes.
	 */
	private final Observable<List<String>> requestRemoteVolumesObservable = Observable.createObservable();
	/**
	 * Fed by both the external and the local destination widgets, so one subscriber hears
	 * confirmation from either.
	 */
	private final Observable<Void> processConfirmationObservable = Observable.createObservable();
	/**
	 * Fired at the end of every panel rebuild with the key just shown, including rebuilds where
	 * the key did not change.
	 */
	private final Observable<DataMoverDialogBox.LocationKey> changeDestinationObservable = Observable.createObservable();
	/**
	 * Fed by the external and the S3 widgets; the Azure widget has no relay into it.
	 */
	private final Observable<Void> showCenteredObservable = Observable.createObservable();
	private ListBoxExtended destinationSelectionListBox;
	private FlowPanel destinationPanel;
	private CopyFileExternalLocationWidget externalLocationWidget;
	private CopyFileLocalDestinationWidget localPeldavikDestinationWidget;
	private S3BucketLocationWidget s3BucketDestinationWidget;
	private AzureContainerDestinationWidget azureContainerDestinationWidget;
	/**
	 * Holds only Peldavik-type locations once setData has run with a non-empty list; null until
	 * setData is called.
	 */
	private List<ExternalStorageLocation> externalStorageLocations;
	private boolean isCopyDestination;
	private VolumeResolver volumeResolver;
	private UserPrivileges userPrivileges;
	/**
	 * Compared only against SUPER_USER, which adds the external storage choice, and passed on to
	 * the tenant-membership message.
	 */
	private DataMoverDialogBox.CopyMoveRight copyMoveRight;
	private boolean runAsUser;
	/**
	 * Built once, and shown in place of the external widget whenever runAsUser is set.
	 */
	private DialogBoxEntry unsupportedExternalLocationEntry;

	/**
	 * @param copyMoveRight not null if user wants to copy/move data from peldavik volume
	 */
	public CopyMoveDestionationWidget(boolean isCopyDestination, int labelWidth, int contentWidth, VolumeResolver volumeResolver, UserPrivileges userPrivileges, DataMoverDialogBox.CopyMoveRight copyMoveRight) {
		this.volumeResolver = volumeResolver;
		this.userPrivileges = userPrivileges;
		this.isCopyDestination = isCopyDestination;
		this.copyMoveRight = copyMoveRight;
		// Starting true means the external storage choice shows only the info entry until
		// setRunAsUser(false) is called.
		this.runAsUser = true;
		HTML html = new HTML(new SafeHtmlBuilder()
				.append(SharedIcons.INFO_SQUARE_ICON)
				.appendHtmlConstant("&nbsp")
				.appendHtmlConstant(MESSAGES.unsupportedExternalStorage())
				.toSafeHtml());
		html.addStyleName(APPStyle.getCss().label12_16_M_g());
		// The empty label keeps the info text in the content column, aligned with the other
		// entries.
		this.unsupportedExternalLocationEntry = new DialogBoxEntry("", html, labelWidth);
		VerticalPanel root = new VerticalPanel();
		destinationSelectionListBox = new ListBoxExtended();
		destinationSelectionListBox.addStyleName(APPStyle.getCss().formBoxListBox());
		destinationSelectionListBox.getElement().getStyle().setWidth(contentWidth, Style.Unit.PX);
		// Option values are enum names, so every LocationKey.valueOf call in this class can read
		// the selection back.
		destinationSelectionListBox.addItem(VolumeUtils.convertLocationKeyToListBoxText(DataMoverDialogBox.LocationKey.PELDAVIK_LOCAL), DataMoverDialogBox.LocationKey.PELDAVIK_LOCAL.name());
		if(copyMoveRight == DataMoverDialogBox.CopyMoveRight.SUPER_USER){//pulling data from peldavik volume, selection of external locations may be enabled
			destinationSelectionListBox.addItem(VolumeUtils.convertLocationKeyToListBoxText(DataMoverDialogBox.LocationKey.EXTERNAL_STORAGE_LOCATION), DataMoverDialogBox.LocationKey.EXTERNAL_STORAGE_LOCATION.name());
		}
		// For a super user making a copy the list reads local, external, S3, Azure; the same user
		// making a move gets only local and external.
		if(isCopyDestination) {
			//restrict s3 and azure bucket destination when move operation was defined
			destinationSelectionListBox.addItem(VolumeUtils.convertLocationKeyToListBoxText(DataMoverDialogBox.LocationKey.S3_BUCKET), DataMoverDialogBox.LocationKey.S3_BUCKET.name());
			destinationSelectionListBox.addItem(VolumeUtils.convertLocationKeyToListBoxText(DataMoverDialogBox.LocationKey.AZURE_CONTAINER), DataMoverDialogBox.LocationKey.AZURE_CONTAINER.name());
		}
		destinationSelectionListBox.addChangeHandler(new ChangeHandler() {
			@Override
			public void onChange(ChangeEvent changeEvent) {
				// Passes the field, so the current run-as-user setting decides what the new
				// selection shows.
				setupCopyMoveDestinationPanel(runAsUser);
			}
		});
		root.add(new DialogBoxEntry(MESSAGES.locationType(), destinationSelectionListBox, labelWidth));
		destinationPanel = new FlowPanel();
		root.add(destinationPanel);

		externalLocationWidget = new CopyFileExternalLocationWidget(labelWidth, contentWidth);
		externalLocationWidget.addRequestRemoteVolumesObserver(new Observer<List<String>>() {
			@Override
			public void update(List<String> volumeNames) {
				// Forwards the external widget's request unchanged to this widget's subscribers.
				requestRemoteVolumesObservable.notifyObservers(volumeNames);
			}
		});
		externalLocationWidget.addProcessConformationObserver(new Observer<Void>() {
			@Override
			public void update(Void value) {
				processConfirmationObservable.notifyObservers(value);
			}
		});
		externalLocationWidget.addShowCenteredObserver(new Observer<Void>() {
			@Override
			public void update(Void value) {
				showCenteredObservable.notifyObservers(null);
			}
		});
		// The field has not been assigned yet at this point, so the widget starts with null;
		// setData forwards the filtered list later.
		externalLocationWidget.setData(externalStorageLocations);

		localPeldavikDestinationWidget = new CopyFileLocalDestinationWidget(labelWidth, contentWidth, volumeResolver);
		localPeldavikDestinationWidget.addProcessConformationObserver(new Observer<Void>() {
			@Override
			public void update(Void value) {
				processConfirmationObservable.notifyObservers(value);
			}
		});

		s3BucketDestinationWidget = new S3BucketLocationWidget(labelWidth, contentWidth);
		s3BucketDestinationWidget.addShowCenteredObserver(new Observer<Void>() {
			@Override
			public void update(Void value) {
				showCenteredObservable.notifyObservers(value);
			}
		});

		azureContainerDestinationWidget = new AzureContainerDestinationWidget(labelWidth, contentWidth);

		// Runs before any caller can register, so this first change-destination notification
		// reaches no observer.
		setupCopyMoveDestinationPanel(runAsUser);
		initWidget(root);
	}

	public HandlerRegistration addRequestRemoteVolumesObserver(Observer<List<String>> observer) {
		return this.requestRemoteVolumesObservable.registerObserver(observer);
	}

	public HandlerRegistration addProcessConformationObserver(Observer<Void> observer) {
		return this.processConfirmationObservable.registerObserver(observer);
	}

	public HandlerRegistration addChangeDestinationObserver(Observer<DataMoverDialogBox.LocationKey> observer) {
		return this.changeDestinationObservable.registerObserver(observer);
	}

	public HandlerRegistration addShowCenteredObserver(Observer<Void> observer) {
		return this.showCenteredObservable.registerObserver(observer);
	}

	/**
	 * Keeps only Peldavik-type external locations. A null or empty list is stored as given rather
	 * than copied. A non-empty list with no Peldavik entries becomes an empty list.
	 */
	public void setData(List<ExternalStorageLocation> externalStorageLocations) {
		// For input [Peldavik A, other B] the stored list becomes [A]; input [other B] alone
		// becomes an empty list, not null.
		if(externalStorageLocations == null || externalStorageLocations.isEmpty()) {
			this.externalStorageLocations = externalStorageLocations;
		} else {//pick only peldavik locations
			this.externalStorageLocations = new ArrayList<>();
			for (ExternalStorageLocation location : externalStorageLocations) {
				if(location.getLocationType() != ExternalStorageLocation.ExternalStorageLocationType.EXTERNAL_STORAGE_PELDAVIK) {
					continue;
				}
				this.externalStorageLocations.add(location);
			}
		}
		if(externalLocationWidget != null) {
			// Passes the filtered list, so the external widget never sees non-Peldavik locations.
			externalLocationWidget.setData(this.externalStorageLocations);
		}
	}

	public void setRunAsUser(boolean runAsUser) {
		this.runAsUser = runAsUser;
		// Rebuilds at once, so an open external choice toggles between the info entry and the
		// editable widget.
		setupCopyMoveDestinationPanel(runAsUser);
	}

	public void setRemoteVolumes(List<VolumeMappingInfo> volumeMappings, List<String> remoteVolumeNames) {
		// Goes straight to the external widget, whatever the current selection is.
		externalLocationWidget.setPeldavikRemoteVolumes(volumeMappings, remoteVolumeNames);
	}

	/**
	 * True only when external storage is selected, runAsUser is off and the external widget is
	 * empty; with runAsUser on, validate reports the problem instead.
	 */
	public boolean isMissingRequiredExternalStorageLocations() {
		DataMoverDialogBox.LocationKey currentLocationKey = DataMoverDialogBox.LocationKey.valueOf(destinationSelectionListBox.getSelectedValue());
		switch (currentLocationKey) {
			case EXTERNAL_STORAGE_LOCATION:
				if(runAsUser) {
					return false;
				}
				return externalLocationWidget.isEmpty();
			case PELDAVIK_LOCAL:
			case S3_BUCKET:
			case AZURE_CONTAINER:
				return false;
			default:
				return false;
		}

	}
	
	public boolean isPeldavikExternalStorageLocationSelected() {
		DataMoverDialogBox.LocationKey currentLocationKey = DataMoverDialogBox.LocationKey.valueOf(destinationSelectionListBox.getSelectedValue());
		switch (currentLocationKey) {
			case EXTERNAL_STORAGE_LOCATION:
				// Unlike the other queries here, this branch does not consult runAsUser and
				// answers from the external widget's state.
				return externalLocationWidget.isPeldavikExternalStorageLocationSelected();
			case PELDAVIK_LOCAL:
			case S3_BUCKET:
			case AZURE_CONTAINER:
				return false;
			default:
				return false;
		}		
	}

	/**
	 * checkTenantMembership adds a check only for a local destination, and only after the local
	 * widget's own checks pass.
	 */
	public ValidationResult validate(boolean checkTenantMembership) {
		DataMoverDialogBox.LocationKey currentLocationKey = DataMoverDialogBox.LocationKey.valueOf(destinationSelectionListBox.getSelectedValueAsString());
		switch (currentLocationKey) {
			case EXTERNAL_STORAGE_LOCATION:
				if(runAsUser) {
					// Rejects here rather than delegating, since the external widget is not shown
					// while runAsUser is on.
					return ValidationResult.createInvalid(MESSAGES.noExternalStorageForUser());
				}
				return externalLocationWidget.validate();
			case PELDAVIK_LOCAL:
				ValidationResult peldavikLocationValidationResult = localPeldavikDestinationWidget.validate();
				if(!peldavikLocationValidationResult.isValid()) {
					return peldavikLocationValidationResult;
				}
				// If the chosen volume resolves to tenant T and the user is not a member of T, the
				// result is invalid and names the volume; copyMoveRight selects the message
				// wording.
				if (checkTenantMembership){
					String volumeTenantId = volumeResolver.getTenantIdByVolumeUuid(localPeldavikDestinationWidget.getVolumeUuid());
					if(!(userPrivileges.isMemberOfTenant(volumeTenantId))) {
						return ValidationResult.createInvalid(MESSAGES.mustBeTenantMember(volumeResolver.getVolumeName(localPeldavikDestinationWidget.getVolumeUuid()), copyMoveRight));
					}
				}
				return peldavikLocationValidationResult;
			case S3_BUCKET:
				return s3BucketDestinationWidget.validate();
			case AZURE_CONTAINER:
				return azureContainerDestinationWidget.validate();
			default:
				throw new IllegalStateException("Unknown location key: " + currentLocationKey);
		}
	}

	/**
	 * Returns null for the external choice while runAsUser is on, matching validate's rejection;
	 * every other key returns whatever its sub-widget builds.
	 */
	@Nullable
	public Location extractDestination() {
		DataMoverDialogBox.LocationKey currentLocationKey = DataMoverDialogBox.LocationKey.valueOf(destinationSelectionListBox.getSelectedValue());
		switch (currentLocationKey) {
			case EXTERNAL_STORAGE_LOCATION:
				if(runAsUser) {
					return null;
				}
				return externalLocationWidget.extractDestination();
			case PELDAVIK_LOCAL:
				return localPeldavikDestinationWidget.extractDestination();
			case S3_BUCKET:
				return s3BucketDestinationWidget.extractLocation();
			case AZURE_CONTAINER:
				return azureContainerDestinationWidget.extractDestination();
			default:
				throw new IllegalStateException("Unknown location key: " + currentLocationKey);
		}
	}

	@Nullable
	public DestinationFileSettings extractDestinationFileSettings() {
		DataMoverDialogBox.LocationKey currentLocationKey = DataMoverDialogBox.LocationKey.valueOf(destinationSelectionListBox.getSelectedValue());
		switch (currentLocationKey) {
			case EXTERNAL_STORAGE_LOCATION:
				if(runAsUser) {
					return null;
				}
				return externalLocationWidget.extractDestinationFileSettings();
			case PELDAVIK_LOCAL:
				return localPeldavikDestinationWidget.extractDestinationFileSettings();
			case S3_BUCKET:
				return s3BucketDestinationWidget.extractDestinationFileSettings();
			case AZURE_CONTAINER:
				return azureContainerDestinationWidget.extractDestinationFileSettings();
			default:
				throw new IllegalStateException("Unknown location key: " + currentLocationKey);
		}
	}

	/**
	 * Only defined for a local Peldavik destination; every other key throws, so callers must check
	 * the selection first.
	 */
	public String getTargetVolumeUuid() {
		DataMoverDialogBox.LocationKey currentLocationKey = DataMoverDialogBox.LocationKey.valueOf(destinationSelectionListBox.getSelectedValue());
		switch (currentLocationKey) {
			case PELDAVIK_LOCAL:
				return localPeldavikDestinationWidget.getVolumeUuid();
			case EXTERNAL_STORAGE_LOCATION:
			case S3_BUCKET:
			case AZURE_CONTAINER:
			default:
				throw new IllegalStateException("Volume uuid cannot be determined. Unsupported location key: " + currentLocationKey);
		}
	}
	
	/**
	 * Tells the dialog whether a key press belongs to the active sub-widget; S3 and Azure never
	 * claim a key.
	 */
	public boolean isKeyEventConsumer(final int keyCode) {
		DataMoverDialogBox.LocationKey currentLocationKey = DataMoverDialogBox.LocationKey.valueOf(destinationSelectionListBox.getSelectedValue());
		switch (currentLocationKey) {
			case EXTERNAL_STORAGE_LOCATION:
				return externalLocationWidget.isKeyEventConsumer(keyCode);
			case PELDAVIK_LOCAL:
				return localPeldavikDestinationWidget.isKeyEventConsumer(keyCode);
			case S3_BUCKET:
			case AZURE_CONTAINER:
				return false;
			default:
				return false;
		}	
	}

	/**
	 * Narrows the destination choices to those allowed for the given source, then rebuilds the
	 * panel.
	 */
	public void setupSelectionBoxBySourceLocation(DataMoverDialogBox.LocationKey sourceLocationKey, @Nullable String sourceVolumeUuid) {
		switch (sourceLocationKey) {
			case PELDAVIK_LOCAL:
				//it will be possible to copy/move between local peldavik volumes or to s3/azure destination
				destinationSelectionListBox.clear();
				// Rebuilds the same option set as the constructor, so switching back from an S3
				// source restores every choice.
				destinationSelectionListBox.addItem(VolumeUtils.convertLocationKeyToListBoxText(DataMoverDialogBox.LocationKey.PELDAVIK_LOCAL), DataMoverDialogBox.LocationKey.PELDAVIK_LOCAL.name());
				if(copyMoveRight == DataMoverDialogBox.CopyMoveRight.SUPER_USER){
					destinationSelectionListBox.addItem(VolumeUtils.convertLocationKeyToListBoxText(DataMoverDialogBox.LocationKey.EXTERNAL_STORAGE_LOCATION), DataMoverDialogBox.LocationKey.EXTERNAL_STORAGE_LOCATION.name());
				}
				if(isCopyDestination) {
					destinationSelectionListBox.addItem(VolumeUtils.convertLocationKeyToListBoxText(DataMoverDialogBox.LocationKey.S3_BUCKET), DataMoverDialogBox.LocationKey.S3_BUCKET.name());
					destinationSelectionListBox.addItem(VolumeUtils.convertLocationKeyToListBoxText(DataMoverDialogBox.LocationKey.AZURE_CONTAINER), DataMoverDialogBox.LocationKey.AZURE_CONTAINER.name());
				}
				// Null lifts any volume restriction left by an earlier S3 source.
				localPeldavikDestinationWidget.restrictToVolume(null);
				break;
			case S3_BUCKET:
				//only copy/move to local peldavik volume possible, only one volume selectable
				destinationSelectionListBox.clear();
				destinationSelectionListBox.addItem(VolumeUtils.convertLocationKeyToListBoxText(DataMoverDialogBox.LocationKey.PELDAVIK_LOCAL), DataMoverDialogBox.LocationKey.PELDAVIK_LOCAL.name());
				// Pins the local destination to the source volume's uuid, and local is the only
				// option offered.
				localPeldavikDestinationWidget.restrictToVolume(sourceVolumeUuid);
				break;
			case AZURE_CONTAINER:
			case EXTERNAL_STORAGE_LOCATION:
			default:
				// These sources leave the list with no options at all.
				destinationSelectionListBox.clear();
				break;
		}
		// Uses the stored runAsUser field, so the rebuilt panel honours the current setting.
		setupCopyMoveDestinationPanel(runAsUser);
	}

	private void setupCopyMoveDestinationPanel(boolean runAsUser) {
		// Cleared first so that at most one destination view is attached at a time.
		destinationPanel.clear();
		DataMoverDialogBox.LocationKey currentLocationKey = DataMoverDialogBox.LocationKey.valueOf(destinationSelectionListBox.getSelectedValue());
		switch (currentLocationKey) {
			case EXTERNAL_STORAGE_LOCATION:
				if(runAsUser) {
					destinationPanel.add(unsupportedExternalLocationEntry);
				} else {
					destinationPanel.add(externalLocationWidget);
					// Fired on every rebuild that shows the external widget, not only the first
					// one.
					externalLocationWidget.fireChangeEvent();
				}
				break;
			case PELDAVIK_LOCAL:
				destinationPanel.add(localPeldavikDestinationWidget);
				break;
			case S3_BUCKET:
				destinationPanel.add(s3BucketDestinationWidget);
				break;
			case AZURE_CONTAINER:
				destinationPanel.add(azureContainerDestinationWidget);
				break;
			default:
				throw new IllegalStateException("Unknown location key: " + currentLocationKey);
		}
		// Reached for every handled key; an unknown key throws after the panel has already been
		// cleared.
		changeDestinationObservable.notifyObservers(currentLocationKey);
	}

	/**
	 * GWT Messages: each DefaultMessage is the fallback text, and {0} is replaced by the method's
	 * first argument.
	 */
	public interface WidgetMessages extends Messages {
		@DefaultMessage("Type")
		@Description("Item")
		String locationType();

		/**
		 * Select on the enum picks the AlternateMessage text when the right is USER; any other
		 * value uses the default text.
		 */
		@DefaultMessage("The \"Run task as user\" option is enabled, but you are not a member of tenant for destination volume \"{0}\".")
		@Description(" Error message")
		@AlternateMessage({"USER", "You are not a member of a tenant for the destination volume \"{0}\"."})
		String mustBeTenantMember(String volumeName, @Select DataMoverDialogBox.CopyMoveRight type);

		/**
		 * The doubled quote is MessageFormat escaping and renders as a single apostrophe.
		 */
		@DefaultMessage("External storage location is not supported as a destination, when task is configured to run with user''s file access rights. Either disable \"Run task as user\" option or select other destination type.")
		@Description("Info message")
		String unsupportedExternalStorage();

		@DefaultMessage("User cannot run task with external storage location destination: either disable \"Run task as user\" option or select another destination.")
		@Description("Validation message")
		String noExternalStorageForUser();
	}


}
