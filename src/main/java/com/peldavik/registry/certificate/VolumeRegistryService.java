/*
 * Serves the registry's volume directory RPCs. These create, rename, delete, erase and configure
 * volumes, list, count and resolve them, report statfs-style per-volume statistics, and hand
 * stream requests to the volume info and mapping streamers. Most handlers work in the same order:
 * authorize the caller, check volume permissions against the volume's tenant for user requests or
 * admit only services otherwise, then act. Read handlers iterate a snapshot from the current
 * system state. Write handlers open a cache transaction, change a VolumeUpdate, record audit
 * events where needed and commit before responding. Deletion that reaches past the registry hands
 * its open transaction to DeleteVolumeCallback, which the metadata service client's reply drives.
 * The constructor wires two device gauges that statVolume reads for physical free space, and it
 * fixes the statfs block size once.
 */
package com.peldavik.registry.certificate;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.peldavik.authorization.ActingPrincipal;
import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.AccessFilter;
import com.peldavik.common.authorization.AccessFilters;
import com.peldavik.common.authorization.AclResolver;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.common.authorization.Permission;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.f.repeats.HealthManagerNames;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.SystemStateProvider;
import com.peldavik.systemstate.VolumeUpdate;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.Metric;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.monitoring2.MetricGauge;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.net.Subnet;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL.AsyncReplicationSource;
import com.peldavik.proto.DIRDATAMODEL.AuditEvent;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent;
import com.peldavik.proto.DIRDATAMODEL.S3Metadata;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.DIRDATAMODEL.StoredLabel;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMES.CancelVolumeErasureRequest;
import com.peldavik.proto.DIRVOLUMES.CancelVolumeErasureResponse;
import com.peldavik.proto.DIRVOLUMES.CheckVolumeReplicasRequest;
import com.peldavik.proto.DIRVOLUMES.CheckVolumeReplicasResponse;
import com.peldavik.proto.DIRVOLUMES.ConfigureVolumeRequest;
import com.peldavik.proto.DIRVOLUMES.ConfigureVolumeResponse;
import com.peldavik.proto.DIRVOLUMES.CreateVolumeRequest;
import com.peldavik.proto.DIRVOLUMES.CreateVolumeResponse;
import com.peldavik.proto.DIRVOLUMES.DeleteVolumeRequest;
import com.peldavik.proto.DIRVOLUMES.DeleteVolumeResponse;
import com.peldavik.proto.DIRVOLUMES.EraseVolumeRequest;
import com.peldavik.proto.DIRVOLUMES.EraseVolumeResponse;
import com.peldavik.proto.DIRVOLUMES.GetEffectiveVolumeConfigurationRequest;
import com.peldavik.proto.DIRVOLUMES.GetVolumeCountRequest;
import com.peldavik.proto.DIRVOLUMES.GetVolumeCountResponse;
import com.peldavik.proto.DIRVOLUMES.GetVolumeListRequest;
import com.peldavik.proto.DIRVOLUMES.GetVolumeListResponse;
import com.peldavik.proto.DIRVOLUMES.GetVolumeMappingInfosRequest;
import com.peldavik.proto.DIRVOLUMES.GetVolumeMappingInfosResponse;
import com.peldavik.proto.DIRVOLUMES.GetVolumeTenantRequest;
import com.peldavik.proto.DIRVOLUMES.GetVolumeTenantResponse;
import com.peldavik.proto.DIRVOLUMES.GetVolumesRequest;
import com.peldavik.proto.DIRVOLUMES.GetVolumesResponse;
import com.peldavik.proto.DIRVOLUMES.HandleMirroredVolumeDisconnectRequest;
import com.peldavik.proto.DIRVOLUMES.HandleMirroredVolumeDisconnectResponse;
import com.peldavik.proto.DIRVOLUMES.RegisteredVolume;
import com.peldavik.proto.DIRVOLUMES.RenameVolumeRequest;
import com.peldavik.proto.DIRVOLUMES.RenameVolumeResponse;
import com.peldavik.proto.DIRVOLUMES.ResetTombstonesRequest;
import com.peldavik.proto.DIRVOLUMES.ResetTombstonesResponse;
import com.peldavik.proto.DIRVOLUMES.ResolveVolumeNameRequest;
import com.peldavik.proto.DIRVOLUMES.ResolveVolumeNameResponse;
import com.peldavik.proto.DIRVOLUMES.SetMirroredVolumeSourceRequest;
import com.peldavik.proto.DIRVOLUMES.SetMirroredVolumeSourceResponse;
import com.peldavik.proto.DIRVOLUMES.SetPreferredPrimaryReplicaRequest;
import com.peldavik.proto.DIRVOLUMES.SetPreferredPrimaryReplicaResponse;
import com.peldavik.proto.DIRVOLUMES.StatVolumeRequest;
import com.peldavik.proto.DIRVOLUMES.StatVolumeResponse;
import com.peldavik.proto.DIRVOLUMES.UpdateAsyncReplicationStateRequest;
import com.peldavik.proto.DIRVOLUMES.UpdateAsyncReplicationStateResponse;
import com.peldavik.proto.DIRVOLUMES.UpdateReplicaSetRequest;
import com.peldavik.proto.DIRVOLUMES.UpdateReplicaSetResponse;
import com.peldavik.proto.DIRVOLUMES.VolumeMappingInfo;
import com.peldavik.proto.DIRVOLUMES.VolumeMetadata;
import com.peldavik.proto.DIRVOLUMES.VolumeNameMapping;
import com.peldavik.proto.DIRVOLUMESServiceSkeleton;
import com.peldavik.proto.LABEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL.QuotaResourceUsage;
import com.peldavik.proto.QUOTADATAMODEL.Resource;
import com.peldavik.proto.RPC;
import com.peldavik.proto.TENANTDATAMODEL;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.accounting.LabelManager;
import com.peldavik.registry.database.accounting.TenantConfigManager;
import com.peldavik.registry.database.accounting.VolumeAccessFilter;
import com.peldavik.registry.database.accounting.VolumeDatabase;
import com.peldavik.registry.placement.PlacementService;
import com.peldavik.registry.publisher.MappingStreamer;
import com.peldavik.registry.publisher.StreamListener;
import com.peldavik.registry.publisher.VolumeInfoStreamer;
import com.peldavik.registry.volumes.VolumeCreator;
import com.peldavik.registry.volumes.VolumeRenamer;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RpcContext;
import com.peldavik.util.ByteStrings;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class VolumeRegistryService extends DIRVOLUMESServiceSkeleton {
    /**
     * Delay between a non-forced erase request and the erasure time stored on the volume, one hour
     * by default. It is read on every eraseVolume call, so a request made at time T stores T plus
     * 3,600,000 ms.
     */
    private static final TimeConstant eraseGracePeriod =
            new TimeConstant("healthManager.eraseVolume.gracePeriod", 1, TimeUnit.HOURS);
    /**
     * Block size reported in statVolume records, 4096 bytes by default. The constructor reads it
     * once into blockSize, so a running instance keeps the value it started with.
     */
    private static final IntegerConstant blockSizeSetting =
            new IntegerConstant("registry.statvfsBlockSize", 4 * 1024);

    /**
     * Turns a network restriction string into a Subnet and serves as the mapping function for
     * restrictionCache.computeIfAbsent in parseNetworkRestriction.
     */
    final static Function networkRestrictionParser =
            new NetAddressParser();
    /**
     * Label key shared by the capacity, usage and content-type metric selections, so each
     * composite condition pairs values that belong to the same device.
     */
    private static final String deviceIdKey = "device-id";
    /**
     * Shared template for system-namespace volume labels. createVolume clones it for each user
     * label and then overwrites the entity id, name and the placeholder value, so the static
     * builder itself keeps its defaults.
     */
    private static final StoredLabel.Builder volumeLabelTemplate =
            StoredLabel.newBuilder()
            .setNamespace(StoredLabel.Namespace.SYSTEM)
            .setEntityType(StoredLabel.EntityType.VOLUME)
            .setValue("-");
    /**
     * Maps a tenant id to its tenant name. getVolumeList passes it to computeIfAbsent on a
     * per-call map, so each tenant is resolved at most once per listing.
     */
    private final Function<ByteString, ByteString> tenantNameResolver
            = new TenantNameResolver(this);

    /**
     * Volume record database. findVolumes, getReplicaDeviceIds, resolveVolumeName,
     * setPreferredPrimaryReplica, resetTombstones and the obsolete getVolumes path read it
     * directly, while the other handlers work on SystemState snapshots or cache transactions.
     */
    final VolumeDatabase volumeStore;
    final TenantConfigManager tenantConfigs;
    /**
     * Supplies the per-volume dynamic info and last access timestamp that toRegisteredVolume
     * copies into each RegisteredVolume.
     */
    private final DynamicInfoProvider dynamicInfos;
    /**
     * Source of quota limits and current usage per consuming entity; statVolume uses it to compute
     * free and used bytes.
     */
    private final QuotaManager quotaService;
    /**
     * Answers whether a volume is under high load; toRegisteredVolume copies the answer into every
     * RegisteredVolume it builds.
     */
    private final LabelManager highLoadTracker;
    private final VolumeInfoStreamer volumeInfoStreamer;
    /**
     * Serves streamVolumeMappings and terminateStreamVolumeMappings by stream id.
     */
    final MappingStreamer mappingStreamer;
    /**
     * Gauge over /device/capacity limited to devices whose content type metric equals "D".
     * statVolume reads it and subtracts usageMetric to get physical free bytes.
     */
    private final MetricGauge capacityMetric;
    /**
     * Gauge over /device/usage with the same device filter as capacityMetric, so both figures
     * cover the same set of devices.
     */
    private final MetricGauge usageMetric;
    /**
     * Concurrent map from a raw restriction string to its parsed Subnet, so concurrent requests
     * parse each distinct string only once.
     */
    private final Map<String, Subnet> restrictionCache;
    /**
     * Builds the metadata management client that deleteVolume calls when the volume must also be
     * removed outside the registry.
     */
    private final ConnectionFactory rpcClientFactory;
    private final VolumeCreator volumeCreator;
    private final VolumeRenamer volumeRenamer;
    /**
     * Authorizes callers. isUserRequest picks between permission checks on an AuthorizedPrincipal
     * and the service-only path.
     */
    private final AccessControl accessControl;
    /**
     * Derives an AccessFilter from delegation credentials for callers that are neither plain
     * services nor direct users; a denial surfaces as AccessDeniedException.
     */
    private final AclResolver aclResolver;

    final private int blockSize;

    /**
     * Stores the collaborators and registers two gauges with the metric registry. The placement
     * service parameter is accepted but not kept.
     */
    public VolumeRegistryService(VolumeDatabase volumeStore,
                                 TenantConfigManager tenantConfigs,
                                 DynamicInfoProvider dynamicInfoProvider,
                                 PlacementService placementService,
                                 QuotaManager quotaService,
                                 MetricRegistry metricRegistry,
                                 LabelManager highLoadTracker,
                                 VolumeInfoStreamer volumeInfoStreamer,
                                 MappingStreamer streamer,
                                 ConnectionFactory rpcClientFactory,
                                 VolumeCreator volumeCreator,
                                 VolumeRenamer volumeRenamer,
                                 AccessControl accessControl,
                                 AclResolver aclResolver) {
        this.volumeStore = volumeStore;
        this.tenantConfigs = tenantConfigs;
        this.dynamicInfos = dynamicInfoProvider;
        this.quotaService = quotaService;
        this.highLoadTracker = highLoadTracker;
        this.volumeInfoStreamer = volumeInfoStreamer;
        this.mappingStreamer = streamer;
        this.rpcClientFactory = rpcClientFactory;
        this.volumeCreator = volumeCreator;
        this.volumeRenamer = volumeRenamer;
        this.accessControl = accessControl;
        this.aclResolver = aclResolver;

        // Selects each device's content type metric and keeps only devices whose value equals "D";
        // this filter is the second operand of the capacity condition.
        MetricFilter capacityFilter = MetricFilter.equalTo(
                metricRegistry.select("/registry/device/content_type",
                        deviceIdKey), "D");
        // Combines capacity with the filter using AND, keyed by device id, so a device's capacity
        // counts only when that same device passes the content-type filter.
        Metric capacity = new Metric(new CompositeCondition(
                metricRegistry.select("/device/capacity", deviceIdKey),
                capacityFilter, deviceIdKey, ConditionOperator.AND));
        capacityMetric = new MetricGauge(capacity);
        // Registering the gauge as a consumer is what lets it receive metric values; without this,
        // statVolume would read the 0 default.
        metricRegistry.addConsumer(capacityMetric);

        // Builds a separate filter instance for usage, mirroring the capacity filter, so free
        // space is computed over matching device sets.
        MetricFilter usageFilter = MetricFilter.equalTo(
                metricRegistry.select("/registry/device/content_type",
                        deviceIdKey), "D");
        Metric usage = new Metric(new CompositeCondition(
                metricRegistry.select("/device/usage", deviceIdKey),
                usageFilter, deviceIdKey, ConditionOperator.AND));
        usageMetric = new MetricGauge(usage);
        metricRegistry.addConsumer(usageMetric);
        // A concurrent map is needed because parseNetworkRestriction may run from several RPC
        // threads at once.
        restrictionCache = Maps.newConcurrentMap();

        blockSize = blockSizeSetting.get();
    }

    @Override
    @SneakyThrows
    public void createVolume(CreateVolumeRequest request, RpcContext context) {
        // Authorization comes first, because resolving the tenant below uses the principal's
        // tenant memberships.
        AuthorizedPrincipal principal = accessControl.authorize(context);
        // An explicit tenant id wins. Otherwise resolveTenantId infers one from the principal or
        // from a single-tenant system, and throws AccessDeniedException when no single answer
        // exists.
        ByteString tenantId = resolveTenantId(principal, request.getTenantIdBytes());
        ErrorResponses.checkArgument(!tenantId.isEmpty(), "Target tenant id missing");
        // The create permission is checked against the resolved tenant, so inferring a tenant
        // never bypasses the tenant-scoped check.
        principal.checkPermission(Permission.VOLUME_CREATE, tenantId);
        // The RPC request id is stored on the created volume and later identifies a replay of the
        // same call, so 0 is rejected as an identifier.
        ErrorResponses.checkArgument(context.getRequestId() != 0,
                "Invalid RPC request id");

        AbstractVolume v;
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            // Volume names are unique per tenant, so the lookup uses the name together with the
            // tenant id string.
            v = tx.findVolume(request.getName(), tenantId.toStringUtf8());

            if (v != null) {
                // An existing volume with the same name is accepted only if the same request id
                // created it. For example, request 42 creates "data" and a resend of 42 returns
                // the same uuid and replicas, while request 43 for "data" fails with
                // ENTITY_EXISTS_ALREADY.
                if (v.getCreatedByRpcRequestId() != context.getRequestId()) {
                    throw new ErrorResponseException(
                            RPC.ErrorType.ENTITY_EXISTS_ALREADY,
                            "Volume name %s already exists in tenant %s with "
                                    + "as %s",
                            request.getName(),
                            tenantId.toStringUtf8(),
                            v.getUuid());
                }
            } else {
                // An empty uuid is passed as null and a missing async replication source as null;
                // the client address, the principal's user name and the request id are recorded
                // with the new volume.
                v = volumeCreator.createVolume(tx, tenantId,
                        request.getName(),
                        request.getUuidBytes().isEmpty()
                                 ? null
                                 : request.getUuid(),
                        request.getReplicaSetList(),
                        request.hasAsyncReplicationSource()
                                  ? request.getAsyncReplicationSource()
                                  : null,
                        context.getClientIdentity().getClientAddress().getAddress(),
                        principal.getUserNameBytes(),
                        null, context.getRequestId());
                // User labels are written inside the same transaction as the volume, so the volume
                // and its labels are committed together or not at all.
                for (LABEL.Label userLabel : request.getLabelList()) {
                    tx.setLabel(volumeLabelTemplate.clone()
                            .setEntityIdBytes(v.getUuidBytes())
                            .setNameBytes(userLabel.getNameBytes())
                            .setValueBytes(userLabel.getValueBytes())
                            .build());
                }
                // Only the new-volume path commits; the replay path only read state, so it
                // responds without writing.
                tx.commit();

                Logging.logMessage(Logging.LEVEL_INFO, this, "Created volume"
                                + " %s (%s) in tenant %s",
                        v.getName(), v.getUuid(), v.getTenantId());
            }
        }
        // Both the fresh and the replayed case build the response from v, so a retried create
        // returns the same uuid, replica set and tenant as the first call.
        context.sendResponse(CreateVolumeResponse.newBuilder()
                .setUuidBytes(v.getUuidBytes())
                .addAllReplicaSet(v.getReplicaDeviceIds())
                .setTenantIdBytes(v.getTenantIdBytes())
                .build(), null);
    }

    @Override
    @SneakyThrows
    public void renameVolume(RenameVolumeRequest request,
            RpcContext context) {
        // Both the uuid and the new name are validated before authorization, so malformed requests
        // fail as argument errors without touching access control.
        ErrorResponses.checkArgument(!request.getUuid().isEmpty(),
                "Missing volume uuid");
        ErrorResponses.checkArgument(!request.getNewName().isEmpty(),
                "Missing new volume name");

        AuthorizedPrincipal principal = accessControl.authorize(context);
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            // The authorized principal is handed to the renamer, which works inside the open
            // transaction; this method itself checks no volume permission.
            volumeRenamer.rename(tx, request.getUuid(),
                    request.getNewNameBytes(), principal);
            // Logging and the response come only after the commit, so a failing commit reaches the
            // caller as an error, not as a success.
            tx.commit();
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "Renamed volume %s to %s.",
                request.getUuid(), request.getNewName());
        context.sendResponse(RenameVolumeResponse.getDefaultInstance(), null);
    }

    /**
     * Applies the volume's update in a transaction, attributed to the health manager name, and
     * commits it. An unknown uuid returns without a transaction write, so repeated calls for the
     * same volume end quietly.
     */
    public void removeVolumeRecord(ByteString uuidBytes) throws ErrorResponseException {
        String uuid = uuidBytes.toStringUtf8();
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            VolumeUpdate u = tx.getVolumeUpdate(uuid);
            if (u == null) {
                return;
            }
            tx.applyUpdate(HealthManagerNames.HEALTH_MANAGER_NAME, u);
            tx.commit();
        }
    }

    @Override
    @SneakyThrows
    public void deleteVolume(DeleteVolumeRequest request,
                             RpcContext context) {
        // The uuid is the only required field; an empty one is rejected before any lookup or
        // authorization.
        ErrorResponses.checkArgument(!request.getUuidBytes().isEmpty(),
                "No target volume uuid given.");
        String uuid = request.getUuid();

        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            VolumeUpdate volumeUpdate = tx.getVolumeUpdate(uuid);
            // A missing volume is reported as success, which makes repeated delete calls for the
            // same uuid return the same empty response.
            if (volumeUpdate == null) {
                // Volume already deleted, return success
                context.sendResponse(DeleteVolumeResponse.getDefaultInstance(),
                        null);
                return;
            }
            ActingPrincipal principal;
            // User requests need VOLUME_DELETE on the volume's own tenant, and all other callers
            // must be services. The chosen principal's short name is what applyUpdate records.
            if (accessControl.isUserRequest(context)) {
                AuthorizedPrincipal authorizedPrincipal = accessControl.authorize(context);
                principal = authorizedPrincipal;
                authorizedPrincipal.checkPermission(Permission.VOLUME_DELETE,
                        volumeUpdate.getTenantIdBytes());
            } else {
                ServiceAccessControl.allowOnlyServices(context);
                principal = context.getClientIdentity();
            }
            // The update is applied before the branch, so the registry-only commit and the
            // hand-off to the remote callback both carry it.
            tx.applyUpdate(principal.getShortPrincipalName(), volumeUpdate);
            // With onlyDeleteInRegistry set, the registry change is committed at once and the
            // metadata service is not contacted.
            if (request.getOnlyDeleteInRegistry()) {
                tx.commit();
                context.sendResponse(DeleteVolumeResponse.getDefaultInstance(),
                        null);
                return;
            }
            // The client is addressed by "volume:" plus the uuid and tries each target once.
            MRCMANAGEMENTServiceClient mrcManagementClient =
                    rpcClientFactory.getVolumeManagementClient("volume:" + uuid,
                            RetryOptions.RetryBehavior.ONCE_PER_TARGET);
            // On this path the method neither commits nor responds. It prepares the transaction
            // for a remote call and gives the transaction, request, context and uuid to
            // DeleteVolumeCallback, which is registered as the RpcControl's listener before the
            // request is sent.
            tx.prepareRemoteCall();
            RpcControl c = new RpcControl(
                    MRCMANAGEMENT.DeleteVolumeResponse.getDefaultInstance());

            c.setDefaultExecutorListener(new DeleteVolumeCallback(this, request,
                    c, tx, context, uuid));
            mrcManagementClient.deleteVolume(MRCMANAGEMENT.DeleteVolumeRequest.newBuilder()
                    .setVolumeId(request.getUuid())
                    .build(), c);
        }
    }

    @Override
    public void eraseVolume(EraseVolumeRequest request, RpcContext context)
            throws ErrorResponseException {
        // Unlike deleteVolume, every caller must authorize as a user here, before the volume is
        // even looked up.
        final AuthorizedPrincipal principal = accessControl.authorize(context);

        String uuid = request.getUuid();

        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            VolumeUpdate volumeUpdate = tx.getVolumeUpdate(uuid);
            // Erasing a volume that no longer exists is reported as success, so repeated erase
            // calls do not fail.
            if (volumeUpdate == null) {
                // Volume already deleted, return success
                context.sendResponse(
                        EraseVolumeResponse.getDefaultInstance(),
                        null);
                return;
            }
            // The erase permission is checked against the volume's tenant, which is known only
            // after the lookup.
            principal.checkPermission(
                    Permission.VOLUME_ERASE, volumeUpdate.getTenantIdBytes());
            // A volume that still backs S3 buckets is refused with ENTITY_IN_USE, and the refusal
            // comes before any schedule changes.
            if (!volumeUpdate.getProto().getS3Metadata().getBucketsList().isEmpty()) {
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_IN_USE,
                        "Volume %s is still published via the S3 interface - "
                                + "delete all buckets first.", uuid);
            }

            // A forced erase stores 0 as the erasure time, which is earlier than any current clock
            // value, so erasure is already due. It also replaces any later time set by an earlier
            // non-forced request.
            if (request.getForce()) {
                volumeUpdate.updateErasureRequestTimestampMs(0L);
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Requested deletion of volume %s immediately.", uuid);
                tx.recordAuditEvent(principal.getShortPrincipalName(),
                        "Requested deletion of volume " + uuid + " immediately.",
                        AuditEvent.SubjectType.VOLUME, uuid, null);
            } else {
                // A non-forced request keeps an existing schedule unchanged and records no new
                // audit event, so repeating the call does not push the erasure time further out.
                if (volumeUpdate.hasErasureRequestTimestamp()) {
                    // Already scheduled for erasure, return success
                    context.sendResponse(
                            EraseVolumeResponse.getDefaultInstance(),
                            null);
                    return;
                }
                // Example: a request at 1,000,000 ms with the default one-hour grace period stores
                // 4,600,000 ms as the erasure time.
                long deleteTime = Clock.currentTimeMillis() + eraseGracePeriod.getInMs();
                volumeUpdate.updateErasureRequestTimestampMs(deleteTime);
                Date deleteDate = new Date(deleteTime);
                Logging.logMessage(Logging.LEVEL_INFO, this, "Requested deletion of volume "
                        + "%s with data erasure at %s.", uuid, deleteDate, deleteTime);
                tx.recordAuditEvent(principal.getShortPrincipalName(),
                        "Requested deletion of volume " + uuid
                                + " with data erasure at " + deleteDate + ".",
                        AuditEvent.SubjectType.VOLUME, uuid, null);
            }

            // A single commit stores both the timestamp change and its audit event, in either
            // branch.
            tx.commit();
        }
        context.sendResponse(EraseVolumeResponse.getDefaultInstance(), null);
    }
    @Override
    public void cancelVolumeErasure(CancelVolumeErasureRequest request,
                                    RpcContext context)
            throws ErrorResponseException {
        // An empty volume uuid is rejected through checkAccess before authorization takes place.
        ErrorResponses.checkAccess(!request.getVolumeUuid().isEmpty(),
                "Volume uuid target is missing");
        final AuthorizedPrincipal principal = accessControl.authorize(context);
        String volumeUuid = request.getVolumeUuid();
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            VolumeUpdate update = tx.getVolumeUpdate(volumeUuid);
            // Unlike erase and delete, cancelling on an unknown volume is an error and not a quiet
            // success.
            ErrorResponses.checkFound(update,"Volume not found %s", volumeUuid);
            principal.checkPermission(Permission.VOLUME_ERASE_CANCEL,
                    update.getTenantIdBytes());
            // Cancelling a volume that has no erasure time fails with CANCELLED, so the caller can
            // tell a no-op from a real cancellation.
            if (!update.hasErasureRequestTimestamp()) {
                throw new ErrorResponseException(RPC.ErrorType.CANCELLED,
                        "Volume has not been scheduled for erasure: %s", volumeUuid);
            }
            // The timestamp is cleared and the audit event recorded in the same transaction, then
            // both are committed together.
            update.clearErasureRequestTimestamp();
            tx.recordAuditEvent(principal.getShortPrincipalName(),
                    "Cancelled erasure of volume " + volumeUuid +".",
                    AuditEvent.SubjectType.VOLUME, volumeUuid, null);
            tx.commit();
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "Cancelled erasure of volume %s", volumeUuid);
        context.sendResponse(CancelVolumeErasureResponse.getDefaultInstance(), null);
    }


    @Override
    public void getVolumes(GetVolumesRequest request,
                           RpcContext context) {
        // An empty uuid list means no uuid restriction; otherwise only the listed uuids can appear
        // in the result.
        Set<ByteString> uuidFilter = new HashSet<>(request.getUuidList().asByteStringList());
        // principal stays null for service callers, and null later means that no per-tenant
        // VOLUME_LIST check is applied.
        AuthorizedPrincipal principal = null;
        if (accessControl.isUserRequest(context)) {
            principal = accessControl.authorize(context);
        } else {
            ServiceAccessControl.allowOnlyServices(context);
        }

        // Restricts results to volumes with a replica on one of these devices; it is handed to the
        // database visitor or to the access filter.
        Set<Long> replicaDeviceIds =
                new HashSet<>(request.getOnlyWithReplicasOnDeviceIdList());

        // The obsolete include-deleted flag switches to visiting the volume database through
        // ListVolumesCallback instead of iterating the system state snapshot.
        if (request.getOBSOLETEIncludeDeleted()) {
            GetVolumesResponse.Builder b = GetVolumesResponse.newBuilder();
            volumeStore.visitVolumes(new ListVolumesCallback(
                    this, principal, uuidFilter, replicaDeviceIds, b));
            context.sendResponse(b.build(), null);
        } else {
            // The access filter carries the required replica device ids and the tenant domain, and
            // an empty domain is passed as null.
            AccessFilter accessFilter = VolumeAccessFilter.newBuilder()
                    .withRequiredIds(replicaDeviceIds)
                    .withTenantId(request.getTenantDomain().isEmpty() ? null : request.getTenantDomain())
                    .build();
            SystemState s = SystemStateProvider.getCurrentSystemState();
            GetVolumesResponse.Builder b = GetVolumesResponse.newBuilder();
            // A volume is returned only if it passes the uuid filter, the access filter and, for
            // user callers, VOLUME_LIST on its tenant.
            for (AbstractVolume v : s.getVolumes()) {
                if (!uuidFilter.isEmpty() && !uuidFilter.contains(v.getUuidBytes())) {
                    continue;
                }

                if (accessFilter.matches(v)) {
                    if (principal == null || principal.hasPermission(Permission.VOLUME_LIST, v.getTenantIdBytes())) {
                        b.addVolume(v.toRegisteredVolumeBuilder());
                    }
                }
            }
            context.sendResponse(b.build(), null);
        }
    }
    /**
     * Collects matching database records into a new list through VolumeCollector. includeDeleted
     * and the three filters are forwarded unchanged to visitVolumesMatching.
     */
    public List<DIRDATAMODEL.FilesystemVolume> findVolumes(
            boolean includeDeleted,
            Collection<ByteString> uuidFilter,
            Collection<ByteString> tenantIdFilter,
            Collection<Long> replicaDeviceIds) {
        List<DIRDATAMODEL.FilesystemVolume> volumes = new ArrayList<>();
        volumeStore.visitVolumesMatching(includeDeleted, uuidFilter,
                tenantIdFilter, replicaDeviceIds,
                new VolumeCollector(this, volumes));
        return volumes;
    }

    @Override
    public void getVolumeMappingInfos(
            GetVolumeMappingInfosRequest request, RpcContext context) {
        // The obsolete tombstone listing is rejected outright instead of being silently ignored.
        ErrorResponses.checkArgument(!request.getOBSOLETEIncludeDeleted(),
                "Listing volume tombstones is not supported anymore");

        // There is no service path here: every caller must authorize as a user, and principal is
        // never null in the loop below.
        final AuthorizedPrincipal principal = accessControl.authorize(context);

        // includeMirrored decides whether async-replicated volumes pass the filter, and an empty
        // tenant domain is passed as null.
        AccessFilter accessFilter = VolumeAccessFilter.newBuilder()
                .withTenantId(request.getTenantDomain().isEmpty() ? null : request.getTenantDomain())
                .withAllowAsyncReplication(request.getIncludeMirrored())
                .build();

        SystemState s = SystemStateProvider.getCurrentSystemState();

        GetVolumeMappingInfosResponse.Builder responseBuilder =
                GetVolumeMappingInfosResponse.newBuilder();

        // Each returned entry carries only uuid, name and tenant, and it requires both a filter
        // match and VOLUME_LIST on the volume's tenant.
        for (AbstractVolume v : s.getVolumes()) {
            if (accessFilter.matches(v)
                    && principal.hasPermission(Permission.VOLUME_LIST, v.getTenantIdBytes())) {
                responseBuilder.addVolumeMappingInfo(VolumeMappingInfo.newBuilder()
                        .setUuidBytes(v.getUuidBytes())
                        .setNameBytes(v.getNameBytes())
                        .setTenantIdBytes(v.getTenantIdBytes())
                        .build());
            }
        }


        context.sendResponse(responseBuilder.build(), null);
    }

    @Override
    public void getVolumeList(
            GetVolumeListRequest request, RpcContext context)
            throws AccessDeniedException {
        AccessFilter accessFilter;
        final AuthorizedPrincipal principal;

        // There are three kinds of caller. A service without delegation credentials sees every
        // volume with no permission checks. A user request gets a tenant filter that includes
        // mirrored volumes, plus per-tenant checks. Any other caller gets a filter resolved from
        // its delegation credentials.
        if (context.getClientIdentity().isService() &&
                context.getDelegationCredentials() == null) {
            accessFilter = AccessFilters.allowAll();
            principal = null;
        } else if (accessControl.isUserRequest(context)) {
            principal = accessControl.authorize(context);
            accessFilter = VolumeAccessFilter.newBuilder()
                    .withTenantId(request.getTenantDomain().isEmpty() ? null : request.getTenantDomain())
                    .withAllowAsyncReplication(true)
                    .build();
        } else {
            // For the ACL-resolved case, a denied filter answers with an empty list instead of an
            // error, and principal is null, so no per-tenant check follows.
            try {
                principal = null;
                accessFilter = aclResolver.resolveAccessFilter(context);
            } catch (AccessDeniedException e) {
                // Return an empty list.
                context.sendResponse(GetVolumeListResponse.getDefaultInstance(),
                    null);
                return;
            }
        }

        // The cache holds tenant names for this call only, so a listing with many volumes in one
        // tenant resolves that tenant's name once.
        Map<ByteString, ByteString> tenantNameCache = new HashMap<>();

        SystemState s = SystemStateProvider.getCurrentSystemState();

        GetVolumeListResponse.Builder responseBuilder =
                GetVolumeListResponse.newBuilder();
        // totalPass counts volumes that pass the filter and totalDenied those among them that fail
        // the permission check; both are needed for the all-denied test below.
        int totalPass = 0;
        int totalDenied = 0;
        for (AbstractVolume v : s.getVolumes()) {
            if (accessFilter.matches(v)) {
                ++totalPass;
                if (principal == null ||
                        (principal.hasPermission(Permission.VOLUME_LIST, v.getTenantIdBytes()))) {
                    ByteString tenantName =
                            tenantNameCache.computeIfAbsent(v.getTenantIdBytes(),
                                    tenantNameResolver);
                    responseBuilder.addVolume(VolumeNameMapping.newBuilder()
                            .setUuidBytes(v.getUuidBytes())
                            .setNameBytes(v.getNameBytes())
                            .setTenantIdBytes(v.getTenantIdBytes())
                            .setTenantNameBytes(tenantName)
                    );
                } else {
                    ++totalDenied;
                }
            }
        }
        /* If there is a principal, the response is empty and every matching volume
           was denied, the call fails.
         */
        if (principal != null && responseBuilder.getVolumeCount() == 0 && totalPass > 0 && totalPass == totalDenied) {
            // When nothing matched the filter, totalPass is 0 and an empty list is returned. Three
            // matches with three denials throw here, while three matches with one allowed return
            // that single entry.
            throw new AccessDeniedException("User " + principal + " does not have the right to list any volume");
        }
        context.sendResponse(responseBuilder.build(), null);
    }

    @Override
    public void getVolumeCount(
            GetVolumeCountRequest request, RpcContext context) {
        AuthorizedPrincipal principal = null;
        if (accessControl.isUserRequest(context)) {
            principal = accessControl.authorize(context);
        } else {
            ServiceAccessControl.allowOnlyServices(context);
        }

        SystemState s = SystemStateProvider.getCurrentSystemState();

        int volumeCount = 0;
        // Services get the size of the whole snapshot. Users count only volumes whose tenant
        // grants them VOLUME_LIST, and neither case filters by tenant domain.
        if (principal == null) {
            volumeCount = s.getVolumes().size();
        } else {
            for (AbstractVolume v : s.getVolumes()) {
                if (principal.hasPermission(Permission.VOLUME_LIST, v.getTenantIdBytes())) {
                    ++volumeCount;
                }
            }
        }

        context.sendResponse(GetVolumeCountResponse.newBuilder()
                .setVolumeCount(volumeCount).build(), null);
    }

    @Override
    @SneakyThrows
    public void updateReplicaSet(UpdateReplicaSetRequest request, RpcContext context) {
        // A uuid and a non-empty device list are required; the same message covers both failures.
        ErrorResponses.checkArgument(!request.getUuid().isEmpty(),
                "Volume replica set update invalid.");
        ErrorResponses.checkArgument(!request.getMetadataDeviceIdList().isEmpty(),
                "Volume replica set update invalid.");
        // Version 0 is allowed and negative versions are rejected; updateReplicas receives the
        // version unchanged.
        ErrorResponses.checkArgument(request.getReplicaSetVersion() >= 0,
                "The replica set version is invalid.");

        // User callers need VOLUME_REPLICA_SET_MANAGE without a tenant argument, and non-users
        // must be services.
        AuthorizedPrincipal principal = null;
        if (accessControl.isUserRequest(context)) {
            principal = accessControl.authorize(context);
            principal.checkPermission(Permission.VOLUME_REPLICA_SET_MANAGE);
        } else {
            ServiceAccessControl.allowOnlyServices(context);
        }

        try (CacheTransaction tx =
                SystemStateProvider.getSystemStateView()) {
            VolumeUpdate volumeUpdate =
                    tx.getVolumeUpdate(request.getUuid());
            // A volume deleted in the meantime is answered with success, so a late replica report
            // does not fail.
            if (volumeUpdate == null) {
                // Volume no longer exists
                context.sendResponse(UpdateReplicaSetResponse.getDefaultInstance(), null);
                return;
            }
            // The version and device list go together to updateReplicas, which decides how they
            // change the stored replica set before the commit.
            volumeUpdate.updateReplicas(request.getReplicaSetVersion(),
                    request.getMetadataDeviceIdList());
            tx.commit();
        }

        context.sendResponse(UpdateReplicaSetResponse.getDefaultInstance(), null);
    }

    @Override
    public void setPreferredPrimaryReplica(SetPreferredPrimaryReplicaRequest request, RpcContext context) throws ErrorResponseException {
        ErrorResponses.checkArgument(!request.getUuid().isEmpty(),
                "Volume UUID missing");

        AuthorizedPrincipal principal = null;
        if (accessControl.isUserRequest(context)) {
            principal = accessControl.authorize(context);
            principal.checkPermission(Permission.VOLUME_REPLICA_SET_MANAGE);
        } else {
            ServiceAccessControl.allowOnlyServices(context);
        }

        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            // Existence is first checked in the volume database, with null as the second argument;
            // a miss there fails with ENTITY_NOT_FOUND.
            if (!volumeStore.volumeExists(request.getUuid(), null)) {
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                        "Volume %s not found", request.getUuid());
            }
            // The volume is read again inside the transaction, and if it vanished between the two
            // lookups, nothing is written and success is returned.
            VolumeUpdate volumeUpdate = tx.getVolumeUpdate(request.getUuid());
            // A volume that is gone in the meantime needs no update.
            if (volumeUpdate != null) {
                // Device id 0 clears the preference instead of naming a device.
                if (request.getMetadataDeviceId() == 0) {
                    volumeUpdate.setPreferredPrimaryReplicaDeviceId(0L);
                } else {
                    // the preferred primary replica has to be on a metadata device
                    DeviceView device = tx.getDeviceView(request.getMetadataDeviceId());
                    // An unknown device id is an argument error, and so is a known device that
                    // lacks metadata content.
                    ErrorResponses.checkArgument(device != null,
                            "Unknown device %d",  request.getMetadataDeviceId());
                    ErrorResponses.checkArgument(
                            device.hasContent(DeviceContent.ContentType.METADATA_DEVICE),
                            "Cannot set preferred primary replica device because device %d is not a metadata device",
                            request.getMetadataDeviceId());
                    volumeUpdate.setPreferredPrimaryReplicaDeviceId(request.getMetadataDeviceId());
                }
                tx.commit();
            }
        }
        context.sendResponse(SetPreferredPrimaryReplicaResponse.getDefaultInstance(), null);
    }

    /**
     * Returns null for a missing or deleted record, which callers must tell apart from an empty
     * set. Replicas on the same device collapse into one id.
     */
    public Set<Long> getReplicaDeviceIds(String volumeUuid) {
        DIRDATAMODEL.FilesystemVolume v = volumeStore.getVolumeRecord(volumeUuid);
        if (v == null || v.getDeleted()) {
            return null;
        } else {
            Set<Long> deviceIds = Sets.newHashSet();
            for (DIRDATAMODEL.FilesystemVolumeReplica replica : v.getReplicaList()) {
                deviceIds.add(replica.getDeviceId());
            }
            return deviceIds;
        }
    }

    @Override
    @SneakyThrows
    public void resolveVolumeName(ResolveVolumeNameRequest request, RpcContext context) {
        // The tenant comes from the request, or else from the caller: a user's own tenant, nothing
        // added for a service, or the delegation credentials for other callers.
        String tenantDomain = request.getTenantDomain();
        if (accessControl.isUserRequest(context)) {
            AuthorizedPrincipal principal = accessControl.authorize(context);
            // Assertions only run when enabled; the checkArgument below is what rejects an empty
            // tenant in every case.
            assert principal.isValid();
            if (tenantDomain.isEmpty()) {
                tenantDomain = principal.getTenantId().toStringUtf8();
            }
        } else if (context.getClientIdentity().isService()) {
            assert !tenantDomain.isEmpty();
        } else {
            // The resolved filter is not used; the call serves as the access check, and a denial
            // propagates as the error through @SneakyThrows.
            aclResolver.resolveAccessFilter(context);
            tenantDomain = context.getDelegationCredentials().getTenantDomain();
        }
        ErrorResponses.checkArgument(!Strings.isNullOrEmpty(tenantDomain),
                "No valid tenant id given and none could be inferred: " +
                        request + " " + context.getDelegationCredentials());

        // A tenant id containing a slash is rejected before it reaches the database lookup.
        ErrorResponses.checkArgument(!tenantDomain.contains("/"),
                "Malformed tenant id: " + tenantDomain);
        ResolveVolumeNameResponse.Builder response = ResolveVolumeNameResponse.newBuilder();
        // The name lookup and the uuid fallback run in the same database transaction.
        try (DatabaseTransaction tx = volumeStore.beginTransaction()) {
            List<DIRDATAMODEL.FilesystemVolume> volumeList =
                    volumeStore.findVolumesByName(request.getName(), tenantDomain, tx);
            assert volumeList.size() < 2 :
                    "Ambiguous volume " + request.getName() + "@" + request.getTenantDomain();

            // With at most one match, forEach sets the uuid once, and with none it leaves the
            // response empty for the fallback below.
            volumeList.forEach(v -> response.setVolumeUuid(v.getUuid()));
            if (volumeList.isEmpty()) {
                // Fall back to treating the name as a volume UUID.
                DIRDATAMODEL.FilesystemVolume v =
                        volumeStore.getVolumeRecord(request.getName());
                if (v != null && !v.getDeleted()) {
                    response.setVolumeUuid(v.getUuid());
                } else {
                    throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                            "Volume not found %s %s",
                            request.getName(), request.getTenantDomain());
                }
            }
        }
        context.sendResponse(response.build(), null);
    }

    @Override
    public void getVolumeTenant(GetVolumeTenantRequest request, RpcContext context) {
        ErrorResponses.checkArgument(!request.getVolumeUuid().isEmpty(),
                "No volume UUID provided");
        // The tenant is read from the current system state snapshot, and a missing volume fails
        // with a not-found error.
        AbstractVolume v = SystemStateProvider.getCurrentSystemState().getVolume(request.getVolumeUuid());
        ErrorResponses.checkFound(v, "Volume not found %s",
                request.getVolumeUuid());
        context.sendResponse(GetVolumeTenantResponse.newBuilder()
                        .setTenantDomainBytes(v.getTenantIdBytes())
                .build(), null);
    }

    @Override
    @SneakyThrows
    public void configureVolume(ConfigureVolumeRequest request, RpcContext context) {
        ErrorResponses.checkArgument(!request.getVolumeUuid().isEmpty(),
                "Volume uuid not set.");
        final AuthorizedPrincipal principal =
                accessControl.authorize(context);

        try (CacheTransaction tx =
                     SystemStateProvider.getSystemStateView()) {
            // The volume must exist before anything else is looked at, so a request without
            // metadata for an unknown uuid still fails as not found.
            VolumeUpdate volumeUpdate = tx.getVolumeUpdate(request.getVolumeUuid());
            ErrorResponses.checkFound(volumeUpdate, "Volume not found %s",
                    request.getVolumeUuid());
            // A request without volume metadata answers success without committing anything.
            if (!request.hasVolumeMetadata()) {
                // Nothing to do
                context.sendResponse(
                        ConfigureVolumeResponse.getDefaultInstance(), null);
                return;
            }
            VolumeMetadata configuration = request.getVolumeMetadata();
            // Any value in the obsolete configuration field fails the request through
            // checkArgument(false, ...).
            if (!configuration.getOBSOLETEUseConfiguration().isEmpty()) {
                ErrorResponses.checkArgument(false,
                        "Volume configurations are no longer supported");
            }
            if (!configuration.getDomain().isEmpty()) {
                // A tenant change requires VOLUME_CHANGE_TENANT on the current tenant. An audit
                // event is recorded only when updateTenantId reports a real change, so setting the
                // same tenant leaves no entry.
                principal.checkPermission(Permission.VOLUME_CHANGE_TENANT, volumeUpdate.getTenantIdBytes());
                if (volumeUpdate.updateTenantId(configuration.getDomainBytes())) {
                    tx.recordAuditEvent(principal.getShortPrincipalName(),
                            "Changed volume tenant domain to " + configuration.getDomain(),
                            AuditEvent.SubjectType.VOLUME, request.getVolumeUuid(), null);
                }
            }

            // The commit runs even when the domain was empty and nothing changed.
            tx.commit();
        }
        context.sendResponse(ConfigureVolumeResponse.getDefaultInstance(), null);
    }

    @Override
    @SneakyThrows
    public void setMirroredVolumeSource(SetMirroredVolumeSourceRequest request, RpcContext context) {
        final AuthorizedPrincipal principal =
                accessControl.authorize(context);
        // The permission check takes no tenant, and it happens before the uuid is validated or the
        // volume looked up.
        principal.checkPermission(Permission.VOLUME_MIRROR_SET_SOURCE);

        try (CacheTransaction tx =
                     SystemStateProvider.getSystemStateView()) {
            ErrorResponses.checkArgument(!request.getVolumeUuid().isEmpty(),
                    "volume_uuid is missing");
            VolumeUpdate volumeUpdate = tx.getVolumeUpdate(request.getVolumeUuid());
            // A missing volume is answered through sendErrorResponse rather than a thrown
            // exception, so the transaction closes without committing.
            if (volumeUpdate == null) {
                context.sendErrorResponse(ErrorResponses.entityNotFound(
                        "Volume not found: " + request.getVolumeUuid()));
                return;
            }

            AsyncReplicationSource currentSource = volumeUpdate.getAsyncReplicationSource();
            // Only a volume that is already mirrored can get a new source, and a plain volume
            // fails with a state error.
            ErrorResponses.checkState(currentSource != null,
                    "Cannot change source, volume is not mirrored: %s",
                    request.getVolumeUuid());

            DIRVOLUMES.AsyncReplicationSource sourceUpdate = request.getAsyncReplicationSource();
            // The remote volume uuid must be left unset in the request, because the existing one
            // is always kept.
            ErrorResponses.checkArgument(!sourceUpdate.hasRemoteVolumeUuid(),
                    "Cannot change source volume uuid, leave empty: %s", sourceUpdate);

            // The new source is built from scratch with only the old remote volume uuid and the
            // requested registry targets, so any other field of the current source is not carried
            // over.
            AsyncReplicationSource.Builder newDir = AsyncReplicationSource.newBuilder();
            // Keep the current source volume uuid
            newDir.setRemoteVolumeUuidBytes(currentSource.getRemoteVolumeUuidBytes());

            // At least one remote registry target is required.
            ErrorResponses.checkArgument(sourceUpdate.getRemoteRegistryTargetCount() > 0,
                    "Mirroring source not set, disconnecting mirrored volume this "+
                            "way is not supported");
            // The request's target list replaces the old targets completely; it is not merged with
            // them.
            newDir.addAllRemoteRegistryTarget(sourceUpdate.getRemoteRegistryTargetList());
            volumeUpdate.updateAsyncReplicationSource(newDir);
            tx.commit();
        }

        context.sendResponse(SetMirroredVolumeSourceResponse.getDefaultInstance(), null);
    }

    @Override
    public void getEffectiveVolumeConfiguration(GetEffectiveVolumeConfigurationRequest request, RpcContext context) throws ErrorResponseException {
        // Every call fails with NOT_IMPLEMENTED, whatever the request holds.
        throw new ErrorResponseException(RPC.ErrorType.NOT_IMPLEMENTED,
                "getEffectiveVolumeConfiguration is no longer supported");
    }

    @Override
    public void checkVolumeReplicas(
            CheckVolumeReplicasRequest request, RpcContext context) {
        // Users need VOLUMES_CHECK_REPLICAS and other callers must be services.
        if (accessControl.isUserRequest(context)) {
            accessControl.authorize(context).checkPermission(Permission.VOLUMES_CHECK_REPLICAS);
        } else {
            ServiceAccessControl.allowOnlyServices(context);
        }

        SystemState s = SystemStateProvider.getCurrentSystemState();

        // Each listed device must exist, be ONLINE and hold metadata content, and the first
        // failure throws. An empty list passes, and the check changes no state.
        for (long deviceId : request.getMetadataDevicesList()) {
            DeviceView d = s.getDevice(deviceId);
            ErrorResponses.checkFound(d,
                    "Unknown storage device with device id %d", deviceId);
            ErrorResponses.checkArgument(
                    d.getDeviceStatus() == StorageDevice.Status.ONLINE,
                    "Cannot create or update volume because device %d is in "
                            + "state %s. It must be in state ONLINE.",
                    d.getDeviceId(), d.getDeviceStatus());
            ErrorResponses.checkArgument(d.hasContent(
                            DeviceContent.ContentType.METADATA_DEVICE),
                    "Cannot create or update volume because device %d is not a "
                            + "metadata device.", d.getDeviceId());
        }
        context.sendResponse(
                CheckVolumeReplicasResponse.getDefaultInstance(), null);
    }

    @Override
    @SneakyThrows
    public void handleMirroredVolumeDisconnect(
            HandleMirroredVolumeDisconnectRequest request, RpcContext context) {
        final AuthorizedPrincipal principal = accessControl.authorize(context);
        principal.checkPermission(Permission.VOLUME_MIRROR_DISCONNECT);

        try (CacheTransaction tx =
                     SystemStateProvider.getSystemStateView()) {
            ErrorResponses.checkArgument(!request.getVolumeUuid().isEmpty(),
                    "volume_uuid is missing");
            VolumeUpdate volumeUpdate = tx.getVolumeUpdate(request.getVolumeUuid());
            // A missing volume is answered through sendErrorResponse, and the transaction closes
            // without committing.
            if (volumeUpdate == null) {
                context.sendErrorResponse(ErrorResponses.entityNotFound(
                        "Volume not found: " + request.getVolumeUuid()));
                return;
            }

            // Clears the volume's async replication and commits it; the request carries no other
            // fields.
            volumeUpdate.clearAsyncReplication();
            tx.commit();
        }

        context.sendResponse(
                HandleMirroredVolumeDisconnectResponse.getDefaultInstance(),
                null);
    }

    /**
     * Restricts every quota query in statVolume to logical disk space units.
     */
    private final static Set<Resource.Unit> logicalDiskSpaceUnits =
            Collections.singleton(Resource.Unit.LOGICAL_DISK_SPACE);

    @Override
    @SneakyThrows
    public void statVolume(
            StatVolumeRequest request, RpcContext context) {
        // Services see every requested volume. Other callers get a filter resolved from their
        // credentials, and a denial propagates as the error.
        AccessFilter filter = (context.getClientIdentity().isService())
                ? AccessFilters.allowAll() : aclResolver.resolveAccessFilter(context);

        StatVolumeResponse.Builder response = StatVolumeResponse.newBuilder();

        // The gauge doubles are truncated to long before subtracting. For example, capacity
        // 10,000.9 and usage 2,500 give 7,500 physical free bytes, and an absent value counts as
        // 0.
        long physicalAvailableBytes =
                (long)(double) capacityMetric.getOrDefault("", 0d) -
                        (long)(double) usageMetric.getOrDefault("", 0d);
        // Sum of the available bytes of each distinct tenant in the request, added once per
        // tenant, and compared against physical space at the end.
        long logicalAvailableBytes = 0L;

        RPC.UserCredentials delegationCredentials = context.getDelegationCredentials();
        SystemState s = SystemStateProvider.getCurrentSystemState();

        // Per-tenant caches, so the tenant, user and group quota query runs once per tenant even
        // when many volumes of one tenant are requested.
        Map<ByteString, List<ConsumingEntity>> tenantAndGroupEntities = new HashMap<>();
        Map<ByteString, Long> tenantAvailableBytes = new HashMap<>();

        for (int i = 0; i < request.getVolumeUuidCount(); ++i) {
            ByteString volumeUuid = request.getVolumeUuidBytes(i);
            ErrorResponses.checkArgument(!volumeUuid.isEmpty(),
                    "No valid target volume given");
            // Unknown volumes and volumes outside the access filter are skipped silently, so the
            // response can hold fewer records than requested uuids.
            AbstractVolume volume = s.getVolume(volumeUuid.toStringUtf8());
            if (volume == null) {
                continue;
            }
            if (!filter.matches(volume)) {
                continue;
            }
            ByteString tenantId = volume.getTenantIdBytes();
            List<ConsumingEntity> tenantAndGroupsEntities = tenantAndGroupEntities.get(tenantId);
            long tenantAvailBytes;
            // This branch runs the first time a tenant appears in the request and fills both
            // caches for that tenant.
            if (tenantAndGroupsEntities == null) {
                tenantAndGroupsEntities = new ArrayList<>();

                final ConsumingEntity tenantEntity = ConsumingEntity.newBuilder()
                        .setType(ConsumingEntity.Type.TENANT)
                        .setIdentifierBytes(tenantId)
                        .build();
                tenantAndGroupsEntities.add(tenantEntity);

                // With delegation credentials, the user's and each group's quotas within this
                // tenant are also queried, so the tightest of them limits the free space.
                if (delegationCredentials != null) {
                    tenantAndGroupsEntities.add(ConsumingEntity.newBuilder()
                            .setType(ConsumingEntity.Type.USER)
                            .setIdentifierBytes(
                                    delegationCredentials.getUsernameBytes())
                            .setTenantIdBytes(tenantId)
                            .build());
                    for (ByteString group : delegationCredentials.getGroupsList()
                            .asByteStringList()) {
                        tenantAndGroupsEntities.add(ConsumingEntity.newBuilder()
                                .setType(ConsumingEntity.Type.GROUP)
                                .setIdentifierBytes(group)
                                .setTenantIdBytes(tenantId)
                                .build());
                    }
                }

                Collection<QuotaResourceUsage> tenantAndGroups =
                        quotaService.getResourceUsage(tenantAndGroupsEntities,
                                logicalDiskSpaceUnits, null);

                // The minimum of limit minus usage is taken over all returned quotas. Tenant 100
                // GB limit with 40 used and group 50 GB with 45 used gives 5 GB; if no quota is
                // returned, the value stays at MAX and falls back to physical free bytes.
                tenantAvailBytes = Long.MAX_VALUE;
                tenantAvailableBytes.put(tenantId, 0L);

                for (QuotaResourceUsage usage : tenantAndGroups) {
                    long available = usage.getLimit().getValue()
                            - usage.getCurrentUsage().getValue();
                    tenantAvailBytes = Math.min(tenantAvailBytes, available);
                }

                if (tenantAvailBytes == Long.MAX_VALUE) {
                    tenantAvailBytes = physicalAvailableBytes;
                }
                logicalAvailableBytes += tenantAvailBytes;

                tenantAvailableBytes.put(tenantId, tenantAvailBytes);
                tenantAndGroupEntities.put(tenantId, tenantAndGroupsEntities);
            }
            assert tenantAndGroupEntities.get(tenantId) == tenantAndGroupsEntities;
            assert tenantAvailableBytes.containsKey(tenantId);

            long logicalUsedBytes = -1;

            // Each volume starts from its tenant's cached value, so volumes of the same tenant
            // share the tenant-level limit.
            tenantAvailBytes = tenantAvailableBytes.get(tenantId);
            // The cached list is copied before the volume entity is added, so later volumes of the
            // tenant do not inherit this volume's entity.
            List<ConsumingEntity> allEntities = new ArrayList<>(tenantAndGroupsEntities);
            allEntities.add(ConsumingEntity.newBuilder()
                    .setType(ConsumingEntity.Type.VOLUME)
                    .setIdentifierBytes(volumeUuid)
                    .setTenantIdBytes(volume.getTenantIdBytes())
                    .build());
            Collection<QuotaResourceUsage> allUsage =
                    quotaService.getResourceUsage(allEntities,
                            logicalDiskSpaceUnits, null);

            // The volume's own usage entry gives its used bytes, and every entry, volume quota
            // included, can lower the available bytes further.
            for (QuotaResourceUsage u : allUsage) {
                ConsumingEntity ce = u.getConsumingEntity();
                switch (ce.getType()) {
                    case VOLUME:
                        logicalUsedBytes = u.getCurrentUsage().getValue();
                        break;
                }
                long fsRemaining = u.getLimit().getValue() - u.getCurrentUsage().getValue();
                tenantAvailBytes = (tenantAvailBytes > fsRemaining) ?
                                   fsRemaining : tenantAvailBytes;
            }
            // Without a volume usage entry, logicalUsedBytes stays -1, and the volume's allocated
            // bytes are used instead.
            long totalBytes = (logicalUsedBytes < 0)
                              ? volume.getAllocatedBytes()
                              : logicalUsedBytes;
            long totalNodes = volume.getTotalEntryCount();

            // Usage above a limit makes the difference negative, so it is clamped to 0 free bytes.
            tenantAvailBytes = Math.max(tenantAvailBytes, 0);
            // With 4096-byte blocks, 8,192,000 free and 4,096,000 used bytes give 2000 free blocks
            // and 3000 total blocks; integer division drops any remainder.
            response.addStatRecord(StatVolumeResponse.StatRecord.newBuilder()
                    .setBsize(blockSize)
                    .setBavail(tenantAvailBytes / blockSize)
                    // The sum can overflow at the limits of long.
                    .setBlocks((tenantAvailBytes + totalBytes) / blockSize)
                    .setFsidBytes(volumeUuid)
                    .setNamemax(1024) // fixed maximum name length
                    .setInodes(totalNodes)
            );
        }

        // The tenant sum is reported only when positive and below physical free space. A 5 GB sum
        // with 20 GB physical reports 5 GB, while a 30 GB or 0 sum reports 20 GB.
        response.setLogicalAvailableBytes(
                (logicalAvailableBytes > 0 && logicalAvailableBytes < physicalAvailableBytes) ?
                logicalAvailableBytes : physicalAvailableBytes);

        context.sendResponse(response.build(), null);
    }

    /**
     * Converts a database record into the RegisteredVolume wire form and adds dynamic info, the
     * last access time and the high-load flag. Optional fields are copied only when present, so
     * absent ones stay unset in the result.
     */
    final RegisteredVolume toRegisteredVolume(DIRDATAMODEL.FilesystemVolume v) {
        RegisteredVolume.Builder builder = RegisteredVolume.newBuilder()
                .setUuidBytes(v.getUuidBytes())
                .setNameBytes(v.getNameBytes())
                .addAllReplicaDeviceIds(replicaDeviceIdList(v))
                .setReplicaSetVersion(v.getReplicaSetVersion())
                .setDynamicInfo(dynamicInfos.getVolumeDynamicInfo(v.getUuidBytes()))
                .setDeleted(v.getDeleted())
                .setTenantDomainBytes(v.getTenantIdBytes())
                .setLastFinishedScrubMs(v.getLastFinishedScrubMs())
                .setLastSuccessfulScrubMs(v.getLastSuccessfulScrubMs())
                .setExclusiveVolumeBucket(v.getS3Metadata().getExclusiveVolumeBucket())
                .setTenantDefault(v.getS3Metadata().getTenantDefault())
                .setLastAccessTimestampS(dynamicInfos.getLastAccessTimestamp(v.getUuidBytes()));
        if (v.hasCreationTimestampMs()) {
            builder.setCreationTimestampMs(v.getCreationTimestampMs());
        }
        for (S3Metadata.Bucket bucket : v.getS3Metadata().getBucketsList()) {
            builder.addBucketNameBytes(bucket.getNameBytes());
        }
        if (v.hasPreferredPrimaryReplica()) {
            builder.setPreferredPrimaryReplicaId(v.getPreferredPrimaryReplica().getDeviceId());
        }
        // When an external storage location uuid is present, only it is copied; otherwise the
        // registry targets are copied, so the output never carries both.
        if (v.hasAsyncReplicationSource()) {
            DIRVOLUMES.AsyncReplicationSource.Builder replSource =
                    DIRVOLUMES.AsyncReplicationSource.newBuilder()
                    .setRemoteVolumeUuidBytes(v.getAsyncReplicationSource()
                            .getRemoteVolumeUuidBytes());
            if (v.getAsyncReplicationSource().hasExternalStorageLocationUuid()) {
                replSource.setExternalStorageLocationUuidBytes(
                        v.getAsyncReplicationSource()
                                .getExternalStorageLocationUuidBytes());
            } else {
                replSource.addAllRemoteRegistryTarget(
                        v.getAsyncReplicationSource().getRemoteRegistryTargetList());
            }
            builder.setAsyncReplicationSource(replSource);
        }
        if (v.hasErasureRequestTimestampMs()) {
            builder.setErasureRequestTimestampMs(v.getErasureRequestTimestampMs());
        }
        // The high-load flag comes from the label manager at build time, not from the stored
        // record.
        builder.setHighLoadVolume(highLoadTracker.isHighLoad(v.getUuid()));
        return builder.build();
    }

    /**
     * Returns the cached Subnet or parses it. A parse failure is logged, with its cause when one
     * exists, and answered with null. computeIfAbsent stores nothing when parsing throws, so a
     * failing string is parsed again on each call.
     */
    private Subnet parseNetworkRestriction(String restriction, String targetUuid) {
        try {
            return restrictionCache.computeIfAbsent(restriction, networkRestrictionParser);
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Could not parse network "
                            + "restriction '%s' for volume %s: %s",
                    restriction, targetUuid, (e.getCause() != null) ? e.getCause() : e);
        }
        return null;
    }

    @Override
    @SneakyThrows
    public void resetTombstones(ResetTombstonesRequest request,
                                RpcContext context) {
        // Requires VOLUMES_RESET_TOMBSTONES without a tenant argument.
        AuthorizedPrincipal principal = accessControl.authorize(context);
        principal.checkPermission(Permission.VOLUMES_RESET_TOMBSTONES);
        try (DatabaseTransaction tx = volumeStore.beginTransaction()) {
            // Every volume record is visited inside one database transaction and committed once,
            // so the callback's changes land together.
            volumeStore.visitVolumes(new ResetTombstonesCallback(this, request, tx));
            tx.commit();
        }
        context.sendResponse(ResetTombstonesResponse.getDefaultInstance(), null);
    }

    @Override
    public void updateAsyncReplicationState(UpdateAsyncReplicationStateRequest request, RpcContext context) {
        context.sendResponse(UpdateAsyncReplicationStateResponse.getDefaultInstance(), null);
    }

    /**
     * Resolution order: a non-blank explicit id, then a single tenant-admin id, then a single
     * tenant-member id, then the only tenant in the system. An admin of two tenants who is a
     * member of one gets that member tenant, and anything else throws AccessDeniedException.
     */
    private ByteString resolveTenantId(AuthorizedPrincipal principal, ByteString target) throws AccessDeniedException {
        if (!ByteStrings.isBlank(target)) {
            return target;
        }
        if (principal.getTenantAdminIds() != null && principal.getTenantAdminIds().size() == 1) {
            ByteString candidate = principal.getTenantAdminIds().get(0);
            if (ByteStrings.isBlank(candidate)) {
                throw new AccessDeniedException("no valid tenant admin " + principal);
            }
            return candidate;
        } else if (principal.getTenantMemberIds() != null && principal.getTenantMemberIds().size() == 1) {
            ByteString candidate = principal.getTenantMemberIds().get(0);
            if (ByteStrings.isBlank(candidate)) {
                throw new AccessDeniedException("no valid tenant member " + principal);
            }
            return candidate;
        } else {
            Collection<TENANTDATAMODEL.TenantDomainConfiguration> tenants = tenantConfigs.getAllTenants();
            if (tenants.size() == 1) {
                return tenants.iterator().next().getTenantIdBytes();
            }
            throw new AccessDeniedException("No tenant given, and " + tenants.size() + " tenants");
        }
    }

    /**
     * Keeps replica order and duplicate device ids, unlike getReplicaDeviceIds, which returns a
     * set.
     */
    private static Collection<Long> replicaDeviceIdList(DIRDATAMODEL.FilesystemVolume v) {
        List<Long> ids = new ArrayList<>(v.getReplicaCount());
        for (DIRDATAMODEL.FilesystemVolumeReplica replica : v.getReplicaList()) {
            ids.add(replica.getDeviceId());
        }
        return ids;
    }

    @Override
    public void streamVolumeInfo(
            DIRVOLUMES.StreamVolumeInfoRequest request, RpcContext context) {
        // Only services may open a volume info stream; the streamer then takes over the context
        // under the request's stream id.
        ServiceAccessControl.allowOnlyServices(context);
        volumeInfoStreamer.stream(request.getStreamId(), context);
    }

    @Override
    public void streamVolumeMappings(
            DIRVOLUMES.StreamVolumeMappingsRequest request, RpcContext context) {
        mappingStreamer.stream(request.getStreamId(), context);
    }

    @Override
    public void terminateStreamVolumeMappings(
            DIRVOLUMES.TerminateStreamVolumeMappingsRequest request, RpcContext context) {
        // Stops the mapping stream with this id and answers at once with an empty response.
        mappingStreamer.terminate(request.getStreamId());
        context.sendResponse(DIRVOLUMES.TerminateStreamVolumeMappingsResponse.getDefaultInstance(), null);
    }

    /**
     * Each call returns a new listener bound to this service.
     */
    public StreamListener createMappingListener() {
        return new VolumeStreamListener(this);
    }


}
