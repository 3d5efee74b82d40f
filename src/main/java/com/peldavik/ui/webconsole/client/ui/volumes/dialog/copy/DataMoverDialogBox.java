/*
 * Collects a file copy or move between a source and a destination, with filters, options, a
 * run-as-user switch and a comment, and publishes the result as a CreateTaskRequest. The
 * constructor checks the user's privileges and decides whether they act as SUPER_USER or USER. It
 * then wires the source, destination, filter and flag widgets so that a source change reshapes the
 * destination choices and a destination change feeds back to the source, and any part can
 * re-center the dialog or trigger confirmation. Data the dialog cannot fetch itself is requested
 * through observables, and the owner answers with setRemoteVolumes, setSnapshots and
 * setExternalStorageLocations. On confirmation, validation runs over source, destination and
 * filters in that order, and then one job per target volume is built into the request, published
 * to the create-task observers, and the dialog hides.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys.OperationTypeCopyJob;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.TaskType;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.CopyFileSettings;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.DestinationFileSettings;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Filter;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Job;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Location;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class DataMoverDialogBox extends ConfirmationDialogBoxGeneric {
  /**
   * Kinds of location a source or destination can be; the source-change observer uses
   * PELDAVIK_LOCAL to decide whether the copy flags are shown.
   */
  public enum LocationKey {
    PELDAVIK_LOCAL, EXTERNAL_STORAGE_LOCATION, S3_BUCKET, AZURE_CONTAINER
  }

  /**
   * How much the user may do with the copy worker: USER when the limited-actions privilege check
   * succeeds, SUPER_USER otherwise. It picks message alternates and is passed to both location
   * widgets.
   */
  public enum CopyMoveRight {
    SUPER_USER, USER
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Move files")
    @Description("Title")
    String move();

    @DefaultMessage("Copy files")
    @Description("Title")
    String copy();

    @DefaultMessage("Run task as user \"{0}\"")
    @Description("Placeholder message")
    String runAsUser(String userName);

    @DefaultMessage("To run the task as user, you must be a member of a tenant and have a primary group set.")
    @Description("Placeholder message")
    @AlternateMessage({"USER", "To run the task you must be a member of a tenant and have a primary group set."})
    String runAsUserRequirementsMessage(@Select CopyMoveRight copyMoveRight);

    @DefaultMessage("Source")
    @Description("Header")
    String source();

    @DefaultMessage("Destination")
    @Description("Header")
    String destination();

    @DefaultMessage("No external storage locations available. Please add them first in the \"External storage locations\" configuration page to continue with this task or use another location for copy destination.")
    @Description("Item")
    String noExternalLocations();

    @DefaultMessage("Filter")
    @Description("Header")
    String filter();

    @DefaultMessage("When enabled, the task will run with the file access rights of the user, otherwise as root.")
    @Description("Item message")
    String runAsUserInfoMessage();

    @DefaultMessage("Options")
    @Description("Header")
    String options();

    @DefaultMessage("Comment")
    @Description("Item")
    String comment();

    @DefaultMessage("Filter type \"{0}\" is not supported for the selected source location")
    @Description("Placeholder message")
    String unsupportedFilterType(String filterType);
  }

  /**
   * GWT.create binds the interface to its localized implementation, so these strings follow the
   * client's locale.
   */
  public final static WidgetMessages MESSAGES = GWT
      .create(WidgetMessages.class);

  /**
   * Initial state of the run-as-user switch. For USER it is never changed, because the switch is
   * only adjusted and shown in the SUPER_USER branch.
   */
  public final static boolean RUN_AS_USER_DEFAULT = true;
  private final static int DIALOG_BOX_WIDTH_PX = 1046;
  private final static int FIRST_COLUMN_WIDTH_PX = 170;
  private final static int INPUT_FIELD_WIDTH_PX = 338;
  private final static int COMMENT_FIELD_WIDT_PX = 877;

  /**
   * Fires once per successful confirmation with the finished request; the owner is expected to
   * create the task from it.
   */
  private final Observable<CreateTaskRequest> createTaskObservable = Observable
      .createObservable();

  /**
   * Relays the destination widget's request for remote volumes; the answer comes back through
   * setRemoteVolumes.
   */
  private final Observable<List<String>> requestRemoteVolumesObservable = Observable
      .createObservable();

  /**
   * Relays the source widget's request for a volume's snapshots; the answer comes back through
   * setSnapshots.
   */
  private final Observable<String> requestSnapshotListObservable = Observable
      .createObservable();

  /**
   * Holds the locations last given to setExternalStorageLocations; it starts empty and is handed
   * to the destination widget during construction.
   */
  private List<ExternalStorageLocation> externalStorageLocationList;
  /**
   * COPY or MOVE, fixed at construction; it selects the title, the task type and which external
   * locations the destination may offer.
   */
  private OperationTypeCopyJob operation;

  private final CopyMoveSourceWidget copyMoveSourceWidget;
  private final CopyMoveDestionationWidget copyMoveDestinationWidget;
  private final FilterWidget filterWidget;
  /**
   * Its visibility is set by the source-change observer, and processOnConfirmation only reads its
   * flag while it is visible.
   */
  private CopyFileFlagWidget copyMoveFlagWidget;
  private SwitchEntry runAsUserSwitch;

  private TextBox commentField;

  public DataMoverDialogBox(OperationTypeCopyJob copyOrMove,
      List<String> restrictedTolVolumeUuidList,
      VolumeResolver volumeResolver, UserPrivileges userPrivileges) {
    // Either FULL or LIMITED_ACTIONS access to the copy worker is enough to open the dialog;
    // anything else fails here before any widget is built.
    Preconditions.checkArgument(userPrivileges.hasAccessToFeature(
        UiFeature.FEATURE_COPY_WORKER, AccessType.FULL,
        AccessType.LIMITED_ACTIONS), "No permission to use this dialog");
    Preconditions.checkArgument(copyOrMove == OperationTypeCopyJob.COPY
        || copyOrMove == OperationTypeCopyJob.MOVE,
        "Unsupported DataMover dialog parameter: " + copyOrMove);
    operation = copyOrMove;
    externalStorageLocationList = new ArrayList<ExternalStorageLocation>();
    super.setDialogBoxMaxWidthInPx(DIALOG_BOX_WIDTH_PX);
    super.getConfirmButton().setText(SharedMessages.MESSAGES.startTask());
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
    super.setText(copyOrMove == OperationTypeCopyJob.COPY ? MESSAGES.copy()
        : MESSAGES.move());

    CopyMoveRight copyMoveRight;
    // A user who passes the LIMITED_ACTIONS check is treated as USER even if they also have other
    // access; the rest, having passed the check above, must hold FULL and become SUPER_USER.
    if (userPrivileges.hasAccessToFeature(UiFeature.FEATURE_COPY_WORKER,
        AccessType.LIMITED_ACTIONS)) {
      copyMoveRight = CopyMoveRight.USER;
    } else {
      copyMoveRight = CopyMoveRight.SUPER_USER;
    }

    runAsUserSwitch = new SwitchEntry(
        MESSAGES.runAsUser(userPrivileges.getLoggedInUser()));
    runAsUserSwitch.setSwitchOn(RUN_AS_USER_DEFAULT);
    if (copyMoveRight == CopyMoveRight.SUPER_USER) {
      // The requirements are ANDed step by step, starting from true. For example, with one volume
      // whose tenant the user belongs to but no primary group, the result is false, so the switch
      // is turned off and cannot be changed.
      boolean runAsUserRequirementsFulfilled = true;

      // Only the first entry of the list is used later, so the exact tenant check is possible only
      // when exactly one volume is given; with zero or several volumes, membership in any tenant
      // is enough.
      if (restrictedTolVolumeUuidList.size() == 1) {
        // when only one volume uuid is provided, we check if the user is a
        // member of the tenant which owns the volume
        runAsUserRequirementsFulfilled = runAsUserRequirementsFulfilled
            & userPrivileges.isMemberOfTenant(
                volumeResolver.getTenantIdByVolumeUuid(
                    restrictedTolVolumeUuidList.get(0)));
      } else {
        runAsUserRequirementsFulfilled = runAsUserRequirementsFulfilled
            & userPrivileges.getMemberOfTenants() != null
            && !userPrivileges.getMemberOfTenants().isEmpty();
      }

      // A primary group is needed in both cases; a null or empty group disables running as user.
      runAsUserRequirementsFulfilled = runAsUserRequirementsFulfilled
          & !Strings.isNullOrEmpty(userPrivileges.getPrimaryGroup());

      runAsUserSwitch.setSwitchOn(runAsUserRequirementsFulfilled);
      runAsUserSwitch.setEnabled(runAsUserRequirementsFulfilled);
    } else {
      // USER never sees the switch, so the dialog message explains the tenant and primary group
      // requirement up front instead.
      SafeHtml runAsUserInfo = new SafeHtmlBuilder()
          .append(SharedIcons.INFO_SQUARE_ICON).appendHtmlConstant("&nbsp")
          .appendHtmlConstant(
              MESSAGES.runAsUserRequirementsMessage(copyMoveRight))
          .toSafeHtml();
      super.setDialogMessage(new HTML(runAsUserInfo).getHTML());
    }

    // A two-column table holding the source in column 0 and the destination in column 1, both
    // aligned to the top so that columns of different heights line up.
    FlexTableExtended dialogLayout = new FlexTableExtended(0);

    FlowPanel sourcePanel = new FlowPanel();
    sourcePanel.getElement().getStyle().setMarginRight(
        APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
    FlowPanel destinationPanel = new FlowPanel();

    dialogLayout.setWidget(0, 0, sourcePanel);
    dialogLayout.setWidget(0, 1, destinationPanel);
    dialogLayout.getCellFormatter().setVerticalAlignment(0, 0,
        HasVerticalAlignment.ALIGN_TOP);
    dialogLayout.getCellFormatter().setVerticalAlignment(0, 1,
        HasVerticalAlignment.ALIGN_TOP);

    super.addDialogEntry(dialogLayout);

    // source panel

    sourcePanel.add(DialogBoxGeneric.createDialogHeader(MESSAGES.source(),
        true));

    // An empty list means no volume restriction (null); otherwise only the first uuid is passed
    // on.
    final String restrictedToVolumeUuid = restrictedTolVolumeUuidList.isEmpty()
        ? null : restrictedTolVolumeUuidList.get(0);
    copyMoveSourceWidget = new CopyMoveSourceWidget(
        copyOrMove == OperationTypeCopyJob.COPY, FIRST_COLUMN_WIDTH_PX,
        INPUT_FIELD_WIDTH_PX, restrictedToVolumeUuid, volumeResolver,
        userPrivileges, copyMoveRight);
    // The observer reads the destination and flag widgets through fields that are assigned further
    // down in this constructor. Once built, it narrows the destination choices to match the new
    // source and shows the copy flags only for a local Peldavik source.
    copyMoveSourceWidget.addChangeSourceObserver(new Observer<LocationKey>() {
      @Override
      public void update(@Nullable LocationKey locationKey) {
        copyMoveDestinationWidget.setupSelectionBoxBySourceLocation(locationKey,
            restrictedToVolumeUuid);
        copyMoveFlagWidget.setVisible(locationKey == LocationKey.PELDAVIK_LOCAL);
      }
    });
    copyMoveSourceWidget.addShowCenteredObserver(new Observer<Void>() {
      @Override
      public void update(@Nullable Void value) {
        showCentered();
      }
    });
    copyMoveSourceWidget.addProcessConformationObserver(new Observer<Void>() {
      @Override
      public void update(@Nullable Void object) {
        processOnConfirmation();
      }
    });
    // Snapshot requests from the source widget are forwarded outward unchanged; this dialog keeps
    // no snapshot state of its own.
    copyMoveSourceWidget.addRequestSnapshotListObserver(
        new Observer<String>() {
          @Override
          public void update(@Nullable
          String object) {
            requestSnapshotListObservable.notifyObservers(object);
          }
        });
    sourcePanel.add(copyMoveSourceWidget);

    // destination panel
    destinationPanel
        .add(DialogBoxGeneric.createDialogHeader(MESSAGES.destination(), true));
    copyMoveDestinationWidget = new CopyMoveDestionationWidget(
        copyOrMove == OperationTypeCopyJob.COPY, FIRST_COLUMN_WIDTH_PX,
        INPUT_FIELD_WIDTH_PX, volumeResolver, userPrivileges, copyMoveRight);
    copyMoveDestinationWidget.addRequestRemoteVolumesObserver(
        new Observer<List<String>>() {
          @Override
          public void update(List<String> volumeList) {
            requestRemoteVolumesObservable.notifyObservers(volumeList);
          }
        });
    // On each destination change the error and confirm button are reset, and then confirming is
    // blocked while the chosen destination type needs external storage locations and none exist.
    // The source widget is told about the change, and the dialog is re-centered because its size
    // may have changed.
    copyMoveDestinationWidget
        .addChangeDestinationObserver(new Observer<LocationKey>() {
          @Override
          public void update(LocationKey locationKey) {
            setErrorMessage("");
            getConfirmButton().setEnabled(true);
            if (copyMoveDestinationWidget
                .isMissingRequiredExternalStorageLocations()) {
              setErrorMessage(MESSAGES.noExternalLocations());
              getConfirmButton().setEnabled(false);
            } else {
              setErrorMessage("");
              getConfirmButton().setEnabled(true);
            }
            copyMoveSourceWidget.handleDestinationChange(locationKey);
            showCentered();
          }
        });
    copyMoveDestinationWidget
        .addProcessConformationObserver(new Observer<Void>() {
          @Override
          public void update(Void object) {
            processOnConfirmation();
          }
        });
    copyMoveDestinationWidget.addShowCenteredObserver(new Observer<Void>() {
      @Override
      public void update(Void object) {
        showCentered();
      }
    });
    destinationPanel.add(copyMoveDestinationWidget);
    // Starts the destination widget on the still empty internal list; real locations arrive later
    // through setExternalStorageLocations.
    copyMoveDestinationWidget.setData(externalStorageLocationList);

    // Filter panel
    addDialogEntry(DialogBoxGeneric.createDialogHeader(MESSAGES.filter(),
        false));
    // The filter widget gets the source widget so its filters can depend on the selected source.
    // Adding or removing a filter row re-centers the dialog.
    filterWidget = new FilterWidget(copyMoveSourceWidget);
    filterWidget.addRemoveOrAddEntryObserver(new Observer<Void>() {
      @Override
      public void update(@Nullable Void object) {
        showCentered();
      }
    });
    addDialogEntry(filterWidget);

    // Options
    addDialogEntry(DialogBoxGeneric.createDialogHeader(MESSAGES.options(),
        false));
    copyMoveFlagWidget = new CopyFileFlagWidget();
    copyMoveFlagWidget.getElement().getStyle().setMarginBottom(
        APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);
    addDialogEntry(copyMoveFlagWidget);

    // Only SUPER_USER gets the explanatory text and the switch itself; for USER the switch stays
    // hidden at its default value.
    if (copyMoveRight == CopyMoveRight.SUPER_USER) {
      SafeHtml safeHtmlMessage = new SafeHtmlBuilder()
          .append(SharedIcons.INFO_SQUARE_ICON).appendHtmlConstant("&nbsp")
          .appendHtmlConstant(MESSAGES.runAsUserInfoMessage())
          .appendHtmlConstant("&nbsp").appendHtmlConstant(
              MESSAGES.runAsUserRequirementsMessage(copyMoveRight))
          .toSafeHtml();
      HTML message = new HTML(safeHtmlMessage);
      message.addStyleName(APPStyle.getCss().label12_16_R());
      message.getElement().getStyle().setMarginBottom(
          APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);
      message.getElement().getStyle().setMarginTop(
          APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
      addDialogEntry(message);
      // Keeps the destination widget in step with the switch, and the call below pushes the
      // starting value, which may already be off if the requirements above failed.
      runAsUserSwitch.getSwitchWidget().addValueChangeHandler(
          new Observer<Boolean>() {
            @Override
            public void update(@Nullable Boolean object) {
              copyMoveDestinationWidget.setRunAsUser(object);
            }
          });
      addDialogEntry(runAsUserSwitch);
      copyMoveDestinationWidget.setRunAsUser(runAsUserSwitch.getValue());
    }

    // The comment field is full width, and pressing Enter in it confirms the dialog like the start
    // button.
    commentField = createInputField(COMMENT_FIELD_WIDT_PX);
    DialogBoxEntry comment = new DialogBoxEntry(MESSAGES.comment(), commentField,
        FIRST_COLUMN_WIDTH_PX);
    comment.getElement().getStyle().setMarginTop(
        APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
    addDialogEntry(comment);
  }

  /**
   * Each registration method returns a handle whose removal stops further notifications to that
   * observer.
   */
  public HandlerRegistration addCreateTaskRequestObserver(
      Observer<CreateTaskRequest> observer) {
    return createTaskObservable.registerObserver(observer);
  }

  public HandlerRegistration addRequestRemoteVolumesObserver(
      Observer<List<String>> observer) {
    return requestRemoteVolumesObservable.registerObserver(observer);
  }

  public HandlerRegistration addRequestSnapshotListObserver(
      Observer<String> observer) {
    return requestSnapshotListObservable.registerObserver(observer);
  }

  /**
   * Set all external storage locations.<br>
   * <b>NOTE:</b> We have to filter/select possible destinations according to
   * the operation (copy or move).
   *
   * @param locationList
   *          all types of external storage locations (Peldavik, Azure and S3
   *          locations)
   */
  public void setExternalStorageLocations(
      List<ExternalStorageLocation> locationList) {
    // Clearing first makes each call replace the previous locations instead of adding to them; a
    // null list leaves the internal list empty.
    externalStorageLocationList.clear();
    // group possible destinations by location type
    List<ExternalStorageLocation> filteredAzureOrS3LocationList = null;
    List<ExternalStorageLocation> filteredPeldavikLocationList = null;
    if (locationList != null) {
      // we create a copy, because this list is for internal
      // purpose
      externalStorageLocationList.addAll(locationList);
      for (ExternalStorageLocation location : locationList) {
        // An entry is grouped only when the settings object for its own type is present; entries
        // of a known type without it are skipped from the group.
        switch (location.getLocationType()) {
        case EXTERNAL_STORAGE_AZURE:
          if (location.getAzure() != null) {
            if (filteredAzureOrS3LocationList == null) {
              filteredAzureOrS3LocationList = new ArrayList<ExternalStorageLocation>();
            }
            filteredAzureOrS3LocationList.add(location);
          }
          break;
        case EXTERNAL_STORAGE_S3:
          if (location.getS3() != null) {
            if (filteredAzureOrS3LocationList == null) {
              filteredAzureOrS3LocationList = new ArrayList<ExternalStorageLocation>();
            }
            filteredAzureOrS3LocationList.add(location);
          }
          break;
        case EXTERNAL_STORAGE_PELDAVIK:
          if (location.getPeldavik() != null) {
            if (filteredPeldavikLocationList == null) {
              filteredPeldavikLocationList = new ArrayList<ExternalStorageLocation>();
            }
            filteredPeldavikLocationList.add(location);
          }
          break;
        default:
          // A location type outside Azure, S3 and Peldavik aborts the whole call; by then the
          // internal list has been refilled, but the destination widget has not been updated.
          throw new IllegalStateException(
              "Unknown external location type: " + location.getLocationType());
        }
      }
    }
    // COPY gets every location passed in, null included, while MOVE gets only the Peldavik ones; if
    // none came in, MOVE passes null rather than an empty list.
    if (operation == OperationTypeCopyJob.COPY) {
      copyMoveDestinationWidget.setData(locationList);
    } else if (operation == OperationTypeCopyJob.MOVE) {
      copyMoveDestinationWidget.setData(filteredPeldavikLocationList);
    }
  }

  public void setRemoteVolumes(List<VolumeMappingInfo> filteredRemoteVolumeList,
      List<String> restrictedTolVolumeUuidList) {
    // Remote volumes that arrive while no Peldavik external location is selected are dropped, so a
    // late reply after the user switched destination type changes nothing.
    if (!copyMoveDestinationWidget.isPeldavikExternalStorageLocationSelected()) {
      return;
    }
    // Forwards the volumes and the volume restriction to the destination widget, which owns the
    // display of remote volumes.
    copyMoveDestinationWidget.setRemoteVolumes(filteredRemoteVolumeList,
        restrictedTolVolumeUuidList);
  }

  public void setSnapshots(String volumeUuid, List<VolumeSnapshot> snapshots,
      boolean rebuildWholeTree) {
    // The source widget decides, through rebuildWholeTree, whether to replace its whole tree or
    // only the node for volumeUuid.
    copyMoveSourceWidget.setSnapshots(volumeUuid, snapshots, rebuildWholeTree);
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
  protected boolean hasKeyEventConsumer(int keyCode) {
    // Returns true when either location widget claims the key, so the dialog leaves it alone. A
    // widget that is still null counts as not consuming.
    if ((copyMoveSourceWidget == null
        || !copyMoveSourceWidget.isKeyEventConsumer(keyCode))
        && (copyMoveDestinationWidget == null || !copyMoveDestinationWidget
            .isKeyEventConsumer(keyCode))) {
      return false;
    }
    return true;
  }

  private TextBox createInputField(@Nullable Integer widthPx) {
    TextBox inputField = new TextBox();
    inputField.addStyleName(APPStyle.getCss().inputField());
    if (widthPx != null) {
      inputField.getElement().getStyle().setWidth(widthPx.intValue(),
          Unit.PX);
    }

    // Key code 13 is Enter; it starts the same confirmation path as the start button.
    inputField.addKeyDownHandler(new KeyDownHandler() {
      @Override
      public void onKeyDown(KeyDownEvent event) {
        if (event.getNativeKeyCode() == 13) {
          processOnConfirmation();
        }
      }
    });
    return inputField;
  }

  /**
   * Reached from the start button, Enter in the comment field, and the confirmation observers of
   * both location widgets. On invalid input it returns with the error already shown and the dialog
   * still open.
   */
  private void processOnConfirmation() {
    if (!isValid()) {
      return;
    }

    CreateTaskRequest.Builder createCopyMoveTaskRequest = new CreateTaskRequest.Builder();
    createCopyMoveTaskRequest.comment(commentField.getText());
    List<String> restrictedToVolumeUuids = new ArrayList<String>();
    // The source widget decides which side names the target volume. With neither, the list stays
    // empty, the loop below builds no job, and a request with no jobs is still published.
    switch (copyMoveSourceWidget.determinePlaceToGetVolumeTarget()) {
    case SOURCE:
      restrictedToVolumeUuids.add(copyMoveSourceWidget.getTargetVolumeUuid());
      break;
    case DESTINATION:
      restrictedToVolumeUuids
          .add(copyMoveDestinationWidget.getTargetVolumeUuid());
      break;
    default:
      break;
    }
    createCopyMoveTaskRequest.restrictToVolumes(restrictedToVolumeUuids);
    CopyFileSettings.Builder builder = new CopyFileSettings.Builder();
    builder.runAsUser(runAsUserSwitch.getValue());
    // One job per restricted volume; at most one uuid is ever added above, so at most one job is
    // built.
    for (String volumeUuid : restrictedToVolumeUuids) {
      Job.Builder copyMoveJobBuilder = new Job.Builder();
      if (filterWidget != null) {
        // Every filter row becomes a filter on this job; isValid has already checked each row and
        // its type against the source.
        for (CopyFileFilterWidget filter : filterWidget.getFilters()) {
          copyMoveJobBuilder.addFilter(filter.getFilter());
        }
      }
      // COPY maps to COPY_FILES; anything else, which the constructor limits to MOVE, maps to
      // MOVE_FILES.
      createCopyMoveTaskRequest.taskType(operation == OperationTypeCopyJob.COPY
          ? TaskType.COPY_FILES : TaskType.MOVE_FILES);

      Preconditions.checkArgument(copyMoveSourceWidget != null,
          "Unexpected error: copy/move source widget is undefined.");
      Preconditions.checkArgument(copyMoveDestinationWidget != null,
          "Unexpected error: copy/move destination widget is undefined.");

      Location source = copyMoveSourceWidget.getSource();
      Preconditions.checkArgument(source != null,
          "Unexpected error: copy/move source location is undefined.");
      copyMoveJobBuilder.source(source);

      Location destination = copyMoveDestinationWidget.extractDestination();
      Preconditions.checkArgument(destination != null,
          "Unexpected error: copy/move destination location is undefined.");

      copyMoveJobBuilder
          .destination(copyMoveDestinationWidget.extractDestination());
      DestinationFileSettings destinationFileSettings = copyMoveDestinationWidget
          .extractDestinationFileSettings();
      // Destination file settings are optional and are only set when the destination widget
      // provides them.
      if (destinationFileSettings != null) {
        copyMoveJobBuilder.destinationFileSettings(destinationFileSettings);
      }
      // The flag is visible only while the source is a local Peldavik location, so other sources
      // never carry it.
      if (copyMoveFlagWidget.isVisible()) {
        copyMoveJobBuilder.doNotFailOnModifiedFiles(
            copyMoveFlagWidget.getDoNotFailOnModifiedFiles());
      }

      // This guards what setExternalStorageLocations already arranges: MOVE only ever offers
      // Peldavik locations, so an S3 or Azure destination here is an internal inconsistency.
      if (destination.getS3Bucket() != null
          || destination.getAzureContainer() != null) {
        Preconditions.checkArgument(operation != OperationTypeCopyJob.MOVE,
            "Unexpected error: move operation is not supported for S3/Azure bucket destinations. Move is supported only for Peldavik or External location destinations.");
      }

      builder.addJob(copyMoveJobBuilder.build());
    }

    // The run-as-user value was set on the settings before the loop and applies to every job. The
    // request is published once, and then the dialog closes.
    createCopyMoveTaskRequest.copyFileSettings(builder.build());
    createTaskObservable.notifyObservers(createCopyMoveTaskRequest.build());

    hide();
    return;
  }

  /**
   * Each call first clears any old error, then checks the source, then the destination, then each
   * filter, stopping at the first failure and showing only its message. Source and destination are
   * validated against the current run-as-user value.
   */
  private boolean isValid() {
    setErrorMessage("");

    ValidationResult validationResult = null;

    validationResult = copyMoveSourceWidget
        .validate(runAsUserSwitch.getValue());
    if (!validationResult.isValid()) {
      setErrorMessage(validationResult.getInvalidMessage());
      return false;
    }
    validationResult = copyMoveDestinationWidget
        .validate(runAsUserSwitch.getValue());
    if (!validationResult.isValid()) {
      setErrorMessage(validationResult.getInvalidMessage());
      return false;
    }

    // Despite its name, this list is used as the filter types allowed for the selected source, and
    // null means no restriction. For example, if it holds a single type and one filter row has
    // another type, validation fails with the unsupported-type message naming that row's type.
    List<?> removeFiltersTypeForInvalidSource = copyMoveSourceWidget
        .getFilterTypesRestrictedToSelectedSource();
    // verify filters
    for (CopyFileFilterWidget filterWidget : filterWidget.getFilters()) {
      validationResult = filterWidget.validate();
      if (!validationResult.isValid()) {
        setErrorMessage(validationResult.getInvalidMessage());
        return false;
      }
      if (removeFiltersTypeForInvalidSource != null) {
        Filter filter = filterWidget.getFilter();
        if (!removeFiltersTypeForInvalidSource.contains(filter.getType())) {
          setErrorMessage(MESSAGES.unsupportedFilterType(
              CopyFileFilterWidget.convertFilterTypeToListBoxText(
                  filter.getType())));
          return false;
        }
      }
    }

    return true;
  }
}
