/*
 * Keeps a local snapshot of which consuming entities are out of quota for each enforced resource
 * unit, and answers quota checks against it. start() opens a stream to the quota service. Each
 * streamed response goes through handleResponse, which builds a new unit-to-entities multimap,
 * swaps it into the volatile field and records the refresh time. The check methods build candidate
 * entities (user, group, volume, tenant and always the system entity) and return true as soon as
 * any (unit, entity) pair is in the snapshot. Until the first response arrives the snapshot is
 * empty, so every check returns false.
 */
package com.peldavik.metadata;

import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.QUOTA;
import com.peldavik.proto.QUOTADATAMODEL;
import static com.peldavik.proto.DIRREGISTRY.DeviceHardwareType.ROTATING_DISK;
import static com.peldavik.proto.DIRREGISTRY.DeviceHardwareType.SHINGLED_DISK;
import static com.peldavik.proto.DIRREGISTRY.DeviceHardwareType.SOLID_STATE_DISK;
import static com.peldavik.proto.DIRREGISTRY.DeviceHardwareType.SOLID_STATE_DISK_NVME;
import static com.peldavik.proto.DIRREGISTRY.DeviceHardwareType.UNKNOWN;
import static com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity.Type.GROUP;
import static com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity.Type.TENANT;
import static com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity.Type.USER;
import static com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity.Type.VOLUME;
import static com.peldavik.proto.QUOTADATAMODEL.Resource.Unit.EXTERNAL_STORAGE_FILE_COUNT;
import static com.peldavik.proto.QUOTADATAMODEL.Resource.Unit.EXTERNAL_STORAGE_LOGICAL_DISK_SPACE;
import static com.peldavik.proto.QUOTADATAMODEL.Resource.Unit.FILE_COUNT;
import static com.peldavik.proto.QUOTADATAMODEL.Resource.Unit.HDD_ALLOCATED_DISK_SPACE;
import static com.peldavik.proto.QUOTADATAMODEL.Resource.Unit.HDD_PHYSICAL_DISK_SPACE;
import static com.peldavik.proto.QUOTADATAMODEL.Resource.Unit.LOGICAL_DISK_SPACE;
import static com.peldavik.proto.QUOTADATAMODEL.Resource.Unit.PHYSICAL_DISK_SPACE;
import static com.peldavik.proto.QUOTADATAMODEL.Resource.Unit.SSD_ALLOCATED_DISK_SPACE;
import static com.peldavik.proto.QUOTADATAMODEL.Resource.Unit.SSD_PHYSICAL_DISK_SPACE;

import com.google.common.collect.Lists;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.common.streaming.RefreshingService;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.Gauge3;
import com.peldavik.proto.DIRREGISTRY.DeviceHardwareType;
import com.peldavik.proto.QUOTA.EntitiesByResource;
import com.peldavik.proto.QUOTA.GetOutOfQuotaEntitiesRequest;
import com.peldavik.proto.QUOTA.StreamOutOfQuotaEntitiesRequest;
import com.peldavik.proto.QUOTA.StreamOutOfQuotaEntitiesResponse;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity.Type;
import com.peldavik.proto.QUOTAServiceClient;
import com.peldavik.util.ByteStrings;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Client side enforcement of out of quota entities.
 */
public class OutOfQuotaEnforcer extends RefreshingService implements OutOfQuotaChecker {
    /**
     * Has only its type set. Every check method also tests this entity, so a system-wide
     * out-of-quota entry for a unit blocks that unit for all callers.
     */
    public static final QUOTADATAMODEL.ConsumingEntity SYSTEM_ENTITY = QUOTADATAMODEL.ConsumingEntity.newBuilder()
            .setType(QUOTADATAMODEL.ConsumingEntity.Type.SYSTEM)
            .build();
    /**
     * Holds the millisecond timestamp of the last handled stream response; recordRefresh sets it.
     */
    private static final Gauge3 RENEW_METRIC = new Gauge3(
            "/out_of_quota/renew", Metrics.MetricDescription.Unit.MILLISECONDS,
            "Timestamp of the last successful out of quota update by this service.");

