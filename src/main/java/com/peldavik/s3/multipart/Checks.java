/*
 * Serves S3 object operations for one bucket client: head, get, ACL and retention reads and
 * writes, copy, replace, merge, put, single and batch delete, listings and tags. Most handlers
 * follow the same path: start a latency timer tagged with the operation, resolve the object
 * through an ObjectResolver, reject missing or delete-marked keys with checkObjectExists, then
 * build the HttpResponse. On success the timer is handed to the response; on error it is stopped
 * here. Downloads and uploads draw on per-instance byte budgets that tryConsumeBudget reserves
 * atomically. Puts pass through uploadObject, which applies default retention and MD5 rules before
 * ObjectUploader.putObject runs with a ResponseTask wrapping the caller's response function.
 */
package com.peldavik.s3.multipart;

import com.google.common.base.Strings;
import com.peldavik.client.ClientContext;
import com.peldavik.client.bucket.BucketClient;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.metrics.Histogram;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.DIRBUCKETS;
import com.peldavik.proto.DIRBUCKETS.BucketVersioning;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.s3.S3Config;
import com.peldavik.s3.S3Operation;
import com.peldavik.s3.acl2.AccessControlPolicyBuilder;
import com.peldavik.s3.acl2.BatchDeleteRequest;
import com.peldavik.s3.acl2.DeleteError;
import com.peldavik.s3.acl2.DeleteObjectRequest;
import com.peldavik.s3.acl2.GetObjectRequest;
import com.peldavik.s3.acl2.HeadObjectRequest;
import com.peldavik.s3.acl2.HttpResponse;
import com.peldavik.s3.acl2.GetBucketRequest;
import com.peldavik.s3.acl2.ObjectIdentifier;
import com.peldavik.s3.acl2.ObjectResponseFactory;
import com.peldavik.s3.acl2.ObjectRetention;
import com.peldavik.s3.acl2.PutObjectRequest;
import com.peldavik.s3.acl2.RangeHeader;
import com.peldavik.s3.acl2.S3Errors;
import com.peldavik.s3.acl2.XmlResponseBuilder;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.auth.AccessChecker;
import com.peldavik.s3.auth.S3Principal;
import com.peldavik.s3.acl.ResourceType;
import com.peldavik.s3.acl.MetadataMaps;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.acl.StorageClass;
import com.peldavik.s3.acl.MetadataKey;
import com.peldavik.s3.request.RequestContext;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.NoSuchFileException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * The download and upload budgets are instance fields, so every request handled through the same
 * instance draws on the same two budgets.
 */
public class Checks {

  /**
   * Performs the stored upload in uploadObject; the copy and delete-marker paths call static
   * ObjectUploader methods instead.
   */
  private final ObjectUploader objectStore;

  /**
   * True only when both configured budgets are positive. If either one is zero or negative,
   * neither downloads nor uploads are admission-checked, and the AtomicLongs below are never
   * decreased.
   */
  private final boolean budgetEnabled;

  /**
   * Bytes that downloads may still reserve. getObject lowers it through tryConsumeBudget and then
   * hands this same AtomicLong, with the amount and the gauge, to the request context.
   */
  private final AtomicLong downloadBudget;
  /**
   * Reports the remaining download budget: set to the configured value at construction and lowered
   * by each reserved amount.
   */
  private final Counter downloadBudgetGauge;

  /**
   * Upload counterpart of downloadBudget, lowered in uploadObject by the declared object size.
   */
  private final AtomicLong uploadBudget;
  /**
   * Reports the remaining upload budget, lowered by the same amount that uploadObject reserves.
   */
  private final Counter uploadBudgetGauge;

  /**
   * Static, so it is shared by every instance; each constructor sets its DOWNLOAD and UPLOAD
   * counters back to the configured values.
   */
  private final static GaugeMetric inFlightBudgetMetric =
      new GaugeMetric(
          "/s3/object/in_flight_budget_remaining",
          Metrics.MetricDescription.Unit.BYTES,
          "Number of bytes in object size for up or download requests to admit before answering"
              + " with 503 slow down until other pending requests finish and free bandwidth.");

