/*
 * Resolves S3 bucket names to BucketClient instances and keeps them in a Guava cache that is
 * bounded in size and expires entries a fixed time after each write. lookupBucket asks the DIR
 * bucket service for the bucket's volume and settings on a miss. getOrCreateBucket starts from a
 * Bucket message the caller already holds. Both build the client through createBucketClient and
 * store it under the bucket name. createBucketClient stats the bucket root, creating it for
 * shared-volume buckets, and maps file-system errors to EntityNotFoundException or
 * AccessDeniedException; invalidate drops one entry so the next lookup rebuilds it.
 */
package com.peldavik.client.bucket;

import com.peldavik.proto.DIRBUCKETS;
import com.peldavik.proto.RPC;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.protobuf.ByteString;
import com.peldavik.client.ClientContext;
import com.peldavik.client.FileInfo;
import com.peldavik.client.EntityNotFoundException;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.DIRBUCKETS.Bucket;
import com.peldavik.proto.DIRBUCKETS.BucketVersioning;
import com.peldavik.proto.DIRBUCKETS.CORSConfiguration;
import com.peldavik.proto.DIRBUCKETS.ObjectLockConfiguration;
import com.peldavik.proto.DIRBUCKETS.ResolveBucketRequest;
import com.peldavik.proto.DIRBUCKETS.ResolveBucketResponse;
import com.peldavik.proto.DIRBUCKETS.WebsiteConfiguration;
import com.peldavik.proto.DIRBUCKETSServiceClient;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.UserCredentials;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * Encapsulates an invalidation-based cache.
 */
public class BucketClientCache {
  /**
   * Maximum number of cached clients, 10,000 unless configured otherwise.
   */
  private static final IntegerConstant clientCacheLimit = new IntegerConstant(
      "s3.bucketClientCache.limit", 10_000);
  /**
   * Entries expire this long after being written, one minute by default, whether or not they are
   * read in between.
   */
  private static final TimeConstant clientCacheExpiry = new TimeConstant(
      "s3.bucketClientCache.expire", 1L, TimeUnit.MINUTES);
  /**
   * Octal mode rwx for owner, group and others, used only when creating a missing bucket root
   * directory.
   */
  static final int DIR_PERMISSIONS = 0777;
  private final ClientContext volumeClient;
  private final DIRBUCKETSServiceClient dirBucketsClient;
  private final Cache cache;

  BucketClientCache(ClientContext volumeClient, DIRBUCKETSServiceClient dirBucketsClient) {
    this(volumeClient,
        dirBucketsClient,
        CacheBuilder
            .newBuilder()
            .expireAfterWrite(clientCacheExpiry.getInMs(), TimeUnit.MILLISECONDS)
            .maximumSize(clientCacheLimit.get())
            .build());
  }

  private BucketClientCache(ClientContext volumeClient,
      DIRBUCKETSServiceClient dirBucketsClient, Cache cache) {
    this.volumeClient = volumeClient;
    this.dirBucketsClient = dirBucketsClient;
    this.cache = cache;
  }

  /**
   * The created cache does nothing, it always reports a not-cached state.
   */
  public static BucketClientCache withoutCache(ClientContext volumeClient,
      DIRBUCKETSServiceClient dirBucketsClient) {
    // A maximumSize of zero makes Guava evict each entry at once, so getIfPresent returns null
    // every time and each lookup calls the service and createBucketClient again.
    return new BucketClientCache(volumeClient, dirBucketsClient,
        CacheBuilder.from("maximumSize=0").build());
  }

  @SneakyThrows
  BucketClient lookupBucket(String bucketName) {
    // Rejects null and "" before any timing or RPC starts.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(bucketName),
        "No bucket specified.");

