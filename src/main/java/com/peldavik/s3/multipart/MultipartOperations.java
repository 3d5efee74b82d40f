/*
 * Serves the multipart upload requests: initiate, upload part, copy part, complete, abort, list
 * parts and list uploads. Each method starts a latency timer labelled with its operation. Most
 * methods then check access and load or create the upload through a MultipartStore. On success the
 * timer is handed to the built response; on an S3Exception it is stopped before the rethrow. Part
 * uploads answer later through a MultipartUploadCallback. Completion removes the upload's
 * temporary directory afterwards under a separate cleanup timer.
 */
package com.peldavik.s3.multipart;

import com.google.common.collect.ImmutableMap;
import com.peldavik.client.bucket.BucketClient;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.s3.S3Config;
import com.peldavik.s3.S3Operation;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.acl.S3Path;
import com.peldavik.s3.acl2.AclPolicy;
import com.peldavik.s3.acl2.DeleteObjectRequest;
import com.peldavik.s3.acl2.GetBucketRequest;
import com.peldavik.s3.acl2.GetObjectRequest;
import com.peldavik.s3.acl2.HttpResponse;
import com.peldavik.s3.acl2.ObjectResponseFactory;
import com.peldavik.s3.acl2.CompleteMultipartUploadRequest;
import com.peldavik.s3.acl2.PutObjectRequest;
import com.peldavik.s3.acl2.RangeHeader;
import com.peldavik.s3.acl2.S3Errors;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.acl2.XmlResponseBuilder;
import com.peldavik.s3.auth.AccessChecker;
import lombok.SneakyThrows;

import java.nio.file.NoSuchFileException;

/**
 * Wraps and handles multipart requests and metrics.
 *
 */
public class MultipartOperations {

    /**
     * One histogram serves all requests, split by the S3Operation label, so listParts and
     * listMultipartUploads both record under LIST and completion's directory removal records under
     * CLEANUP.
     */
    private static final LatencyHistogramMetric REQUEST_LATENCY = new LatencyHistogramMetric(
            "/s3/multipart_upload/latency", "Total latency of multipart upload requests",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS
    );

    /**
     * Writes the part data for uploadPart and is passed to MultipartUpload.complete when an upload
     * is completed.
     */
    private final ObjectUploader executor;

    public MultipartOperations(ObjectUploader executor) {
        this.executor = executor;
    }

    public HttpResponse initiateMultipartUpload(BucketClient client, MultipartStore store,
                                                CompleteMultipartUploadRequest request) throws S3Exception {
        // Each exit path must stop the timer exactly once; on success it is handed to the
        // response, which stops it.
        MetricTimer metricTimer = REQUEST_LATENCY.qualifiedTimer(S3Operation.INITIATE.toString());

        try {
            // Access is checked before the store creates anything, so a denied request creates no
            // upload directory.
            AccessChecker.assertNotDenied(request.getRequest().getBody());
            // createBucketFolder may add a FULL_CONTROL grant for the caller to the request's
            // object metadata before the response is built.
            return ObjectResponseFactory.createInitiateResponse(request,
                    store.createBucketFolder(request.getObjectMetadata()), metricTimer);
        } catch (S3Exception e) {
            metricTimer.stop();
            throw e;
        }
    }


    public HttpResponse uploadPart(BucketClient client, PutObjectRequest request) throws S3Exception {
        MetricTimer metricTimer = REQUEST_LATENCY.qualifiedTimer(S3Operation.UPLOAD.toString());

        final MultipartUpload upload;
        try {
            AccessChecker.assertNotDenied(request.getRequest().getBody());
            // getUpload rejects an id that is not a single path element with NoSuchUpload, before
            // any storage call is made.
            upload = new MultipartStore(client)
                    .getUpload(request.getRequest().getBucket(), request.getUploadId());
        } catch (S3Exception e) {
            metricTimer.stop();
            throw e;
        }
        S3Object target = request.getObjectMetadata();

        try {
            // If putObject throws here, the timer is stopped below; otherwise the callback takes
            // over the timer and produces the response.
            executor.putObject(request.getRequest(), request.getContentMd5(), client, target,
                    upload.partPath(request.getPartNumber()),
                    new MultipartUploadCallback(this, request, target,
                            metricTimer
                    ));
        } catch (S3Exception e) {
            metricTimer.stop();
            throw e;
        }
        // The response is sent later through the callback, so null here means no synchronous
        // response.
        return null;
    }

