/*
 * Routes parsed S3 requests to bucket, object and multipart handlers, and decides which bucket
 * each handler may touch. Every dispatch method first opens a BucketClient for the caller's
 * credentials and bucket name, through openBucketClient, which turns client-library failures into
 * S3 error codes. It then passes that client to one of three helper objects built once in the
 * constructor and shared by all calls. Most results are then given CORS response headers from the
 * bucket's own policy. Copy-style operations open the source bucket first and open the target only
 * when its name differs.
 */
package com.peldavik.s3.handler;

import com.peldavik.client.EntityNotFoundException;
import com.peldavik.client.bucket.BucketClient;
import com.peldavik.client.bucket.S3BucketManager;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.acl.S3Path;
import com.peldavik.s3.acl2.BaseRequest;
import com.peldavik.s3.acl2.BatchDeleteRequest;
import com.peldavik.s3.acl2.BucketConfigRequest;
import com.peldavik.s3.acl2.BucketMetaRequest;
import com.peldavik.s3.acl2.DeleteBucketRequest;
import com.peldavik.s3.acl2.DeleteObjectRequest;
import com.peldavik.s3.acl2.GetBucketRequest;
import com.peldavik.s3.acl2.GetObjectRequest;
import com.peldavik.s3.acl2.HeadObjectRequest;
import com.peldavik.s3.acl2.HttpResponse;
import com.peldavik.s3.acl2.ListBucketsRequest;
import com.peldavik.s3.acl2.CompleteMultipartUploadRequest;
import com.peldavik.s3.acl2.PutObjectRequest;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.acl2.WriteRequestBase;
import com.peldavik.s3.multipart.BucketHandler;
import com.peldavik.s3.multipart.MultipartOperations;
import com.peldavik.s3.multipart.MultipartStore;
import com.peldavik.s3.multipart.Checks;
import com.peldavik.s3.multipart.ObjectUploader;
import com.peldavik.s3.request.RequestContext;

import java.io.IOException;
import java.util.Map;

/**
 * Holds no per-request state: the fields are set once in the constructor, and each call opens its
 * own BucketClient.
 */
public class RequestDispatcher {

    /**
     * Used only to open buckets for a user's credentials; each S3 operation goes through the
     * helpers below.
     */
    private final S3BucketManager client;
    private final BucketHandler bucketAccessor;
    private final Checks objectOperations;
    private final MultipartOperations multipartOperations;

    /**
     * The null check on client runs only when assertions are enabled. The object and multipart
     * helpers share the same ObjectUploader instance.
     */
    public RequestDispatcher(S3BucketManager client, ObjectUploader s3ObjectMover) {
        assert client != null;
        this.client = client;
        this.bucketAccessor = new BucketHandler(client);
        this.objectOperations = new Checks(s3ObjectMover);
        this.multipartOperations = new MultipartOperations(s3ObjectMover);
    }

    /**
     * Listing buckets needs no bucket, so no BucketClient is opened and no CORS headers are added
     * here.
     */
    public HttpResponse dispatchServiceRequest(ListBucketsRequest serviceRequest) {
        return bucketAccessor.listBuckets(serviceRequest);
    }

    /**
     * Opening the bucket fails with AccessDenied or NoSuchBucket before the head call runs, so the
     * handler always gets an open client.
     */
    public HttpResponse dispatchBucketMetaRequest(BucketMetaRequest rc) throws S3Exception {
        BucketClient bucketClient = resolveRequestAccess(rc);
        HttpResponse response = bucketAccessor.headBucket(bucketClient, rc);
        return applyBaseHeaders(rc, response, bucketClient);
    }

