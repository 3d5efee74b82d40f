/*
 * Routes volume-table menu actions to dialogs and passes the dialogs' requests on to outside
 * listeners. A MenuKey plus the selected ids goes into processAction, which matches the key to one
 * operation family and filters the ids against volumeMap. It then opens the matching dialog, or
 * emits a request directly. Each dialog's result is re-published through one of the Observable
 * fields, so registered observers do the real work. Data those observers fetch later comes back
 * through the set* methods, which forward it to whichever dialog field is non-null at that moment.
 * Close handlers reset most of those fields to null.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.menu;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.PopupPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.QuotaRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.config.tenantdomain.EditVolumeLevelRestrictionsDialogBox;
import com.peldavik.ui.webconsole.client.ui.quotas.EditQuotaDialog;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaDialogRequest;
import com.peldavik.ui.webconsole.client.ui.tasks.CreateTaskDialogBox;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionKeys;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.BucketManagementDialogBox;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.CancelEraseDialogBox;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.DisconnectMirroredVolumeDialogBox;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.EditLabelsDialogBox;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.EraseVolumeDialogBox;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.ManageVolumeDialogBox;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy.DataMoverDialogBox;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy.PushPullRecodeDialogBox;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.snapshot.CreateSnapshotDialogBox;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.snapshot.ManageSnapshotDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.Pair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;
import com.peldavik.ui.webconsole.shared.labels.GetLabelsRequest;
import com.peldavik.ui.webconsole.shared.labels.Label;
import com.peldavik.ui.webconsole.shared.labels.Label.EntityType;
import com.peldavik.ui.webconsole.shared.labels.SetLabelsRequest;
import com.peldavik.ui.webconsole.shared.queries.AnalyzeFilesRequest;
import com.peldavik.ui.webconsole.shared.queries.AnalyzeVolumeRequest;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;
import com.peldavik.ui.webconsole.shared.volumes.BucketRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateMirroredVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.EraseSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.EraseVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.TenantConfig;
import com.peldavik.ui.webconsole.shared.volumes.UpdateSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.UpdateVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Implements the menu-action callbacks, so one instance serves every volume menu and keeps the
 * currently open dialogs in fields between an outgoing request and its asynchronous reply.
 */
public class VolumeActionProcessor implements ActionProcessable {

  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  // observers
  private final Observable<UpdateVolumeRequest> updateVolumeRequestObservable =
      Observable.createObservable();
  /**
   * Each Observable below is an outgoing channel: a dialog or processAction notifies it, and
   * whatever was registered through the matching add*Observer method receives the payload.
   */
  private final Observable<AnalyzeVolumeRequest> analyzeVolumeRequestObservable =
          Observable.createObservable();
  private final Observable<AnalyzeFilesRequest> analyzeFilesRequestObservable =
          Observable.createObservable();
  private final Observable<CreateVolumeRequest> createVolumeObservable =
      Observable.createObservable();
  private final Observable<EraseVolumeRequest> eraseVolumeObservable =
      Observable.createObservable();
  /**
   * Carries the ids of volumes whose pending erasure should be cancelled, as confirmed in
   * CancelEraseDialogBox.
   */
  private final Observable<List<String>> cancelErasureObservable =
      Observable.createObservable();
  /**
   * Payload pairs a string with a flag; observers register through
   * addRefreshVolumeDetailsObserver.
   */
  private final Observable<Pair<String, Boolean>> refreshVolumeDetailsObserver =
          Observable.createObservable();
  private final Observable<TenantConfig> updateTenantObservable =
      Observable.createObservable();
  private final Observable<BucketRequest> unpublishVolumeObservable =
      Observable.createObservable();
  private final Observable<CreateTaskRequest> createTaskObservable =
      Observable.createObservable();
  private final Observable<CreateSnapshotRequest> createSnapshotRequestObservable =
      Observable.createObservable();
  private final Observable<List<EraseSnapshotRequest>> eraseSnapshotObservable =
      Observable.createObservable();
  private final Observable<List<UpdateSnapshotRequest>> updateSnapshotObservable =
      Observable.createObservable();
  /**
   * Carries a single volume uuid whose snapshot list should be loaded; the reply is expected
   * through setSnapshotsForDialog.
   */
  private final Observable<String> requestSnapshotListObservable =
      Observable.createObservable();
  private final Observable<CreateMirroredVolumeRequest> createMirroredVolumeObservable =
      Observable.createObservable();
  private final Observable<List<String>> disconnectObservable =
      Observable.createObservable();
  /**
   * Carries a tenant id; the resulting TenantConfig is expected back through setTenant, which
   * fills editVolumeAccess.
   */
  private final Observable<String> requestTenantObservable = Observable.createObservable();
  /**
   * Carries remote volume names requested by the mirrored-volume or data-mover dialog; the reply
   * arrives through setRemoteVolumes.
   */
  private final Observable<List<String>> requestRemoteVolumeNames = Observable.createObservable();
  /**
   * Fires with a null payload, since the type is Void; only the event matters, and the reply
   * arrives through setExternalStorageLocations.
   */
  private final Observable<Void> requestExternalStorageLocations = Observable.createObservable();
  private final Observable<SetLabelsRequest> setLabelObservable =
      Observable.createObservable();
  private final Observable<GetLabelsRequest> requestLabelsObservable =
      Observable.createObservable();
  /**
   * Requests the label values defined by policies for an entity type; the reply arrives through
   * setLabelsFromPolicies.
   */
  private final Observable<EntityType> requestLabelsFromPolicyObservable =
      Observable.createObservable();
  private final Observable<Quota>saveOrUpdateQuotaObservable = Observable.createObservable();
  /**
   * Re-publishes navigation targets chosen inside the create-volume dialog so that outside code
   * can switch views.
   */
  private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable
          .createObservable();