    /**
     * SneakyThrows lets checked exceptions from the resolver and the copy escape without a throws
     * clause; NoSuchFileException is still caught below.
     */
    @SneakyThrows
    public HttpResponse uploadPartCopy(BucketClient client, BucketClient dest,
                                       PutObjectRequest request) {
        MetricTimer metricTimer = REQUEST_LATENCY.qualifiedTimer(S3Operation.COPY.toString());
        try {
            // The resolver is bound to the source client's bucket, while dest is used only to find
            // the upload and to write the part.
            ObjectResolver resolver = new ObjectResolver(
                    client.getContext(), client.getBucketName(), true);

            S3Object source = resolver.getObject(request.getCopySource().getObjectName(), false);
            if (source == null) {
                // For an anonymous caller a missing source is reported as AccessDenied instead of
                // NoSuchKey, so the response does not reveal whether the key exists.
                if (request.getRequest().getBody().isAnonymous()) {
                    throw new S3Exception(S3ErrorCode.AccessDenied);
                }
                // Carries the destination object's name and is turned into NoSuchKey by the catch
                // below.
                throw new NoSuchFileException(request.getObjectMetadata().getName());
            }
            // check the copy source conditions against the source object
            request.getCopySourceHeaders().checkPreconditions(source);

            RangeHeader range = request.getCopySourceRange();
            range.setTotalLength(source.getSize());
            // An offset past the end of the source is rejected, while offset 0 is accepted even
            // when the source is empty.
            if (range.getOffset() > 0 &&
                            range.getOffset() >= source.getSize()) {
                // For a 100-byte source, offset 100 throws here and offset 99 passes; for an empty
                // source only offset 0 gets through.
                throw new S3Exception(S3ErrorCode.InvalidRange);
            }

            // A copied range larger than the maximum part size is rejected.
            S3Errors.requireValid(range.getLength() <= S3Config.MAX_PART_SIZE.get());

            // The upload is looked up through the destination client, so the upload id must belong
            // to the destination bucket.
            MultipartUpload upload = new MultipartStore(dest)
                    .getUpload(request.getRequest().getBucket(),
                            request.getUploadId());
            // The part is written with an empty grant map, so it carries no ACL of its own beyond
            // the principal's policy.
            S3Object target = new S3Object(source,
                    new S3Path(dest.getBucketName(), upload.partPath(request.getPartNumber()), null, false, null),
                    new AclPolicy(ImmutableMap.of(), request.getRequest().getBody())
            );
            // The source is read through the source bucket's client and written through the
            // destination client, so the two buckets may differ.
            ObjectUploader.copyObject(client, source, dest, target, range);
            return ObjectResponseFactory.createCopyResponse(request, target, metricTimer, true);
        } catch (NoSuchFileException e) {
            metricTimer.stop();
            throw new S3Exception(S3ErrorCode.NoSuchKey, e);
        } catch (S3Exception e) {
            metricTimer.stop();
            throw e;
        }
    }

    public HttpResponse completeMultipartUpload(BucketClient client, MultipartStore store,
                                                CompleteMultipartUploadRequest request) throws S3Exception {
        MetricTimer metricTimer = REQUEST_LATENCY.qualifiedTimer(S3Operation.COMPLETE.toString());

        MultipartUpload upload;
        try {
            AccessChecker.assertNotDenied(request.getRequest().getBody());
            // The upload directory still exists while complete runs; it is removed only after
            // complete returns without an error.
            upload = store.getUpload(request.getBucket(), request.getUploadId());
            upload.complete(request, executor);
        } catch (S3Exception e) {
            metricTimer.stop();
            throw e;
        }

        // the cleanup is timed separately
        MetricTimer cleanupTimer = REQUEST_LATENCY.qualifiedTimer(S3Operation.CLEANUP.toString());
        try {
            // Once completion succeeds, the temporary upload directory is removed; a failure here
            // is only logged because the object has already been written.
            upload.abort();
        } catch (S3Exception e) {
            // A failed cleanup leaves the upload directory behind; cleanupStaleUploads can remove
            // it once its times pass the retention age.
            Logging.logMessage(Logging.LEVEL_WARN, this, "Multipart upload '%s' could not be " +
                    "cleaned up because: %s", upload.getId(), e);
        } finally {
            // Stopping the cleanup timer in finally records the cleanup latency on both the
            // success and the failure path.
            cleanupTimer.stop();
        }
        // The request timer is handed to the response here, which stops it.
        return ObjectResponseFactory.createCompleteResponse(upload, request, metricTimer);
    }

    public HttpResponse abortMultipartUpload(BucketClient client, MultipartStore store,
                                             DeleteObjectRequest request) throws S3Exception {
        MetricTimer metricTimer = REQUEST_LATENCY.qualifiedTimer(S3Operation.ABORT.toString());
        try {
            AccessChecker.assertNotDenied(request.getRequest().getBody());
            // Abort uses the same abort call that completion uses for cleanup; a malformed or
            // unknown id fails in getUpload with NoSuchUpload.
            store.getUpload(request.getRequest().getBucket(), request.getUploadId()).abort();
            return new HttpResponse(metricTimer);
        } catch (S3Exception e) {
            metricTimer.stop();
            throw e;
        }
    }

    public HttpResponse listParts(BucketClient client, GetObjectRequest request) throws S3Exception {
        MetricTimer metricTimer = REQUEST_LATENCY.qualifiedTimer(S3Operation.LIST.toString());

        try {
            AccessChecker.assertNotDenied(request.getRequest().getBody());
            MultipartUpload upload = new MultipartStore(client)
                    .getUpload(request.getBucket(), request.getUploadId());
            // The parts page is read with the request's part number marker and max parts before
            // the response is built around it.
            return ObjectResponseFactory.createListPartsResponse(request, upload,
                    upload.listParts(request.getPartNumberMarker(), request.getMaxParts()),
                    metricTimer
            );
        } catch (S3Exception e) {
            metricTimer.stop();
            throw e;
        }
    }

    public HttpResponse listMultipartUploads(BucketClient client, MultipartStore store,
                                             GetBucketRequest request) throws S3Exception {
        MetricTimer metricTimer = REQUEST_LATENCY.qualifiedTimer(S3Operation.LIST.toString());

        try {
            // One upload beyond maxKeys is requested. For example, maxKeys 1000 asks the store for
            // 1001, which in turn lists up to 1002 top-level entries.
            return XmlResponseBuilder.buildListMultipartUploadsResponse(request, store.listUploads(
                    request.getPrefix(),
                    request.getMarker(),
                    request.getUploadIdMarker(),
                    request.getMaxKeys() + 1),
                    metricTimer
            );
        } catch (S3Exception e) {
            metricTimer.stop();
            throw e;
        }
    }
}
