/*
 * Keeps the in-memory services, devices, volumes and tasks inherited from SystemState current by
 * applying one database record at a time, each tagged with its log sequence number. New keys are
 * inserted through compute with an update-function object that gets a prepared entry, or null when
 * the key already existed. Records for existing keys go to the entry's own update method, and
 * follow-up work runs only when that reports a change. Device content changes keep the per-type
 * device sets and the two-way service-device links in step through linkService and unlinkService.
 * Tasks are also attached to the known devices and volumes they are restricted to.
 */
package com.peldavik.systemstate;

import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.common.HighLoadChecker;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolumeReplica;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PersistentTaskState;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.maintenance.TaskScraper;
import com.peldavik.registry.publisher.DynamicDevicePublisher;
import com.peldavik.registry.certificate.DynamicInfoProvider;
import com.peldavik.registry.certificate.QuotaManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Extends {@link SystemState} with the mutable <i>in-memory</i> store that is built from
 * the registry database and then updated incrementally.
 *
 * <p>Besides the services ({@link ServiceRecord}), devices ({@link DeviceStore}), volumes
 * ({@link LiveVolume}) and tasks ({@link TaskEntry}) it keeps the links between them:
 *
 * <ul>
 *   <li>each {@link ServiceRecord} knows the {@link DeviceStore}s whose content it serves</li>
 *   <li>content-type-keyed sorted sets of devices ({@code deviceContents})</li>
 * </ul>
 *
 * @see SystemStateProvider
 * @see SystemState
 */
public class SystemStateCache extends SystemState {

  private final ServiceDirectory serviceDirectory;
  private final DeviceIdCodec deviceIdCodec;
  private final DynamicInfoProvider dynamicInfoProvider;
  private final FileStatsRegistry fileStatsRegistry;
  /**
   * Package-private, unlike the other fields. It is handed to every LiveVolume built here and told
   * about each volume that removeVolume drops.
   */
  final ReplicaLocator replicaLocator;
  private final HighLoadChecker highLoadChecker;
  private final PolicyLoader policyLoader;
  private final FailureDomainProvider failureDomainProvider;
  private final QuotaManager quotaManager;

  public SystemStateCache(ServiceDirectory serviceDirectory,
      ReplicaStatus replicaStatus, ReplicaStateMonitor replicaStateMonitor,
      DeviceIdCodec deviceIdCodec, DynamicDevicePublisher dynamicDevicePublisher,
      MaintenanceSettings settings, FileStatsRegistry fileStatsRegistry,
      ReplicaLocator replicaLocator, HighLoadChecker highLoadChecker,
      PolicyLoader policyLoader, DynamicInfoProvider dynamicInfoProvider,
      FailureDomainProvider failureDomainProvider, QuotaManager quotaManager) {
    super(replicaStatus, settings, replicaStateMonitor, dynamicDevicePublisher);
    this.serviceDirectory = serviceDirectory;
    this.deviceIdCodec = deviceIdCodec;
    this.fileStatsRegistry = fileStatsRegistry;
    this.replicaLocator = replicaLocator;
    this.highLoadChecker = highLoadChecker;
    this.policyLoader = policyLoader;
    this.dynamicInfoProvider = dynamicInfoProvider;
    this.failureDomainProvider = failureDomainProvider;
    this.quotaManager = quotaManager;
  }

  /**
   * Builds the entry with a null log sequence number, whereas addServiceIfAbsent records the
   * sequence number of the applied record.
   */
  ServiceRecord newServiceEntry(NetworkServiceRegistration data) {
    return new ServiceRecord(data, serviceDirectory, failureDomainProvider, null);
  }

  /**
   * Builds an entry from only a UUID and a content type, with no registration record behind it.
   */
  ServiceRecord newServiceEntryForType(String serviceUUID, ContentType contentType) {
    return new ServiceRecord(serviceUUID, contentType, serviceDirectory, failureDomainProvider);
  }

