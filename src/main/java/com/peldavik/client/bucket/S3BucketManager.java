package com.peldavik.client.bucket;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.net.InetAddresses;
import com.google.protobuf.ByteString;
import com.peldavik.client.ClientContext;
import com.peldavik.client.EntityNotFoundException;
import com.peldavik.common.authorization.Principals;
import com.peldavik.common.lookup.EventDispatcher;
import com.peldavik.common.config.SystemConfigListener;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.DIRBUCKETS;
import com.peldavik.proto.DIRBUCKETSServiceClient;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;
import com.peldavik.proto.TENANT;
import com.peldavik.proto.TENANTServiceClient;

import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.Iterator;
import java.util.List;

/**
 * Provides means to create, delete and list buckets.
 */
public class S3BucketManager implements SystemConfigListener {

    /**
     * Metric for bucket operation latencies.
     */
    static final LatencyHistogramMetric latencyMetric = new LatencyHistogramMetric("/s3/bucket/management/latency", "Total latency of" +
            " bucket operations", LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    /**
     * The name of the default volume.
     */
    public static final String defaultVolumeName = "S3 Buckets";

    // Uses these roles / credentials if the tenant does not exist and needs to be created.
    private static final RPC.UserCredentials.Builder serviceCredentials = RPC.UserCredentials.newBuilder()
            .setUsername("S3ServiceDynamicTenantCreation")
            .setRole("SUPER_USER");

    private static final String unnamedTenantPrefix = "Unnamed S3 tenant ";

    /**
     * Shared base for the publish entries. Each use copies it via toBuilder and adds a principal,
     * and the group entries also set flags.
     */
    private static final GlobalTypes.AccessControlList.AccessControlEntry allowEntry = GlobalTypes.AccessControlList.AccessControlEntry.newBuilder()
            .setType(GlobalTypes.AccessControlList.AceType.ALLOW)
            .setPermissions(459263).build();

    /**
     * ACL set on published volumes.
     */
    private static final GlobalTypes.AccessControlList publishAcl = GlobalTypes.AccessControlList.newBuilder()
            .addEntries(allowEntry.toBuilder().setPrincipalBytes(Principals.SERVICE_USER_PRINCIPAL))
            .addEntries(allowEntry.toBuilder().setFlags(64).setPrincipalBytes(
                    Principals.SERVICE_GROUP_PRINCIPAL))
            .addEntries(allowEntry.toBuilder().setFlags(64).setPrincipalBytes(
                    Principals.PROXY_GROUP_PRINCIPAL))
            .build();

    private final TENANTServiceClient tenantClient;
    private final DIRBUCKETSServiceClient bucketClient;
    /**
     * Used to create volumes and to set their ACLs.
     */
    private final EventDispatcher volumeManager;
    /**
     * Used to create the root directories of buckets on shared volumes.
     */
    private final ClientContext clientContext;

    /**
     * Caches already retrieved buckets.
     */
    private final BucketClientCache bucketRegistry;
    private boolean exclusiveVolumeBuckets;

    public S3BucketManager(DIRBUCKETSServiceClient client, EventDispatcher volumeManager) {
        // This constructor passes a null context and null tenant client, so
        // createSharedVolumeBucket and ensureTenant fail with a NullPointerException on an
        // instance built this way.
        this(null, null, client, volumeManager, false);
    }

    public S3BucketManager(ClientContext clientContext, TENANTServiceClient tenantClient, DIRBUCKETSServiceClient bucketClient,
            EventDispatcher volumeManager, boolean exclusiveVolumeBuckets) {

        this(clientContext, tenantClient, bucketClient, volumeManager, new BucketClientCache(clientContext, bucketClient),
                exclusiveVolumeBuckets);
    }

    public S3BucketManager(ClientContext clientContext, TENANTServiceClient tenantClient, DIRBUCKETSServiceClient bucketClient,
            EventDispatcher volumeManager, BucketClientCache bucketRegistry, boolean exclusiveVolumeBuckets) {
        this.clientContext = clientContext;
        this.tenantClient = tenantClient;
        this.bucketClient = bucketClient;
        this.volumeManager = volumeManager;

        this.bucketRegistry = bucketRegistry;
        this.exclusiveVolumeBuckets = exclusiveVolumeBuckets;
    }

    /**
     * Obtain a BucketClient for the given bucketName.
     *
     * @param credentials used to access the bucket.
     * @param bucketName  must point to an existing bucket.
     * @return a client for the bucket.
     */
    public BucketClient openBucket(RPC.UserCredentials credentials, final String bucketName) throws IOException {
        BucketClient attributes = bucketRegistry.lookupBucket(bucketName);

        return attributes.getOrCreateBucket(credentials);
    }

    /**
     * Publishes the volume with <code>volumeUuid</code> as the bucket <code>bucketName</code> and sets the publish ACL on
     * the volume.
     *
     * @param volumeUuid uuid of the volume that should be published. Neither null nor empty.
     * @param bucketName name of the <b>bucket</b> under which the volume should be published.
     * @throws IllegalArgumentException if the provided bucket name is invalid.
     * @throws BucketAlreadyExistsException if there already is a bucket with the provided name.
     * @throws EntityNotFoundException if no such volume exists
     */
    @SneakyThrows
    public void publishVolume(String volumeUuid, String bucketName) throws AccessDeniedException {
        validateBucketName(bucketName);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid), "No volume specified.");

