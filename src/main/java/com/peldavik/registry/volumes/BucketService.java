/*
 * Serves bucket requests by reading and changing the S3 bucket lists held on volumes. Each change
 * runs inside a CacheTransaction view in the same order: find the volume, authorize the user
 * against its tenant, change the VolumeUpdate, record an audit event where one is written, and
 * commit. The response goes out only after the try block, so after the commit. listBucket and
 * resolveBucket read the current system state with no transaction. Name checks scan every
 * non-deleted volume, so a name counts as taken in any tenant's volume.
 */
package com.peldavik.registry.volumes;

import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.common.authorization.Permission;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRBUCKETS;
import com.peldavik.proto.DIRBUCKETSServiceSkeleton;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.SystemStateProvider;
import com.peldavik.systemstate.VolumeUpdate;

import lombok.SneakyThrows;

/**
 * The registry's DIRBUCKETS service: the S3 buckets kept in the S3 metadata of the volumes. A
 * bucket is made either in its tenant's default volume, beside the tenant's other shared buckets, or
 * alone in a volume of its own (an exclusive volume bucket, a new volume or a published one).
 * Bucket names are unique across tenants.
 */
public class BucketService extends DIRBUCKETSServiceSkeleton {

    /**
     * Authenticates each request; its principal supplies the tenant id and permissions used in the
     * checks below.
     */
    private final AccessControl accessControl;
    /**
     * Used here only by createBucketVolume, to build a whole new volume for one bucket.
     */
    private final VolumeCreator volumeCreator;

    public BucketService(AccessControl accessControl, VolumeCreator volumeCreator) {
        this.accessControl = accessControl;
        this.volumeCreator = volumeCreator;
    }

    /** The live volume holding the bucket, null if no volume does. */
    private static AbstractVolume findBucketVolume(SystemState state, ByteString bucketName) {
        // Linear scan over all volumes. If several live volumes held the name, the first in
        // iteration order would be returned.
        for (AbstractVolume volume : state.getVolumes()) {
            // Deleted volumes are skipped, so a bucket on a deleted volume neither blocks a new
            // bucket of that name nor resolves.
            if (!volume.getProto().getDeleted() && volume.getBucket(bucketName) != null) {
                return volume;
            }
        }
        return null;
    }

    private static AbstractVolume findBucketVolumeOrThrow(SystemState state, ByteString bucketName) {
        AbstractVolume volume = findBucketVolume(state, bucketName);
        // Throws a not-found error when the scan returned null, so callers get a non-null volume.
        ErrorResponses.checkFound(volume, "Bucket %s does not exist", bucketName.toStringUtf8());
        return volume;
    }

