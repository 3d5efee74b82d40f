package com.peldavik.systemstate;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.registry.certificate.AuditLogService;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.accounting.DeviceRegistry;
import com.peldavik.registry.database.accounting.LabelManager;
import com.peldavik.registry.database.accounting.QuotaManager;
import com.peldavik.registry.database.accounting.ServiceRegistrationQuery;
import com.peldavik.registry.database.accounting.VolumeDatabase;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PersistentTaskState;
import com.peldavik.foundation.Clock;
import com.peldavik.registry.database.maintenance.MaintenanceTask;
import com.peldavik.registry.database.maintenance.ProgressDeltaUtil;
import com.peldavik.registry.database.maintenance.TaskRecordStore;
import com.peldavik.registry.publisher.VolumeChangeType;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A transaction over the system state cache: reads see the cache (and this transaction's own
 * changes), changes are written to one database transaction and only reach the cache on
 * {@link #commit()}, with the commit's log sequence number. Closing without a commit drops them.
 *
 * <p>A transaction handed on to a remote call's callback ({@link #prepareRemoteCall()}) is not
 * closed by {@link #close()}; the callback ends it with {@link #release()}.
 */
public class CacheTransaction extends SystemState implements AutoCloseable {

    private final SystemStateCache cache;
    private final ServiceRegistrationQuery serviceRegistrationQuery;
    private final DeviceRegistry deviceRegistry;
    private final VolumeDatabase volumeDatabase;
    private final QuotaManager quotaStore;
    private final TaskRecordStore taskRecordStore;
    private final LabelManager labelManager;
    private final ServiceIndex serviceIndex;
    private final AuditLogService auditLogService;

    /** Device states handed out by this transaction, by device id; persisted on commit. */
    private final Map<Long, StorageDeviceState> deviceStates = new LinkedHashMap<>();
    /** Volume updates applied to this transaction, by volume uuid. */
    private final Map<String, VolumeUpdate> volumeUpdates = new LinkedHashMap<>();
    /** Service entries handed out by this transaction, by uuid; the changed ones are written on commit. */
    private final Map<String, ServiceEntry> serviceEntries = new LinkedHashMap<>();
    /** Quota changes by quota id: the pool before this transaction and the latest one. */
    private final Map<String, QuotaMutation> quotaMutations = new LinkedHashMap<>();
    /** Tasks handed out by this transaction, by task id; the changed ones are written on commit. */
    private final Map<TaskId, MaintenanceTask> taskEntries = new LinkedHashMap<>();
    /** Tasks whose records are removed on commit. */
    private final Set<TaskId> removedTasks = new LinkedHashSet<>();

    /** Opened on first use and again after each commit. */
    private DatabaseTransaction transaction;
    /**
     * Set by prepareRemoteCall() and cleared by release(). While set, close() does nothing.
     */
    private boolean remoteCallPending;

    public CacheTransaction(SystemStateCache cache, ServiceRegistrationQuery serviceRegistrationQuery,
            DeviceRegistry deviceRegistry, VolumeDatabase volumeDatabase, QuotaManager quotaStore,
            TaskRecordStore taskRecordStore, LabelManager labelManager, ServiceIndex serviceIndex,
            AuditLogService auditLogService) {
        // The cache is kept as well for the write-side calls: new entries here, upserts on commit.
        super(cache);
        this.cache = cache;
        this.serviceRegistrationQuery = serviceRegistrationQuery;
        this.deviceRegistry = deviceRegistry;
        this.volumeDatabase = volumeDatabase;
        this.quotaStore = quotaStore;
        this.taskRecordStore = taskRecordStore;
        this.labelManager = labelManager;
        this.serviceIndex = serviceIndex;
        this.auditLogService = auditLogService;
    }

    /** The database transaction the changes are written to. */
    public DatabaseTransaction getTransaction() {
        // Opened lazily and set back to null by commit() and close(), so the next use opens a
        // fresh one. commit() itself calls this, so committing an untouched transaction opens and
        // commits an empty one.
        if (transaction == null) {
            transaction = volumeDatabase.beginTransaction();
        }
        return transaction;
    }

    // ---- services

    /** The service as this transaction changes it, or null for an unknown service. */
    @Override
    public ServiceEntry getService(String serviceUuid) {
        // The same entry is returned for the same uuid, so changes made through any reference are
        // written once on commit.
        ServiceEntry entry = serviceEntries.get(serviceUuid);
        if (entry != null) {
            return entry;
        }

        Service service = services.get(serviceUuid);
        if (service == null) {
            return null;
        }

        // A cached service without a registration gets a minimal one holding only its uuid and
        // type.
        NetworkServiceRegistration registration = service.registration != null ? service.registration
                : NetworkServiceRegistration.newBuilder().setUuid(serviceUuid).setServiceType(service.getServiceType()).build();
        entry = new ServiceEntry(service, registration);
        serviceEntries.put(serviceUuid, entry);
        return entry;
    }

    /** This transaction's entry of the given service (the service itself if it is one). */
    public ServiceEntry getEntry(Service service) {
        return getService(service.getUuid());
    }

    /** A new service with only its uuid; {@link ServiceEntry#setup} sets it up. */
    public ServiceEntry createService(String serviceUuid) {
        NetworkServiceRegistration registration = NetworkServiceRegistration.newBuilder().setUuid(serviceUuid).build();
        // This replaces any entry this transaction already holds for the uuid, dropping its
        // changes.
        ServiceEntry entry = new ServiceEntry(cache.newServiceEntry(registration), registration);
        serviceEntries.put(serviceUuid, entry);
        return entry;
    }

    // ---- devices

    /**
     * The device as this transaction changes it, or null for an unknown device. Changes made on
     * it are persisted on commit.
     */
    public StorageDeviceState getDeviceState(long deviceId) {
        // The same state is returned for the same id, so changes made through any reference are
        // persisted once.
        StorageDeviceState state = deviceStates.get(deviceId);
        if (state != null) {
            return state;
        }

        DeviceStore store = cache.getDevice(deviceId);
        if (store == null) {
            return null;
        }

        // Contents are wrapped into the state, so their changes are persisted with the device.
        state = new StorageDeviceState(store, (DIRDATAMODEL.StorageDevice) store.getDeviceProto());
        Iterator<DeviceContentBuilder> contents = store.contentEntries();
        while (contents.hasNext()) {
            DeviceContentBuilder content = contents.next();
            state.addContent(new DeviceContentState(content, (DIRDATAMODEL.DeviceContent) content.getContentProto()));
        }
        deviceStates.put(deviceId, state);
        return state;
    }

    public StorageDeviceState getDeviceState(DeviceView device) {
        return getDeviceState(device.getDeviceId());
    }

    /** The device as this transaction sees it (with its changes), or null if unknown. */
    public DeviceView getDeviceView(long deviceId) {
        StorageDeviceState state = deviceStates.get(deviceId);
        // A device taken into this transaction is seen with its changes; otherwise the cache's
        // view is returned.
        return state != null ? state : cache.getDevice(deviceId);
    }

    /** The device the filesystem with the given uuid belongs to, or null. */
    public StorageDeviceState getDeviceByFsUuid(ByteString fsUuid) {
        // Devices of this transaction are searched too, so a device from allocateDeviceId() is
        // found. The first match wins.
        for (DeviceView device : allDevices()) {
            if (device.getFsUuidBytes().equals(fsUuid)) {
                return getDeviceState(device.getDeviceId());
            }
        }
        return null;
    }

    /** A device registered with the given model and serial number, or null. */
    public DeviceView findDevice(String deviceModel, String deviceSerialNumber) {
        // An exact, case-sensitive match on the UTF-8 text. The match is returned as a view and is
        // not taken into the transaction.
        for (DeviceView device : allDevices()) {
            if (device.getDeviceModelBytes().toStringUtf8().equals(deviceModel)
                    && device.getDeviceSerialNumberBytes().toStringUtf8().equals(deviceSerialNumber)) {
                return device;
            }
        }
        return null;
    }

    /** The devices whose content was last seen at the given location of the given service. */
    public Collection<StorageDeviceState> findDevicesInLocation(String serviceUuid, String deviceLocation) {
        List<StorageDeviceState> result = new ArrayList<>();
        for (DeviceView device : allDevices()) {
            for (DeviceContentView content : (Collection<DeviceContentView>) device.getContents()) {
                if (content.getServiceUuidOrLastSeen().toStringUtf8().equals(serviceUuid)
                        && content.getLastSeenDeviceLocationBytes().toStringUtf8().equals(deviceLocation)) {
                    result.add(getDeviceState(device.getDeviceId()));
                    // Stop at the first matching content, so a device is added once even when
                    // several contents match.
                    break;
                }
            }
        }
        return result;
    }

    /** Allocates the id of a new device; {@link #getDeviceState(long)} then returns its empty state. */
    public long allocateDeviceId() {
        long deviceId = deviceRegistry.allocateDeviceId(getTransaction());
        DeviceStore store = cache.newDeviceEntry(DIRDATAMODEL.StorageDevice.newBuilder().setDeviceId(deviceId).build());
        // Registered here, so getDeviceState and allDevices find the new device before commit.
        deviceStates.put(deviceId, new StorageDeviceState(store, deviceId));
        return deviceId;
    }

    /** The device again as the cache holds it now, or null if it is gone. */
    public DeviceView reloadDevice(DeviceView device) {
        // This reads the cache directly, ignoring this transaction's changes.
        return cache.getDevice(device.getDeviceId());
    }

    /** True if device changes were made on this transaction and not committed. */
    public boolean hasDroppedUpdates() {
        // commit() and close() clear deviceStates, so this is true only for changes made since
        // then.
        for (StorageDeviceState state : deviceStates.values()) {
            if (state.hasPendingUpdates()) {
                return true;
            }
        }
        return false;
    }

    private Collection<DeviceView> allDevices() {
        // Each device appears once. This transaction's version comes first and takes the place of
        // the cached one.
        List<DeviceView> result = new ArrayList<>(deviceStates.values());
        for (DeviceView device : cache.getDevices()) {
            if (!deviceStates.containsKey(device.getDeviceId())) {
                result.add(device);
            }
        }
        return result;
    }

    // ---- volumes

    /**
     * The live volume as this transaction changes it (the same instance for the same uuid), or null
     * if there is none. Its changes are written on commit.
     */
    public VolumeUpdate getVolumeUpdate(String volumeUuid) {
        VolumeUpdate update = volumeUpdates.get(volumeUuid);
        if (update != null) {
            return update;
        }

        // Null when the inherited volumes map has no entry for the uuid.
        LiveVolume volume = volumes.get(volumeUuid);
        if (volume == null) {
            return null;
        }
        update = new VolumeUpdate(volume, volume.getProto());
        volumeUpdates.put(volumeUuid, update);
        return update;
    }

    /** The live volume of the tenant with the given name, or null. */
    public AbstractVolume findVolume(String volumeName, String tenantId) {
        // A record counts only if it is not marked deleted and the volumes map holds it. The first
        // such record wins.
        for (DIRDATAMODEL.FilesystemVolume volume : volumeDatabase.findVolumesByName(volumeName, tenantId, getTransaction())) {
            if (!volume.getDeleted() && volumes.containsKey(volume.getUuid())) {
                return volumes.get(volume.getUuid());
            }
        }
        return null;
    }

    /** A volume uuid in use by no volume, live or deleted. */
    public String generateVolumeUuid(String tenantUuid) {
        String volumeUuid;
        do {
            volumeUuid = UUID.randomUUID().toString();
        } while (volumeUpdates.containsKey(volumeUuid) || volumeDatabase.volumeExists(volumeUuid, getTransaction()));
        return volumeUuid;
    }

    /**
     * A new volume, taken into this transaction (written on commit).
     *
     * @param createdByRpcRequestId the id of the request that creates the volume, so that a retry
     *                              of that request finds it
     */
    public VolumeUpdate createVolumeUpdate(ByteString tenantId, String volumeUuid, String volumeName, long nowMs,
            Collection<Long> replicaDeviceIds, DIRDATAMODEL.S3Metadata s3Metadata, long createdByRpcRequestId) {
        DIRDATAMODEL.FilesystemVolume.Builder builder = DIRDATAMODEL.FilesystemVolume.newBuilder()
                .setUuid(volumeUuid)
                .setName(volumeName)
                .setTenantIdBytes(tenantId)
                .setCreationTimestampMs(nowMs)
                .setCreatedByRpcRequestId(createdByRpcRequestId);
        for (long deviceId : replicaDeviceIds) {
            builder.addReplica(DIRDATAMODEL.FilesystemVolumeReplica.newBuilder().setDeviceId(deviceId));
        }
        if (s3Metadata != null) {
            builder.setS3Metadata(s3Metadata);
        }

        // Kept in volumeUpdates so that commit writes the new record.
        VolumeUpdate update = new VolumeUpdate(cache.newVolumeEntry(builder.build()), builder);
        volumeUpdates.put(volumeUuid, update);
        return update;
    }

    /** Deletes the volume: it is marked deleted on commit and then leaves the cache. */
    public void applyUpdate(ByteString principal, VolumeUpdate update) {
        // Put into volumeUpdates, so the deletion is written even for an update not obtained from
        // this transaction. The principal is only logged and must not be null.
        update.markDeleted();
        volumeUpdates.put(update.getUuid(), update);
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Volume %s deleted by %s", update.getUuid(), principal.toStringUtf8());
    }

    /** The volume again as the cache holds it now, or null if it is gone. */
    public AbstractVolume reloadVolume(AbstractVolume volume) {
        return volumes.get(volume.getUuid());
    }

    // ---- quotas, labels, audit events

    /**
     * Records a quota change; several changes of one quota in this transaction keep the pool from
     * before the first one.
     */
    public void recordUpdate(String quotaId, QUOTADATAMODEL.QuotaPool oldPool, QUOTADATAMODEL.QuotaPool newPool) {
        QuotaMutation earlier = quotaMutations.get(quotaId);
        // For example, pool A changed to B and then B to C is recorded as A to C.
        quotaMutations.put(quotaId, new QuotaMutation(earlier == null ? oldPool : earlier.getOldPool(), newPool));
    }

    public void setLabel(DIRDATAMODEL.StoredLabel label) {
        // Written to the database transaction at once rather than on commit, and never applied to
        // the cache here.
        labelManager.setLabel(label, getTransaction());
    }

    public void setLabel(DIRDATAMODEL.StoredLabel.Namespace namespace, DIRDATAMODEL.StoredLabel.EntityType entityType,
            String entityId, String labelName) {
        setLabel(DIRDATAMODEL.StoredLabel.newBuilder()
                .setNamespace(namespace)
                .setEntityType(entityType)
                .setEntityId(entityId)
                .setName(labelName)
                .build());
    }

    /** The event is stored with this transaction's changes. */
    public void recordAuditEvent(ByteString principalName, String action,
            DIRDATAMODEL.AuditEvent.SubjectType subjectType, String subject, ByteString comment) {
        // Like labels, the event goes straight into the database transaction, so it is committed
        // or dropped with it.
        auditLogService.recordEventAsWithCallback(principalName, action, subjectType, subject, comment, getTransaction());
    }

    public void recordAuditEvent(DIRDATAMODEL.AuditEvent event) {
        auditLogService.storeWithCallback(event, getTransaction());
    }

    // ---- tasks

    public TaskRecord getTaskRecord(TaskId taskId) {
        // The cached record, without this transaction's changes; use getTask for those.
        return tasks.getTask(taskId);
    }

    /**
     * The task as this transaction changes it (the same instance for the same id), or null for an
     * unknown task. Its changes are written on commit.
     */
    @Override
    public MaintenanceTask getTask(TaskId taskId) {
        MaintenanceTask task = taskEntries.get(taskId);
        if (task != null) {
            return task;
        }
        TaskRecord record = tasks.getTask(taskId);
        if (record == null) {
            return null;
        }
        // Built from the cached record's state; later calls return this instance.
        task = new MaintenanceTask(record.getTaskStateProto());
        taskEntries.put(taskId, task);
        return task;
    }

    public MaintenanceTask getTask(TaskRecord record) {
        return getTask(record.getId());
    }

    /**
     * Adds a new queued root task with the given descriptor; it gets a new task id and its
     * submission time (unless the descriptor has one).
     */
    public MaintenanceTask addTask(MAINTENANCEDATAMODEL.TaskDescriptor.Builder descriptor,
            PersistentTaskState.OwnerType ownerType, ByteString ownerName) {
        TaskId taskId = taskRecordStore.allocateNewRootId(getTransaction());
        // Ids already held by tasks of this transaction are skipped, for example a task added
        // earlier that is not written yet.
        while (taskEntries.containsKey(taskId)) {
            taskId = taskId.next();
        }
        long nowMs = Clock.currentTimeMillis();
        // The caller's builder is changed in place, so it sees the task id and submission time
        // set.
        descriptor.setTaskId(taskId.toString());
        if (!descriptor.hasSubmissionTimeMs()) {
            descriptor.setSubmissionTimeMs(nowMs);
        }
        // Made from the bare descriptor, so that the record counts as changed and is written.
        MaintenanceTask task = new MaintenanceTask(
                PersistentTaskState.newBuilder().setTaskDescriptor(descriptor).build());
        task.setState(PersistentTaskState.newBuilder()
                .setTaskDescriptor(descriptor)
                .setTaskState(MAINTENANCEDATAMODEL.TaskState.State.QUEUED)
                .setOwnerType(ownerType)
                .setOwnerNameBytes(ownerName)
                .setLastUpdateTimestampMs(nowMs)
                .build());
        taskEntries.put(taskId, task);
        return task;
    }

    /**
     * The task's change is written on commit; the change it brings to its root task's progress
     * (if any) is added to the root task, which is written with it.
     */
    public void persist(MaintenanceTask task, ProgressDeltaUtil update) {
        // The entry is stored even for a task not obtained here, replacing any instance held for
        // the same id.
        taskEntries.put(task.getTaskId(), task);
        // Root tasks, and a null or empty update, add nothing to a root task.
        if (update == null || update.isEmpty() || task.isRootTask()) {
            return;
        }
        // Fetched through getTask, so the root task joins this transaction and is written on
        // commit. An unknown root is skipped.
        MaintenanceTask rootTask = getTask(task.getTaskId().getRootTaskId());
        if (rootTask != null) {
            rootTask.addSubTaskProgress(update);
        }
    }

    /** Removes the task's record on commit, and then from the cache. */
    public void removeTask(TaskId taskId) {
        // Taken out of taskEntries so it is not written back. If getTask brings it back later,
        // commit still removes it, because removals run after persists.
        taskEntries.remove(taskId);
        removedTasks.add(taskId);
    }

    public Collection<TaskRecord> getAllTasks() {
        return tasks.getAllTasks();
    }

    /** The tasks running at the given RPC target. */
    public Iterable<TaskRecord> getTasksForTarget(String target) {
        List<TaskRecord> result = new ArrayList<>();
        for (TaskRecord task : tasks.getAllTasks()) {
            // Reads the cache only; task changes in this transaction are not reflected.
            if (task.getRunningAtRpcTarget().equals(target)) {
                result.add(task);
            }
        }
        return result;
    }

    // ---- commit, abort

    /**
     * Writes the changes of this transaction to the database, commits it and applies the changes
     * to the cache with the commit's log sequence number. The transaction may be used on. A failed
     * commit leaves the cache as it was.
     */
    public void commit() throws ErrorResponseException {
        // Order: everything is written to the database transaction first, then it is committed,
        // then the cache is updated, then state is cleared and listeners told. A failure before
        // tx.commit() leaves the cache and this transaction's state as they were.
        DatabaseTransaction tx = getTransaction();

        List<DIRDATAMODEL.StorageDevice> devices = new ArrayList<>();
        for (StorageDeviceState state : deviceStates.values()) {
            // Null means the device has nothing to write, so it is not upserted either.
            DIRDATAMODEL.StorageDevice device = deviceRegistry.persistPendingDevice(state, tx);
            if (device != null) {
                devices.add(device);
            }
        }

        List<DIRDATAMODEL.FilesystemVolume> volumeRecords = new ArrayList<>();
        for (VolumeUpdate update : volumeUpdates.values()) {
            if (!update.hasPendingUpdates()) {
                continue;
            }
            // The change events are drained here only to be logged.
            Collection<VolumeChangeType> changes = update.drainChangeEvents();
            DIRDATAMODEL.FilesystemVolume volume = update.build();
            if (update.isDeleted()) {
                // The deleted flag goes into the record written and the one upserted into the
                // cache.
                volume = volume.toBuilder().setDeleted(true).build();
            }
            volumeDatabase.putVolume(volume, tx);
            volumeRecords.add(volume);
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Volume %s changed: %s", volume.getUuid(), changes);
        }

        for (Map.Entry<String, QuotaMutation> mutation : quotaMutations.entrySet()) {
            quotaStore.applyQuotaChange(mutation.getKey(), mutation.getValue(), tx);
        }

        List<PersistentTaskState> taskStates = new ArrayList<>();
        for (MaintenanceTask task : taskEntries.values()) {
            PersistentTaskState state = taskRecordStore.persistTask(task, tx);
            if (state != null) {
                taskStates.add(state);
            }
        }
        // Removals run after persists, so a task both changed and removed ends up removed.
        for (TaskId taskId : removedTasks) {
            taskRecordStore.removeRecord(taskId, tx);
        }

        List<NetworkServiceRegistration> registrations = new ArrayList<>();
        for (ServiceEntry entry : serviceEntries.values()) {
            if (!entry.isChanged()) {
                continue;
            }
            if (entry.isRemoved()) {
                serviceRegistrationQuery.remove(entry.getUuid(), tx);
            } else {
                serviceRegistrationQuery.store(entry.getUuid(), entry.getRegistration(), tx);
            }
            // A removed service's registration is passed to the cache too, so the cache learns of
            // the removal.
            registrations.add(entry.getRegistration());
        }

        LogSequenceNumber lsn;
        // The table's listeners are told on other threads during the commit; one that reads the
        // cache under its lock (the volume streamer) waits until the cache holds the commit.
        synchronized (cache) {
            // Devices and volumes are upserted before the lock is released, so a reader under the
            // cache lock sees all of the commit's devices and volumes or none of them. If commit
            // throws, the lock is released with the cache untouched.
            lsn = tx.commit();
            // Cleared straight away, so the next use opens a new transaction; tx is kept for
            // notifying and closing.
            transaction = null;

            for (DIRDATAMODEL.StorageDevice device : devices) {
                cache.upsertDevice(lsn, device);
            }
            for (DIRDATAMODEL.FilesystemVolume volume : volumeRecords) {
                cache.upsertVolume(lsn, volume);
            }
        }
        // Quotas, tasks and services are applied outside the lock, so a reader may briefly see
        // this commit's devices and volumes without them.
        for (Map.Entry<String, QuotaMutation> mutation : quotaMutations.entrySet()) {
            cache.applyQuotaMutation(mutation.getKey(), mutation.getValue());
        }
        for (PersistentTaskState state : taskStates) {
            cache.updateTask(lsn, state);
        }
        for (TaskId taskId : removedTasks) {
            cache.removeTask(taskId);
        }
        for (NetworkServiceRegistration registration : registrations) {
            cache.updateService(lsn, registration, serviceIndex);
        }
        // Cleared so the object can be used for the next commit. States and entries handed out
        // before are no longer tracked and must be fetched again to be changed.
        serviceEntries.clear();
        taskEntries.clear();
        removedTasks.clear();
        deviceStates.clear();
        volumeUpdates.clear();
        quotaMutations.clear();

        // Listeners learn of the commit once the cache holds its changes.
        tx.notifyListeners(lsn);
        tx.close();
    }

    /** Hands this transaction on to a remote call's callback, which ends it with {@link #release()}. */
    public void prepareRemoteCall() {
        remoteCallPending = true;
    }

    /** Ends a transaction handed on by {@link #prepareRemoteCall()}. */
    public void release() {
        remoteCallPending = false;
        // Clears the flag first, so this close really drops the pending changes.
        close();
    }

    /** Drops the changes not committed, unless a remote call's callback holds the transaction. */
    @Override
    public void close() {
        // While a remote call's callback holds the transaction, its changes and database
        // transaction are kept.
        if (remoteCallPending) {
            return;
        }
        serviceEntries.clear();
        deviceStates.clear();
        volumeUpdates.clear();
        quotaMutations.clear();
        taskEntries.clear();
        removedTasks.clear();
        if (transaction != null) {
            // Closes the database transaction opened since the last commit; nothing from it
            // reaches the cache.
            transaction.close();
            transaction = null;
        }
    }
}