    /**
     * Units kept from the stream. handleResponse drops all other units, and matchesEntity asserts
     * that every unit it is asked about is in this set.
     */
    final static Set enforcedUnits;
    /**
     * Built in the static block from enforcedUnits, so it asks only for the enforced units.
     */
    final static QUOTA.GetOutOfQuotaEntitiesRequest outOfQuotaRequest;
    /**
     * Units tied to a disk hardware type. checkUser, checkGroup and checkUnit assert that they
     * never receive these; only checkVolume accepts them, narrowing them through filterUnits.
     */
    private static final Set deviceSpecificUnits;
    /**
     * Includes UNKNOWN, so filterUnits treats hardware of unknown type as rotating and keeps the
     * HDD units for it.
     */
    private static final Set rotatingDiskTypes;
    private static final Set hddUnits;
    private static final Set ssdDeviceTypes;
    private static final Set ssdUnits;
    private static final Set externalStorageUnits;
    private static final Set fileCountAndLogicalUnits;

    static {
        // The assignment order matters: outOfQuotaRequest reads enforcedUnits, so enforcedUnits
        // must be assigned first.
        enforcedUnits = Collections.unmodifiableSet(EnumSet.of(FILE_COUNT, LOGICAL_DISK_SPACE, PHYSICAL_DISK_SPACE,
                HDD_PHYSICAL_DISK_SPACE, HDD_ALLOCATED_DISK_SPACE,
                SSD_PHYSICAL_DISK_SPACE, SSD_ALLOCATED_DISK_SPACE, EXTERNAL_STORAGE_FILE_COUNT,
                EXTERNAL_STORAGE_LOGICAL_DISK_SPACE));
        outOfQuotaRequest = QUOTA.GetOutOfQuotaEntitiesRequest.newBuilder()
                .addAllOnlyResourceUnit(enforcedUnits)
                .build();
        deviceSpecificUnits = Collections.unmodifiableSet(EnumSet.of(
                HDD_PHYSICAL_DISK_SPACE, HDD_ALLOCATED_DISK_SPACE,
                SSD_PHYSICAL_DISK_SPACE, SSD_ALLOCATED_DISK_SPACE));
        rotatingDiskTypes = Collections.unmodifiableSet(
                EnumSet.of(ROTATING_DISK, SHINGLED_DISK, UNKNOWN));
        hddUnits = Collections.unmodifiableSet(EnumSet.of(
                HDD_PHYSICAL_DISK_SPACE, HDD_ALLOCATED_DISK_SPACE));
        ssdDeviceTypes = Collections.unmodifiableSet(
                EnumSet.of(SOLID_STATE_DISK, SOLID_STATE_DISK_NVME));
        ssdUnits = Collections.unmodifiableSet(EnumSet.of(SSD_PHYSICAL_DISK_SPACE,
                SSD_ALLOCATED_DISK_SPACE));
        externalStorageUnits = Collections.unmodifiableSet(
                EnumSet.of(EXTERNAL_STORAGE_LOGICAL_DISK_SPACE, EXTERNAL_STORAGE_FILE_COUNT));
        fileCountAndLogicalUnits = Collections.unmodifiableSet(
                EnumSet.of(FILE_COUNT, LOGICAL_DISK_SPACE));

        // Assert that the device type to unit mapping stays correct when
        // ResourceUnit, HardwareType are modified
        assert enforcedUnits.containsAll(deviceSpecificUnits);
        // These run only with assertions enabled. They require every hardware type to be either
        // rotating or SSD, but not both, and the HDD and SSD units to split deviceSpecificUnits
        // exactly.
        assert !intersects(ssdDeviceTypes, rotatingDiskTypes);
        assert rotatingDiskTypes.size() + ssdDeviceTypes.size()
                == DIRREGISTRY.DeviceHardwareType.values().length;
        assert !intersects(hddUnits, ssdUnits);
        assert hddUnits.size() + ssdUnits.size() == deviceSpecificUnits.size();
    }