  boolean addServiceIfAbsent(LogSequenceNumber lsn, NetworkServiceRegistration data) {
    // Unsupported service types are ignored and reported as not added.
    if (!Service.isSupportedServiceType(data.getServiceType())) {
      return false;
    }

    // a new entry is only prepared if none exists yet; the update function decides which entry stays
    ServiceRecord newEntry =
        services.containsKey(data.getUuid()) ? null : new ServiceRecord(data, serviceDirectory, failureDomainProvider, lsn);
    ServiceRecord entry = services.compute(data.getUuid(), new ServiceUpdateFunction(this, newEntry, lsn, data));

    // True only when the prepared entry ended up in the map. If the key already existed, newEntry
    // is null. If the update function kept or produced another entry, the identity check fails.
    return entry == newEntry && newEntry != null;
  }

  void updateService(LogSequenceNumber lsn, NetworkServiceRegistration data,
      ServiceIndex serviceIndex) {
    if (!Service.isSupportedServiceType(data.getServiceType())) {
      return;
    }

    /*
     * We're doing two steps here:
     * 1) Update the service, no matter of its state. Changes in names etc. are important
     * 2) If (and only if): The service is deleted _and_ there are no devices assigned to it,
     *    we remove the entry from the services
     */
    ServiceRecord entry = services.get(data.getUuid());
    // Without an entry, deleted records create nothing, and the index hears only about services
    // this call actually added.
    if (entry == null) {
      if (!ServiceEntry.isDeleted(data) && addServiceIfAbsent(lsn, data)) {
        serviceIndex.onServiceAdded(data.getServiceType(), data.getUuid());
      }
      return;
    }

    // A false result means the record changed nothing, so the removal check below is skipped.
    boolean isUpdated = entry.update(lsn, data);
    if (!isUpdated) {
      return;
    }

    // A deleted service stays while devices still link to it. remove(key, value) drops the mapping
    // only if it still points to this entry, and the index is told only when that removal
    // happened.
    if (ServiceEntry.isDeleted(data) && entry.getDevices().isEmpty() &&
        services.remove(data.getUuid(), entry)) {
      serviceIndex.onServiceRemoved(data.getServiceType(), data.getUuid());
    }
  }

  /**
   * Built with a null log sequence number, unlike the entries that updateDevice creates.
   */
  DeviceStore newDeviceEntry(StorageDevice deviceData) {
    return new DeviceStore(deviceData, deviceIdCodec, fileStatsRegistry, database, null);
  }

  void updateDevice(LogSequenceNumber lsn, StorageDevice deviceData) {
    long deviceId = deviceData.getDeviceId();
    // The entry is prepared only for an unknown id. DeviceUpdateFunction gets it together with the
    // current value and decides what the map holds.
    DeviceStore newDevice =
        devices.containsKey(deviceId) ? null : new DeviceStore(deviceData, deviceIdCodec, fileStatsRegistry, database, lsn);
    devices.compute(deviceId, new DeviceUpdateFunction(this, newDevice, lsn, deviceData));
  }

  /**
   * Creates the device entry if it is missing, otherwise applies the update to the existing entry.
   */
  void upsertDevice(LogSequenceNumber lsn, StorageDevice deviceData) {
    DeviceStore storeEntry = devices.get(deviceData.getDeviceId());
    if (storeEntry == null) {
      updateDevice(lsn, deviceData);
      return;
    }

    // Known devices take this path so their content entries and service links are reconciled, not
    // only the device fields.
    applyDeviceUpdate(storeEntry, lsn, deviceData);
  }