  /**
   * Every handler takes a timer from this histogram, qualified with its S3Operation name.
   */
  private final static LatencyHistogramMetric latencyMetric =
      new LatencyHistogramMetric(
          "/s3/object/latency",
          "Total latency of object requests",
          LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

  // Separate into buckets
  // *  [0, 4KB)
  // *  [4KB, 32KB)
  // *  [32KB, 64KB)
  // *  [64KB, 128KB)
  // *  [128KB, 1MB)
  // *  [1MB, 10MB)
  // *  [10MB, 100MB)
  // *  [100MB, 1GB)
  // *  [1GB, ...)
  private final static long[] sizeBucketBounds =
      new long[] {
        0l,
        4096l,
        32768,
        65536,
        131072,
        1024 * 1024,
        10 * 1024 * 1024,
        100 * 1024 * 1024,
        1024 * 1024 * 1024
      };
  /**
   * Records the fetched range length in getObject and the decoded body length in uploadObject,
   * labelled DOWNLOAD or UPLOAD, into the size buckets listed above.
   */
  private final static Histogram sizeBucketMetric =
      new Histogram(
          "/s3/object/size",
          "Total number of object put and get operations by size buckets",
          sizeBucketBounds,
          Metrics.MetricDescription.Unit.BYTES);

  /**
   * Reads each config value at construction, so both budgets start full and later config changes
   * do not reach an existing instance.
   */
  public Checks(ObjectUploader uploader) {
    objectStore = uploader;
    // Example: a download budget of 100 MB with an upload budget of 0 turns budgeting off for both
    // directions.
    budgetEnabled =
        S3Config.downloadBudgetBytes.get() > 0 && S3Config.uploadBudgetBytes.get() > 0;
    downloadBudget = new AtomicLong(S3Config.downloadBudgetBytes.get());
    uploadBudget = new AtomicLong(S3Config.uploadBudgetBytes.get());
    downloadBudgetGauge = inFlightBudgetMetric.counter(S3Operation.DOWNLOAD.toString());
    downloadBudgetGauge.set(S3Config.downloadBudgetBytes.get());

    uploadBudgetGauge = inFlightBudgetMetric.counter(S3Operation.UPLOAD.toString());
    uploadBudgetGauge.set(S3Config.uploadBudgetBytes.get());
  }

  /**
   * A null object yields AccessDenied for an anonymous principal and NoSuchKey for any other, so
   * an anonymous caller gets the same answer for a missing key as for a forbidden one. A delete
   * marker yields NoSuchKey whatever the principal.
   */
  private static void checkObjectExists(
      S3Object s3Object, S3Principal principal)
      throws S3Exception {
    if (s3Object == null) {
      if (principal.isAnonymous()) {
        throw new S3Exception(S3ErrorCode.AccessDenied);
      }
      throw new S3Exception(S3ErrorCode.NoSuchKey);
    }

    if (s3Object.isDeleteMarker()) {
      throw new S3Exception(S3ErrorCode.NoSuchKey);
    }
  }

  /**
   * Resolves the object with the same lookup flag as getObject (false), while the ACL and
   * retention handlers pass true. The response is built without a content stream.
   */
  public HttpResponse headObject(
      BucketClient target, HeadObjectRequest request)
      throws S3Exception {
    final MetricTimer timer = latencyMetric.qualifiedTimer(S3Operation.STAT.toString());
    try {
      ObjectResolver attributeVisitor =
          new ObjectResolver(
              target.getContext(), request.getObjectMetadata().getBucket().getName(), true);
      S3Object s3Object =
          attributeVisitor.getObjectFromNode(request.getObjectMetadata(), false);
      checkObjectExists(s3Object, request.getRequest().getBody());
      // A range past the end is rejected here, before the response is built, as in getObject.
      request.getConditions().getRange().setTotalLength(s3Object.getSize());
      return ObjectResponseFactory.createObjectResponse(request, s3Object, null, timer);
    } catch (S3Exception e) {
      timer.stop();
      throw e;
    }
  }

  /**
   * Rewrites the ACL only when the requested permissions differ from the stored ones, so an
   * unchanged ACL causes no write. The response carries no body.
   */
  public HttpResponse setAcl(
      BucketClient target, PutObjectRequest request)
      throws S3Exception {
    final MetricTimer timer = latencyMetric.qualifiedTimer(S3Operation.SET_ACL.toString());
    try {
      ObjectResolver attributeVisitor =
          new ObjectResolver(
              target.getContext(), request.getObjectMetadata().getBucket().getName(), true);
      S3Object s3Object =
          attributeVisitor.getObjectFromNode(request.getObjectMetadata(), true);
      checkObjectExists(s3Object, request.getRequest().getBody());

      if (!request.getObjectMetadata().getPermissions().equals(s3Object.getPermissions())) {
        final String uid;
        final String bid;
        // uid is the display name in both branches; bid is the object name, with the version id
        // appended directly when one exists, e.g. name "a/b" and version "v1" give "a/bv1".
        if (!s3Object.hasVersionId()) {
          uid = s3Object.getDisplayName();
          bid = s3Object.getName();
        } else {
          uid = s3Object.getDisplayName();
          bid = s3Object.getName() + s3Object.getVersionId();
        }
        ObjectUtil.setAclOnBoth(
            target.getContext(),
            uid,
            bid,
            request.getObjectMetadata().getPermissions(),
            ResourceType.REGULAR);
      }
      return new HttpResponse(timer);
    } catch (S3Exception e) {
      timer.stop();
      throw e;
    }
  }

  /**
   * Returns the access policy built from the stored object, after the usual existence check.
   */
  public HttpResponse getAcl(
      BucketClient target, GetObjectRequest request)
      throws S3Exception {
    final MetricTimer timer = latencyMetric.qualifiedTimer(S3Operation.GET_ACL.toString());
    try {
      ObjectResolver attributeVisitor =
          new ObjectResolver(
              target.getContext(), request.getObjectMetadata().getBucket().getName(), true);
      S3Object s3Object =
          attributeVisitor.getObjectFromNode(request.getObjectMetadata(), true);
      checkObjectExists(s3Object, request.getRequest().getBody());
      return AccessControlPolicyBuilder.buildPolicy(request, s3Object, timer);
    } catch (S3Exception e) {
      timer.stop();
      throw e;
    }
  }

  /**
   * Writes the retention from the request body onto the file at the object's display name; the
   * object itself is not rewritten.
   */
  public HttpResponse putRetention(
      BucketClient target, PutObjectRequest request)
      throws S3Exception {
    final MetricTimer timer = latencyMetric.qualifiedTimer(S3Operation.RETENTION.toString());
    try {
      ObjectResolver attributeVisitor =
          new ObjectResolver(
              target.getContext(), request.getObjectMetadata().getBucket().getName(), true);
      S3Object s3Object =
          attributeVisitor.getObjectFromNode(request.getObjectMetadata(), true);
      // This check runs on the looked-up object, so a missing key or delete marker is rejected.
      checkObjectExists(s3Object, request.getRequest().getBody());

      // Any S3Exception raised while applying the retention reaches the catch below, which stops
      // the timer.
      request.getRetention().applyToFile(target.getContext(), s3Object.getDisplayName());
      return new HttpResponse(timer);
    } catch (S3Exception e) {
      timer.stop();
      throw e;
    }
  }

  /**
   * Reads the retention-lock system attribute and, when it parses, overrides the object's
   * retention before the XML answer is built. An IOException from the read becomes InternalError.
   */
  public HttpResponse getRetention(
      BucketClient target, GetObjectRequest request)
      throws S3Exception {
    final MetricTimer timer = latencyMetric.qualifiedTimer(S3Operation.RETENTION.toString());
    try {
      ObjectResolver attributeVisitor =
          new ObjectResolver(
              target.getContext(), request.getObjectMetadata().getBucket().getName(), true);
      S3Object s3Object =
          attributeVisitor.getObjectFromNode(request.getObjectMetadata(), true);
      checkObjectExists(s3Object, request.getRequest().getBody());

      ReusableBuffer buf = null;
      try {
        // The buffer comes from BufferPool and is handed back in the finally block whether parsing
        // succeeds or throws.
        buf =
            target
                .getContext()
                .readSysAttr(
                    s3Object.getDisplayName(),
                    MetadataKey.PELDAVIK_RETENTION_LOCK_SYSATTR.getKey());
        if (buf != null) {
          // The decoded text is the buffer content up to its limit. If no retention can be
          // parsed, the object keeps whatever retention it already had.
          String contents = new String(buf.array(), 0, buf.limit());
          ObjectRetention retention = ObjectRetention.fromJson(contents);
          if (retention != null) {
            s3Object.setRetention(retention);
          }
        }
      } catch (IOException e1) {
        throw new S3Exception(S3ErrorCode.InternalError);
      } finally {
        BufferPool.free(buf);
      }
      return ObjectRetention.buildRetentionXml(request, s3Object, timer);
    } catch (S3Exception e) {
      timer.stop();
      throw e;
    }
  }

  /**
   * Steps run in this order: existence, conditional headers, range bounds, budget admission, then
   * the stream is opened. A request rejected at an earlier step never reserves budget or records a
   * size.
   */
  public HttpResponse getObject(
      BucketClient target, GetObjectRequest request)
      throws S3Exception {
    final MetricTimer timer = latencyMetric.qualifiedTimer(S3Operation.DOWNLOAD.toString());
    try {
      ObjectResolver attributeVisitor =
          new ObjectResolver(
              target.getContext(), request.getObjectMetadata().getBucket().getName(), true);
      S3Object s3Object =
          attributeVisitor.getObjectFromNode(request.getObjectMetadata(), false);
      checkObjectExists(s3Object, request.getRequest().getBody());

      // Conditional headers are evaluated against the resolved object before any budget is taken.
      request.getConditions().checkPreconditions(s3Object);

      final RangeHeader range = request.getConditions().getRange();
      range.setTotalLength(s3Object.getSize());
      // Only a positive offset can be out of range. Example: an empty object read from offset 0
      // passes, while a 10-byte object read from offset 10 gets InvalidRange.
      if ((range.getOffset() > 0) && (range.getOffset() >= s3Object.getSize())) {
        throw new S3Exception(S3ErrorCode.InvalidRange);
      }

      // The length comes from the range after the total length is set, so this is the number of
      // bytes the stream will read.
      final long fetchSize = range.getLength();
      if (budgetEnabled) {
        // On failure nothing has been reserved and the client gets SlowDown. On success the gauge
        // is lowered by the same amount, and the budget, amount and gauge go to the request
        // context.
        if (tryConsumeBudget(fetchSize, downloadBudget)) {
          downloadBudgetGauge.add(-fetchSize);
          request.getRequest().setBandwidthLimit(downloadBudget, fetchSize, downloadBudgetGauge);
        } else {
          throw new S3Exception(S3ErrorCode.SlowDown);
        }
      }

      // Counted only after admission, so requests rejected with SlowDown are not in the size
      // histogram.
      sizeBucketMetric.record(fetchSize, S3Operation.DOWNLOAD.toString());
      // The stream starts at the range offset and reads fetchSize bytes from the file at the
      // object's display name.
      return ObjectResponseFactory.createObjectResponse(
          request,
          s3Object,
          target.getContext().openInputStream(s3Object.getDisplayName(), range.getOffset(), fetchSize),
          timer);
    } catch (S3Exception e) {
      timer.stop();
      throw e;
    } catch (NoSuchFileException e) {
      timer.stop();
      throw new S3Exception(S3ErrorCode.NoSuchKey, e);
    } catch (AccessDeniedException e) {
      timer.stop();
      throw new S3Exception(S3ErrorCode.AccessDenied, e);
    } catch (PosixErrorException e) {
      timer.stop();
      throw S3Exception.fromPosixError(e);
    } catch (IllegalStateException | IllegalArgumentException | IOException e) {
      timer.stop();
      throw new S3Exception(
          S3ErrorCode.InternalError, e);
    }
  }

  /**
   * Goes through uploadObject like putObjectAsync, but with no MD5, so both digest checks are
   * skipped; the finished upload is answered by an ObjectResponseFunction.
   */
  public void readObjectAsync(
      BucketClient target, BatchDeleteRequest request) {
    S3Object s3Object = request.getObjectMetadata();
    uploadObject(
        target, request.getRequest(), s3Object, null, new ObjectResponseFunction(this, target, request, s3Object));
  }

  /**
   * Looks up the copy source by name in the source bucket. The request fails when the source
   * exceeds the configured maximum size, or when it would copy onto itself within one bucket. The
   * new object takes the source's data with the request's info and ACL.
   */
  public HttpResponse copyObject(
      BucketClient source,
      BucketClient destination,
      PutObjectRequest request)
      throws S3Exception {
    final MetricTimer timer = latencyMetric.qualifiedTimer(S3Operation.COPY.toString());
    try {
      ObjectResolver attributeVisitor =
          new ObjectResolver(
              source.getContext(), source.getBucketName(), true);
      S3Object sourceObject =
          attributeVisitor.getObject(request.getCopySource().getObjectName(), false);
      checkObjectExists(sourceObject, request.getRequest().getBody());
      S3Errors.requireValid(sourceObject.getSize() <= S3Config.maxObjectSize.get());

      // Same bucket and source == target is a invalid operation
      S3Errors.requireValid(
          !source.getBucketName().equals(destination.getBucketName())
              || !request.getBucket().equals(request.getCopySource()));

      request.getCopySourceHeaders().checkPreconditions(sourceObject);

      // A request without a storage class gives the copy STANDARD.
      final StorageClass storageClass = request.getObjectMetadata().getStorageClass();
      final S3Object targetObject =
          new S3Object(
              sourceObject,
              request.getObjectMetadata().getInfo(),
              storageClass == null ? StorageClass.STANDARD : storageClass,
              request.getAcl());

      ObjectUploader.copyObject(
          source,
          sourceObject,
          destination,
          targetObject,
          null);
      return ObjectResponseFactory.createCopyResponse(request, targetObject, timer, false);
    } catch (S3Exception e) {
      timer.stop();
      throw e;
    } catch (IllegalStateException | IllegalArgumentException e) {
      timer.stop();
      throw new S3Exception(
          S3ErrorCode.InternalError, e);
    }
  }

  /**
   * When the request's bucket equals its copy source, only the user metadata is rewritten in place
   * and the source object is returned. Otherwise a new object is built from the request and its
   * content is copied from the source.
   */
  public HttpResponse replaceObject(
      BucketClient source,
      BucketClient destination,
      PutObjectRequest request)
      throws S3Exception {
    final MetricTimer timer = latencyMetric.qualifiedTimer(S3Operation.REPLACE.toString());
    try {
      ObjectResolver attributeVisitor =
          new ObjectResolver(
              source.getContext(), source.getBucketName(), true);
      S3Object sourceObject =
          attributeVisitor.getObject(
              request.getCopySource().getObjectName(), false);
      checkObjectExists(sourceObject, request.getRequest().getBody());
      request.getCopySourceHeaders().checkPreconditions(sourceObject);
      final S3Object targetObject;
      if (request.getBucket().equals(request.getCopySource())) {
        // Modify metadata only
        final Map<String, String> metaData =
            MetadataMaps.buildUserMetadata(
                sourceObject, request.getObjectMetadata(), false);
        // Extended attributes are written through the destination context, but at the source
        // object's name.
        destination.getContext().setXattrs(sourceObject.getName(), metaData);
        targetObject = sourceObject;
      } else {
        targetObject =
            new S3Object(
                request.getObjectMetadata(),
                request.getBucket(),
                request.getAcl());
        // The etag is taken from the source because the copied content is the same bytes.
        targetObject.setEtag(sourceObject.getEtag());

        // copy the content
        ObjectUploader.copyObject(
            source,
            sourceObject,
            destination,
            targetObject,
            null);
      }
      return ObjectResponseFactory.createCopyResponse(request, targetObject, timer, false);
    } catch (AccessDeniedException e) {
      timer.stop();
      throw new S3Exception(S3ErrorCode.AccessDenied, e);
    } catch (S3Exception e) {
      timer.stop();
      throw e;
    } catch (IllegalStateException | IllegalArgumentException | IOException e) {
      timer.stop();
      throw new S3Exception(
          S3ErrorCode.InternalError, e);
    }
  }

  /**
   * Rewrites the user metadata of an existing object in place, like the metadata-only branch of
   * replaceObject, but passes true instead of false to buildUserMetadata. The object is looked up
   * by the copy-source name in the same bucket.
   */
  public HttpResponse mergeObject(
      BucketClient bucket, PutObjectRequest request)
      throws S3Exception {
    final MetricTimer timer = latencyMetric.qualifiedTimer(S3Operation.MERGE.toString());
    try {
      ObjectResolver attributeVisitor =
          new ObjectResolver(
              bucket.getContext(), bucket.getBucketName(), true);
      S3Object s3Object =
          attributeVisitor.getObject(
              request.getCopySource().getObjectName(), false);
      checkObjectExists(s3Object, request.getRequest().getBody());
      request.getCopySourceHeaders().checkPreconditions(s3Object);

      final Map<String, String> metaData =
          MetadataMaps.buildUserMetadata(
              s3Object, request.getObjectMetadata(), true);
      bucket.getContext().setXattrs(s3Object.getName(), metaData);
      return ObjectResponseFactory.createCopyResponse(request, s3Object, timer, false);
    } catch (AccessDeniedException e) {
      timer.stop();
      throw new S3Exception(S3ErrorCode.AccessDenied, e);
    } catch (S3Exception e) {
      timer.stop();
      throw e;
    } catch (NoSuchFileException e) {
      timer.stop();
      throw new S3Exception(S3ErrorCode.NoSuchKey, e);
    } catch (IllegalStateException | IllegalArgumentException | IOException e) {
      timer.stop();
      throw new S3Exception(
          S3ErrorCode.InternalError, e);
    }
  }

  // Might throw instead of returning a response
  public void putObjectAsync(
      BucketClient target, PutObjectRequest request) {
    // The request's metadata object is the one stored, and its content MD5 drives the digest
    // checks in uploadObject.
    S3Object s3Object = request.getObjectMetadata();
    uploadObject(
        target, request.getRequest(), s3Object, request.getContentMd5(), new RequestMapper(this, request, s3Object, target));
  }

  @SneakyThrows
  private void uploadObject(
      BucketClient target,
      final RequestContext task,
      S3Object s3Object,
      String md5,
      Function<MetricTimer, HttpResponse> asyncTask) {
    if (budgetEnabled) {
      // The reservation uses the declared object size, not the decoded body length used for the
      // size metric.
      if (tryConsumeBudget(s3Object.getSize(), uploadBudget)) {
        uploadBudgetGauge.add(-s3Object.getSize());
        task.setBandwidthLimit(uploadBudget, s3Object.getSize(), uploadBudgetGauge);
      } else {
        throw new S3Exception(S3ErrorCode.SlowDown);
      }
    }

    // Default retention is applied only when the object has none of its own, locking is enabled
    // and a default duration is set.
    DIRBUCKETS.ObjectLockConfiguration lockConfig = target.getObjectLockConfiguration();
    // Apply lock configuration if existing, not explicitly set per-object
    if (s3Object.getRetention() == null
        && lockConfig.getEnabled()
        && (lockConfig.getDefaultRetentionDays() > 0 || lockConfig.getDefaultRetentionYears() > 0)) {

      // we can only have one value: days or years, the other has to be zero
      assert ((lockConfig.getDefaultRetentionDays() > 0)
              ^ (lockConfig.getDefaultRetentionYears() > 0))
          : lockConfig;

      // Example: with 30 default days the deadline is now plus 30 days in the system zone, then
      // formatted as an ISO instant in UTC.
      ZonedDateTime retainUntil = Instant.now().atZone(ZoneId.systemDefault());
      if (lockConfig.getDefaultRetentionDays() > 0) {
        retainUntil = retainUntil.plusDays(lockConfig.getDefaultRetentionDays());
      } else if (lockConfig.getDefaultRetentionYears() > 0) {
        retainUntil = retainUntil.plusYears(lockConfig.getDefaultRetentionYears());
      }

      final ObjectRetention objectRetention =
          new ObjectRetention(
              lockConfig.getMode().toString(),
              retainUntil.format(DateTimeFormatter.ISO_INSTANT));
      // Set on the object before putObject, so the retention is stored with the upload.
      s3Object.setRetention(objectRetention);
    }

    // the MD5 of the empty object is only valid for an empty body, and an empty body
    // is only valid with that MD5
    if (!Strings.isNullOrEmpty(md5)
        && md5.equals(S3Object.defaultEtag)
        && task.getDecodedLength() > 0) {
      // A null or empty MD5 skips both checks.
      throw new S3Exception(S3ErrorCode.InvalidDigest);
    }
    // Second case: a real digest sent with an empty body.
    if (!Strings.isNullOrEmpty(md5)
        && !md5.equals(S3Object.defaultEtag)
        && task.getDecodedLength() == 0) {
      throw new S3Exception(S3ErrorCode.InvalidDigest);
    }

    // The timer starts only after every check above, so requests rejected there are not timed.
    final MetricTimer timer = latencyMetric.qualifiedTimer(S3Operation.UPLOAD.toString());
    try {
      sizeBucketMetric.record(
          task.getDecodedLength(), S3Operation.UPLOAD.toString());
      // ResponseTask gets the response function and the timer. The timer is stopped here only when
      // putObject throws an S3Exception synchronously.
      objectStore.putObject(
          task,
          md5,
          target,
          s3Object,
          null,
          new ResponseTask(this, task, asyncTask, timer));
    } catch (S3Exception e) {
      timer.stop();
      throw e;
    }
  }

  /**
   * With versioning not OFF and no version id, the key must exist and not be a delete marker. With
   * versioning ON and no version id, only a delete marker is written. In every other case the
   * stored path is removed. A successful call always answers 204 with no body.
   */
  public HttpResponse deleteObject(
      BucketClient target, DeleteObjectRequest request)
      throws S3Exception {
    final MetricTimer timer = latencyMetric.qualifiedTimer(S3Operation.DELETE.toString());
    try {
      if (target.getBucketVersioning() != BucketVersioning.OFF && !request.getObjectMetadata().hasVersionId()) {
        ObjectResolver attributeVisitor = new ObjectResolver(target.getContext(), target.getBucketName(), true);
        S3Object s3Object = attributeVisitor.getObject(request.getObjectMetadata().getName(), false);
        checkObjectExists(s3Object, request.getRequest().getBody());
      }

      if (target.getBucketVersioning() == BucketVersioning.ON && !request.getObjectMetadata().hasVersionId()) {
        // Only do a soft delete
        ObjectUploader.writeDeleteMarker(target.getContext(), request.getObjectMetadata().getName());
      } else {
        deleteKeyPath(target.getContext(), request.getObjectMetadata().getName(), request.getObjectMetadata().getRawVersionId());
      }
      return new HttpResponse(
          Integer.valueOf(HttpURLConnection.HTTP_NO_CONTENT), null, null, timer);
    } catch (S3Exception e) {
      timer.stop();
      throw e;
    }
  }

  /**
   * The resolver is built before the try, so an exception from its constructor skips the catches.
   * Inside the try any Throwable other than S3Exception becomes InternalError.
   */
  public HttpResponse listObjects(
      BucketClient target, GetBucketRequest request, final boolean isV1)
      throws S3Exception {
    final MetricTimer timer = latencyMetric.qualifiedTimer(S3Operation.LIST.toString());
    ObjectResolver attributeVisitor =
        new ObjectResolver(
            target.getContext(), request.getBucket().getBucketName(), true);

    try {
      return XmlResponseBuilder.buildListObjectsResponse(
          request,
          new ListingIterator(
              target.getContext(),
              attributeVisitor,
              request.getPrefix(),
              request.getMarker(),
              request.getDelimiter(),
              request.getMaxKeys(),
              true),
          isV1,
          timer);
    } catch (S3Exception e) {
      timer.stop();
      throw e;
    } catch (Throwable e) {
      timer.stop();
      throw new S3Exception(
          S3ErrorCode.InternalError, e);
    }
  }

  /**
   * Builds a key iterator with the last flag false and wraps it in an ObjectVersionListing
   * positioned by the key and version-id markers. The timer is stopped in finally on every path,
   * including success after the builder has received it.
   */
  public HttpResponse listObjectVersions(
      BucketClient target, GetObjectRequest request) throws S3Exception {
    final MetricTimer timer =
        latencyMetric.qualifiedTimer(S3Operation.LIST_VERSIONS.toString());
    final ClientContext c = target.getContext();
    ObjectResolver attributeVisitor =
        new ObjectResolver(c, request.getBucket().getBucketName(), false);
    try {
      ListingIterator it =
          new ListingIterator(
              c,
              attributeVisitor,
              request.getPrefix(),
              request.getKeyMarker(),
              request.getDelimiter(),
              request.getMaxKeys(),
              false);
      ObjectVersionListing versions =
          new ObjectVersionListing(
              c,
              attributeVisitor,
              it,
              request.getKeyMarker(),
              request.getVersionIdMarker());
      return XmlResponseBuilder.buildListVersionsResponse(request, versions, timer);
    } catch (S3Exception e) {
      throw e;
    } catch (Throwable e) {
      throw new S3Exception(S3ErrorCode.InternalError, e);
    } finally {
      timer.stop();
    }
  }

  /**
   * Applies deleteObject's rules to each listed key, treating a null or empty version id as
   * absent. An S3Exception for one key becomes a DeleteError with its code and the loop goes on;
   * other exceptions are not caught.
   */
  public HttpResponse batchDeleteObjects(
      BucketClient target, BatchDeleteRequest request) {
    final MetricTimer timer =
        latencyMetric.qualifiedTimer(S3Operation.BATCH_DELETE.toString());

    final Collection<ObjectIdentifier> deleted = new ArrayList<>();
    final Collection<DeleteError> errors = new ArrayList<>();

    for (ObjectIdentifier toDelete : request.getDeleteList().getObjects()) {
      try {
        if (target.getBucketVersioning() != BucketVersioning.OFF
            && Strings.isNullOrEmpty(toDelete.getVersionId())) {
          // Get the object from our namespace
          ObjectResolver attributeVisitor =
              new ObjectResolver(target.getContext(), target.getBucketName(), true);
          S3Object s3Object = attributeVisitor.getObject(toDelete.getKey(), false);
          checkObjectExists(s3Object, request.getRequest().getBody());
        }

        if (target.getBucketVersioning() == BucketVersioning.ON
            && Strings.isNullOrEmpty(toDelete.getVersionId())) {
          // Only do a soft delete
          ObjectUploader.writeDeleteMarker(target.getContext(), toDelete.getKey());
        } else {
          deleteKeyPath(target.getContext(), toDelete.getKey(), toDelete.getVersionId());
        }
        // Reached only when neither the existence check nor the delete threw.
        deleted.add(toDelete);
      } catch (S3Exception e) {
        errors.add(
            new DeleteError(toDelete, e.getErrorCode()));
      }
    }

    return ObjectResponseFactory.createBatchDeleteResponse(request, deleted, errors, timer);
  }

  /**
   * Deletes the file for a key (plus version) and then tries to remove its parent directories. i
   * starts at the number of path parts and drops by one only when the first, direct delete
   * succeeds.
   */
  private void deleteKeyPath(
      final ClientContext c, String key, String vId)
      throws S3Exception {
    // The version id is appended with no separator; a null vId leaves the key unchanged.
    if (vId != null) {
      key += vId;
    }
    String[] path = ClientContext.splitPath(key);

    // attempt file deletion
    int i = path.length;
    try {
      try {
        c.delete(key);
        --i;
      } catch (PosixErrorException e) {
        // Only EPERM is retried; any other POSIX error is rethrown to the outer catch and mapped
        // through fromPosixError.
        if (e.getPosixError() == RPC.POSIXErrno.POSIX_ERROR_EPERM) {
          // on EPERM, retry with the path rebuilt from its parts
          try {
            // The retry uses the path rebuilt from its parts, keeping a trailing separator; if
            // that path is missing, the data-path form is tried next. A NoSuchFileException from
            // that last attempt reaches the outer catch.
            c.delete(ObjectUploader.getObjectPath(path, key.endsWith(File.separator)));
          } catch (NoSuchFileException e2) {
            // retry with the alternative path form
            c.delete(ObjectUploader.getObjectDataPath(path));
          }
        } else {
          throw e;
        }
      }
    } catch (DirectoryNotEmptyException e) {
      // A non-empty directory cannot be removed as an object and gives InvalidObjectState.
      throw new S3Exception(
          S3ErrorCode.InvalidObjectState, e);
    } catch (NoSuchFileException e) {
      // File does not exist
      return;
    } catch (AccessDeniedException e) {
      // A missing file returns above with no error and no parent cleanup, so deleting an absent
      // key succeeds.
      throw new S3Exception(S3ErrorCode.AccessDenied, e);
    } catch (PosixErrorException e) {
      throw S3Exception.fromPosixError(e);
    } catch (IllegalStateException | IllegalArgumentException | IOException e) {
      throw new S3Exception(
          S3ErrorCode.InternalError, e);
    }

    // attempt cleanup of the parent path nodes, stopping silently at the first failure
    try {
      // Example: with 3 parts and a direct delete, i is 2, so joinPath(path, 2) and then
      // joinPath(path, 1) are removed. The first exception, such as a non-empty directory, ends
      // the loop.
      for (; i > 0; --i) {
        c.deleteDirectory(ObjectUploader.joinPath(path, i).toString());
      }
    } catch (Throwable ex) {
      // no-op
    }
  }

  /**
   * Only the access check runs; the tagging answer is built from the request alone, without
   * looking up the object.
   */
  public HttpResponse getObjectTags(
      BucketClient target, GetObjectRequest request)
      throws S3Exception {
    final MetricTimer timer =
        latencyMetric.qualifiedTimer(S3Operation.GET_OBJECT_TAGS.toString());
    try {
      AccessChecker.assertNotDenied(request.getRequest().getBody());
      return XmlResponseBuilder.buildTaggingResponse(request, timer);
    } catch (S3Exception e) {
      timer.stop();
      throw e;
    }
  }

  /**
   * Try to consume a budget for request processing Accepts all requests when amount is &lt;= 0
   *
   * @param amount the amount to reserve
   * @param budget the budget available
   * @return true if the budget was successfully reserved
   */
  static boolean tryConsumeBudget(long amount, final AtomicLong budget) {
    // Example: a budget of 100 and an amount of 30 leave 70 and return true. An amount of 120
    // returns false and leaves the budget unchanged.
    if (amount > 0) {
      long remainingBudget = 0;
      // compareAndSet fails if another thread changed the budget since the read, and the loop then
      // retries with the fresh value, so concurrent reservations never take more than is
      // available.
      do {
        remainingBudget = budget.get();
        if (remainingBudget < amount) {
          return false;
        }
      } while (!budget.compareAndSet(remainingBudget, remainingBudget - amount));
    }
    return true;
  }
}
