/*
 * Builds a confirmation dialog that turns a set of selected volumes into a copy-file task request
 * for recode, push or pull. The constructor checks privileges and the operation, then lays out the
 * shared rows (volume table, optional path prefix, filter widget, comment) plus one destination
 * widget for the chosen operation. setExternalStorageLocations filters the locations it receives
 * and feeds them into the push destination widget. Confirming, by the confirm button or by Enter
 * in the path or comment field, runs isValid and then processOnConfirmation, which builds one Job
 * per volume, notifies the observers registered through addCreateTaskRequestObserver and hides the
 * dialog.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.common.base.Preconditions;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxListWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.CopyFileSettings;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Job;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Location;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Peldavik;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Dialog to create a volume copy job (task) which will recode data or push it to
 * an external location or pull it from one.
 */
public class PushPullRecodeDialogBox extends ConfirmationDialogBoxGeneric {

  /**
   * GWT.create uses deferred binding to produce an implementation of WidgetMessages, whose texts
   * come from the annotations on the interface below; the field is public, so code outside the
   * class can use it too.
   */
  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Upper bound passed to the base dialog, so it sets the maximum width and not a fixed width.
   */
  private static final int DIALOG_BOX_WIDTH_PX = 540;
  /**
   * Label column width used for every labeled row, including the comment row and the push
   * destination widget.
   */
  private static final int FIRST_COLUMN_WIDTH_PX = 170;
  /**
   * Width of the path and comment inputs, also handed to the push destination widget so its inputs
   * line up with them.
   */
  private static final int INPUT_FIELD_WIDTH_PX = 338;

  /**
   * Fired once per successful confirmation with the fully built request; nothing is sent if no
   * observer is registered.
   */
  private final Observable<CreateTaskRequest> createTaskObservable = Observable.createObservable();

  /**
   * Set once in the constructor; it decides which destination widget exists, and which task type
   * and job layout processOnConfirmation produces.
   */
  private VolumeActionKeys.OperationTypeCopyJob operation;
  private List<String> targetVolumes;
  private VolumeResolver volumeResolver;

  /**
   * Non-null only for PUSH, so setExternalStorageLocations and the PUSH branches must check or
   * assert it before use.
   */
  @Nullable
  private PushDataDestinationWidget pushDataDestinationWidget; // initialized on demand

  /**
   * Holds an unfiltered copy of the last list passed to setExternalStorageLocations; it is cleared
   * on every call.
   */
  private List<ExternalStorageLocation> externalStorageLocationList;

  /**
   * Non-null only for RECODE; its modified-files flag is copied into each recode job.
   */
  @Nullable private RecodeDestinationWidget recodeDestinationWidget; // initialized on demand

  /**
   * Non-null only for PULL.
   */
  @Nullable private PullDataDestinationWidget pullDestinationWidget; // initialized on demand

  /**
   * Created in every branch, but it is added to the dialog only when exactly one volume is
   * selected; with several volumes its text stays empty, and each job gets the sanitized form of
   * an empty path.
   */
  private TextBox restrictToPathField;
  private FilterWidget filterWidget;
  /**
   * Assigned as a side effect of createCommentFieldEntry, which each constructor branch calls
   * exactly once.
   */
  private TextBox commentField;

  public PushPullRecodeDialogBox(
      VolumeActionKeys.OperationTypeCopyJob operation,
      List<String> targetVolumes,
      VolumeResolver volumeResolver,
      UserPrivileges userPrivileges) {
    // Fails with IllegalArgumentException unless the user has full or limited-actions access to
    // the copy worker feature, so the dialog can never be built without that permission.
    Preconditions.checkArgument(
        userPrivileges.hasAccessToFeature(
            UserPrivileges.UiFeature.FEATURE_COPY_WORKER,
            UserPrivileges.AccessType.FULL,
            UserPrivileges.AccessType.LIMITED_ACTIONS),
        "No permission to use this dialog");
    // Only the three copy-job operations are accepted, so the default branches of the switches
    // below cannot be reached through this constructor.
    Preconditions.checkArgument(operation == VolumeActionKeys.OperationTypeCopyJob.PULL
                                || operation == VolumeActionKeys.OperationTypeCopyJob.PUSH
                                || operation == VolumeActionKeys.OperationTypeCopyJob.RECODE,
                                "Unsupported PushPullRecode dialog parameter: " + operation);
    this.operation = operation;
    this.targetVolumes = targetVolumes;
    this.volumeResolver = volumeResolver;
    // Starts empty, so setExternalStorageLocations can always clear it and then add to it.
    externalStorageLocationList = new ArrayList<>();

    super.setDialogBoxMaxWidthInPx(DIALOG_BOX_WIDTH_PX);

    super.getConfirmButton().setText(SharedMessages.MESSAGES.startTask());
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());