  private void applyDeviceUpdate(DeviceStore storeEntry, LogSequenceNumber lsn, StorageDevice deviceData) {
    // An unchanged device leaves its content sets and service links untouched.
    boolean isUpdated = storeEntry.update(lsn, deviceData);
    if (!isUpdated) {
      return;
    }

    // Collects the supported contents of the record by type. If a type repeats, the later content
    // replaces the earlier one.
    Map<ContentType, DeviceContent> contentData = new EnumMap<>(ContentType.class);
    for (DeviceContent content : deviceData.getContentList()) {
      if (!DeviceContentView.isSupportedContentType(content.getContentType())) {
        continue;
      }

      // Requires deviceContents to hold a set for every supported type. The device is added to the
      // set even if it is already there.
      deviceContents.get(content.getContentType()).add(storeEntry);
      contentData.put(content.getContentType(), content);
    }

    // Each existing builder whose type is still in contentData is matched and removed from it, so
    // whatever stays in contentData afterwards is content new to the device.
    Iterator<DeviceContentBuilder> contents = storeEntry.contentEntries();
    while (contents.hasNext()) {
      DeviceContentBuilder builder = contents.next();
      DeviceContent contentType = contentData.remove(builder.getContentType());
      // The type is gone from the record, so the builder leaves its type set, is detached and
      // unlinked, and is removed through the iterator to avoid modifying the collection while
      // iterating.
      if (contentType == null) {
        // content doesn't exist anymore
        deviceContents.get(builder.getContentType()).remove(storeEntry);
        builder.detach();
        unlinkService(builder, storeEntry);
        contents.remove();
        continue;
      }

      // check if the service has changed
      if (!builder.matchesService(contentType)) {
        // The old link is dropped first. The builder then links to the current service UUID, or
        // else to the last-seen one, or stays unlinked if both are empty.
        unlinkService(builder, storeEntry);

        if (!contentType.getServiceUuidBytes().isEmpty()) {
          linkService(contentType.getServiceUuid(), builder, storeEntry);
        } else if (!contentType.getLastSeenServiceUuidBytes().isEmpty()) {
          linkService(contentType.getLastSeenServiceUuid(), builder, storeEntry);
        }
      }

      // The builder is refreshed even when its service did not change.
      builder.refresh(contentType);
    }

    long deviceId = storeEntry.getDeviceId();
    // These types were not matched by any existing builder, so each gets a fresh builder added to
    // the device.
    for (DeviceContent content : contentData.values()) {
      DeviceContentBuilder builder = new DeviceContentBuilder(deviceId, content);

      String serviceUUID = builder.getServiceUuid();
      // Links only non-empty UUIDs, because linkService asserts that the UUID is non-empty.
      if (!serviceUUID.isEmpty()) {
        linkService(serviceUUID, builder, storeEntry);
      }

      storeEntry.addContent(builder);
    }
  }


  /**
   * Built with a null log sequence number, unlike the entries that createVolume makes.
   */
  LiveVolume newVolumeEntry(FilesystemVolume volumeData) {
    return new LiveVolume(volumeData, sequenceTracker, fileStatsRegistry, replicaLocator,
        highLoadChecker, policyLoader, dynamicInfoProvider, settings, null);
  }

  void createVolume(LogSequenceNumber lsn, FilesystemVolume volumeData) {
    // a new entry is only prepared if none exists yet; the update function decides which entry stays
    LiveVolume newEntry =
        volumes.containsKey(volumeData.getUuid()) ? null : new LiveVolume(volumeData, sequenceTracker, fileStatsRegistry,
            replicaLocator, highLoadChecker, policyLoader, dynamicInfoProvider, settings, lsn);
    // VolumeUpdateFunction receives the prepared entry, or null for a known UUID, and decides what
    // the map keeps.
    volumes.compute(volumeData.getUuid(), new VolumeUpdateFunction(this, newEntry, lsn, volumeData));
  }

  /**
   * Removes deleted volumes, creates missing ones and applies the update to existing entries.
   */
  void upsertVolume(LogSequenceNumber lsn, FilesystemVolume volumeData) {
    // deleted volume
    if (volumeData.getDeleted()) {
      // A deletion record removes the volume in any state and never creates an entry.
      removeVolume(volumeData.getUuid());
      return;
    }

    LiveVolume storeEntry = volumes.get(volumeData.getUuid());
    if (storeEntry == null) {
      createVolume(lsn, volumeData);
      return;
    }

    applyVolumeUpdate(storeEntry, lsn, volumeData);
  }

