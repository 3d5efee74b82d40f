/*
 * Serves S3 bucket-level requests (create, delete, head, list, versioning, CORS, ACL, location and
 * object-lock settings) by calling the bucket manager or a per-bucket client and turning the
 * result into an HttpResponse. Each method first takes a latency timer qualified by its operation
 * name, and most run the request-body access assertion before doing any work. On success the timer
 * goes into the response; on each failure a method catches, it is cancelled and the library
 * exception is turned into an S3Exception with a matching S3 error code. Bucket deletion uses
 * VisibleEntryFilter to decide emptiness and removeTree to clear the multipart staging trees.
 */
package com.peldavik.s3.multipart;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.client.ClientContext;
import com.peldavik.client.FileInfo;
import com.peldavik.client.EntityNotFoundException;
import com.peldavik.client.bucket.BucketAlreadyExistsException;
import com.peldavik.client.bucket.BucketClient;
import com.peldavik.client.bucket.CorsPolicy;
import com.peldavik.client.bucket.S3BucketManager;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.DIRBUCKETS;
import com.peldavik.proto.RPC;
import com.peldavik.s3.S3Operation;
import com.peldavik.s3.acl.Bucket;
import com.peldavik.s3.acl.MetadataMaps;
import com.peldavik.s3.acl.ResourceType;
import com.peldavik.s3.acl.S3Path;
import com.peldavik.s3.acl2.AccessControlPolicyBuilder;
import com.peldavik.s3.acl2.BucketConfigRequest;
import com.peldavik.s3.acl2.BucketMetaRequest;
import com.peldavik.s3.acl2.DeleteBucketRequest;
import com.peldavik.s3.acl2.GetBucketRequest;
import com.peldavik.s3.acl2.HttpResponse;
import com.peldavik.s3.acl2.ListBucketsRequest;
import com.peldavik.s3.acl2.ListBucketsResponseFactory;
import com.peldavik.s3.acl2.Permission;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.acl2.XmlResponseBuilder;
import com.peldavik.s3.auth.AccessChecker;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.auth.GranteeType;
import com.peldavik.s3.request.RequestContext;

