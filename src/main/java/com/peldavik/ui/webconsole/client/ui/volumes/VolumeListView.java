/*
 * Declares the contract between the volumes list screen and the code that drives it. Data flows in
 * through the set methods, which push volumes, tenants, snapshots, mirrors, metrics, labels, logs
 * and query progress into the view. User actions flow out through the add methods: each one
 * subscribes a single Observer for one kind of request and returns a HandlerRegistration. The
 * interface itself holds no state and fixes no call order between the two directions.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListView;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreActionRequest;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;
import com.peldavik.ui.webconsole.shared.labels.GetLabelsRequest;
import com.peldavik.ui.webconsole.shared.labels.Label;
import com.peldavik.ui.webconsole.shared.labels.SetLabelsRequest;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.GetTopConsumerResponse;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricResponse;
import com.peldavik.ui.webconsole.shared.queries.AnalyzeVolumeRequest;
import com.peldavik.ui.webconsole.shared.queries.GetQueryProgress;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.volumes.BucketRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateMirroredVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateTenantRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.EraseSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.EraseVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.TenantConfig;
import com.peldavik.ui.webconsole.shared.volumes.TenantDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.UnregisterVolumeMirrorRequest;
import com.peldavik.ui.webconsole.shared.volumes.UpdateSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.UpdateVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptorDetails;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMirror;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public interface VolumeListView extends GenericListView {

  /**
   * Guice binding annotation that qualifies injection points for the volume list widget; RUNTIME
   * retention is what lets Guice see it when binding.
   */
  @BindingAnnotation @Retention(RetentionPolicy.RUNTIME) @interface VolumeListWidget {}

  /**
   * Supplies the volume rows in a single call, along with the tenant descriptors and the
   * per-tenant volume counts; both maps are keyed by String.
   */
  void setData(List<UiVolume> volumes, Map<String, TenantDescriptor> tenants, Map<String, Integer> volumesPerTenants);

  void setTenantDetails(String tenantId, TenantDescriptor tenant);

  void setDetailsList(List<VolumeDescriptorDetails> details);

  /**
   * Append volume mount points to a VolumeWidget with volume volumeId.
   *
   * @param volumeId id of the VolumeWidget to manipulate.
   */
  void setVolumeMountPoints(List<Client> clients, String volumeId);

  void refreshLabels();

  void setDirectoryServiceAddress(String volumeId, String description);

  /**
   * Per-item updates such as this one, setVolumeAccounting and setQueryProgress identify their
   * target with a String id passed alongside the payload.
   */
  void setTaskMonitor(String id, TaskInfo taskMonitor);

  void setSnapshotsForVolume(List<VolumeSnapshot> snapshots, String volumeId);

  void setMirrorsForVolume(List<VolumeMirror> mirrors, String volumeId);

  void setDialogsTenant(@Nullable TenantConfig tenant);

  /**
   * The consumer results and the volume ids are passed as separate arguments; setTenantConsumption
   * has the same shape for tenants.
   */
  void setVolumeConsumption(List<GetTopConsumerResponse> consumers, Iterable<String> volumeIds);

  void setTenantConsumption(List<GetTopConsumerResponse> consumers, Iterable<String> tenantIds);

  /**
   * Delivers the snapshot list for one volume UUID, together with the flag that states whether
   * hidden snapshots are to be hidden.
   */
  void setSnapshotsForDialog(String volumeUuid, List<VolumeSnapshot> snapshots, boolean hideHiddenSnapshots);

  void setDialogsRemoteVolumes(List<VolumeMappingInfo> mappings, List<String> volumeNames);

  void setLatestLogs(List<AuditEvent> entry);

  void setVolumeMetrics(List<SystemMetricResponse> metrics);

  void setTenantMetrics(List<SystemMetricResponse> metrics);

  void setLabelsDialogBox(Label.EntityType entityType, List<Label> labels);

  void setKeyStoreStatus(KeyStoreStatus status);

  void setExternalStorageLocations(List<ExternalStorageLocation> locations);

  void setVolumeAccounting(String id, Collection<EntityUsage> usages);

  /**
   * Strings are grouped under a Label.EntityType key inside a single EnumKeyAndValue.
   */
  void setLabelsFromPolicies(EnumKeyAndValue<Label.EntityType, Set<String>> labelsAndFilters);

  void setQueryProgress(String id, GetQueryProgress progress);

  /**
   * Every add method registers one observer per call, and the returned HandlerRegistration is the
   * handle for removing that subscription.
   */
  HandlerRegistration addExpandVolumeDetailsObserver(Observer<String> observer);

  HandlerRegistration addEraseVolumeObserver(Observer<EraseVolumeRequest> observer);

  HandlerRegistration addCreateVolumeObserver(Observer<CreateVolumeRequest> observer);

  HandlerRegistration addUpdateVolumeObserver(Observer<UpdateVolumeRequest> observer);

  HandlerRegistration addCreateTaskObserver(Observer<CreateTaskRequest> observer);

  HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer);

  /**
   * Observers typed with List<String>, such as this one, receive several strings in one
   * notification rather than one event per item.
   */
  HandlerRegistration addExpandGroupObserver(Observer<List<String>> observer);

  HandlerRegistration addCreateTenantObserver(Observer<CreateTenantRequest> observer);

  HandlerRegistration addUpdateTenantObserver(Observer<TenantConfig> observer);

  HandlerRegistration addDeleteTenantObserver(Observer<List<String>> observer);

  HandlerRegistration addUnpublishVolumeObserver(Observer<BucketRequest> observer);

  HandlerRegistration addRequestTenantObserver(Observer<String> observer);

  HandlerRegistration addShowGroupDetailsObserver(Observer<String> observer);

  HandlerRegistration addCreateSnapshotObserver(Observer<CreateSnapshotRequest> observer);

  HandlerRegistration addRequestSnapshotListObserver(Observer<String> observer);

  /**
   * Snapshot erase and update requests arrive as lists, so a single notification can cover several
   * snapshots.
   */
  HandlerRegistration addEraseSnapshotObserver(Observer<List<EraseSnapshotRequest>> observer);

  HandlerRegistration addUpdateSnapshotObserver(Observer<List<UpdateSnapshotRequest>> observer);

  HandlerRegistration addCreateMirroredVolumeObserver(Observer<CreateMirroredVolumeRequest> observer);

  HandlerRegistration addDisconnectMirroredVolumeObserver(Observer<List<String>> observer);

  HandlerRegistration addRequestRemoteVolumeNamesObserver(Observer<List<String>> observer);

  HandlerRegistration addSetLabelObserver(Observer<SetLabelsRequest> observer);

  HandlerRegistration addRequestLabelsObserver(Observer<GetLabelsRequest> observer);

  /**
   * Sends a Label.EntityType, the same key type that setLabelsFromPolicies receives back in its
   * EnumKeyAndValue.
   */
  HandlerRegistration addRequestLabelsFromPoliciesObserver(Observer<Label.EntityType> observer);

  HandlerRegistration addCancelErasureObserver(Observer<List<String>> observer);

  /**
   * One Quota object is used both to create and to update, so the notification alone does not say
   * which of the two is meant.
   */
  HandlerRegistration addSaveOrUpdateQuotaObserver(Observer<Quota> observer);

  HandlerRegistration addKeyStoreActionObserver(Observer<KeyStoreActionRequest> observer);

  /**
   * Observer<Void> carries no payload, so the notification itself is the whole request.
   */
  HandlerRegistration addRequestExternalStorageLocations(Observer<Void> observer);

  HandlerRegistration addCollapseAllObserver(Observer<List<String>> observer);

  /**
   * This method and the next two omit the Observer suffix from their names but register observers
   * in the same way.
   */
  HandlerRegistration addRequestAnalyzeQuery(Observer<AnalyzeVolumeRequest> observer);

  HandlerRegistration addRequestQueryProgress(Observer<String> observer);

  HandlerRegistration addCancelQuery(Observer<String> observer);

  /**
   * As with the snapshot erase and update observers, unregistering mirrors is delivered as a list
   * of requests in one notification.
   */
  HandlerRegistration addUnregisterVolumeMirrorsObserver(Observer<List<UnregisterVolumeMirrorRequest>> observer);

}