    /**
     * CreateBucket opens no client, because the bucket does not exist yet, and it gets no CORS
     * headers. The other cases each open the target bucket first.
     */
    public HttpResponse dispatchBucketConfigRequest(BucketConfigRequest bucketConfigRequest) throws S3Exception {
        switch (bucketConfigRequest.getOperation()) {
            case CreateBucket -> {
                return bucketAccessor.createBucket(bucketConfigRequest);
            }
            case PutBucketAcl -> {
                BucketClient bucketClient = resolveRequestAccess(bucketConfigRequest);
                return applyBaseHeaders(bucketConfigRequest, bucketAccessor.setAcl(bucketClient, bucketConfigRequest), bucketClient);
            }
            case PutBucketCors -> {
                BucketClient bucketClient = resolveRequestAccess(bucketConfigRequest);
                return applyBaseHeaders(bucketConfigRequest, bucketAccessor.setCors(bucketClient, bucketConfigRequest), bucketClient);
            }
            case PutBucketVersioning -> {
                BucketClient bucketClient = resolveRequestAccess(bucketConfigRequest);
                return applyBaseHeaders(bucketConfigRequest, bucketAccessor.setVersioning(bucketClient, bucketConfigRequest), bucketClient);
            }
            case PutObjectLockConfiguration -> {
                BucketClient bucketClient = resolveRequestAccess(bucketConfigRequest);
                return applyBaseHeaders(bucketConfigRequest, bucketAccessor.setObjectLockConfiguration(bucketClient, bucketConfigRequest), bucketClient);
            }
        }
        // An operation with no matching case ends up here. With assertions enabled it raises an
        // AssertionError; otherwise the client gets NotImplemented. The same pattern closes the
        // other dispatch methods.
        assert false : "Handled above";
        throw new S3Exception(S3ErrorCode.NotImplemented);
    }

    /**
     * Two unrelated operations share this entry point: multi-object delete, which returns a
     * response with CORS headers, and a POST upload, which is read asynchronously.
     */
    public HttpResponse dispatchObjectBatchRequest(BatchDeleteRequest batchDeleteRequest) throws S3Exception {
        switch (batchDeleteRequest.getOperation()) {
            case DeleteObjects -> {
                BucketClient bucketClient = resolveRequestAccess(batchDeleteRequest);
                HttpResponse response = objectOperations.batchDeleteObjects(bucketClient, batchDeleteRequest);
                return applyBaseHeaders(batchDeleteRequest, response, bucketClient);
            }
            case PostObject -> {
                // object upload
                objectOperations.readObjectAsync(resolveRequestAccess(batchDeleteRequest), batchDeleteRequest);
                // A null return means no response is built here; callers must accept null for this
                // case, as for UploadObject.
                return null;
            }
        }
        assert false : "Handled above";
        throw new S3Exception(S3ErrorCode.NotImplemented);
    }

    /**
     * The bucket is opened before the switch, so access is checked even for an operation that then
     * reaches the default branch.
     */
    public HttpResponse dispatchBucketReadRequest(GetBucketRequest getBucketRequest) throws S3Exception {
        BucketClient bucketClient = resolveRequestAccess(getBucketRequest);
        return switch (getBucketRequest.getOperation()) {
            case GetBucketAcl -> applyBaseHeaders(getBucketRequest, bucketAccessor.getAcl(bucketClient, getBucketRequest), bucketClient);
            // A new MultipartStore is built around the bucket client on each call; nothing is kept
            // between requests.
            case ListMultipartUploads -> applyBaseHeaders(getBucketRequest, multipartOperations.listMultipartUploads(bucketClient, new MultipartStore(bucketClient), getBucketRequest), bucketClient);
            // The boolean chooses the listing flavour: false for ListObjects, true for
            // ListObjectsV2.
            case ListObjects -> applyBaseHeaders(getBucketRequest, objectOperations.listObjects(bucketClient, getBucketRequest, false), bucketClient);
            case ListObjectsV2 -> applyBaseHeaders(getBucketRequest, objectOperations.listObjects(bucketClient, getBucketRequest, true), bucketClient);
            case GetBucketVersioning -> applyBaseHeaders(getBucketRequest, bucketAccessor.getBucketVersioning(bucketClient, getBucketRequest), bucketClient);
            case GetBucketLocation -> applyBaseHeaders(getBucketRequest, bucketAccessor.getLocation(bucketClient, getBucketRequest), bucketClient);
            case GetBucketCors -> applyBaseHeaders(getBucketRequest, bucketAccessor.getCors(bucketClient, getBucketRequest), bucketClient);
            case GetObjectLockConfiguration -> applyBaseHeaders(getBucketRequest, bucketAccessor.getObjectLockConfiguration(bucketClient, getBucketRequest), bucketClient);
            default -> {
                assert false: "Handled above";
                throw new S3Exception(S3ErrorCode.NotImplemented);
            }
        };
    }