  // dialog boxes
  private ManageVolumeDialogBox createVolumeDialog;
  /**
   * Dialog fields are kept only so that asynchronous replies can reach an open dialog; a null
   * field means the reply is dropped.
   */
  private ManageVolumeDialogBox createMirroredVolumeDialog;
  private EditVolumeLevelRestrictionsDialogBox editVolumeAccess;
  /**
   * Assigned on EDIT_LABEL and read by setLabelsDialogBox and setLabelsFromPolicies.
   */
  private EditLabelsDialogBox labelsDialog;
  private DataMoverDialogBox dataMoverDialogBox;
  private PushPullRecodeDialogBox pushPullRecodeDialogBox;
  /**
   * Non-null from MANAGE_SNAPSHOT until its close handler runs; setSnapshotsForDialog fills it.
   */
  private ManageSnapshotDialogBox manageSnapshotDialog;

  private Boolean isEncryptionEnabled; // if null encryption status was not yet fetched
  /**
   * Passed unchanged into most dialogs; ANALYZE_MY_VOLUME_FILES_QUERY also reads the logged-in
   * user from it.
   */
  private UserPrivileges userPrivileges;
  private VolumeResolver volumeResolver;
  private TenantResolver tenantResolver;
  private QuotaRepository quotaRepository;

  /**
   * Keyed by volume uuid; it stays null until setProcessor is called, and every selection filter
   * reads it. Any action other than CREATE_VOLUME and CREATE_VOLUME_FOR_TENANT therefore needs it
   * to be set first.
   */
  private Map<String, VolumeDescriptor> volumeMap;

  /**
   * Stores the collaborators only; no dialog is created and no observable fires until
   * processAction is called.
   */
  public VolumeActionProcessor(UserPrivileges userPrivileges, VolumeResolver volumeResolver,
                               TenantResolver tenantResolver, QuotaRepository quotaRepository) {
    this.userPrivileges = userPrivileges;
    this.volumeResolver = volumeResolver;
    this.tenantResolver = tenantResolver;
    this.quotaRepository = quotaRepository;
  }

  // observables

  public HandlerRegistration addCreateVolumeObserver(Observer<CreateVolumeRequest> observer) {
    return createVolumeObservable.registerObserver(observer);
  }

  /**
   * Update requests come from two places: the rename dialog and the bucket PUBLISH dialog.
   */
  public HandlerRegistration addUpdateVolumeRequestObserver(
      Observer<UpdateVolumeRequest> observer) {
    return updateVolumeRequestObservable.registerObserver(observer);
  }

  /**
   * Fires with the EraseVolumeRequest built by EraseVolumeDialogBox after the DELETE_VOLUME
   * action.
   */
  public HandlerRegistration addEraseVolumeObserver(Observer<EraseVolumeRequest> observer) {
    return eraseVolumeObservable.registerObserver(observer);
  }

  public HandlerRegistration addCancelErasureObserver(Observer<List<String>> observer) {
    return cancelErasureObservable.registerObserver(observer);
  }

  public HandlerRegistration addRefreshVolumeDetailsObserver(
          Observer<Pair<String, Boolean>> observer) {
    return refreshVolumeDetailsObserver.registerObserver(observer);
  }

  public HandlerRegistration addUpdateTenantObserver(Observer<TenantConfig> observer) {
    return updateTenantObservable.registerObserver(observer);
  }

  public HandlerRegistration addUnpublishVolumeObserver(Observer<BucketRequest> observer) {
    return unpublishVolumeObservable.registerObserver(observer);
  }

  public HandlerRegistration addRequestTenantObserver(Observer<String> observer) {
    return requestTenantObservable.registerObserver(observer);
  }

  /**
   * Task requests come from CreateTaskDialogBox and from both copy-job dialogs, so one observer
   * receives all three kinds.
   */
  public HandlerRegistration addCreateTaskObserver(Observer<CreateTaskRequest> observer) {
    return createTaskObservable.registerObserver(observer);
  }

  public HandlerRegistration addCreateSnapshotObserver(Observer<CreateSnapshotRequest> observer) {
    return createSnapshotRequestObservable.registerObserver(observer);
  }

  public HandlerRegistration addEraseSnapshotObserver(Observer<List<EraseSnapshotRequest>> observer) {
    return eraseSnapshotObservable.registerObserver(observer);
  }

  public HandlerRegistration addUpdateSnapshotObserver(
          Observer<List<UpdateSnapshotRequest>> observer) {
    return updateSnapshotObservable.registerObserver(observer);
  }

  public HandlerRegistration addRequestSnapshotListObserver(Observer<String> observer) {
    return requestSnapshotListObservable.registerObserver(observer);
  }

  public HandlerRegistration addCreateMirroredVolumeObserver(
          Observer<CreateMirroredVolumeRequest> observer) {
    return createMirroredVolumeObservable.registerObserver(observer);
  }

  /**
   * Receives the ids confirmed in DisconnectMirroredVolumeDialogBox.
   */
  public HandlerRegistration addDisconnectMirroredVolumeObserver(Observer<List<String>> observer) {
    return disconnectObservable.registerObserver(observer);
  }

  public HandlerRegistration addRequestRemoteVolumeNamesObserver(
          Observer<List<String>> observer) {
    return requestRemoteVolumeNames.registerObserver(observer);
  }

  /**
   * Registered observers are notified on COPY, MOVE and PUSH, each time with a null argument.
   */
  public HandlerRegistration addRequestExternalStorageLocations(Observer<Void> observer) {
    return requestExternalStorageLocations.registerObserver(observer);
  }

  public HandlerRegistration addRequestLabelsObserver(Observer<GetLabelsRequest> observer) {
    return requestLabelsObservable.registerObserver(observer);
  }

  public HandlerRegistration addRequestLabelsFromPoliciesObserver(Observer<EntityType> observer) {
    return requestLabelsFromPolicyObservable.registerObserver(observer);
  }