    /**
     * Formed as "quota#" plus the local service uuid and sent in the stream request by start().
     */
    private final String streamId;
    private final QUOTAServiceClient client;
    /** Is swapped when new sets of entities are published.  */
    private volatile SetMultimap entitiesByUnit;
    /**
     * Read and written only inside synchronized methods, so the long value is never seen
     * half-written.
     */
    private long lastRefreshTime;

    /**
     * The service name and the default response instance are handed to RefreshingService, which
     * drives the streaming.
     */
    public OutOfQuotaEnforcer(String localRpcServiceUuid,
            ScheduledExecutorService executor, QUOTAServiceClient client) {
        super("quota-enforcement", localRpcServiceUuid,
                QUOTA.StreamOutOfQuotaEntitiesResponse.getDefaultInstance(), executor);
        this.streamId = "quota#" + localRpcServiceUuid;
        this.client = client;
        // The map starts empty so that checks answer false before any data has arrived.
        entitiesByUnit = MultimapBuilder.enumKeys(QUOTADATAMODEL.Resource.Unit.class).hashSetValues().build();
    }

    @Override
    public boolean checkUser(Collection resourceUnits, ByteString uid, ByteString domain) {
        // Both assertions run only with -ea. Without it, an empty uid just builds a user entity
        // that is unlikely to be in the snapshot.
        assert !uid.isEmpty() : "User id not set.";
        assert !intersects(resourceUnits, deviceSpecificUnits) :
                "Device type specific resource units are not supported";
        // Fast path: with no out-of-quota entries at all, no entity can match.
        if (entitiesByUnit.isEmpty()) {
            return false;
        }
        // The tenant id is part of the entity, and proto equality compares it, so only an entry
        // with the same uid and domain matches.
        QUOTADATAMODEL.ConsumingEntity user = QUOTADATAMODEL.ConsumingEntity.newBuilder()
                .setType(QUOTADATAMODEL.ConsumingEntity.Type.USER)
                .setIdentifierBytes(uid)
                .setTenantIdBytes(domain)
                .build();
        // The user is tested first, then the system entity, for each requested unit.
        return matchesAnyEntity(resourceUnits, Arrays.asList(user, SYSTEM_ENTITY));
    }

    @Override
    public boolean checkGroup(Collection resourceUnits, ByteString gid, ByteString domain) {
        assert !gid.isEmpty() : "Group id not set.";
        assert !intersects(resourceUnits, deviceSpecificUnits) :
                "Device type specific resource units are not supported";
        if (entitiesByUnit.isEmpty()) {
            return false;
        }
        // Built the same way as the user entity, with the group id as the identifier.
        QUOTADATAMODEL.ConsumingEntity group = QUOTADATAMODEL.ConsumingEntity.newBuilder()
                .setType(QUOTADATAMODEL.ConsumingEntity.Type.GROUP)
                .setIdentifierBytes(gid)
                .setTenantIdBytes(domain)
                .build();
        return matchesAnyEntity(resourceUnits, Arrays.asList(group, SYSTEM_ENTITY));
    }

    @Override
    public boolean checkVolume(Collection resourceUnits, ByteString uid, ByteString gid,
            ByteString tenantId, ByteString volumeUuid, Collection deviceTypes) {
        // Unlike the other checks, there is no assertion against device-specific units;
        // filterUnits narrows them to the volume's hardware first.
        if (entitiesByUnit.isEmpty()) {
            return false;
        }
        // Example: units {FILE_COUNT, HDD_PHYSICAL_DISK_SPACE, SSD_PHYSICAL_DISK_SPACE} with
        // deviceTypes {SOLID_STATE_DISK} shares no rotating type, so the HDD unit is removed. The
        // remaining {FILE_COUNT, SSD_PHYSICAL_DISK_SPACE} are then tested against each built
        // entity.
        return matchesAnyEntity(filterUnits(resourceUnits, deviceTypes),
                buildEntities(uid, gid, volumeUuid, tenantId));
    }

