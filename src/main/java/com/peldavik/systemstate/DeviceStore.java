package com.peldavik.systemstate;

import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.DIRDATAMODEL.StorageDeviceOrBuilder;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The entry of a device in the {@link SystemStateCache}: the latest device record with its
 * contents, the volumes whose databases it holds and its tasks.
 */
public class DeviceStore extends DeviceView {
    /**
     * Volatile so that lock-free readers see the record that update writes under the monitor.
     */
    private volatile StorageDevice deviceProto;
    /** Log position of the record currently held; guarded by this object's monitor. */
    private LogSequenceNumber version;
    /**
     * The skip-list map keeps contents ordered by type and allows iteration while contents are
     * added or removed.
     */
    private final Map<ContentType, DeviceContentBuilder> contents = new ConcurrentSkipListMap<>();

    DeviceStore(StorageDevice deviceProto, DeviceIdCodec deviceIdCodec, FileStatsRegistry fileStats,
            ReplicaStatus database, LogSequenceNumber version) {
        super(deviceIdCodec, fileStats, database, DeviceIdCodec.formatDeviceId(deviceProto.getDeviceId()));
        this.deviceProto = deviceProto;
        this.version = version;
    }

    @Override
    protected StorageDeviceOrBuilder getDeviceProto() {
        return deviceProto;
    }

    @Override
    public DeviceContentView getContent(ContentType contentType) {
        return contents.get(contentType);
    }

    @Override
    public Collection<DeviceContentView> getContents() {
        // This is a read-only live view, so it reflects contents added or removed later.
        return Collections.unmodifiableCollection(contents.values());
    }

    /**
     * Takes the newer device record; the contents are updated by the cache.
     *
     * @return false if the update is stale (not newer than the held one) and ignored.
     */
    synchronized boolean update(LogSequenceNumber newVersion, StorageDevice newDeviceProto) {
        assert getDeviceId() == newDeviceProto.getDeviceId() : "device id must not change";
        // With no held version, any update is accepted, even one without a version. With held 5, a
        // new version of 5 or none is rejected and 6 is taken.
        if (version != null && (newVersion == null || version.compareWith(newVersion) >= 0)) {
            return false;
        }
        version = newVersion;
        deviceProto = newDeviceProto;
        return true;
    }

    /** The content entries; removing through the iterator removes the content. */
    Iterator<DeviceContentBuilder> contentEntries() {
        // The skip-list iterator is weakly consistent and supports remove.
        return contents.values().iterator();
    }

    void addContent(DeviceContentBuilder content) {
        // Keyed by type, so a second content of the same type replaces the first.
        contents.put(content.getContentType(), content);
    }

    synchronized void addVolume(AbstractVolume volume) {
        // Copy-on-write: readers keep the map they already got. Synchronized so that two
        // concurrent changes cannot lose one of them.
        Map<String, AbstractVolume> newVolumes = new HashMap<>(volumeDatabases);
        newVolumes.put(volume.getUuid(), volume);
        volumeDatabases = Collections.unmodifiableMap(newVolumes);
    }

    synchronized void removeVolume(String volumeUuid) {
        // For an unknown uuid the map is left as is, with no copy made.
        if (!volumeDatabases.containsKey(volumeUuid)) {
            return;
        }
        Map<String, AbstractVolume> newVolumes = new HashMap<>(volumeDatabases);
        newVolumes.remove(volumeUuid);
        volumeDatabases = Collections.unmodifiableMap(newVolumes);
    }

    void addTask(TaskEntry task) {
        tasks.addTask(task);
    }

    void removeTask(TaskId taskId) {
        tasks.removeTask(taskId);
    }
}