  public HandlerRegistration addSetLabelObserver(Observer<SetLabelsRequest> observer) {
    return setLabelObservable.registerObserver(observer);
  }

  public HandlerRegistration addAnalyzeVolumeRequest(Observer<AnalyzeVolumeRequest> observer) {
    return analyzeVolumeRequestObservable.registerObserver(observer);
  }

  public HandlerRegistration addAnalyzeFileRequest(Observer<AnalyzeFilesRequest> observer) {
    return analyzeFilesRequestObservable.registerObserver(observer);
  }

  public HandlerRegistration addSaveOrUpdateQuotaObserver(Observer<Quota> observer) {
    return saveOrUpdateQuotaObservable.registerObserver(observer);
  }

  public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  /**
   * Keeps a reference to the caller's map rather than a copy, so later changes made by the caller
   * are seen by the filters and by dialogs opened afterwards.
   */
  public void setProcessor(Map<String, VolumeDescriptor> volumeMap) {
    this.volumeMap = volumeMap;
  }

  /**
   * A null status resets encryption to unknown, which is stored as a null Boolean; otherwise the
   * keystore's enabled flag is stored and handed to the next create-volume dialog.
   */
  public void setEncryptionStatus(KeyStoreStatus keyStoreStatus) {
    if (keyStoreStatus == null) {
      isEncryptionEnabled = null;
      return;
    }
    isEncryptionEnabled = keyStoreStatus.isEnabled();
  }

  /**
   * Reply to requestExternalStorageLocations; it goes to both copy-job dialogs, and a dialog that
   * is not open (null) simply misses it.
   */
  public void setExternalStorageLocations(List<ExternalStorageLocation> externalStorageLocations) {
    if (dataMoverDialogBox != null) {
      dataMoverDialogBox.setExternalStorageLocations(externalStorageLocations);
    }
    if (pushPullRecodeDialogBox != null) {
      pushPullRecodeDialogBox.setExternalStorageLocations(externalStorageLocations);
    }
  }

  /**
   * Reply to requestTenantObservable; it is dropped if the access dialog has already been closed,
   * because its close handler nulls the field.
   */
  public void setTenant(@Nullable TenantConfig tenantConfig) {
    if (editVolumeAccess != null) {
      editVolumeAccess.setData(tenantConfig);
    }
  }

  /**
   * Reply to requestRemoteVolumeNames; both the mirrored-volume and data-mover dialogs can ask, so
   * both get it when open.
   */
  public void setRemoteVolumes(List<VolumeMappingInfo> localRemoteVolumeMappings,
                               List<String> remoteVolumeNames) {
    if (createMirroredVolumeDialog != null) {
      createMirroredVolumeDialog.setRemoteVolumes(localRemoteVolumeMappings, remoteVolumeNames);
    }
    if (dataMoverDialogBox != null) {
      dataMoverDialogBox.setRemoteVolumes(localRemoteVolumeMappings, remoteVolumeNames);
    }
  }

  /**
   * Reply to requestLabelsObservable for the EDIT_LABEL dialog; it is ignored when no labels
   * dialog has been opened.
   */
  public void setLabelsDialogBox(List<Label> existingLabels) {
    if (labelsDialog != null) {
      labelsDialog.setDialogData(existingLabels);
    }
  }

  /**
   * Policy labels are requested by both EDIT_LABEL and CREATE_VOLUME, so the reply goes to both
   * dialog fields that may be waiting.
   */
  public void setLabelsFromPolicies(Set<String> labelValuesFromPolicies) {
    if (labelsDialog != null) {
      labelsDialog.setLabelsFromPolicies(labelValuesFromPolicies);
    }
    if (createVolumeDialog != null) {
      createVolumeDialog.setLabelsFromPolicies(labelValuesFromPolicies);
    }
  }

  /**
   * The same snapshot list goes to the manage-snapshot and data-mover dialogs; the uuid and
   * loading flag travel with it, so each dialog gets the volume the list belongs to.
   */
  public void setSnapshotsForDialog(String volumeUuid, List<VolumeSnapshot> volumeSnapshotList,
                                    boolean loading) {
    if (manageSnapshotDialog != null) {
      manageSnapshotDialog.setData(volumeUuid, volumeSnapshotList, loading);
    }
    if (dataMoverDialogBox != null) {
      dataMoverDialogBox.setSnapshots(volumeUuid, volumeSnapshotList, loading);
    }
  }

  /**
   * A single-item action is wrapped in a one-element set and follows the multi-selection path.
   */
  @Override
  public void processAction(MenuKey key, String referenceItem) {
    processAction(key, Sets.newHashSet(referenceItem));
  }