    @Override
    public boolean checkUnit(QUOTADATAMODEL.Resource.Unit resourceUnit, ByteString uid, ByteString gid,
            ByteString tenantId, ByteString volumeUuid) {
        assert !deviceSpecificUnits.contains(resourceUnit) :
                "Device type specific resource units are not supported";
        if (entitiesByUnit.isEmpty()) {
            return false;
        }
        // Skips building entities when no entity is out of quota for this one unit.
        if (!entitiesByUnit.containsKey(resourceUnit)) {
            return false;
        }
        return containsAnyEntity(resourceUnit, buildEntities(uid, gid, volumeUuid, tenantId));
    }

    @Override
    public boolean checkExternalStorage(ByteString externalStorageId) {
        if (entitiesByUnit.isEmpty()) {
            return false;
        }

        // The system entity is tested against the external-storage units. The external-storage
        // entity, which has an identifier but no tenant id, is tested against FILE_COUNT and
        // LOGICAL_DISK_SPACE.
        return matchesAnyUnit(externalStorageUnits, SYSTEM_ENTITY)
                || matchesAnyUnit(fileCountAndLogicalUnits, QUOTADATAMODEL.ConsumingEntity.newBuilder()
                .setType(QUOTADATAMODEL.ConsumingEntity.Type.EXTERNAL_STORAGE)
                .setIdentifierBytes(externalStorageId)
                .build());
    }