  private void applyVolumeUpdate(LiveVolume storeEntry, LogSequenceNumber lsn, FilesystemVolume volumeData) {
    Collection<Long> knownReplicaIds = storeEntry.updateVolume(lsn, volumeData);
    // The code treats the returned ids as the devices that held a replica before the update, and
    // null as no change.
    if (knownReplicaIds == null) {
      return;
    }

    // A copy, so the returned collection is not modified. Example: known {1,2} and record replicas
    // {2,3}. Device 2 is matched and skipped, device 3 gets addVolume, and 1 is left in the copy,
    // so it loses the volume below.
    Collection<Long> newDeviceIds = new ArrayList<>(knownReplicaIds);
    for (FilesystemVolumeReplica replica : volumeData.getReplicaList()) {
      if (newDeviceIds.remove(replica.getDeviceId())) {
        continue;
      }

      DeviceStore device = devices.get(replica.getDeviceId());
      // Replica devices that are not in the cache are skipped.
      if (device == null) {
        continue;
      }
      device.addVolume(storeEntry);
    }

    String volumeUUID = storeEntry.getUuid();
    for (long deviceId : newDeviceIds) {
      DeviceStore device = devices.get(deviceId);
      if (device == null) {
        continue;
      }

      // the device no longer holds a replica of the volume
      device.removeVolume(volumeUUID);
    }
  }

  void removeVolume(String volumeUUID) {
    // Removing the volume first makes a repeated deletion of an unknown UUID a no-op.
    LiveVolume volume = volumes.remove(volumeUUID);
    if (volume == null) {
      return;
    }

    replicaLocator.removeVolume(volumeUUID);
    // Every device still listed as holding a replica drops its reference to the volume.
    for (long deviceId : volume.getReplicaDeviceIds()) {
      DeviceStore device = devices.get(deviceId);
      if (device == null) {
        continue;
      }

      device.removeVolume(volumeUUID);
    }
  }

  void submitTask(LogSequenceNumber lsn, PersistentTaskState data) {
    // Submitted tasks are always attached, including deferred ones.
    applyTaskState(lsn, data, true);
  }

  void applyTaskState(LogSequenceNumber lsn, PersistentTaskState data, boolean assignDeferredTasks) {
    TaskEntry entry = new TaskEntry(data, lsn);
    // If the store rejects the entry, nothing is keyed or attached.
    if (!tasks.addTask(entry)) {
      return;
    }
    if (entry.isRootTask()) {
      taskKeys.add(entry.getId());
    }

    // Deferred tasks applied without assignment stay stored and keyed, but are not attached to
    // devices or volumes.
    if (!assignDeferredTasks && entry.isDeferred()) {
      return;
    }

    // Non-root tasks always attach. Root tasks attach only if their type is in topLevelTaskTypes.
    // Unknown devices are skipped.
    if (!entry.isRootTask() || DeviceView.topLevelTaskTypes.contains(entry.getTaskType())) {
      for (long deviceId : entry.getRestrictToDevicesList()) {
        DeviceStore device = getDevice(deviceId);
        if (device == null) {
          continue;
        }

        device.addTask(entry);
      }
    }

    // Same rule for volumes, with subtaskTypes deciding for root tasks.
    if (!entry.isRootTask() || AbstractVolume.subtaskTypes.contains(entry.getTaskType())) {
      for (String volumeId : entry.getRestrictToVolumesList()) {
        LiveVolume volume = volumes.get(volumeId);
        if (volume == null) {
          continue;
        }

        volume.addTask(entry);
      }
    }
  }

  void updateTask(LogSequenceNumber lsn, PersistentTaskState data) {
    TaskEntry entry = tasks.getTask(new TaskId(data.getTaskDescriptorOrBuilder().getTaskId()));
    // The entry is updated in place only when the stored state matches the record. Otherwise the
    // record goes through submitTask as a new entry.
    if (entry != null && MaintenanceTaskIndex.matchesState(entry, data)) {
      // we're allowed to update the state
      entry.update(lsn, data);
      return;
    }

    // no matching entry: submit the task anew
    submitTask(lsn, data);
  }