  /**
   * The key's string is tested against each operation enum in turn, and the first family that
   * contains it decides the handler. A key found in none of them is silently ignored.
   */
  @Override
  public void processAction(MenuKey key, Set<String> referenceItems) {

    if (Tools.isInEnum(key.getKey(), VolumeActionKeys.OperationTypeVolume.class)) {
      VolumeActionKeys.OperationTypeVolume operationTypeVolume =
          VolumeActionKeys.OperationTypeVolume.valueOf(key.getKey());
      // Create actions skip filtering. For CREATE_VOLUME_FOR_TENANT the reference item is a tenant
      // id, which is not a key of volumeMap, so the filter would drop it.
      Set<String> filteredSelection = referenceItems;
      // need no selection
      if (!(operationTypeVolume == VolumeActionKeys.OperationTypeVolume.CREATE_VOLUME
          || operationTypeVolume == VolumeActionKeys.OperationTypeVolume.CREATE_VOLUME_FOR_TENANT)) {
        // Filtered result is copied into a new HashSet because Iterables.filter returns a lazy
        // view that would re-read volumeMap on each pass.
        filteredSelection = Sets.newHashSet(filterSelection(referenceItems, operationTypeVolume));
      }
      processOperationTypeVolume(operationTypeVolume, filteredSelection);
    } else if (Tools.isInEnum(key.getKey(), VolumeActionKeys.OperationTypeBucket.class)) {
      // Bucket actions keep only live volumes whose published state suits the operation, e.g. only
      // unpublished volumes for PUBLISH.
      VolumeActionKeys.OperationTypeBucket operationTypeVolume =
          VolumeActionKeys.OperationTypeBucket.valueOf(key.getKey());
      Set<String> filteredSelection =
          Sets.newHashSet(filterSelection(referenceItems, operationTypeVolume));
      processOperationTypeBucket(operationTypeVolume, filteredSelection);
    } else if (Tools.isInEnum(key.getKey(), TaskActionKeys.OperationTypeTask.class)) {
      // Task, snapshot and copy-job actions share the plain filter, which keeps only known volumes
      // not scheduled for deletion.
      Set<String> filteredSelection = Sets.newHashSet(filterSelection(referenceItems));
      processOperationTypeTask(
          TaskActionKeys.OperationTypeTask.valueOf(key.getKey()), filteredSelection);
    } else if (Tools.isInEnum(key.getKey(), VolumeActionKeys.OperationTypeSnapshot.class)) {
      Set<String> filteredSelection = Sets.newHashSet(filterSelection(referenceItems));
      processOperationTypeSnapshot(VolumeActionKeys.OperationTypeSnapshot.valueOf(key.getKey()),
          filteredSelection);
    } else if (Tools.isInEnum(key.getKey(), VolumeActionKeys.OperationTypeCopyJob.class)) {
      Set<String> filteredSelection = Sets.newHashSet(filterSelection(referenceItems));
      processOperationTypeCopyJob(VolumeActionKeys.OperationTypeCopyJob.valueOf(key.getKey()),
          filteredSelection);
    }

  }