    // All three branches add rows in the same order: title, help text, volume table, filter
    // header, optional path row, filter widget, destination part, comment row; they differ only in
    // the destination part.
    switch (operation) {
      case RECODE:
        super.setText(MESSAGES.recode());
        super.setDialogMessage(MESSAGES.recodeDialogMessage());
        addSelectedVolumesTable(targetVolumes);
        addDialogHeader(MESSAGES.filter(), false);
        restrictToPathField = createRestrictToPathField();
        // The same path prefix is applied to every job, so it is offered only when a single volume
        // is selected.
        if (targetVolumes.size() == 1) {
          addDialogEntry(MESSAGES.restrictToPathPrefix(), restrictToPathField, FIRST_COLUMN_WIDTH_PX);
        }
        filterWidget = new FilterWidget(null);
        // Adding or removing a filter row changes the dialog's height, so the dialog calls
        // showCentered again to place itself at the new size.
        filterWidget.addRemoveOrAddEntryObserver(new Observer<Void>() {
          @Override
          public void update(@Nullable Void value) {
            showCentered();
          }
        });
        addDialogEntry(filterWidget);
        recodeDestinationWidget = new RecodeDestinationWidget();
        addDialogEntry(recodeDestinationWidget);
        addDialogEntry(createCommentFieldEntry(INPUT_FIELD_WIDTH_PX));

        break;
      case PUSH:
        super.setText(MESSAGES.pushTitle());
        super.setDialogMessage(MESSAGES.pushDataDialogMessage());
        addSelectedVolumesTable(targetVolumes);
        addDialogHeader(MESSAGES.filter(), false);
        restrictToPathField = createRestrictToPathField();
        if (targetVolumes.size() == 1) {
          addDialogEntry(MESSAGES.restrictToPathPrefix(), restrictToPathField, FIRST_COLUMN_WIDTH_PX);
        }
        filterWidget = new FilterWidget(null);
        filterWidget.addRemoveOrAddEntryObserver(new Observer<Void>() {
          @Override
          public void update(@Nullable Void value) {
            showCentered();
          }
        });
        addDialogEntry(filterWidget);
        addDialogHeader(MESSAGES.destination(), false);
        pushDataDestinationWidget = new PushDataDestinationWidget(FIRST_COLUMN_WIDTH_PX, INPUT_FIELD_WIDTH_PX);
        // Enables the confirm button only while the push widget has S3 locations; for example, an
        // empty location set shows the noExternalS3Locations error and disables the button until a
        // later change supplies locations.
        pushDataDestinationWidget.addChangeLocationsListObserver(new Observer<Void>() {
          @Override
          public void update(Void value) {
            if (pushDataDestinationWidget.isMissingExternalS3StorageLocations()) {
              setErrorMessage(MESSAGES.noExternalS3Locations());
              getConfirmButton().setEnabled(false);
            } else {
              setErrorMessage("");
              getConfirmButton().setEnabled(true);
            }
          }
        });
        addDialogEntry(pushDataDestinationWidget);
        // Seeds the widget with null, the same value setExternalStorageLocations passes when no
        // location qualifies, until real locations arrive.
        pushDataDestinationWidget.setData(null);
        addDialogEntry(createCommentFieldEntry(INPUT_FIELD_WIDTH_PX));
        break;
      case PULL:
        super.setText(MESSAGES.pullTitle());
        super.setDialogMessage(MESSAGES.pullDataDialogMessage());
        addSelectedVolumesTable(targetVolumes);
        addDialogHeader(MESSAGES.filter(), false);
        restrictToPathField = createRestrictToPathField();
        if (targetVolumes.size() == 1) {
          addDialogEntry(MESSAGES.restrictToPathPrefix(), restrictToPathField, FIRST_COLUMN_WIDTH_PX);
        }
        filterWidget = new FilterWidget(null);
        filterWidget.addRemoveOrAddEntryObserver(new Observer<Void>() {
          @Override
          public void update(@Nullable Void value) {
            showCentered();
          }
        });
        addDialogEntry(filterWidget);
        pullDestinationWidget = new PullDataDestinationWidget();
        addDialogEntry(pullDestinationWidget);
        addDialogEntry(createCommentFieldEntry(INPUT_FIELD_WIDTH_PX));
        break;
      default:
        throw new IllegalStateException("Unknown operation type: " + operation);
    }
  }

  /**
   * Returns the registration so the caller can remove the observer again.
   */
  public HandlerRegistration addCreateTaskRequestObserver(Observer<CreateTaskRequest> observer) {
    return createTaskObservable.registerObserver(observer);
  }

  /**
   * Replaces the stored locations with the given list; null clears them. Only the push widget
   * receives the filtered list, and only if it exists. Peldavik locations are always dropped, and
   * Azure or S3 locations are kept only when their matching settings are present. If nothing
   * qualifies, the widget gets null rather than an empty list. A location type outside these three
   * throws IllegalStateException.
   */
  public void setExternalStorageLocations(List<ExternalStorageLocation> externalStorageLocations) {
    this.externalStorageLocationList.clear();
    // Stays null until the first qualifying location; for example, a list holding one Peldavik
    // location and one S3 location with S3 settings yields a one-element list, while a list with
    // only Peldavik locations yields null.
    List<ExternalStorageLocation> filteredLocations = null;
    if (externalStorageLocations != null) {
      this.externalStorageLocationList.addAll(externalStorageLocations);
      for (ExternalStorageLocation externalStorageLocation : externalStorageLocations) {
        switch (externalStorageLocation.getLocationType()) {
          case EXTERNAL_STORAGE_AZURE:
            if(externalStorageLocation.getAzure() != null) {
              if (filteredLocations == null) {
                filteredLocations = new ArrayList<ExternalStorageLocation>();
              }
              // only Azure locations with Azure settings are offered
              filteredLocations.add(externalStorageLocation);
            }
            break;
          case EXTERNAL_STORAGE_PELDAVIK:
            // filter it out
            break;
          case EXTERNAL_STORAGE_S3:
            if(externalStorageLocation.getS3() != null) {
              if (filteredLocations == null) {
                filteredLocations = new ArrayList<ExternalStorageLocation>();
              }
              // only S3 locations with S3 settings are offered
              filteredLocations.add(externalStorageLocation);
            }
            break;
          default:
            throw new IllegalStateException("Unknown external location type: " + externalStorageLocation.getLocationType());
        }
      }
    }
    // In RECODE and PULL mode there is no push widget, so the list is only stored and nothing else
    // happens.
    if (pushDataDestinationWidget != null) {
      pushDataDestinationWidget.setData(filteredLocations);
    }
  }

  /**
   * The confirm button and the Enter key in the input fields share processOnConfirmation, so
   * validation and request building run the same way for both.
   */
  @Override
  protected void processYesClick() {
    processOnConfirmation();
  }

  @Override
  protected void processNoClick() {
    // Cancel closes the dialog without notifying observers, so no request is produced.
    hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int nativeKeyCode) {
    // Reports no key code as handled by the dialog itself; Enter is handled by each input field
    // built in createInputField.
    return false;
  }

  /**
   * Adds a header and then one row per volume: the resolved name in a 150px cell and the raw
   * identifier in a 300px cell.
   */
  private void addSelectedVolumesTable(List<String> volumes) {
    super.addDialogHeader(MESSAGES.volumeSelectionHeader(), true);
    for (String volume : volumes) {
      String volumeName = volumeResolver.getVolumeName(volume);
      // When the resolver knows no name, the identifier is shown in both cells rather than leaving
      // the name blank.
      if (volumeName == null) {
        volumeName = volume;
      }
      List<DialogBoxListWidget.RowEntryData> rowEntryDataList = new ArrayList<>();
      rowEntryDataList.add(
          new DialogBoxListWidget.RowEntryData(volumeName, 150, 8, 8, false));
      rowEntryDataList.add(
          new DialogBoxListWidget.RowEntryData(volume, 300, 8, 8, true));
      super.addDialogListEntry(rowEntryDataList, true);
    }
  }

  private TextBox createRestrictToPathField() {
    TextBox inputField = createInputField(INPUT_FIELD_WIDTH_PX);
    // The placeholder is shown while the field is empty; an empty path means the job is not
    // restricted to a path prefix.
    inputField.getElement().setPropertyString("placeholder", MESSAGES.pathPlaceholder());
    return inputField;
  }

  /**
   * Besides returning the row, this replaces the commentField reference, which
   * processOnConfirmation reads; the row gets the shared label width and a top margin from the app
   * stylesheet.
   */
  private DialogBoxEntry createCommentFieldEntry(@Nullable Integer widthInPx) {
    commentField = createInputField(widthInPx);
    if (widthInPx != null) {
      commentField.getElement().getStyle().setWidth(widthInPx, Style.Unit.PX);
    }
    DialogBoxEntry dialogBoxEntry = new DialogBoxEntry(MESSAGES.comment(), commentField, FIRST_COLUMN_WIDTH_PX);
    dialogBoxEntry.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(),
                                                        Style.Unit.PX);
    return dialogBoxEntry;
  }

  private TextBox createInputField(@Nullable Integer widthInPx) {
    TextBox inputField = new TextBox();
    inputField.addStyleName(APPStyle.getCss().inputField());
    if (widthInPx != null) {
      inputField.getElement().getStyle().setWidth(widthInPx, Style.Unit.PX);
    }
    // Enter starts confirmation directly; isValid runs first, so invalid input only shows an error
    // and leaves the dialog open.
    inputField.addKeyDownHandler(new KeyDownHandler() {
      public void onKeyDown(KeyDownEvent event) {
        if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
          processOnConfirmation();
        }
      }
    });
    return inputField;
  }

  /**
   * Validation comes first so that no request is built or sent while the push destination or any
   * filter is invalid.
   */
  private void processOnConfirmation() {
    if (!isValid()) {
      return;
    }

    final CreateTaskRequest.Builder createTaskRequestBuilder = new CreateTaskRequest.Builder();
    // The comment text is passed on exactly as typed, without trimming.
    createTaskRequestBuilder.comment(commentField.getText());
    createTaskRequestBuilder.restrictToVolumes(targetVolumes);
    final CopyFileSettings.Builder copyFileSettingsBuilder = new CopyFileSettings.Builder();
    // Every job set built here runs with runAsUser set to false.
    copyFileSettingsBuilder.runAsUser(false);

    // Builds one job per volume with the same filters and path; for example, two volumes and three
    // filters give two jobs, each carrying all three filters.
    for (String volume : targetVolumes) { // same config for all selected volumes
      // build job
      final Job.Builder jobBuilder = new Job.Builder();
      // The constructor creates filterWidget in all three branches, so this check does not skip
      // filters for any supported operation.
      if (filterWidget != null) {
        for (CopyFileFilterWidget filterEntry : filterWidget.getFilters()) {
          jobBuilder.addFilter(filterEntry.getFilter());
        }
      }
      // The task type is set on every pass, but it has the same value for all volumes because it
      // depends only on the operation.
      switch (operation) {
        case RECODE:
          Preconditions.checkArgument(recodeDestinationWidget != null,
                                      "Unexpected error: recode destination widget is undefined.");
          createTaskRequestBuilder.taskType(TaskInfo.TaskType.RECODE_FILES);
          jobBuilder.source(new Location.Builder()
                                .peldavik(new Peldavik.Builder()
                                             .volume(volume)
                                             .path(Job.getSanitizedPeldavikPath(restrictToPathField.getText().trim()))
                                             .build())
                                .build());
          jobBuilder.doNotFailOnModifiedFiles(recodeDestinationWidget.getDoNotFailOnModifiedFiles());
          break;
        case PUSH:
          Preconditions.checkArgument(pushDataDestinationWidget != null,
                                      "Unexpected error: push destination widget is undefined.");
          // isValid has already run the push widget's validation, so a null destination here means
          // that validation and extraction disagree, and the request is aborted with
          // IllegalArgumentException.
          Preconditions.checkArgument(pushDataDestinationWidget.extractDestination() != null,
                                      "Unexpected error: check for non-existing locations must be done before saving.");
          createTaskRequestBuilder.taskType(TaskInfo.TaskType.PUSH_DATA);
          jobBuilder.source(new Location.Builder()
                                .peldavik(new Peldavik.Builder()
                                             .volume(volume)
                                             .path(Job.getSanitizedPeldavikPath(restrictToPathField.getText().trim()))
                                             .build())
                                .build());
          jobBuilder.destination(pushDataDestinationWidget.extractDestination());
          jobBuilder.doNotFailOnModifiedFiles(pushDataDestinationWidget.getDoNotFailOnModifiedFiles());
          break;
        case PULL:
          Preconditions.checkArgument(pullDestinationWidget != null,
                                      "Unexpected error: pull destination widget is undefined.");
          createTaskRequestBuilder.taskType(TaskInfo.TaskType.PULL_DATA);
          // For pull, the selected volume is the job source and no destination is set; what is
          // pulled is limited by the filters and the path.
          jobBuilder.source(new Location.Builder()
                                .peldavik(new Peldavik.Builder()
                                             .volume(volume)
                                             .path(Job.getSanitizedPeldavikPath(restrictToPathField.getText().trim()))
                                             .build())
                                .build());
          break;
        default:
          throw new IllegalStateException("Unknown operation type: " + operation);
      }
      copyFileSettingsBuilder.addJob(jobBuilder.build());
    }
    // The settings are attached only after the loop, so they contain a job for every selected
    // volume.
    createTaskRequestBuilder.copyFileSettings(copyFileSettingsBuilder.build());
    // notify observer
    createTaskObservable.notifyObservers(createTaskRequestBuilder.build());
    hide();
  }

  /**
   * The error text is cleared first, so a message from an earlier failed attempt disappears;
   * checks then stop at the first failure, with the push destination checked before the filters in
   * list order.
   */
  private boolean isValid() {
    setErrorMessage("");
    switch (operation) {
      case RECODE:
      case PULL:
        break;
      case PUSH:
        Preconditions.checkArgument(pushDataDestinationWidget != null,
                                    "Unexpected error: push destination widget is undefined.");
        ValidationResult validationResult = pushDataDestinationWidget.validate();
        if (!validationResult.isValid()) {
          setErrorMessage(validationResult.getInvalidMessage());
          return false;
        }
        break;
      default:
        throw new IllegalStateException("Unknown operation type: " + operation);
    }
    // filterWidget is created for every supported operation, so this loop runs in all modes.
    for (CopyFileFilterWidget filterEntry : filterWidget.getFilters()) {
      ValidationResult validationResult = filterEntry.validate();
      if (!validationResult.isValid()) {
        setErrorMessage(validationResult.getInvalidMessage());
        return false;
      }
    }
    return true;
  }

  /**
   * Provides all messages for this widget
   */
  public interface WidgetMessages extends Messages {

    @Description("Title")
    @DefaultMessage("Recode files of volume")
    String recode();

    @Description("Title")
    @DefaultMessage("Push data to external location")
    String pushTitle();

    @Description("Item")
    @DefaultMessage("Pull data from external location")
    String pullTitle();

    @Description("Help message")
    @DefaultMessage("File redundancy policy rules (erasure coding, replication) are only applied when a file is created, and do not affect any existing files. With a Recode maintenance task, you can enforce your current file redundancy rules against existing files. The task will recode any files whose redundancy scheme does not match the current policy rules in the background.")
    String recodeDialogMessage();

    @Description("Help message")
    @DefaultMessage("The task will move the files from the current location to the external S3 storage location, and replace them with a stub.")
    String pushDataDialogMessage();

    @Description("Help message")
    @DefaultMessage("This task will pull stubbed data back in, ie. it will replace all stubs which match the filter and path with their original data from the external location, and delete the copy there.")
    String pullDataDialogMessage();

    @Description("Item")
    @DefaultMessage("Comment")
    String comment();

    @Description("Header")
    @DefaultMessage("Destination")
    String destination();

    @Description("Header")
    @DefaultMessage("Filter")
    String filter();

    @Description("Item")
    @DefaultMessage("Restrict to path prefix")
    String restrictToPathPrefix();

    @Description("Item")
    @DefaultMessage("Add filter")
    String addFilter();

    /**
     * Shown by the push observer in the constructor whenever the push widget reports that S3
     * locations are missing.
     */
    @Description("Item")
    @DefaultMessage(
        "No external S3 storage locations available. Please add them first in the \"External storage locations\" configuration page to continue with this task.")
    String noExternalS3Locations();

    /**
     * Used as the placeholder of the path prefix field, signalling that an empty field covers the
     * whole volume.
     */
    @Description("Placeholder message")
    @DefaultMessage("whole volume")
    String pathPlaceholder();

    @Description("Placeholder message")
    @DefaultMessage("List of selected volumes")
    String volumeSelectionHeader();
  }
}