import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.NoSuchFileException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class BucketHandler {
    /**
     * Read on every createBucket call; while it is true each creation is refused with
     * AccessDenied, and its default is false.
     */
    private static final BooleanConstant denyBucketCreation =
            new BooleanConstant("peldavik.s3.denyBucketCreation", false);

    /**
     * One histogram for all bucket requests; each method takes a timer qualified by its
     * S3Operation name, so the operations are recorded separately.
     */
    private static final LatencyHistogramMetric bucketLatency =
            new LatencyHistogramMetric("/s3/bucket/latency",
                    "Total latency of bucket requests",
                    LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    /**
     * Bucket manager used for create, delete, list, the emptiness check and bucket-level
     * configuration updates; per-bucket work goes through the BucketClient that it returns or that
     * the caller passes in.
     */
    private final S3BucketManager client;

    public BucketHandler(S3BucketManager client) {
        this.client = client;
    }

    public HttpResponse createBucket(BucketConfigRequest request)
            throws S3Exception {
        // Checked before the timer starts, so refused creations are not recorded as bucket
        // latency.
        if (denyBucketCreation.get()) {
            throw new S3Exception(S3ErrorCode.AccessDenied);
        }

        // The timer is handed to the HttpResponse on success and cancelled in each catch below
        // before the error is rethrown.
        MetricTimer t = bucketLatency.qualifiedTimer(S3Operation.CREATE.toString());
        try {
            // Comes before the bucket is created, so a refusal raised here leaves nothing behind.
            AccessChecker.assertNotDenied(request.getRequest().getBody());

            // The bucket is created with the default bucket metadata map and the caller's
            // credentials; a BucketAlreadyExistsException from here is mapped below to the
            // BucketAlreadyExists error code.
            BucketClient bucketClient = this.client.createBucket(
                    request.getTargetBucket().getName(),
                    request.getRequest().getBody().getUserCredentials(),
                    MetadataMaps.BUCKET_DEFAULTS.get());

            ClientContext context = bucketClient.getContext();

            // Ensure user has always access to her bucket
            if (!request.getAcl().hasGrants(Permission.FULL_CONTROL)) {
                // Example: an ACL granting only READ to some grantee gets an extra FULL_CONTROL
                // grant for the owner ID; an ACL that already holds a FULL_CONTROL grant is left
                // as it is, whoever that grant names.
                request.getAcl().addGrant(Permission.FULL_CONTROL,
                        new Grantee(GranteeType.ID, context.getOwner()));
            }
            // The ACL is set both as the file ACL of the bucket root and as the bucket ACL, and
            // the two need to stay in step.
            context.setAcl(null,
                    request.getAcl()
                            .toAcl(context.getOwner(), ResourceType.FOLDER));

            ObjectUtil.setBucketAcl(context, request.getAcl());

            // The response has no body and carries only the base CORS headers built from the
            // request headers.
            Map<String, String> headers = bucketClient.getCorsPolicy()
                    .baseHeaders(request.getRequest().getHeaders());

            return new HttpResponse(headers, (InputStream) null, t);

        } catch (S3Exception e) {
            t.cancel();
            throw e;
        } catch (BucketAlreadyExistsException e) {
            t.cancel();
            throw new S3Exception(S3ErrorCode.BucketAlreadyExists, e);
        } catch (AccessDeniedException e) {
            t.cancel();
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (PosixErrorException e) {
            t.cancel();
            throw S3Exception.fromPosixError(e);
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            // Any other client failure, checked or runtime of these kinds, becomes InternalError.
            t.cancel();
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    public HttpResponse deleteBucket(BucketMetaRequest request)
            throws S3Exception {
        MetricTimer t = bucketLatency.qualifiedTimer(S3Operation.DELETE.toString());
        try {
            AccessChecker.assertNotDenied(request.getRequest().getBody());

            //Check whether the S3Bucket is empty
            RPC.UserCredentials credentials = request.getRequest()
                    .getBody().getUserCredentials();

            // Hidden multipart staging entries do not count, so a bucket with only abandoned
            // uploads can be deleted.
            if (!client.isBucketEmpty(request.getBucket().getBucketName(), credentials,
                    VisibleEntryFilter.INSTANCE, 6)) {
                // Thrown before anything is deleted, so the catch below reports BucketNotEmpty and
                // the bucket stays intact.
                throw new DirectoryNotEmptyException(
                        request.getBucket().getBucketName());
            }

            // The bucket itself is deleted only after the emptiness check passes; the returned
            // client still supplies the context used to clear the staging trees.
            BucketClient bucketClient = client.deleteBucket(
                    request.getBucket().getBucketName(), credentials);

            // remove file-based multipart staging trees if present
            try {
                // The bucket is deleted first, then its staging trees, so the root directory can
                // be removed when it is not retained.
                removeTree(bucketClient.getContext(),
                        ".peldavik.s3.multipart");
                removeTree(bucketClient.getContext(),
                        ".peldavik_s3_upload");

                // A bucket that retains its root directory keeps it; otherwise the root is removed
                // through the null path, the same path createBucket uses for the bucket root ACL.
                if (!bucketClient.retainsRootDirectory()) {
                    bucketClient.getContext().deleteDirectory(null);
                }
            } catch (NoSuchFileException e) {
                // By this point the bucket is already deleted, so a missing root or staging path
                // is only logged and the request still succeeds.
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Root directory of bucket %s is already missing.",
                        request.getBucket().getBucketName());
            }

            Map<String, String> headers = bucketClient.getCorsPolicy()
                    .corsHeaders(request.getRequest().getMethod(), request.getRequest().getHeaders(),
                            request.getBucket().hasBucketName(), request.getBucket().hasObjectName());

            // 204 No Content, with CORS headers computed for the request method and for whether
            // the path names a bucket and an object.
            return new HttpResponse(HttpServletResponse.SC_NO_CONTENT, headers, null, t);

        } catch (S3Exception e) {
            t.cancel();
            throw e;
        } catch (AccessDeniedException e) {
            t.cancel();
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (DirectoryNotEmptyException e) {
            t.cancel();
            throw new S3Exception(S3ErrorCode.BucketNotEmpty, e);
        } catch (EntityNotFoundException |NoSuchFileException e) {
            // Both an unknown bucket in the manager and a missing path are reported as
            // NoSuchBucket.
            t.cancel();
            throw new S3Exception(S3ErrorCode.NoSuchBucket, e);
        } catch (IllegalStateException | IllegalArgumentException | IOException e) {
            t.cancel();
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /**
     * Removes a directory and its contents depth-first. A missing path counts as already removed.
     * A directory that refills during the walk raises ConcurrentModificationException, and runtime
     * wrappers around IOException are unwrapped.
     */
    private void removeTree(ClientContext context, String path) throws IOException {
        // With assertions enabled, the path must be non-empty and begin with one of the two
        // staging prefixes that deleteBucket passes in.
        assert !Strings.isNullOrEmpty(path) &&
                (path.startsWith(".peldavik.s3.multipart") ||
                        path.startsWith(".peldavik_s3_upload"));
        try {
            Iterator<FileInfo> entries = context.listDirectory(path, null, null,
                    0, false, false);
            // Children are removed before the directory itself, because deleting a directory that
            // still has entries raises DirectoryNotEmptyException, which is handled below.
            while (entries.hasNext()) {
                FileInfo entry = entries.next();
                if (entry.isDirectory()) {
                    // The entry base name is passed on as the path, so this recursion relies on
                    // the listing giving names valid from the context root.
                    removeTree(context, entry.getBaseName());
                } else {
                    context.delete(entry.getBaseName());
                }
            }
            context.deleteDirectory(path);
        } catch (NoSuchFileException | NoSuchElementException dropped) {
        } catch (DirectoryNotEmptyException e) {
            // Entries that appeared after the listing leave the directory non-empty; this is
            // logged and rethrown as an unchecked ConcurrentModificationException, which none of
            // deleteBucket's catches names.
            Logging.logMessage(Logging.LEVEL_WARN, this, "Recursive file tree removal failed " +
                    "because concurrent modification detected.");
            throw new ConcurrentModificationException(
                    "Recursive file tree removal failed.");
        } catch (RuntimeException redThrown) {
            // Example: a RuntimeException whose cause is NoSuchFileException returns quietly; one
            // wrapping another IOException is rethrown as that IOException, and in deleteBucket it
            // reaches the outer IOException catch and becomes InternalError.
            if (redThrown.getCause() instanceof NoSuchFileException) {
                return;
            }
            if (redThrown.getCause() instanceof IOException) {
                throw (IOException) redThrown.getCause();
            }
        }
    }

    public HttpResponse headBucket(BucketClient bucketClient, BucketMetaRequest request)
            throws S3Exception {
        MetricTimer t = bucketLatency.qualifiedTimer(S3Operation.EXISTS.toString());
        AccessChecker.assertNotDenied(request.getRequest().getBody());
        // The only check made is the access assertion; success is an empty response carrying the
        // timer.
        return new HttpResponse(t);
    }

    /**
     * Lombok's SneakyThrows lets the S3Exception rethrown below escape, although the signature
     * declares no checked exception.
     */
    @SneakyThrows
    public HttpResponse listBuckets(ListBucketsRequest request) {
        MetricTimer t = bucketLatency.qualifiedTimer(S3Operation.LIST.toString());
        try {
            AccessChecker.assertNotDenied(request.getRequest().getBody());

            List<Bucket> buckets = Lists.newArrayList();

            // A bucket whose metadata cannot be read is logged and left out of the listing, so one
            // bad bucket never fails the whole list.
            for (BucketClient bucketClient : client.listBuckets(
                    request.getRequest().getBody().getUserCredentials())) {
                // A path with only the bucket name and null key parts yields the Bucket that the
                // listing entry is built from.
                S3Path s3Path = new S3Path(bucketClient.getBucketName(),
                        (String) null, (String) null);
                Bucket bucket = s3Path.toBucketPath();
                String owner;
                try {
                    owner = bucketClient.getContext().getOwner();
                    FileInfo root;
                    // The root stat supplies the creation time: ctime seconds are multiplied by
                    // the long literal 1000L, so 1,600,000,000 s becomes 1,600,000,000,000 ms with
                    // no int overflow.
                    root = bucketClient.getContext()
                            .stat(null, false, false);
                    // With assertions enabled, a root without metadata throws AssertionError,
                    // which the Throwable catch below logs, and that bucket is skipped.
                    assert root.hasMetadata();

                    // The owner is compared with the requester's tenant domain, not the user name,
                    // so every user of one account gets the same set of buckets.
                    if (!owner.equals(request.getRequest().getBody().getTenantDomain())) {
                        // buckets not owned by the requesting account are not listed
                        continue;
                    }

                    // ctime is given in seconds, the listing carries milliseconds
                    buckets.add(bucket.withOwner(owner,
                            1000L * root.getCtimeS()));
                } catch (AccessDeniedException | FileNotFoundException catchMeIfYouCan) {
                    // Denied access and missing metadata are logged at INFO with the bucket, user
                    // and account; any other failure is logged at ERROR with its cause.
                    Logging.logMessage(Logging.LEVEL_INFO, this, "Bucket %s metadata may not " +
                                    "be accessed by IAM user %s of account %s",
                            bucketClient.getBucketName(),
                            request.getRequest().getBody().getUserName(),
                            request.getRequest().getBody().getTenantDomain());
                } catch (Throwable ohNo) {
                    Logging.logError(Logging.LEVEL_ERROR, this, "Metadata for bucket " +
                                    bucketClient.getBucketName() + " could not be determined.",
                            ohNo);
                }
            }

            // Listing headers come from the default CORS policy, because the response is not tied
            // to any single bucket's policy.
            return ListBucketsResponseFactory.createListBucketsResponse(
                    CorsPolicy.DEFAULT.listingHeaders(request.getRequest().getHeaders()),
                    request, buckets, t);
        } catch (S3Exception e) {
            t.cancel();
            throw e;
        } catch (AccessDeniedException e) {
            t.cancel();
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            t.cancel();
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    public HttpResponse getBucketVersioning(BucketClient bucketClient,
                                            GetBucketRequest request)
            throws S3Exception {
        MetricTimer t = bucketLatency.qualifiedTimer(S3Operation.GET_VERSIONING.toString());
        try {
            AccessChecker.assertNotDenied(request.getRequest().getBody());

            // The current versioning state is read from the bucket client and rendered as the XML
            // versioning configuration.
            DIRBUCKETS.BucketVersioning versioning =
                    bucketClient.getBucketVersioning();

            return XmlResponseBuilder.buildVersioningConfiguration(
                    request, versioning, t);
        } catch (S3Exception e) {
            t.cancel();
            throw e;
        }
    }

    public HttpResponse setCors(BucketClient bucketClient,
                                BucketConfigRequest request)
            throws S3Exception {
        MetricTimer t = bucketLatency.qualifiedTimer(S3Operation.SET_CORS.toString());
        try {
            AccessChecker.assertNotDenied(request.getRequest().getBody());

            DIRBUCKETS.CORSConfiguration corsConfiguration = request.getCorsConfiguration();

            // The update goes through the manager by bucket name, but with the credentials of the
            // bucket client's context, not those of the request body.
            client.updateCorsConfiguration(request.getTargetBucket().getName(),
                    corsConfiguration, bucketClient.getContext().getUserCredentials());

            return new HttpResponse(t);
        } catch (IOException e) {
            t.cancel();
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }


    public HttpResponse getCors(BucketClient bucketClient,
                                GetBucketRequest request) throws S3Exception {
        MetricTimer t = bucketLatency.qualifiedTimer(S3Operation.GET_CORS.toString());
        try {
            AccessChecker.assertNotDenied(request.getRequest().getBody());

            // The configuration is read through the manager by bucket name alone; a PBRPCException
            // from this read becomes InternalError.
            DIRBUCKETS.CORSConfiguration corsConfiguration =
                    client.getCorsConfiguration(request.getTargetBucket().getName());

            return XmlResponseBuilder.buildCorsResponse(request,
                    corsConfiguration, t);
        } catch (PBRPCException e) {
            t.cancel();
            throw new S3Exception(S3ErrorCode.InternalError, e);
        } catch (S3Exception e) {
            t.cancel();
            throw e;
        }
    }

    public HttpResponse deleteCors(BucketClient bucketClient,
                                   DeleteBucketRequest request)
            throws S3Exception {
        MetricTimer t = bucketLatency.qualifiedTimer(S3Operation.DELETE_CORS.toString());
        try {
            AccessChecker.assertNotDenied(request.getRequest().getBody());
            // Removal uses the bucket client's context credentials; any IOException becomes
            // InternalError.
            client.deleteCorsConfiguration(request.getBucket().getBucketName(),
                    bucketClient.getContext().getUserCredentials());
            return new HttpResponse(t);

        } catch (IOException e) {
            t.cancel();
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    public HttpResponse getLocation(BucketClient bucketClient,
                                    GetBucketRequest request)
            throws S3Exception {
        MetricTimer t = bucketLatency.qualifiedTimer(S3Operation.GET_LOCATION.toString());
        try {
            AccessChecker.assertNotDenied(request.getRequest().getBody());

            // Apart from the access check, the location response is built from the request alone,
            // without a storage call.
            return XmlResponseBuilder.buildLocationConstraint(request, t);
        } catch (S3Exception e) {
            t.cancel();
            throw e;
        }
    }

    public HttpResponse corsPreFlight(BucketClient bucketClient,
                                      RequestContext request) {
        MetricTimer t = bucketLatency.qualifiedTimer(S3Operation.CORS_PRE_FLIGHT.toString());
        Map<String, String> headers;
        // Without a bucket client, only the default base headers are returned; with one, the
        // bucket's own policy computes the full CORS headers for the method and path.
        if (bucketClient == null) {
            headers = CorsPolicy.DEFAULT.baseHeaders(request.getHeaders());
        } else {
            headers = bucketClient.getCorsPolicy().corsHeaders(request.getMethod(),
                    request.getHeaders(),
                    request.getBucket().hasBucketName(), request.getBucket().hasObjectName());
        }
        return new HttpResponse(headers, (InputStream) null, t);
    }


    public HttpResponse getAcl(BucketClient bucketClient,
                               GetBucketRequest request)
            throws S3Exception {
        MetricTimer t = bucketLatency.qualifiedTimer(S3Operation.GET_ACL.toString());
        try {
            AccessChecker.assertNotDenied(request.getRequest().getBody());

            // The resolver is built on the bucket context and the target bucket name, and its
            // bucket is the subject of the returned access control policy.
            ObjectResolver objectResolver =
                    new ObjectResolver(bucketClient.getContext(),
                            request.getTargetBucket().getName(), true);
            return AccessControlPolicyBuilder.buildPolicy(request,
                    objectResolver.getBucket(true), t);
        } catch (S3Exception e) {
            t.cancel();
            throw e;
        }
    }

    public HttpResponse setAcl(BucketClient bucketClient,
                               BucketConfigRequest request)
            throws S3Exception {
        MetricTimer t = bucketLatency.qualifiedTimer(S3Operation.SET_ACL.toString());
        try {
            ClientContext context = bucketClient.getContext();
            // Same two-step write as createBucket: root file ACL first, then the bucket ACL, both
            // from the one request ACL so they match; unlike createBucket, no owner FULL_CONTROL
            // grant is added.
            context.setAcl(null,
                    request.getAcl()
                            .toAcl(context.getOwner(), ResourceType.FOLDER));
            ObjectUtil.setBucketAcl(context, request.getAcl());
            return new HttpResponse(t);
        } catch (NoSuchFileException e) {
            t.cancel();
            // A missing bucket root at this point is reported as NoSuchKey.
            throw new S3Exception(S3ErrorCode.NoSuchKey, e);
        } catch (AccessDeniedException e) {
            t.cancel();
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (PosixErrorException e) {
            t.cancel();
            throw S3Exception.fromPosixError(e);
        } catch (IllegalStateException | IllegalArgumentException | IOException e) {
                t.cancel();
                throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    public HttpResponse setVersioning(BucketClient bucketClient,
                                      BucketConfigRequest request)
            throws S3Exception {
        MetricTimer t = bucketLatency.qualifiedTimer(S3Operation.PUT_VERSIONING.toString());
        try {
            AccessChecker.assertNotDenied(request.getRequest().getBody());

            DIRBUCKETS.BucketVersioning unmodifiedVersioning =
                    bucketClient.getBucketVersioning();
            DIRBUCKETS.BucketVersioning  versioning =
                request.getBucketVersioning();

            // Once versioning has been turned on it may only move to other states, never back to
            // OFF.
            if (!unmodifiedVersioning.equals(DIRBUCKETS.BucketVersioning.OFF)
                    && versioning.equals(DIRBUCKETS.BucketVersioning.OFF)) {
                // Example: a stored state other than OFF with a requested OFF ends here; a stored
                // OFF with a requested OFF passes and is written as it is.
                throw new S3Exception(S3ErrorCode.InvalidArgument,
                        "Versioning cannot be set to OFF on bucket " + request.getTargetBucket().getName());
            }

            // The new state is written through the manager using the bucket context's credentials.
            client.updateVersioning(request.getTargetBucket().getName(), versioning,
                    bucketClient.getContext().getUserCredentials());

            return new HttpResponse(t);
        } catch (IOException e) {
            t.cancel();
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    public HttpResponse setObjectLockConfiguration(BucketClient bucketClient, BucketConfigRequest request)
            throws S3Exception {
        MetricTimer t = bucketLatency.qualifiedTimer(S3Operation.SET_OBJECT_LOCK_CONFIGURATION.toString());
        try {
            AccessChecker.assertNotDenied(request.getRequest().getBody());

            DIRBUCKETS.ObjectLockConfiguration olConfig = request.getObjectLockConfiguration();
            // The stored configuration is needed beside the requested one, because it decides
            // whether an enabled request may pass at all.
            DIRBUCKETS.ObjectLockConfiguration unmodifiedOlConfig = bucketClient.getObjectLockConfiguration();

            // Enabling the lock is refused through this API; only a configuration that is already
            // enabled can be changed here.
            if (olConfig.getEnabled() && !unmodifiedOlConfig.getEnabled()) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Can not enable default object lock configuration for %s via API, please configure a Peldavik File Retention policy.", request.getTargetBucket().getName());
                throw new S3Exception(S3ErrorCode.InvalidArgument);
            }

            // Days and years are mutually exclusive, and neither may be negative.
            if (olConfig.getDefaultRetentionDays() > 0 && olConfig.getDefaultRetentionYears() > 0) {
                // Example: days 30 with years 1 is rejected here, while days 30 with years 0
                // passes on.
                throw new S3Exception(S3ErrorCode.InvalidArgument);
            }

            if (olConfig.getDefaultRetentionDays() < 0 || olConfig.getDefaultRetentionYears() < 0) {
                // Example: days -1 with years 0 is rejected here even when the lock is disabled.
                throw new S3Exception(S3ErrorCode.InvalidArgument);
            }
            // An enabled lock needs a retention period of some kind, either days or years.
            if (olConfig.getEnabled()) {
                // Example: enabled with days 0 and years 0 is rejected; enabled with days 0 and
                // years 2 is accepted when the stored configuration is already enabled.
                if (olConfig.getDefaultRetentionDays() == 0 && olConfig.getDefaultRetentionYears() == 0) {
                    throw new S3Exception(S3ErrorCode.InvalidArgument);
                }
            } else {
                // This check can never fail, because the exclusivity check above already rejects
                // both being nonzero.
                if (olConfig.getDefaultRetentionDays() != 0 && olConfig.getDefaultRetentionYears() != 0) {
                    throw new S3Exception(S3ErrorCode.InvalidArgument);
                }
            }
            // Only a configuration that passed every check above is written, using the bucket
            // context's credentials.
            client.updateObjectLockConfiguration(request.getTargetBucket().getName(), olConfig, bucketClient.getContext().getUserCredentials());
            return new HttpResponse(t);
        } catch (IOException e) {
            t.cancel();
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    public HttpResponse getObjectLockConfiguration(BucketClient bucketClient, GetBucketRequest request)
            throws S3Exception {
        MetricTimer t = bucketLatency.qualifiedTimer(S3Operation.GET_OBJECT_LOCK_CONFIGURATION.toString());
        try {
            AccessChecker.assertNotDenied(request.getRequest().getBody());
            // The stored configuration is returned as read, without the checks used when setting
            // it.
            final DIRBUCKETS.ObjectLockConfiguration olConfig = bucketClient.getObjectLockConfiguration();
            return XmlResponseBuilder.buildObjectLockConfiguration(request, olConfig, t);
        } catch (S3Exception e) {
            t.cancel();
            throw e;
        }
    }
}