  /**
   * Every OperationTypeVolume constant needs a case here and in the matching filterSelection
   * switch; both defaults throw IllegalStateException.
   */
  private void processOperationTypeVolume(VolumeActionKeys.OperationTypeVolume operationType,
                                          Set<String> referenceItems) {
    switch (operationType) {
      case CREATE_VOLUME:  // fall-through
      case CREATE_VOLUME_FOR_TENANT:
        // Plain CREATE_VOLUME leaves tenantId null; for the tenant variant the first selected item
        // is taken as the tenant id, and an empty or null selection also yields null.
        String tenantId = null;
        if (operationType ==
                VolumeActionKeys.OperationTypeVolume.CREATE_VOLUME_FOR_TENANT) {
          tenantId = (referenceItems != null && !referenceItems.isEmpty()) ?
                  referenceItems.iterator().next() : null;
        }
        // The dialog is stored before the policy-label request fires, so a reply that arrives even
        // synchronously finds it through setLabelsFromPolicies.
        createVolumeDialog =
                ManageVolumeDialogBox.createNewVolumeDialog(tenantId, isEncryptionEnabled,
                        userPrivileges, volumeResolver, tenantResolver);
        requestLabelsFromPolicyObservable.notifyObservers(EntityType.VOLUME);
        createVolumeDialog.addCreateVolumeRequestObserver(
                new Observer<CreateVolumeRequest>() {
          @Override
          public void update(CreateVolumeRequest request) {
            createVolumeObservable.notifyObservers(request);
          }
        });
        createVolumeDialog.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
          @Override
          public void update(GoToTargetObserver.Target target) {
            goToTargetObservable.notifyObservers(target);
          }
        });
        // Clearing the field on close makes later setLabelsFromPolicies calls skip this dialog
        // instead of updating a closed one.
        createVolumeDialog.addCloseHandler(new CloseHandler<PopupPanel>() {
          @Override
          public void onClose(CloseEvent<PopupPanel> popupPanelCloseEvent) {
            createVolumeDialog = null;
          }
        });
        break;
      case CREATE_MIRRORED_VOLUME:
        // Created with a null volume uuid because a new mirror is being set up. Remote volume
        // names are fetched by the dialog through requestRemoteVolumeNames.
        createMirroredVolumeDialog =
            ManageVolumeDialogBox.createEditVolumeDialogBox(
                VolumeActionKeys.OperationTypeVolume.CREATE_MIRRORED_VOLUME,
                    null, userPrivileges, volumeResolver, tenantResolver);
        createMirroredVolumeDialog.addRequestRemoteVolumeNames(new Observer<List<String>>() {
          @Override
          public void update(List<String> remoteVolumeNames) {
            requestRemoteVolumeNames.notifyObservers(remoteVolumeNames);
          }
        });
        createMirroredVolumeDialog.addCreateMirroredVolumeObserver(
            new Observer<CreateMirroredVolumeRequest>() {
          @Override
          public void update(CreateMirroredVolumeRequest createMirroredVolumeRequest) {
            createMirroredVolumeObservable.notifyObservers(createMirroredVolumeRequest);
          }
        });
        break;
      case RENAME_VOLUME:
        // Precondition: at least one volume survives filtering; on an empty set iterator().next()
        // throws NoSuchElementException. With several ids only one, chosen by HashSet order, is
        // renamed.
        String volumeUuid = referenceItems.iterator().next();
        ManageVolumeDialogBox manageVolumeDialogBox =
            ManageVolumeDialogBox.createEditVolumeDialogBox(
                VolumeActionKeys.OperationTypeVolume.RENAME_VOLUME, volumeUuid, userPrivileges,
                    volumeResolver, tenantResolver);
        // The dialog is pre-filled from the cached descriptor, so volumeMap must still hold this
        // uuid.
        manageVolumeDialogBox.setDialogData(volumeMap.get(volumeUuid));
        manageVolumeDialogBox.addUpdateVolumeRequestObserver(
            new Observer<UpdateVolumeRequest>() {
          @Override
          public void update(UpdateVolumeRequest updateVolumeRequest) {
            updateVolumeRequestObservable.notifyObservers(updateVolumeRequest);
          }
        });
        break;
      case ANALYZE_VOLUME_QUERY:
        // Unlike the single-volume actions, the analysis query is restricted to every filtered
        // volume; with an empty set it is built with no restriction entries.
        AnalyzeVolumeRequest analyzeVolumeRequest = new AnalyzeVolumeRequest.Builder()
                .addAllRestrictToVolumes(referenceItems)
                .build();
        analyzeVolumeRequestObservable.notifyObservers(analyzeVolumeRequest);
        break;
      case ANALYZE_MY_VOLUME_FILES_QUERY:
        // Query is bound to the logged-in user and one volume; here too an empty selection throws.
        String myVolumeUuid = referenceItems.iterator().next();
        analyzeFilesRequestObservable.notifyObservers(AnalyzeFilesRequest
                .createQueryMyVolumeFilesRequest(userPrivileges.getLoggedInUser(), myVolumeUuid));
        break;
      case DELETE_VOLUME:
        // Volumes whose name cannot be resolved are left out of the dialog. E.g. selecting a, b
        // and c where a is scheduled for deletion and c's name resolves empty leaves only b.
        Set<IdNamePair> volumesToErase = Sets.newHashSet();
        for (String volumeUuidx :  referenceItems) {
          String volumeName = volumeResolver.getVolumeName(volumeUuidx);
          if (!Strings.isNullOrEmpty(volumeName)) {
            volumesToErase.add(new IdNamePair(volumeUuidx, volumeName));
          }
        }
        // The dialog gets the resolved pairs, even when that set is empty; its result is forwarded
        // to eraseVolumeObservable.
        EraseVolumeDialogBox eraseVolumeDialogBox =
            new EraseVolumeDialogBox(volumesToErase, true);
        eraseVolumeDialogBox.addEraseObserver(new Observer<EraseVolumeRequest>() {
          @Override
          public void update(EraseVolumeRequest eraseVolumeRequest) {
            eraseVolumeObservable.notifyObservers(eraseVolumeRequest);
          }
        });
        break;
      case CANCEL_VOLUME_ERASURE:
        // Names come from volumeMap here, not from volumeResolver; the filter has already kept
        // only volumes scheduled for deletion.
        Set<IdNamePair> volumesToCancelDeletion = Sets.newHashSet();
        for (String volumeUuidx :  referenceItems) {
          if (volumeMap.containsKey(volumeUuidx)) {
            volumesToCancelDeletion
                    .add(new IdNamePair(volumeUuidx, volumeMap.get(volumeUuidx).getVolumeName()));
          }
        }
        CancelEraseDialogBox cancelEraseDialogBox =
            new CancelEraseDialogBox(volumesToCancelDeletion);
        cancelEraseDialogBox.addCancelErasureObserver(new Observer<List<String>>() {
          @Override
          public void update(List<String> volumeIds) {
            cancelErasureObservable.notifyObservers(volumeIds);
          }
        });
        break;
      case DISCONNECT_MIRRORED_VOLUME:
        // Same name check as DELETE_VOLUME; the filter has already kept only live volumes with a
        // remote replication source.
        Set<IdNamePair> volumesToDisconnect = Sets.newHashSet();
        for (String volumeUuidx :  referenceItems) {
          String volumeName = volumeResolver.getVolumeName(volumeUuidx);
          if (!Strings.isNullOrEmpty(volumeName)) {
            volumesToDisconnect.add(new IdNamePair(volumeUuidx, volumeName));
          }
        }
        DisconnectMirroredVolumeDialogBox disconnectMirroredVolumeDialogBox =
            new DisconnectMirroredVolumeDialogBox(volumesToDisconnect);
        disconnectMirroredVolumeDialogBox.addDisconnectMirroredVolumeObserver(
            new Observer<List<String>>() {
          @Override
          public void update(List<String> volumes) {
            disconnectObservable.notifyObservers(volumes);
          }
        });
        break;
      case EDIT_LABEL:
        Observer<SetLabelsRequest> observer = new Observer<SetLabelsRequest>() {
          @Override
          public void update(SetLabelsRequest setLabelsRequest) {
            setLabelObservable.notifyObservers(setLabelsRequest);
          }
        };
        // The labels dialog is stored before both requests fire, so the replies through
        // setLabelsDialogBox and setLabelsFromPolicies can reach it.
        String entityId = referenceItems.iterator().next();
        labelsDialog = new EditLabelsDialogBox(EntityType.VOLUME, entityId);

        // Two requests follow: the existing SYSTEM-namespace labels of this volume, and the values
        // allowed by policy for volumes.
        requestLabelsObservable.notifyObservers(new GetLabelsRequest.Builder()
                .namespace(Label.Namespace.SYSTEM)
                .entityType(EntityType.VOLUME)
                .entityId(entityId)
                .build());
        requestLabelsFromPolicyObservable.notifyObservers(EntityType.VOLUME);