    // The timer spans cache hits, misses and failures alike, and is stopped in the outer finally.
    MetricTimer timer = S3BucketManager.latencyMetric.qualifiedTimer(BucketOperation
        .RESOLVE.toString());
    try {
      try {
        BucketClient cachedBucket = (BucketClient) cache.getIfPresent(bucketName);
        // Two concurrent misses for the same name each resolve and build a client; the later put
        // replaces the earlier one.
        if (cachedBucket == null) {
          DIRBUCKETS.ResolveBucketRequest req =
              DIRBUCKETS.ResolveBucketRequest.newBuilder()
              .setBucketName(bucketName)
              .build();
          DIRBUCKETS.ResolveBucketResponse res = dirBucketsClient.resolveBucket(req);

          // CORS is passed only when the response carries it, otherwise null. Versioning and
          // object lock come from their getters, and the website configuration is always null
          // here.
          cachedBucket = createBucketClient(
              buildBucket(req.getBucketNameBytes(), res),
              res.hasCorsConfiguration() ? res.getCorsConfiguration() : null,
              res.getBucketVersioning(),
              res.getObjectLockConfiguration(),
              null);
          cache.put(bucketName, cachedBucket);
        }

        return cachedBucket;
      } catch (PBRPCException e) {
        // Only these two error types are translated; any other PBRPCException is rethrown as is,
        // which @SneakyThrows allows without a throws clause.
        if (e.getErrorType() == RPC.ErrorType.ENTITY_NOT_FOUND) {
          throw new EntityNotFoundException(bucketName);
        }

        if (e.getErrorType() == RPC.ErrorType.INVALID_ARGUMENTS) {
          throw new IllegalArgumentException(e.getMessage());
        }

        throw e;
      }
    } finally {
      timer.stop();
    }
  }

  /**
   * If the bucket-name is already in the cache, it will be returned
   * instead of the newly built client.
   */
  BucketClient getOrCreateBucket(DIRBUCKETS.Bucket bucket) {
    Preconditions.checkArgument(bucket != null, "No bucket specified.");
    final String bucketName = bucket.getBucketName();
    BucketClient cachedBucket = (BucketClient) cache.getIfPresent(bucketName);
    if (cachedBucket == null) {
      // No CORS or website configuration is passed, so a client cached from this path has neither
      // until it is invalidated and rebuilt through lookupBucket.
      cachedBucket =
          createBucketClient(bucket,
              null, bucket.getBucketVersioning(),
              bucket.getObjectLockConfiguration(),
              null);
      cache.put(bucketName, cachedBucket);
    }

    return cachedBucket;
  }

  Iterator iterator() {
    // Iterates over the cache's map view, so it sees only entries still held; with the zero-size
    // cache it yields nothing.
    return cache.asMap().values().iterator();
  }

  void invalidate(String bucketName) {
    cache.invalidate(bucketName);
  }

  @SneakyThrows
  private BucketClient createBucketClient(DIRBUCKETS.Bucket bucket,
      DIRBUCKETS.CORSConfiguration cors, DIRBUCKETS.BucketVersioning versioning,
      DIRBUCKETS.ObjectLockConfiguration objectLockConfig,
      DIRBUCKETS.WebsiteConfiguration websiteConfig) {
    Preconditions.checkArgument(bucket != null, "No bucket specified.");

    MetricTimer timer = S3BucketManager.latencyMetric.qualifiedTimer(BucketOperation
        .CREATE_CLIENT.toString());
    try {
      // Exclusive buckets use the whole volume as their root; other buckets are narrowed to the
      // bucket-named subtree of the volume.
      ClientContext volumeClientForBucket = volumeClient.forVolume(bucket
          .getVolumeUuid());
      if (!bucket.getExclusiveVolumeBucket()) {
        volumeClientForBucket = volumeClientForBucket.forBucket(bucket
            .getBucketName());
      }

      // create the bucket directory if necessary
      RPC.UserCredentials credentials = ClientContext.defaultCredentials.toBuilder()
          .setTenantDomain(volumeClientForBucket.getTenantDomain())
          .build();
      // The root is checked and created with the default credentials for the bucket context's
      // tenant domain, not the caller's.
      ClientContext bucketDomain = volumeClientForBucket.withCredentials(credentials);
      FileInfo bucketRoot;
      try {
        bucketRoot = bucketDomain.stat(null, false, false);
      } catch (NoSuchFileException e) {
        // An exclusive bucket's root is the volume itself, so nothing is created; the outer catch
        // turns this into EntityNotFoundException.
        if (bucket.getExclusiveVolumeBucket()) {
          throw e;
        } else {
          try {
            // create the root directory
            volumeClient.withCredentials(credentials).forVolume(bucket.getVolumeUuid())
                .createDirectory(bucket.getBucketName(), DIR_PERMISSIONS, null);
          } catch (FileAlreadyExistsException ee) {
            // ignore
          }
          // try again
          bucketRoot = bucketDomain.stat(null, false, false);
        }
      }

      // A root that exists but is not a directory is logged and reported as a missing bucket.
      if (!bucketRoot.isDirectory()) {
        Logging.logMessage(Logging.LEVEL_ERROR, this, "Bucket (%s) root is not" +
                " a directory in volume %s", bucket.getBucketName(),
            bucket.getVolumeUuid());
        throw new EntityNotFoundException(bucket.getBucketName());
      }

      return new BucketClient(bucket, volumeClientForBucket,
          bucketRoot, cors, versioning, websiteConfig, objectLockConfig);
    } catch (NoSuchFileException | NotDirectoryException e) {
      Logging.logMessage(Logging.LEVEL_ERROR, this, "Bucket (%s) root does not" +
              " exist in volume %s", bucket.getBucketName(),
          bucket.getVolumeUuid());
      throw new EntityNotFoundException(bucket.getBucketName());
    } catch (PosixErrorException e) {
      // Only EACCES becomes AccessDeniedException; other POSIX errors propagate unchanged.
      if (e.getPosixError() == RPC.POSIXErrno.POSIX_ERROR_EACCES) {
        throw new AccessDeniedException(e.getMessage());
      }
      throw e;
    } finally {
      timer.stop();
    }
  }

  /**
   * Copies the name, volume, exclusivity and versioning into the Bucket; CORS and object lock are
   * not set here and are passed to createBucketClient separately.
   */
  private static final DIRBUCKETS.Bucket buildBucket(ByteString bucketNameBytes,
      DIRBUCKETS.ResolveBucketResponse res) {
    return DIRBUCKETS.Bucket.newBuilder()
        .setBucketNameBytes(bucketNameBytes)
        .setVolumeUuidBytes(res.getVolumeUuidBytes())
        .setExclusiveVolumeBucket(res.getExclusiveVolumeBucket())
        .setBucketVersioning(res.getBucketVersioning())
        .build();
  }
}