        MetricTimer timer = latencyMetric.qualifiedTimer(BucketOperation.PUBLISH.toString());
        try {
            // will throw if it already is published.
            bucketClient.publishVolume(DIRBUCKETS.PublishVolumeRequest.newBuilder()
                    .setBucketName(bucketName)
                    .setVolumeUuid(volumeUuid).build());

            // Set the ACL on the published volume without delegation.
            try (RpcControl.Scope ignore = RpcControl.withNoDelegation()) {
                // If publishing succeeds but this call fails, the volume stays published without
                // the publish ACL.
                volumeManager.setVolumeAcl(volumeUuid, publishAcl);
            }
        } catch (PBRPCException pe) {
            switch (pe.getErrorType()) {
            case ENTITY_NOT_FOUND:
            case RPC_TARGET_DOES_NOT_EXIST:
                throw new EntityNotFoundException(volumeUuid);
            case INVALID_ARGUMENTS:
                throw new IllegalArgumentException(pe.getMessage());
            // A name already taken by a bucket comes back as ENTITY_EXISTS_ALREADY and is reported
            // as a bucket conflict, not a volume one.
            case ENTITY_EXISTS_ALREADY:
                throw new BucketAlreadyExistsException(bucketName);
            case ACCESS_DENIED:
                throw new com.peldavik.foundation.AccessDeniedException(pe.getMessage());
            default:
                throw pe;
            }
        } finally {
            timer.stop();
        }
    }

    /**
     * Removes a published volume from the directory server.
     *
     * @param volumeUuid uuid of the volume that should be unpublished. Neither null nor empty.
     * @throws EntityNotFoundException if no such volume exists
     */
    @SneakyThrows
    public void unpublishVolume(String volumeUuid) throws AccessDeniedException {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid), "No volume specified.");

        MetricTimer timer = latencyMetric.qualifiedTimer(BucketOperation.UNPUBLISH.toString());
        try {
            bucketClient.unpublishVolume(DIRBUCKETS.UnpublishVolumeRequest.newBuilder()
                    .setVolumeUuid(volumeUuid)
                    .build());
        } catch (PBRPCException pe) {
            switch (pe.getErrorType()) {
            case ENTITY_NOT_FOUND:
            case RPC_TARGET_DOES_NOT_EXIST:
                throw new EntityNotFoundException(volumeUuid);
            case INVALID_ARGUMENTS:
                throw new IllegalArgumentException(pe.getMessage());
            case ACCESS_DENIED:
                // Unlike the other methods, the server message is dropped here.
                throw new AccessDeniedException();
            default:
                throw pe;
            }
        } finally {
            timer.stop();
        }
    }

    /**
     * Creates a new bucket in the given tenant.
     *
     * @param bucketName  name of the bucket.
     * @param credentials with which the bucket should be created.
     * @return a client for the bucket.
     * @throws IllegalArgumentException if the provided bucket name is invalid.
     * @throws BucketAlreadyExistsException if there already is a bucket with the provided name.
     */
    public BucketClient createBucket(final String bucketName, RPC.UserCredentials credentials, final int replicationFactor) {
        validateBucketName(bucketName);
        Preconditions.checkArgument(credentials != null, "Invalid user credentials.");

        MetricTimer timer = latencyMetric.qualifiedTimer(BucketOperation.CREATE.toString());
        // Delegation covers the whole create path, and the nested scopes opened in the retry
        // branches re-establish it after tenant creation.
        try (RpcControl.Scope delegationScope = RpcControl.withDelegation(credentials)) {

            // The flag can change at any time via onConfigurationChanged, so each call takes the
            // mode current at that moment. The field is not volatile.
            if (exclusiveVolumeBuckets) {
                return createExclusiveVolumeBucket(bucketName, credentials, replicationFactor);
            } else {
                return createSharedVolumeBucket(bucketName, credentials, replicationFactor);
            }
        } finally {
            timer.stop();
        }
    }

    @SneakyThrows
    private BucketClient createExclusiveVolumeBucket(String bucketName, RPC.UserCredentials credentials, int replicationFactor) {
        DIRBUCKETS.CreateBucketVolumeRequest request = DIRBUCKETS.CreateBucketVolumeRequest.newBuilder()
                .setBucketName(bucketName)
                .build();

        DIRBUCKETS.CreateBucketVolumeResponse createResponse;
        try {
            createResponse = bucketClient.createBucketVolume(request);
        } catch (PBRPCException e) {
            switch (e.getErrorType()) {
            case ENTITY_NOT_FOUND:
                // The tenant does not yet exist. Create it and retry.
                ensureTenant(credentials.getTenantDomainBytes());

                // Recreate the delegation credentials, now that the tenant exists.
                try (RpcControl.Scope delegationScope = RpcControl.withDelegation(credentials)) {
                    // Retried under a new delegation scope opened after ensureTenant, so the
                    // request runs with credentials issued once the tenant exists. A second
                    // ENTITY_NOT_FOUND or any other failure here is not translated and propagates
                    // as a raw PBRPCException.
                    createResponse = bucketClient.createBucketVolume(request);
                }
                break;

            case INVALID_ARGUMENTS:
                throw new IllegalArgumentException(e.getMessage());

            case ENTITY_EXISTS_ALREADY:
                throw new BucketAlreadyExistsException(bucketName);

            case ACCESS_DENIED:
                throw new com.peldavik.foundation.AccessDeniedException(e.getMessage());

            case OUT_OF_QUOTA:
                throw new PosixErrorException(RPC.POSIXErrno.POSIX_ERROR_EDQUOT, e.getMessage());

            default:
                throw e;
            }
        }
        String volumeUuid = createResponse.getVolumeUuid();
        // For an exclusive volume, this client configures the new volume: owner, first group,
        // tenant and replica sets from the response. getGroups(0) throws if the credentials carry
        // no group.
        volumeManager.configureVolume(volumeUuid, replicationFactor, credentials.getUsername(), credentials.getGroups(0),
                credentials.getTenantDomain(), null, createResponse.getReplicaSetList());

        BucketClient attributes = bucketRegistry.getOrCreateBucket(
                DIRBUCKETS.Bucket.newBuilder()
                        .setBucketName(bucketName)
                        .setExclusiveVolumeBucket(true)
                        .setVolumeUuid(volumeUuid)
                        .build());
        return attributes.getOrCreateBucket(credentials);
    }

    @SneakyThrows
    private BucketClient createSharedVolumeBucket(String bucketName, RPC.UserCredentials credentials, int replicationFactor) {
        DIRBUCKETS.CreateBucketRequest request = DIRBUCKETS.CreateBucketRequest.newBuilder()
                .setBucketName(bucketName)
                .build();

        String volumeUuid;
        try {
            volumeUuid = bucketClient.createBucket(request).getVolumeUuid();
        } catch (PBRPCException e) {
            switch (e.getErrorType()) {
            case ENTITY_NOT_FOUND:
                // The tenant does not yet exist. Create it and retry.
                ensureTenant(credentials.getTenantDomainBytes());

                // Recreate the delegation credentials, now that the tenant exists.
                try (RpcControl.Scope delegationScope = RpcControl.withDelegation(credentials)) {
                    // With a shared-volume bucket, a missing tenant also means no default volume.
                    // The order matters: the volume is created first, then registered as the
                    // user's default, and only then is the bucket created, because createBucket
                    // resolves the default volume.
                    volumeUuid = volumeManager.createVolume(defaultVolumeName, credentials, replicationFactor);
                    // Set the new volume as the default volume
                    bucketClient.setUserDefaultVolume(
                            DIRBUCKETS.SetUserDefaultVolumeRequest.newBuilder()
                                    .setVolumeUuid(volumeUuid)
                                    .build()
                    );
                    // Now that the default volume exists, create the bucket.
                    bucketClient.createBucket(request);
                }
                break;

            case INVALID_ARGUMENTS:
                throw new IllegalArgumentException(e.getMessage());

            case ENTITY_EXISTS_ALREADY:
                throw new BucketAlreadyExistsException(bucketName);

            case ACCESS_DENIED:
                throw new com.peldavik.foundation.AccessDeniedException(e.getMessage());

            case OUT_OF_QUOTA:
                throw new PosixErrorException(RPC.POSIXErrno.POSIX_ERROR_EDQUOT, e.getMessage());

            default:
                throw e;
            }
        }

        // The shared volume is opened as the requesting user, so the bucket's root directory gets
        // that user's ownership.
        try {
            clientContext.withCredentials(credentials).forVolume(volumeUuid)
                    .createDirectory(bucketName, BucketClientCache.DIR_PERMISSIONS, null);
        } catch (FileAlreadyExistsException ignored) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "The creation of bucket %s uses an already existing root directory.", bucketName);
        }

        BucketClient attributes = bucketRegistry.getOrCreateBucket(
                DIRBUCKETS.Bucket.newBuilder()
                        .setBucketNameBytes(request.getBucketNameBytes())
                        .setExclusiveVolumeBucket(false)
                        .setVolumeUuid(volumeUuid)
                        .build());
        return attributes.getOrCreateBucket(credentials);
    }

    /**
     * @return true if and only if the bucket is empty.
     * @throws IllegalArgumentException if no bucketName is provided.
     * @throws EntityNotFoundException if there is no bucket with the supplied name.
     * @throws com.peldavik.foundation.AccessDeniedException if the bucket's volume does not provide the root directory.
     */
    @SneakyThrows
    public boolean isBucketEmpty(final String bucketName, RPC.UserCredentials credentials, Predicate ignoredPrefixes,
            int expectedBatchSize) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(bucketName), "No bucket name specified.");
        Preconditions.checkArgument(credentials != null, "Invalid user credentials.");

        MetricTimer timer = latencyMetric.qualifiedTimer(BucketOperation.IS_EMPTY.toString());
        try {

            // Verify that the bucket exists and the user has access to it.
            final BucketClient bucket = bucketRegistry.lookupBucket(bucketName);

            // The first listing runs with the caller's credentials. Any visible entry ends the
            // check early with false.
            if (bucket.getOrCreateBucket(credentials).getContext().listDirectory(null,
                    ignoredPrefixes, null, expectedBatchSize, false, false).hasNext()) {
                return false;
            }

            // Check again with the root credentials of the client context.
            return !bucket.getOrCreateBucket(ClientContext.ROOT_CREDENTIALS).getContext().listDirectory(null,
                    ignoredPrefixes, null, expectedBatchSize, false, false).hasNext();
        } catch (PBRPCException pe) {
            if (pe.getErrorType() == RPC.ErrorType.ENTITY_NOT_FOUND) {
                throw new EntityNotFoundException(bucketName);
            } else if (pe.getErrorType() == RPC.ErrorType.INVALID_ARGUMENTS) {
                throw new IllegalArgumentException(pe.getMessage());
            }
            throw pe;
        } catch (NoSuchFileException e) {
            throw new AccessDeniedException(e.getMessage());
        } finally {
            timer.stop();
        }
    }

    /**
     * Removes the bucket from the directory service.
     *
     * @param bucketName  to delete.
     * @param credentials used to authorize removal of the bucket.
     * @return the bucket if it existed.
     * @throws IllegalArgumentException if the request is invalid, or if no bucket name was supplied.
     * @throws EntityNotFoundException if no bucket with that name exists.
     */
    @SneakyThrows
    public BucketClient deleteBucket(String bucketName, RPC.UserCredentials credentials) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(bucketName), "No bucket name specified.");
        Preconditions.checkArgument(credentials != null, "Invalid user credentials.");

        MetricTimer timer = latencyMetric.qualifiedTimer(BucketOperation.DELETE.toString());
        try (RpcControl.Scope delegationScope = RpcControl.withDelegation(credentials)) {

            // Request deletion on the server
            DIRBUCKETS.DeleteBucketRequest request = DIRBUCKETS.DeleteBucketRequest.newBuilder()
                    .setBucketName(bucketName)
                    .build();

            // The lookup runs before the server delete so the returned client can still be built
            // once the cache entry is invalidated. An unknown bucket therefore fails here, before
            // anything is deleted.
            final BucketClient attributes = bucketRegistry.lookupBucket(bucketName);
            bucketClient.deleteBucket(request);

            // The entry is dropped only after a successful server delete. If the RPC throws, the
            // cached entry stays.
            bucketRegistry.invalidate(bucketName);

            // This returns a client for a bucket that no longer exists on the server. It serves to
            // identify the removed bucket, not to access it.
            return attributes.getOrCreateBucket(credentials);
        } catch (PBRPCException pe) {
            switch (pe.getErrorType()) {
            case ENTITY_NOT_FOUND:
                throw new EntityNotFoundException(bucketName);
            case INVALID_ARGUMENTS:
                throw new IllegalArgumentException(pe.getMessage());
            case ENTITY_EXISTS_ALREADY:
                throw new BucketAlreadyExistsException(bucketName);
            case ACCESS_DENIED:
                throw new com.peldavik.foundation.AccessDeniedException(pe.getMessage());
            default:
                throw pe;
            }
        } finally {
            timer.stop();
        }
    }

    /**
     * @param credentials filters to those buckets accessible by these.
     * @return clients for the buckets listed with these credentials.
     */
    public List<BucketClient> listBuckets(RPC.UserCredentials credentials) throws IOException {
        Preconditions.checkArgument(credentials != null, "Invalid user credentials.");

        MetricTimer timer = latencyMetric.qualifiedTimer(BucketOperation.LIST.toString());
        try (RpcControl.Scope delegationScope = RpcControl.withDelegation(credentials)) {

            DIRBUCKETS.ListBucketRequest request = DIRBUCKETS.ListBucketRequest.getDefaultInstance();
            List<DIRBUCKETS.Bucket> buckets = bucketClient.listBucket(request).getBucketsList();

            List bucketClients = Lists.newArrayList();
            // One bad bucket entry must not fail the whole listing. Any Throwable, including
            // Errors, is logged and that bucket is skipped, so the result may be shorter than the
            // server list.
            for (DIRBUCKETS.Bucket bucket : buckets) {
                try {
                    BucketClient attributes = bucketRegistry.getOrCreateBucket(bucket);
                    bucketClients.add(attributes.getOrCreateBucket(credentials));
                } catch (Throwable t) {
                    Logging.logMessage(Logging.LEVEL_INFO, this, "Could not list bucket %s, because %s.", bucket, t);
                }
            }
            return bucketClients;
        } catch (PBRPCException pe) {
            // translateError always throws, so the cast never returns. Its Object return type only
            // lets this line compile as a return.
            return (List) translateError(pe);
        } finally {
            timer.stop();
        }
    }

    /**
     * @param bucketName        to modify
     * @param corsConfiguration to apply
     * @param credentials       user credentials used for the modification
     */
    public void updateCorsConfiguration(String bucketName, DIRBUCKETS.CORSConfiguration corsConfiguration,
            RPC.UserCredentials credentials) throws IOException {

        DIRBUCKETS.UpdateBucketCorsConfigurationRequest request = DIRBUCKETS.UpdateBucketCorsConfigurationRequest.newBuilder()
                .setBucketName(bucketName)
                .setCorsConfiguration(corsConfiguration)
                .build();

        try (RpcControl.Scope delegationScope = RpcControl.withDelegation(credentials)) {
            bucketClient.updateBucketCorsConfiguration(request);
        } catch (PBRPCException pe) {
            translateError(pe);
        }
    }

    /**
     * @param bucketName  to modify
     * @param credentials user credentials used for the modification
     */
    public void deleteCorsConfiguration(String bucketName, RPC.UserCredentials credentials) throws IOException {
        DIRBUCKETS.DeleteBucketCorsConfigurationRequest request = DIRBUCKETS.DeleteBucketCorsConfigurationRequest.newBuilder()
                .setBucketName(bucketName)
                .build();

        try (RpcControl.Scope delegationScope = RpcControl.withDelegation(credentials)) {
            bucketClient.deleteBucketCorsConfiguration(request);
        } catch (PBRPCException pe) {
            translateError(pe);
        }
    }

    /**
     * @param bucketName to resolve
     * @return the CORSConfiguration registered for the bucket, null if none is present
     */
    public DIRBUCKETS.CORSConfiguration getCorsConfiguration(String bucketName) throws PBRPCException {
        DIRBUCKETS.ResolveBucketRequest request = DIRBUCKETS.ResolveBucketRequest.newBuilder().setBucketName(bucketName).build();
        // No delegation scope and no error translation: this resolve runs with whatever scope is
        // active on the caller's thread.
        DIRBUCKETS.ResolveBucketResponse bucket = bucketClient.resolveBucket(request);
        // Protobuf getters never return null, so the has-check is what tells "no configuration"
        // from an empty default message.
        return bucket.hasCorsConfiguration() ? bucket.getCorsConfiguration() : null;
    }

    void ensureTenant(ByteString tenantDomain) {
        // Callers pass credentials.getTenantDomainBytes(). An empty domain is caught only when
        // assertions are enabled, and otherwise goes on to a lookup with an empty id.
        assert !tenantDomain.isEmpty();

        // Create the tenant only if it does not exist yet.
        try (RpcControl.Scope delegationScope = RpcControl.withDelegation(serviceCredentials.clone().setTenantDomainBytes(tenantDomain).build())) {
            List<TENANT.Tenant> tenants = tenantClient.getTenants(
                    TENANT.GetTenantsRequest.newBuilder().addTenantIdBytes(tenantDomain)
                            .build()).getTenantList();
            // Check-then-create: two callers can both see an empty list and both call setTenant.
            // The second outcome rests on the server's handling of setTenant.
            if (tenants.isEmpty()) {
                TENANT.SetTenantRequest request = TENANT.SetTenantRequest.newBuilder()
                        .setTenant(TENANT.Tenant.newBuilder()
                                .setTenantIdBytes(tenantDomain)
                                .setTenantName(unnamedTenantPrefix + tenantDomain.toStringUtf8()))
                        .build();
                TENANT.SetTenantResponse response = tenantClient.setTenant(request);
                assert response.getTenantIdBytes().equals(tenantDomain);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception pe) {
            // The blocking tenant calls throw their PBRPCException undeclared.
            translateError((PBRPCException) pe);
        }
    }

    public Iterator bucketIterator() {
        return bucketRegistry.iterator();
    }

    public static void validateBucketName(String bucketName) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(bucketName), "Bucket names may not be empty.");

        // Length is counted in UTF-16 chars. Allowed names are limited to ASCII by the label
        // pattern below, so this equals the byte length: 3 to 63.
        Preconditions.checkArgument(bucketName.length() > 2 && bucketName.length() < 64,
                "Bucket names must be at least 3 and no more than 63 characters long.");
        Preconditions.checkArgument(!bucketName.startsWith("."),
                "Bucket name cannot start with a period (.).");
        Preconditions.checkArgument(!bucketName.endsWith("."),
                "Bucket name cannot end with a period (.).");
        // This check also rules out empty labels, which the split below would otherwise yield.
        Preconditions.checkArgument(!bucketName.contains(".."),
                "There can be only one period between labels.");

        Preconditions.checkArgument(!InetAddresses.isInetAddress(bucketName),
                "Bucket names must not be formatted as an IP address (e.g., 192.168.5.4).");

        // Splitting on a literal dot gives the labels. "my-bucket.data" yields "my-bucket" and
        // "data", and each must be lowercase letters, digits or hyphens without a leading or
        // trailing hyphen.
        for (String part : bucketName.split("\\.")) {
            Preconditions.checkArgument(part.matches("[a-z\\d-]+"),
                    "Bucket names can contain lowercase letters, numbers, and hyphens only.");
            Preconditions.checkArgument(!part.startsWith("-") && !part.endsWith("-"),
                    "Each label must start and end with a lowercase letter or a number.");
        }
    }

    public void updateVersioning(String bucketName, DIRBUCKETS.BucketVersioning bucketVersioning,
            RPC.UserCredentials rpcUserCredentials) throws IOException {
        DIRBUCKETS.UpdateBucketVersioningRequest request = DIRBUCKETS.UpdateBucketVersioningRequest.newBuilder()
                .setBucketName(bucketName)
                .setBucketVersioning(bucketVersioning)
                .build();

        try (RpcControl.Scope delegationScope = RpcControl.withDelegation(rpcUserCredentials)) {
            bucketClient.updateBucketVersioning(request);
        } catch (PBRPCException pe) {
            translateError(pe);
        }
    }

    public void updateObjectLockConfiguration(String bucketName, DIRBUCKETS.ObjectLockConfiguration objectLockConfiguration,
            RPC.UserCredentials rpcUserCredentials) throws IOException {
        DIRBUCKETS.UpdateBucketObjectLockConfigurationRequest request = DIRBUCKETS.UpdateBucketObjectLockConfigurationRequest.newBuilder()
                .setBucketName(bucketName)
                .setObjectLockConfiguration(objectLockConfiguration)
                .build();

        try (RpcControl.Scope delegationScope = RpcControl.withDelegation(rpcUserCredentials)) {
            bucketClient.updateBucketObjectLockConfiguration(request);
        } catch (PBRPCException pe) {
            translateError(pe);
        }
    }

    @SneakyThrows
    private static Object translateError(PBRPCException pe) {
        switch (pe.getErrorType()) {
        case INVALID_ARGUMENTS:
            throw new IllegalArgumentException(pe.getMessage());
        case ACCESS_DENIED:
            throw new com.peldavik.foundation.AccessDeniedException(pe.getMessage());
        default:
            throw pe;
        }
    }

    @Override
    public void onSystemConfigurationChanged(GLOBALCONFIGURATION.SystemConfiguration sysConfig) {
        // A configuration without an S3 proxy section leaves the current mode unchanged rather
        // than resetting it to false.
        if (!sysConfig.hasS3Proxy()) {
            return;
        }
        exclusiveVolumeBuckets = sysConfig.getS3Proxy().getExclusiveVolumeBucketsOnly();
    }
}