        labelsDialog.addSetLabelObserver(observer);
        break;
      case EDIT_QUOTA:
        String editVolumeId = referenceItems.iterator().next();
        // A quota belongs to a volume within its tenant, so the owner tenant must resolve first.
        String ownerId = volumeResolver.getTenantIdByVolumeUuid(editVolumeId);
        // An unresolved tenant ends the action with a browser alert and opens no dialog.
        if (ownerId == null) {
          Window.alert("Cannot edit quota: tenant for this volume is unresolvable.");
          break;
        }
        // When the repository has no quota for this volume, a blank one is built below. It names
        // only the consuming entity (VOLUME type, volume id, tenant id), so the dialog opens in
        // EDIT mode either way.
        Quota quota = quotaRepository.getQuotaForVolume(editVolumeId, ownerId);
        // The dialog receives a one-element list with this volume's descriptor, which volumeMap
        // must still hold.
        List<VolumeDescriptor> relevantVolumes =
                Lists.newArrayList(volumeMap.get(editVolumeId));
        if (quota == null) {
          quota = new Quota.Builder()
                  .entity(new ConsumingEntity.Builder()
                          .entityType(ConsumingEntity.Type.VOLUME)
                          .identifier(editVolumeId)
                          .tenantId(ownerId)
                          .build())
                  .build();
        }
        EditQuotaDialog dialog = new EditQuotaDialog(
                new QuotaDialogRequest(quota, QuotaDialogRequest.QuotaDialogOperationType.EDIT),
                relevantVolumes, tenantResolver, userPrivileges);