    /**
     * Returns on the first entity recorded as out of quota for the single unit; the result is
     * false for an empty collection.
     */
    private boolean containsAnyEntity(QUOTADATAMODEL.Resource.Unit resourceUnit,
            Collection<QUOTADATAMODEL.ConsumingEntity> entities) {
        for (QUOTADATAMODEL.ConsumingEntity entity : entities) {
            if (matchesEntity(resourceUnit, entity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The loop runs over entities first, then over units, so the caller's entity order decides
     * which match is found first.
     */
    private boolean matchesAnyEntity(Collection units,
            Collection<QUOTADATAMODEL.ConsumingEntity> entities) {
        for (QUOTADATAMODEL.ConsumingEntity entity : entities) {
            if (matchesAnyUnit(units, entity)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesAnyUnit(Collection<QUOTADATAMODEL.Resource.Unit> units,
            QUOTADATAMODEL.ConsumingEntity entity) {
        for (QUOTADATAMODEL.Resource.Unit unit : units) {
            if (matchesEntity(unit, entity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The membership test on the snapshot. Message equality compares every set field, so the type,
     * identifier and tenant id must all be equal.
     */
    private boolean matchesEntity(QUOTADATAMODEL.Resource.Unit resourceUnit, QUOTADATAMODEL.ConsumingEntity entity) {
        assert enforcedUnits.contains(resourceUnit) :
                "Unsupported resource unit: " + resourceUnit;
        return entitiesByUnit.containsEntry(resourceUnit, entity);
    }

    /**
     * Called after each snapshot swap, so the metric tracks the last successful update.
     */
    synchronized void recordRefresh() {
        lastRefreshTime = Clock.currentTimeMillis();
        RENEW_METRIC.set(lastRefreshTime);
    }

    synchronized long getLastRefreshTime() {
        return lastRefreshTime;
    }

    /**
     * A plain assignment to the volatile field. Concurrent readers see either the old map or the
     * new map in full, never a mix; the map must not be changed after it is passed in.
     */
    void setEntitiesByUnit(SetMultimap entitiesByUnit) {
        this.entitiesByUnit = entitiesByUnit;
    }

    /**
     * Adds up to five entities in this order: user, group, volume, tenant, system. The user and
     * group entities are skipped when their ids are null or empty, and the tenant entity is
     * skipped when the tenant id is. The volume id is required by assertion.
     */
    private static Collection buildEntities(ByteString uid, ByteString gid,
            ByteString volumeUuid, ByteString tenantId) {
        assert !ByteStrings.isNullOrEmpty(volumeUuid) :
                "Volume UUID not set.";
        Collection entities = Lists.newArrayListWithCapacity(5);
        if (!ByteStrings.isNullOrEmpty(uid)) {
            entities.add(QUOTADATAMODEL.ConsumingEntity.newBuilder()
                    .setType(USER)
                    .setIdentifierBytes(uid)
                    .setTenantIdBytes(tenantId)
                    .build());
        }
        if (!ByteStrings.isNullOrEmpty(gid)) {
            entities.add(QUOTADATAMODEL.ConsumingEntity.newBuilder()
                    .setType(GROUP)
                    .setIdentifierBytes(gid)
                    .setTenantIdBytes(tenantId)
                    .build());
        }
        entities.add(QUOTADATAMODEL.ConsumingEntity.newBuilder()
                .setType(VOLUME)
                .setIdentifierBytes(volumeUuid)
                .setTenantIdBytes(tenantId)
                .build());
        // The tenant entity carries its id as the identifier and sets no tenant id field.
        if (!ByteStrings.isNullOrEmpty(tenantId)) {
            entities.add(QUOTADATAMODEL.ConsumingEntity.newBuilder()
                    .setType(TENANT)
                    .setIdentifierBytes(tenantId)
                    .build());
        }
        entities.add(SYSTEM_ENTITY);
        return entities;
    }

    /**
     * Call once after construction; the request carries only the stream id.
     */
    public void start() {
        startStreaming(QUOTA.StreamOutOfQuotaEntitiesRequest.newBuilder()
                .setStreamId(streamId)
                .build());
    }

    protected void sendStreamRequest(QUOTA.StreamOutOfQuotaEntitiesRequest request,
            RpcControl control) {
        client.streamOutOfQuotaEntities(request, control);
    }

    /**
     * newTargetSet is not used. Each response replaces the whole snapshot rather than merging into
     * it.
     */
    protected void handleResponse(QUOTA.StreamOutOfQuotaEntitiesResponse m,
            boolean newTargetSet) {
        SetMultimap multimap =
                MultimapBuilder.enumKeys(QUOTADATAMODEL.Resource.Unit.class).hashSetValues().build();

        for (QUOTA.EntitiesByResource byResource : m.getEntitiesByResourceList()) {
            // Units outside enforcedUnits are dropped here. Duplicate entities under one unit
            // collapse into one, because the values are hash sets.
            if (enforcedUnits.contains(byResource.getResourceUnit())) {
                multimap.putAll(byResource.getResourceUnit(),
                        byResource.getConsumingEntityList());
            }
        }
        // The swap happens before recordRefresh, so the metric is updated only once the new map is
        // visible.
        setEntitiesByUnit(multimap);
        recordRefresh();
    }

    @Override
    protected String getServiceDescription() {
        return client.toString();
    }

    /**
     * Filters the given units based on the given device types. If for instance
     * only units for HDD disks should be checked the returned collection
     * contains only HDD units.
     */
    private static Collection filterUnits(Collection units,
            Collection types) {
        // With no device types, the input collection is returned as it is, device-specific units
        // included.
        if (types.isEmpty()) {
            return units;
        }

        // Works on an EnumSet copy so the caller's collection is not changed. EnumSet.copyOf
        // throws IllegalArgumentException for an empty collection that is not an EnumSet.
        Collection filteredUnits = EnumSet.copyOf(units);
        // No rotating or unknown hardware is present, so HDD units cannot apply. The same rule
        // below removes SSD units when no SSD type is present.
        if (!intersects(types, rotatingDiskTypes)) {
            filteredUnits.removeAll(hddUnits);
        }
        if (!intersects(types, ssdDeviceTypes)) {
            filteredUnits.removeAll(ssdUnits);
        }
        return filteredUnits;
    }

    /**
     * Returns true if the intersection of given collections is not empty.
     */
    private static boolean intersects(Collection<? extends Enum> a, Collection b) {
        // A linear scan over a, with one contains call on b per element; the result is false if a
        // is empty.
        for (Enum entry : a) {
            if (b.contains(entry)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void handleResponse(Message message, boolean newTargetSet) {
        // Bridges the generic callback to the typed overload. A message of another type throws
        // ClassCastException.
        handleResponse((QUOTA.StreamOutOfQuotaEntitiesResponse) message, newTargetSet);
    }

    @Override
    protected void sendStreamRequest(Message message, RpcControl control) {
        // Same bridging for outgoing stream requests; the typed overload passes the request to the
        // quota client.
        sendStreamRequest((QUOTA.StreamOutOfQuotaEntitiesRequest) message, control);
    }
}