    /**
     * DeleteBucket, like CreateBucket, hands the raw request to the bucket handler without opening
     * a client or adding CORS headers.
     */
    public HttpResponse dispatchBucketDeleteRequest(DeleteBucketRequest deleteBucketRequest) throws S3Exception {
        switch (deleteBucketRequest.getOperation()) {
            case DeleteBucket -> {
                return bucketAccessor.deleteBucket(deleteBucketRequest);
            }
            case DeleteBucketCors -> {
                BucketClient bucketClient = resolveRequestAccess(deleteBucketRequest);
                return applyBaseHeaders(deleteBucketRequest, bucketAccessor.deleteCors(bucketClient, deleteBucketRequest), bucketClient);
            }
        }
        assert false : "Handled above";
        throw new S3Exception(S3ErrorCode.NotImplemented);
    }

    /**
     * Serves CORS pre-flight checks. NoSuchBucket is swallowed, so corsPreFlight may receive a
     * null client and must handle a missing bucket itself. AccessDenied and InternalError still
     * propagate.
     */
    public HttpResponse dispatchAuthenticatedRequest(RequestContext rc) throws S3Exception {
        // A missing bucket is passed on as a null client
        BucketClient bucketClient = null;
        try {
            bucketClient = openBucketClient(rc.getBody().getUserCredentials(), rc.getBucket().getBucketName());
        } catch (S3Exception e) {
            if (e.getErrorCode() != S3ErrorCode.NoSuchBucket) {
                throw e;
            }
        }
        // An IllegalStateException from the pre-flight handler is reported as InternalError,
        // keeping its cause.
        try {
            return bucketAccessor.corsPreFlight(bucketClient, rc);
        } catch (IllegalStateException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /**
     * Copies the bucket's CORS headers into the response's own header map, overwriting any header
     * of the same name. Whether the request named a bucket and an object is passed on to the
     * policy. The same response object is returned, so callers can chain it.
     */
    private static HttpResponse applyBaseHeaders(BaseRequest baseRequest, HttpResponse response, BucketClient bucketClient) {
        response.getHeaders().putAll(
                bucketClient.getCorsPolicy().corsHeaders(
                        baseRequest.getRequest().getMethod(),
                        baseRequest.getRequest().getHeaders(),
                        baseRequest.getRequest().getBucket().hasBucketName(),
                        baseRequest.getRequest().getBucket().hasObjectName()
                ));
        return response;
    }

    /**
     * Write operations differ in how many buckets they open. Plain writes open the request's
     * bucket; copy-style writes open the copy source and, if it differs, the target.
     */
    public HttpResponse dispatchObjectWriteRequest(PutObjectRequest putObjectRequest) throws S3Exception {
        switch (putObjectRequest.getOperation()) {
            // The upload runs asynchronously and the method returns null at once, as with
            // PostObject.
            case UploadObject -> {
                objectOperations.putObjectAsync(resolveRequestAccess(putObjectRequest), putObjectRequest);
                return null;
            }
            case PutObjectAcl -> {
                BucketClient bucketClient = resolveRequestAccess(putObjectRequest);
                return applyBaseHeaders(putObjectRequest, objectOperations.setAcl(bucketClient, putObjectRequest), bucketClient);
            }
            case PutObjectRetention -> {
                BucketClient bucketClient = resolveRequestAccess(putObjectRequest);
                return applyBaseHeaders(putObjectRequest, objectOperations.putRetention(bucketClient, putObjectRequest), bucketClient);
            }
            // The source is opened first, so missing read access on the source fails before the
            // target bucket is touched.
            case ReplaceObject -> {
                // copy source from
                BucketClient bucketClient = resolveBucketAccess(putObjectRequest, putObjectRequest.getCopySource());
                // copy target to
                BucketClient targetClient;
                // Buckets are matched by exact string equality of their names. For example, source
                // "media" and target "media" reuse one client and one openBucket call, while
                // "media" to "archive" opens two.
                if (putObjectRequest.getCopySource().getBucketName().equals(putObjectRequest.getBucket().getBucketName())) {
                    targetClient = bucketClient;
                } else {
                    targetClient = resolveRequestAccess(putObjectRequest);
                }
                // CORS headers here come from the source bucket's policy, the client passed as
                // bucketClient.
                return applyBaseHeaders(putObjectRequest, objectOperations.replaceObject(bucketClient, targetClient, putObjectRequest), bucketClient);
            }
            // The response's CORS headers come from the first client, while mergeObject receives a
            // client from a second resolveRequestAccess call on the same bucket.
            case MergeObject -> {
                BucketClient bucketClient = resolveRequestAccess(putObjectRequest);
                return applyBaseHeaders(putObjectRequest, objectOperations.mergeObject(resolveRequestAccess(putObjectRequest), putObjectRequest), bucketClient);
            }
            // The part-upload response goes back without CORS headers, unlike the other cases in
            // this switch.
            case UploadPart -> {
                return multipartOperations.uploadPart(resolveRequestAccess(putObjectRequest), putObjectRequest);
            }
            // Same source-then-target resolution as ReplaceObject, feeding copyObject with
            // separate source and target clients.
            case CopyObject -> {
                BucketClient bucketClient = resolveBucketAccess(putObjectRequest, putObjectRequest.getCopySource());
                BucketClient targetClient;
                if (putObjectRequest.getCopySource().getBucketName().equals(putObjectRequest.getBucket().getBucketName())) {
                    targetClient = bucketClient;
                } else {
                    targetClient = resolveRequestAccess(putObjectRequest);
                }
                return applyBaseHeaders(putObjectRequest, objectOperations.copyObject(bucketClient, targetClient, putObjectRequest), bucketClient);
            }
            // Copies into a multipart part; the source and target rules match CopyObject.
            case CopyPart -> {
                BucketClient bucketClient = resolveBucketAccess(putObjectRequest, putObjectRequest.getCopySource());
                BucketClient targetClient;
                if (putObjectRequest.getCopySource().getBucketName().equals(putObjectRequest.getBucket().getBucketName())) {
                    targetClient = bucketClient;
                } else {
                    targetClient = resolveRequestAccess(putObjectRequest);
                }
                return applyBaseHeaders(putObjectRequest, multipartOperations.uploadPartCopy(bucketClient, targetClient, putObjectRequest), bucketClient);
            }
        }
        assert false : "Handled above";
        throw new S3Exception(S3ErrorCode.NotImplemented);
    }

    /**
     * Despite its name, this serves only HEAD on an object: one bucket open, one headObject call,
     * then CORS headers.
     */
    public HttpResponse dispatchObjectListRequest(HeadObjectRequest headObjectRequest) throws S3Exception {
        BucketClient bucketClient = resolveRequestAccess(headObjectRequest);
        HttpResponse response = objectOperations.headObject(bucketClient, headObjectRequest);
        return applyBaseHeaders(headObjectRequest, response, bucketClient);
    }

    /**
     * Handles both the start and the completion of a multipart upload. Each opens the bucket once
     * before the switch and wraps it in a fresh MultipartStore.
     */
    public HttpResponse dispatchMultipartStartRequest(CompleteMultipartUploadRequest multipartRequest) throws S3Exception {
        BucketClient bucketClient = resolveRequestAccess(multipartRequest);
        switch (multipartRequest.getOperation()) {
            case InitiateMultipartUpload -> {
                return applyBaseHeaders(multipartRequest, multipartOperations.initiateMultipartUpload(bucketClient, new MultipartStore(bucketClient), multipartRequest), bucketClient);
            }
            case CompleteMultipartUpload -> {
                return applyBaseHeaders(multipartRequest, multipartOperations.completeMultipartUpload(bucketClient, new MultipartStore(bucketClient), multipartRequest), bucketClient);
            }
        }
        assert false : "Handled above";
        throw new S3Exception(S3ErrorCode.NotImplemented);
    }

    /**
     * As with bucket reads, the client is opened before the operation is inspected, so denied
     * access wins over NotImplemented.
     */
    public HttpResponse dispatchObjectReadRequest(GetObjectRequest getObjectRequest) throws S3Exception {
        BucketClient bucketClient = resolveRequestAccess(getObjectRequest);
        return switch (getObjectRequest.getOperation()) {
            case GetObjectAcl -> applyBaseHeaders(getObjectRequest, objectOperations.getAcl(bucketClient, getObjectRequest), bucketClient);
            case GetObjectRetention -> applyBaseHeaders(getObjectRequest, objectOperations.getRetention(bucketClient, getObjectRequest), bucketClient);
            case GetObject -> applyBaseHeaders(getObjectRequest, objectOperations.getObject(bucketClient, getObjectRequest), bucketClient);
            case ListMultipartUpload -> applyBaseHeaders(getObjectRequest, multipartOperations.listParts(bucketClient, getObjectRequest), bucketClient);
            case GetObjectTagging -> applyBaseHeaders(getObjectRequest, objectOperations.getObjectTags(bucketClient, getObjectRequest), bucketClient);
            case ListObjectVersions -> applyBaseHeaders(getObjectRequest, objectOperations.listObjectVersions(bucketClient, getObjectRequest), bucketClient);
            default -> {
                assert false : "Handled above";
                throw new S3Exception(S3ErrorCode.NotImplemented);
            }
        };
    }

    /**
     * Switches on getAction rather than getOperation, covering aborting a multipart upload and
     * deleting one object.
     */
    public HttpResponse dispatchMultipartAbortRequest(DeleteObjectRequest deleteObjectRequest) throws S3Exception {
        BucketClient bucketClient = resolveRequestAccess(deleteObjectRequest);
        switch (deleteObjectRequest.getAction()) {
            case AbortMultipartUpload -> {
                return applyBaseHeaders(
                        deleteObjectRequest,
                        multipartOperations.abortMultipartUpload(bucketClient, new MultipartStore(bucketClient), deleteObjectRequest),
                        bucketClient);
            }
            case DeleteObject -> {
                return applyBaseHeaders(deleteObjectRequest, objectOperations.deleteObject(bucketClient, deleteObjectRequest), bucketClient);
            }
        }
        assert false : "Handled above";
        throw new S3Exception(S3ErrorCode.NotImplemented);
    }

    /**
     * Public counterpart of applyBaseHeaders for write requests. Besides the CORS headers it adds
     * x-amz-version-id when the request's object metadata carries a version id.
     */
    public static HttpResponse applyHeaderRequest(WriteRequestBase baseRequest, HttpResponse response, BucketClient bucketClient) {
        Map<String, String> headers = response.getHeaders();
        headers.putAll(
                bucketClient.getCorsPolicy().corsHeaders(
                        baseRequest.getRequest().getMethod(),
                        baseRequest.getRequest().getHeaders(),
                        baseRequest.getRequest().getBucket().hasBucketName(),
                        baseRequest.getRequest().getBucket().hasObjectName()
                ));
        // If the metadata has no version id, the header is left out rather than set to an empty
        // value.
        S3Object metadata = baseRequest.getObjectMetadata();
        if (metadata.hasVersionId()) {
            headers.put("x-amz-version-id", metadata.getVersionId());
        }
        return response;
    }

    /**
     * Opens the bucket named in the request path itself, as opposed to a copy source.
     */
    private BucketClient resolveRequestAccess(BaseRequest rc) throws S3Exception {
        return resolveBucketAccess(rc, rc.getRequest().getBucket());
    }

    /**
     * Always uses the credentials from the request body, even when the path points at another
     * bucket, so the caller's rights are checked on the copy source too.
     */
    private BucketClient resolveBucketAccess(BaseRequest rc, S3Path s3Path) throws S3Exception {
        return openBucketClient(rc.getRequest().getBody().getUserCredentials(), s3Path.getBucketName());
    }

    /**
     * Maps client failures to S3 codes: AccessDeniedException becomes AccessDenied,
     * EntityNotFoundException becomes NoSuchBucket, and I/O or state errors become InternalError.
     * Each keeps the original exception as its cause.
     */
    private BucketClient openBucketClient(RPC.UserCredentials userCredentials, String bucketName) throws S3Exception {
        try {
            return client.openBucket(userCredentials, bucketName);
        } catch (AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (EntityNotFoundException e) {
            throw new S3Exception(S3ErrorCode.NoSuchBucket, e);
        } catch (IllegalStateException | IllegalArgumentException | IOException e) {
            Logging.logError(Logging.LEVEL_ERROR, this, null,
                    "Peldavik client could not be initialized for bucket %s because %s.",
                    bucketName, e);
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }
}