        dialog.addSaveQuotaObserver(new Observer<Quota>() {
          @Override
          public void update(Quota quota) {
            saveOrUpdateQuotaObservable.notifyObservers(quota);
          }
        });
        break;
      case SET_VOLUME_ACCESS:
        List<String> list = new ArrayList<>(referenceItems);
        // Takes the first element of the set's iteration order; an empty selection throws
        // IndexOutOfBoundsException.
        String volUuid = list.get(0);
        // The tenant id may be null; it is published as-is, and the TenantConfig reply is expected
        // through setTenant.
        final String tenId = volumeResolver.getTenantIdByVolumeUuid(volUuid);
        editVolumeAccess = new EditVolumeLevelRestrictionsDialogBox(volUuid, volumeResolver);
        // The request fires after editVolumeAccess is assigned, so a synchronous reply still
        // reaches the dialog.
        requestTenantObservable.notifyObservers(tenId);
        editVolumeAccess.addUpdateTenantObserver(new Observer<TenantConfig>() {
          @Override
          public void update(TenantConfig tenantConfig) {
            updateTenantObservable.notifyObservers(tenantConfig);
          }
        });
        // Nulling the field on close makes setTenant drop late replies.
        editVolumeAccess.addCloseHandler(new CloseHandler<PopupPanel>() {
          @Override
          public void onClose(CloseEvent<PopupPanel> popupPanelCloseEvent) {
            editVolumeAccess = null;
          }
        });
        break;
      default:
        // Reached only for a constant without a case above; filterSelection would normally have
        // thrown first for such a constant.
        throw new IllegalStateException("Unknown volume operation:" + operationType.name());
    }
  }

  private void processOperationTypeBucket(VolumeActionKeys.OperationTypeBucket operationType,
      Set<String> referenceItems) {
    // Both bucket branches use the first element of the filtered set and pass its cached
    // descriptor to the dialog; an empty set throws IndexOutOfBoundsException.
    if (operationType == VolumeActionKeys.OperationTypeBucket.PUBLISH) {
      List<String> list = new ArrayList<>(referenceItems);
      String volumeUuid = list.get(0);
      BucketManagementDialogBox bucketDialog =
          new BucketManagementDialogBox(userPrivileges,
              VolumeActionKeys.OperationTypeBucket.PUBLISH,
              volumeMap.get(volumeUuid));
      // Publishing is forwarded as a volume update, while unpublishing below uses its own
      // BucketRequest channel.
      bucketDialog.addUpdateVolumeRequestObserver(new Observer<UpdateVolumeRequest>() {
        @Override
        public void update(UpdateVolumeRequest request) {
          updateVolumeRequestObservable.notifyObservers(request);
        }
      });
    } else if (operationType == VolumeActionKeys.OperationTypeBucket.UNPUBLISH) {
      List<String> list = new ArrayList<>(referenceItems);
      String volumeUuid = list.get(0);
      BucketManagementDialogBox bucketDialog =
          new BucketManagementDialogBox(userPrivileges,
              VolumeActionKeys.OperationTypeBucket.UNPUBLISH,
              volumeMap.get(volumeUuid));
      bucketDialog.addUnpublishVolumeObserver(new Observer<BucketRequest>() {
        @Override
        public void update(BucketRequest request) {
          unpublishVolumeObservable.notifyObservers(request);
        }
      });
    }
  }

  private void processOperationTypeTask(TaskActionKeys.OperationTypeTask operationType,
      Set<String> referenceItems) {
    // All filtered volume ids and the cached map go to the task dialog; the third argument is left
    // null.
    CreateTaskDialogBox createTaskDialog =
        new CreateTaskDialogBox(operationType, referenceItems, null, volumeMap);
    createTaskDialog.addCreateTaskRequestObserver(new Observer<CreateTaskRequest>() {
      @Override
      public void update(CreateTaskRequest createTaskRequest) {
        createTaskObservable.notifyObservers(createTaskRequest);
      }
    });
    // This is the only dialog that this class shows explicitly.
    createTaskDialog.showCentered();
  }

  private void processOperationTypeSnapshot(
      VolumeActionKeys.OperationTypeSnapshot operationType,
      Set<String> referenceItems) {
    // Snapshot actions use only the first filtered volume; an empty set throws
    // NoSuchElementException.
    if (operationType == VolumeActionKeys.OperationTypeSnapshot.CREATE_SNAPSHOT) {
      final CreateSnapshotDialogBox dialog =
              new CreateSnapshotDialogBox(referenceItems.iterator().next(), volumeResolver);
      Observer<CreateSnapshotRequest> observer = new Observer<CreateSnapshotRequest>() {
        @Override
        public void update(CreateSnapshotRequest request) {
          createSnapshotRequestObservable.notifyObservers(request);
        }
      };
      dialog.addCreateSnapshotObserver(observer);
    } else if (operationType == VolumeActionKeys.OperationTypeSnapshot.MANAGE_SNAPSHOT) {
      // The dialog is stored and put into loading state first; the snapshot list request fires
      // last, so setSnapshotsForDialog can fill it.
      manageSnapshotDialog = new ManageSnapshotDialogBox(
              referenceItems.iterator().next(), volumeResolver);
      manageSnapshotDialog.showLoading(true);
      Observer<List<EraseSnapshotRequest>> deleteObserver =
              new Observer<List<EraseSnapshotRequest>>() {
        @Override
        public void update(List<EraseSnapshotRequest> request) {
          eraseSnapshotObservable.notifyObservers(request);
        }
      };
      manageSnapshotDialog.addEraseSnapshotObserver(deleteObserver);
      manageSnapshotDialog.addUpdateSnapshotObserver(
              new Observer<List<UpdateSnapshotRequest>>() {
        @Override
        public void update(@Nullable List<UpdateSnapshotRequest> updateSnapshotRequests) {
          updateSnapshotObservable.notifyObservers(updateSnapshotRequests);
        }
      });
      // Nulling on close stops setSnapshotsForDialog from updating the closed dialog.
      manageSnapshotDialog.addCloseHandler(new CloseHandler<PopupPanel>() {
        @Override
        public void onClose(CloseEvent<PopupPanel> popupPanelCloseEvent) {
          manageSnapshotDialog = null;
        }
      });
      // The data-mover dialog can fire the same request, so a reply goes to both dialogs through
      // setSnapshotsForDialog.
      requestSnapshotListObservable.notifyObservers(referenceItems.iterator().next());
    }
  }


  private void processOperationTypeCopyJob(
      VolumeActionKeys.OperationTypeCopyJob operationType, Set<String> referenceItems) {

    // An empty filtered selection opens nothing, unlike the other handlers, which would throw.
    if (referenceItems.isEmpty()) {
      return;
    }
    List<String> list = new ArrayList<>(referenceItems);
    switch (operationType) {
      case COPY: // fall through
      case MOVE:
        // The dialog is stored before external locations are requested, so
        // setExternalStorageLocations finds it.
        dataMoverDialogBox = new DataMoverDialogBox(operationType, list, volumeResolver,
                userPrivileges);
        // Null is the only value a Void observable can carry.
        requestExternalStorageLocations.notifyObservers(null);
        dataMoverDialogBox.addCreateTaskRequestObserver(new Observer<CreateTaskRequest>() {
          @Override
          public void update(CreateTaskRequest request) {
            createTaskObservable.notifyObservers(request);
          }
        });
        dataMoverDialogBox.addRequestRemoteVolumesObserver(new Observer<List<String>>() {
          @Override
          public void update(List<String> remoteVolumeNames) {
            requestRemoteVolumeNames.notifyObservers(remoteVolumeNames);
          }
        });
        dataMoverDialogBox.addRequestSnapshotListObserver(new Observer<String>() {
          @Override
          public void update(@Nullable String volumeUuid) {
            requestSnapshotListObservable.notifyObservers(volumeUuid);
          }
        });
        dataMoverDialogBox.addCloseHandler(new CloseHandler<PopupPanel>() {
          @Override
          public void onClose(CloseEvent<PopupPanel> popupPanelCloseEvent) {
            dataMoverDialogBox = null;
          }
        });
        break;
      case PULL: // fall through
      case PUSH: // fall through
      case RECODE:
        pushPullRecodeDialogBox = new PushPullRecodeDialogBox(operationType, list, volumeResolver,
                userPrivileges);
        // Of the three push/pull/recode operations, only PUSH asks for external storage locations;
        // PULL and RECODE open the dialog without them.
        if (operationType == VolumeActionKeys.OperationTypeCopyJob.PUSH) {
          requestExternalStorageLocations.notifyObservers(null);
        }
        pushPullRecodeDialogBox.addCreateTaskRequestObserver(new Observer<CreateTaskRequest>() {
          @Override
          public void update(CreateTaskRequest request) {
            createTaskObservable.notifyObservers(request);
          }
        });
        pushPullRecodeDialogBox.addCloseHandler(new CloseHandler<PopupPanel>() {
          @Override
          public void onClose(CloseEvent<PopupPanel> popupPanelCloseEvent) {
            pushPullRecodeDialogBox = null;
          }
        });
        break;
      // Other copy-job constants are ignored rather than rejected.
      default:
        return;
    }
  }

  private Iterable<String> filterSelection(
      Set<String> referencedVolumeIds, final VolumeActionKeys.OperationTypeVolume operationType) {
    // A null operation bypasses filtering and returns the ids unchanged.
    if (operationType == null) {
      return referencedVolumeIds;
    }
    return Iterables.filter(referencedVolumeIds, new Predicate<String>() {
      @Override
      public boolean apply(String volumeUuid) {
        // Ids missing from volumeMap are always dropped, whatever the operation.
        VolumeDescriptor volumeDescriptor = volumeMap.get(volumeUuid);
        if (volumeDescriptor == null) {
          return false;
        }
        // Each constant decides the filter. Example: for a selection of x (live) and y (scheduled
        // for deletion), DELETE_VOLUME keeps x and CANCEL_VOLUME_ERASURE keeps y.
        switch (operationType) {
          // no need to filter because these operations have no selection
          case CREATE_VOLUME: // fall-through
          case CREATE_VOLUME_FOR_TENANT:
            return true;
          // alter non-deleted volumes
          case RENAME_VOLUME: // fall-through
          case ANALYZE_VOLUME_QUERY: // fall-through
          case ANALYZE_MY_VOLUME_FILES_QUERY: // fall-through
          case DELETE_VOLUME:  // fall-through
          case EDIT_LABEL: // fall-through
          case EDIT_QUOTA: // fall-through
          case SET_VOLUME_ACCESS: // fall-through
          case CREATE_MIRRORED_VOLUME: // fall-through
            return !volumeDescriptor.isScheduledForDeletion();
          // cancel volume erasure on marked for deletion volumes
          case CANCEL_VOLUME_ERASURE:
            return volumeDescriptor.isScheduledForDeletion();
          // disconnect end point on non-deleted volume
          case DISCONNECT_MIRRORED_VOLUME:
            // A volume is disconnectable only if it has a replication source with a non-empty
            // remote uuid and is not scheduled for deletion; a live volume with no source is
            // dropped.
            if (volumeDescriptor.getAsyncReplicationSource() != null
                    && !Strings.isNullOrEmpty(volumeDescriptor.getAsyncReplicationSource().getRemoteVolumeUuid())
                    && !volumeDescriptor.isScheduledForDeletion()) {
              return true;
            }
            return false;
          default:
            // Every OperationTypeVolume constant must be listed above; an unlisted one throws
            // while the filtered view is copied in processAction.
            throw new IllegalStateException("Unknown volume type operation: " + operationType);
        }
      }
    });
  }

  private Iterable<String> filterSelection(Set<String> referencedVolumeIds,
                                           final VolumeActionKeys.OperationTypeBucket operationType) {
    // Null operation returns the ids unfiltered, as in the volume variant.
    if (operationType == null) {
      return referencedVolumeIds;
    }
    return Iterables.filter(referencedVolumeIds, new Predicate<String>() {
      @Override
      public boolean apply(String volumeUuid) {
        // Unknown volumes and volumes scheduled for deletion are dropped before the publish state
        // is checked.
        VolumeDescriptor volumeDescriptor = volumeMap.get(volumeUuid);
        boolean isMarkedForDeletion = volumeDescriptor == null ?
            false : volumeDescriptor.isScheduledForDeletion();
        if (volumeDescriptor == null || isMarkedForDeletion) {
          return false;
        }
        List<String> buckets = volumeDescriptor.getBucketNames();
        // Null and empty bucket lists both count as unpublished. E.g. a volume with buckets ["b1"]
        // passes only UNPUBLISH, and one with [] passes only PUBLISH.
        boolean isNotPublished = buckets == null || buckets.isEmpty();
        switch (operationType) {
          // publish allowed on non-published
          case PUBLISH:
            return isNotPublished;
          // unpublish on published
          case UNPUBLISH:
            return !isNotPublished;
          default:
            throw new IllegalStateException("Unknown bucket type operation: " + operationType);
        }
      }
    });
  }

  /**
   * Keeps ids that volumeMap knows and that are not scheduled for deletion; used by the task,
   * snapshot and copy-job families.
   */
  private Iterable<String> filterSelection(Set<String> referencedVolumeIds) {
    return Iterables.filter(referencedVolumeIds, new Predicate<String>() {
      @Override
      public boolean apply(String volumeUuid) {
        VolumeDescriptor volumeDescriptor = volumeMap.get(volumeUuid);
        if (volumeDescriptor == null
                || volumeDescriptor.isScheduledForDeletion()) {
          return false;
        }
        return true;
      }
    });
  }

  /**
   * GWT i18n message keys for the volume menus; each method returns its default text unless a
   * locale-specific properties file overrides it.
   */
  public interface WidgetMessages extends Messages {

    @DefaultMessage("Volume")
    @Description("Title for menu")
    String volume();

    @DefaultMessage("Create volume")
    @Description("Title for menu")
    String createVolume();

    @DefaultMessage("Create mirrored volume")
    @Description("Title for menu")
    String createMirroredVolume();

    @DefaultMessage("Rename volume")
    @Description("Label for menu item")
    String renameVolumeItem();

    @DefaultMessage("Delete volume and erase data")
    @Description("Label for menu item")
    String eraseVolumeItem();

    @DefaultMessage("Publish volume as S3 bucket")
    @Description("Label for menu item")
    String publishVolumeItem();

    @DefaultMessage("Unpublish S3 bucket")
    @Description("Label for menu item")
    String unpublishVolumeItem();

    @DefaultMessage("Configure access networks")
    @Description("Label for menu item")
    String addVolumeRestriction();

    @DefaultMessage("Create snapshot")
    @Description("Title for menu")
    String createSnapshot();

    @DefaultMessage("Manage snapshots")
    @Description("Title for menu")
    String manageSnapshot();

    @DefaultMessage("Delete snapshots")
    @Description("Title for menu")
    String deleteSnapshot();

    @DefaultMessage("Disconnect mirrored volume")
    @Description("Title for menu")
    String disconnectMirroredVolume();

    @DefaultMessage("Edit volume labels")
    @Description("Title for menu")
    String editVolumeLabelsItem();

    @DefaultMessage("Cancel volume erasure")
    @Description("Title for menu")
    String cancelEraseVolumeItem();

    @DefaultMessage("Edit volume quota")
    @Description("Title for menu")
    String editVolumeQuotaItem();

    /**
     * The task entries below are labels for the copy-job and task menu items.
     */
    @DefaultMessage("Recode files")
    @Description("Title for menu")
    String recodeTask();

    @DefaultMessage("Copy files")
    @Description("Title for menu")
    String copyTask();

    @DefaultMessage("Move files")
    @Description("Title for menu")
    String moveTask();

    @DefaultMessage("Push data")
    @Description("Title for menu")
    String pushTask();

    @DefaultMessage("Pull data")
    @Description("Title for menu")
    String pullTask();


    /**
     * Label for a menu item; no operation key for scrubbing appears in the handlers above.
     */
    @DefaultMessage("Scrub volume")
    @Description("Title for menu")
    String scrubVolume();

    @DefaultMessage("Enforce file and volume placement")
    @Description("Title for menu")
    String enforceVolumePlacement();

    /**
     * Label for the ANALYZE_VOLUME_QUERY action, which sends an AnalyzeVolumeRequest without
     * opening a dialog.
     */
    @DefaultMessage("Analyze volume")
    @Description("Title for menu")
    String analyzeVolume();

  }
}