    /**
     * Lets the checked ErrorResponseException below be thrown without a throws clause.
     */
    @SneakyThrows
    private static void checkBucketNameFree(SystemState state, String bucketName) {
        // An empty name is rejected as a bad argument before any lookup, so it is never reported
        // as existing.
        ErrorResponses.checkArgument(!bucketName.isEmpty(), "Missing bucket name");
        if (findBucketVolume(state, ByteString.copyFromUtf8(bucketName)) != null) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_EXISTS_ALREADY,
                    "Bucket %s exists already", bucketName);
        }
    }

    /** The user of the request, who must be allowed to change the volumes of the bucket's tenant. */
    private AuthorizedPrincipal authorizeFor(RpcContext ctx, AbstractVolume volume) {
        AuthorizedPrincipal principal = accessControl.authorize(ctx);
        // Access is granted either to a user of the volume's own tenant or to one holding
        // VOLUME_CREATE for that tenant. For example, a user of tenant T may change T's buckets
        // with no extra permission.
        ErrorResponses.checkAccess(principal.getTenantId().equals(volume.getTenantIdBytes())
                        || principal.hasPermission(Permission.VOLUME_CREATE, volume.getTenantIdBytes()),
                "User %s may not change the buckets of tenant %s", principal, volume.getTenantId());
        return principal;
    }

    @Override
    @SneakyThrows
    public void createBucket(DIRBUCKETS.CreateBucketRequest request, RpcContext ctx) {
        // Authorization comes first here because no volume is known yet; the bucket goes into the
        // caller's own tenant.
        AuthorizedPrincipal principal = accessControl.authorize(ctx);
        String volumeUuid;
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            // The uniqueness check and the insert use the same transaction view.
            checkBucketNameFree(tx, request.getBucketName());
            AbstractVolume defaultVolume = null;
            // The loop does not break, so if more than one live default volume matched, the last
            // one in iteration order is used.
            for (AbstractVolume volume : tx.getVolumes()) {
                if (!volume.getProto().getDeleted() && volume.isTenantDefault()
                        && volume.getTenantIdBytes().equals(principal.getTenantId())) {
                    defaultVolume = volume;
                }
            }
            // A tenant with no live default volume cannot create shared buckets; the call fails
            // before any change.
            ErrorResponses.checkFound(defaultVolume, "Tenant %s has no default volume for buckets",
                    principal.getTenantId().toStringUtf8());
            // Kept outside the transaction for the log line and the response after the try block
            // closes.
            volumeUuid = defaultVolume.getUuid();
            VolumeUpdate update = tx.getVolumeUpdate(volumeUuid);
            update.addS3Bucket(request.getBucketNameBytes());
            tx.recordAuditEvent(principal.getUserNameBytes(), "Created bucket '" + request.getBucketName() + "'.",
                    DIRDATAMODEL.AuditEvent.SubjectType.VOLUME, volumeUuid, null);
            tx.commit();
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "Created bucket %s in volume %s", request.getBucketName(), volumeUuid);
        // The response names the default volume the bucket was placed in.
        ctx.sendResponse(DIRBUCKETS.CreateBucketResponse.newBuilder().setVolumeUuid(volumeUuid).build(), null);
    }

    @Override
    @SneakyThrows
    public void createBucketVolume(DIRBUCKETS.CreateBucketVolumeRequest request, RpcContext ctx) {
        AuthorizedPrincipal principal = accessControl.authorize(ctx);
        // Stricter than createBucket: creating a whole volume needs VOLUME_CREATE for the caller's
        // own tenant.
        principal.checkPermission(Permission.VOLUME_CREATE, principal.getTenantId());
        AbstractVolume volume;
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            checkBucketNameFree(tx, request.getBucketName());
            // The volume is named after the bucket, and its S3 metadata is created already marked
            // as an exclusive volume bucket with that single bucket in it.
            volume = volumeCreator.createVolume(tx, principal.getTenantId(), request.getBucketName(), null, null,
                    null, ctx.getClientIdentity().getClientAddress().getAddress(), principal.getUserNameBytes(),
                    DIRDATAMODEL.S3Metadata.newBuilder()
                            .setExclusiveVolumeBucket(true)
                            .addBuckets(DIRDATAMODEL.S3Metadata.Bucket.newBuilder()
                                    .setNameBytes(request.getBucketNameBytes()))
                            .build(),
                    0);
            tx.commit();
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "Created volume %s for bucket %s", volume.getUuid(), request.getBucketName());
        // Unlike createBucket, the reply also lists the replica device ids of the new volume.
        ctx.sendResponse(DIRBUCKETS.CreateBucketVolumeResponse.newBuilder()
                .setVolumeUuid(volume.getUuid())
                .addAllReplicaSet(volume.getReplicaDeviceIds())
                .build(), null);
    }

    @Override
    @SneakyThrows
    public void deleteBucket(DIRBUCKETS.DeleteBucketRequest request, RpcContext ctx) {
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            // The lookup comes before authorization, so an unknown bucket is reported as not found
            // whoever the caller is.
            AbstractVolume volume = findBucketVolumeOrThrow(tx, request.getBucketNameBytes());
            AuthorizedPrincipal principal = authorizeFor(ctx, volume);
            VolumeUpdate update = tx.getVolumeUpdate(volume.getUuid());
            update.removeS3Bucket(request.getBucketNameBytes());
            tx.recordAuditEvent(principal.getUserNameBytes(), "Deleted bucket '" + request.getBucketName() + "'.",
                    DIRDATAMODEL.AuditEvent.SubjectType.VOLUME, volume.getUuid(), null);
            tx.commit();
        }
        ctx.sendResponse(DIRBUCKETS.DeleteBucketResponse.getDefaultInstance(), null);
    }

    /** The buckets of the user's tenant. */
    @Override
    public void listBucket(DIRBUCKETS.ListBucketRequest request, RpcContext ctx) {
        AuthorizedPrincipal principal = accessControl.authorize(ctx);
        DIRBUCKETS.ListBucketResponse.Builder response = DIRBUCKETS.ListBucketResponse.newBuilder();
        // Reads the current state with no transaction, so the listing is a point-in-time view that
        // is not locked against concurrent changes.
        for (AbstractVolume volume : SystemStateProvider.getCurrentSystemState().getVolumes()) {
            // Deleted volumes and other tenants' volumes are left out, so only the caller's own
            // tenant's buckets are listed.
            if (volume.getProto().getDeleted() || !volume.getTenantIdBytes().equals(principal.getTenantId())) {
                continue;
            }
            // Exclusive and shared buckets are listed alike; the exclusive flag is taken from the
            // volume, not the bucket.
            for (DIRDATAMODEL.S3Metadata.Bucket bucket : (Iterable<DIRDATAMODEL.S3Metadata.Bucket>) volume.getBuckets()) {
                response.addBuckets(DIRBUCKETS.Bucket.newBuilder()
                        .setBucketNameBytes(bucket.getNameBytes())
                        .setVolumeUuid(volume.getUuid())
                        .setExclusiveVolumeBucket(volume.isExclusiveVolumeBucket())
                        .setBucketVersioning(DIRBUCKETS.BucketVersioning.forNumber(bucket.getBucketVersioning().getNumber()))
                        .setObjectLockConfiguration(toObjectLockConfiguration(bucket)));
            }
        }
        ctx.sendResponse(response.build(), null);
    }

    /** The volume becomes the exclusive volume of a bucket of the given name. */
    @Override
    @SneakyThrows
    public void publishVolume(DIRBUCKETS.PublishVolumeRequest request, RpcContext ctx) {
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            VolumeUpdate volume = tx.getVolumeUpdate(request.getVolumeUuid());
            // A missing or deleted volume both yield the same not-found error.
            ErrorResponses.checkFound(volume == null || volume.isDeleted() ? null : volume,
                    "Volume %s not found", request.getVolumeUuid());
            // Authorization precedes the name check, so a user without rights learns nothing about
            // whether the name is taken.
            AuthorizedPrincipal principal = authorizeFor(ctx, volume);
            checkBucketNameFree(tx, request.getBucketName());
            // Only an empty volume that is not its tenant's default may be published, so a
            // published volume holds exactly this one bucket.
            ErrorResponses.checkArgument(volume.getBuckets().isEmpty() && !volume.isTenantDefault(),
                    "Volume %s holds buckets already", request.getVolumeUuid());
            volume.setExclusiveBucket(request.getBucketNameBytes());
            tx.recordAuditEvent(principal.getUserNameBytes(), "Published volume as bucket '" + request.getBucketName() + "'.",
                    DIRDATAMODEL.AuditEvent.SubjectType.VOLUME, volume.getUuid(), null);
            tx.commit();
        }
        ctx.sendResponse(DIRBUCKETS.PublishVolumeResponse.getDefaultInstance(), null);
    }

    @Override
    @SneakyThrows
    public void unpublishVolume(DIRBUCKETS.UnpublishVolumeRequest request, RpcContext ctx) {
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            VolumeUpdate volume = tx.getVolumeUpdate(request.getVolumeUuid());
            ErrorResponses.checkFound(volume == null || volume.isDeleted() ? null : volume,
                    "Volume %s not found", request.getVolumeUuid());
            AuthorizedPrincipal principal = authorizeFor(ctx, volume);
            // Unlike publishVolume, no bucket or default checks are made, so the call is accepted
            // for any live volume the user may change.
            volume.drainBucketNames();
            tx.recordAuditEvent(principal.getUserNameBytes(), "Unpublished volume.",
                    DIRDATAMODEL.AuditEvent.SubjectType.VOLUME, volume.getUuid(), null);
            tx.commit();
        }
        ctx.sendResponse(DIRBUCKETS.UnpublishVolumeResponse.getDefaultInstance(), null);
    }

    /**
     * The volume becomes the default volume of its tenant: the one its shared buckets are made in. The
     * tenant's former default volume keeps its buckets but is no longer the default.
     */
    @Override
    @SneakyThrows
    public void setUserDefaultVolume(DIRBUCKETS.SetUserDefaultVolumeRequest request, RpcContext ctx) {
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            VolumeUpdate volume = tx.getVolumeUpdate(request.getVolumeUuid());
            ErrorResponses.checkFound(volume == null || volume.isDeleted() ? null : volume,
                    "Volume %s not found", request.getVolumeUuid());
            AuthorizedPrincipal principal = authorizeFor(ctx, volume);
            // A volume that belongs to a bucket cannot become the tenant default, which keeps
            // exclusive and shared buckets on separate volumes.
            ErrorResponses.checkArgument(!volume.isExclusiveVolumeBucket(),
                    "Volume %s is the volume of a bucket", request.getVolumeUuid());
            // Clears every other live default of the same tenant. For example, with A as default,
            // making B default clears A and marks B; naming A again clears nothing, since A is
            // excluded by uuid.
            for (AbstractVolume other : tx.getVolumes()) {
                if (!other.getProto().getDeleted() && other.isTenantDefault()
                        && other.getTenantIdBytes().equals(volume.getTenantIdBytes())
                        && !other.getUuid().equals(volume.getUuid())) {
                    tx.getVolumeUpdate(other.getUuid()).clearTenantDefault();
                }
            }
            // Marked after the others are cleared and within the same commit, so the tenant is not
            // left with two defaults once committed.
            volume.markTenantDefault();
            tx.commit();
        }
        ctx.sendResponse(DIRBUCKETS.SetUserDefaultVolumeResponse.getDefaultInstance(), null);
    }

    @Override
    @SneakyThrows
    public void resolveBucket(DIRBUCKETS.ResolveBucketRequest request, RpcContext ctx) {
        // Read from the current state with no transaction and no authorization check, unlike the
        // changing calls.
        AbstractVolume volume = findBucketVolumeOrThrow(SystemStateProvider.getCurrentSystemState(),
                request.getBucketNameBytes());
        // Not null, since findBucketVolume chose this volume because getBucket returned a bucket.
        DIRDATAMODEL.S3Metadata.Bucket bucket = volume.getBucket(request.getBucketNameBytes());
        DIRBUCKETS.ResolveBucketResponse.Builder response = DIRBUCKETS.ResolveBucketResponse.newBuilder()
                .setVolumeUuid(volume.getUuid())
                .setExclusiveVolumeBucket(volume.isExclusiveVolumeBucket())
                .setBucketVersioning(DIRBUCKETS.BucketVersioning.forNumber(bucket.getBucketVersioning().getNumber()))
                .setObjectLockConfiguration(toObjectLockConfiguration(bucket));
        if (bucket.hasCorsConfiguration()) {
            // The stored CORS message is converted to the service type by serializing and
            // reparsing, so both messages must share a wire format; parseFrom's checked exception
            // passes through via SneakyThrows.
            response.setCorsConfiguration(DIRBUCKETS.CORSConfiguration.parseFrom(
                    bucket.getCorsConfiguration().toByteString()));
        }
        ctx.sendResponse(response.build(), null);
    }

    private static DIRBUCKETS.ObjectLockConfiguration toObjectLockConfiguration(DIRDATAMODEL.S3Metadata.Bucket bucket) {
        // Object lock counts as enabled when a default mode is present; days and years are copied
        // as stored.
        return DIRBUCKETS.ObjectLockConfiguration.newBuilder()
                .setEnabled(bucket.hasObjectLockDefaultMode())
                .setDefaultRetentionDays(bucket.getObjectLockDefaultRetentionDays())
                .setDefaultRetentionYears(bucket.getObjectLockDefaultRetentionYears())
                .setMode(bucket.getObjectLockDefaultMode())
                .build();
    }

    /** Runs the change on the volume of the bucket, for a user allowed to change it. */
    @SneakyThrows
    private void updateBucket(RpcContext ctx, ByteString bucketName, java.util.function.Consumer<VolumeUpdate> change) {
        try (CacheTransaction tx = SystemStateProvider.getSystemStateView()) {
            AbstractVolume volume = findBucketVolumeOrThrow(tx, bucketName);
            // Throws before the change is applied when the user may not change this tenant's
            // buckets.
            AuthorizedPrincipal principal = authorizeFor(ctx, volume);
            VolumeUpdate update = tx.getVolumeUpdate(volume.getUuid());
            // The change is applied to the transaction's VolumeUpdate and becomes visible only if
            // the commit succeeds.
            change.accept(update);
            tx.commit();
        }
    }

    @Override
    @SneakyThrows
    public void updateBucketCorsConfiguration(DIRBUCKETS.UpdateBucketCorsConfigurationRequest request, RpcContext ctx) {
        // Converted before the transaction, so a malformed configuration fails before any lookup
        // or authorization.
        DIRDATAMODEL.CORSConfiguration cors = DIRDATAMODEL.CORSConfiguration.parseFrom(
                request.getCorsConfiguration().toByteString());
        updateBucket(ctx, request.getBucketNameBytes(), volume -> volume.setBucketCors(request.getBucketNameBytes(), cors));
        ctx.sendResponse(DIRBUCKETS.UpdateBucketCorsConfigurationResponse.getDefaultInstance(), null);
    }

    @Override
    public void deleteBucketCorsConfiguration(DIRBUCKETS.DeleteBucketCorsConfigurationRequest request, RpcContext ctx) {
        updateBucket(ctx, request.getBucketNameBytes(), volume -> volume.clearBucketCors(request.getBucketNameBytes()));
        ctx.sendResponse(DIRBUCKETS.DeleteBucketCorsConfigurationResponse.getDefaultInstance(), null);
    }

    @Override
    public void updateBucketVersioning(DIRBUCKETS.UpdateBucketVersioningRequest request, RpcContext ctx) {
        // Versioning is mapped by enum number, the reverse of the mapping in listBucket and
        // resolveBucket.
        updateBucket(ctx, request.getBucketNameBytes(), volume -> volume.updateBucketVersioning(request.getBucketNameBytes(),
                DIRDATAMODEL.S3Metadata.BucketVersioning.forNumber(request.getBucketVersioning().getNumber())));
        ctx.sendResponse(DIRBUCKETS.UpdateBucketVersioningResponse.getDefaultInstance(), null);
    }

    @Override
    public void updateBucketObjectLockConfiguration(DIRBUCKETS.UpdateBucketObjectLockConfigurationRequest request,
                                                    RpcContext ctx) {
        DIRBUCKETS.ObjectLockConfiguration lock = request.getObjectLockConfiguration();
        // Retention days and years are narrowed with int casts before being stored.
        updateBucket(ctx, request.getBucketNameBytes(), volume -> volume.setBucketObjectLock(request.getBucketNameBytes(),
                (int) lock.getDefaultRetentionDays(), (int) lock.getDefaultRetentionYears(), lock.getMode()));
        ctx.sendResponse(DIRBUCKETS.UpdateBucketObjectLockConfigurationResponse.getDefaultInstance(), null);
    }
}