  void removeTask(TaskId taskId) {
    TaskRecord entry = tasks.getTask(taskId);
    if (entry == null) {
      return;
    }

    tasks.removeTask(taskId);
    // Only root tasks have metrics cleared and a key in taskKeys, mirroring applyTaskState.
    if (entry.isRootTask()) {
      TaskScraper.clearTaskMetrics(entry);
      taskKeys.remove(taskId);
    }

    // The same type conditions as in applyTaskState choose which devices and volumes are visited.
    if (!entry.isRootTask() || DeviceView.topLevelTaskTypes.contains(entry.getTaskType())) {
      for (long deviceId : entry.getRestrictToDevicesList()) {
        DeviceStore device = getDevice(deviceId);
        if (device == null) {
          continue;
        }

        device.removeTask(taskId);
      }
    }

    if (!entry.isRootTask() || AbstractVolume.subtaskTypes.contains(entry.getTaskType())) {
      for (String volumeId : entry.getRestrictToVolumesList()) {
        LiveVolume volume = volumes.get(volumeId);
        if (volume == null) {
          continue;
        }

        volume.registerCheck(taskId);
      }
    }
  }

  void applyQuotaMutation(String tenantId, QuotaMutation mutation) {
    // A deletion passes only the old pool. Other mutations pass the tenant, the old pool and the
    // message.
    if (mutation.isDeletion()) {
      quotaManager.applyQuotaPool(mutation.getOldPool());
    } else {
      quotaManager.applyQuotaPoolChange(tenantId, mutation.getOldPool(), mutation.getMessage());
    }
  }

  @Override
  public DeviceStore getDevice(long deviceId) {
    return devices.get(deviceId);
  }

  @Override
  public Collection<DeviceView> getDevices() {
    // An unmodifiable view of the live map values, so callers see later changes but cannot modify
    // the collection through it.
    return Collections.unmodifiableCollection(devices.values());
  }

  @Override
  public Collection<DeviceStore> getContentsOfType(ContentType contentType) {
    // Unsupported types return an empty set instead of reading deviceContents, which may hold no
    // set for them.
    if (!DeviceContentView.isSupportedContentType(contentType)) {
      return Collections.emptySet();
    }

    return Collections.unmodifiableCollection(deviceContents.get(contentType));
  }

  /**
   * Returns the service entry associated with {@code serviceUUID}.
   * <p>
   * If no such entry exists it is created.
   */
  private ServiceRecord getOrCreateServiceEntry(String serviceUUID, ContentType contentType) {
    // The plain lookup is the fast path. compute runs only when the entry is missing, and the
    // factory decides what is stored.
    ServiceRecord entry = services.get(serviceUUID);
    if (entry != null) {
      return entry;
    }

    return services.compute(serviceUUID, new ServiceEntryFactory(this, serviceUUID, contentType));
  }

  void linkService(String serviceUUID, DeviceContentBuilder deviceContent,
      DeviceStore deviceEntry) {
    // These assertions run only when the JVM has assertions enabled.
    assert (!serviceUUID.isEmpty());

    ServiceRecord serviceEntry = getOrCreateServiceEntry(serviceUUID, deviceContent.getContentType());

    assert (serviceEntry.getType() != null) : "invalid service type for adding devices: " + serviceEntry;
    assert (deviceContent.getContentType() == serviceEntry.getType()) : "content type not consistent with its service: " + deviceContent;
    // The link goes both ways: the service records the device and the content records the service.
    // unlinkService undoes both.
    serviceEntry.addDevice(deviceEntry);

    deviceContent.setService(serviceEntry);
  }

  private void unlinkService(DeviceContentBuilder deviceContent, DeviceStore deviceEntry) {
    ServiceRecord serviceEntry = deviceContent.getService();
    if (serviceEntry == null) {
      return;
    }

    // When removeDevice returns true, the service entry is dropped from services by its UUID.
    if (serviceEntry.removeDevice(deviceEntry)) {
      services.remove(serviceEntry.getUuid());
    }

    deviceContent.clearService();
  }
}
