package com.peldavik.client.bucket;

import com.peldavik.client.ClientContext;
import com.peldavik.client.FileInfo;
import com.peldavik.proto.DIRBUCKETS;
import com.peldavik.proto.RPC;

/**
 * A bucket as the S3 service works on it: its directory (the file context scoped to it), its root
 * entry and the bucket's configuration as the registry returned it.
 */
public class BucketClient {

  private final DIRBUCKETS.Bucket bucket;
  private final ClientContext context;
  private final FileInfo rootDirectory;
  private final DIRBUCKETS.CORSConfiguration corsConfiguration;
  private final DIRBUCKETS.BucketVersioning versioning;
  private final DIRBUCKETS.WebsiteConfiguration websiteConfiguration;
  private final DIRBUCKETS.ObjectLockConfiguration objectLockConfiguration;

  /**
   * Package-private, so instances come only from the bucket package.
   */
  BucketClient(DIRBUCKETS.Bucket bucket, ClientContext context, FileInfo rootDirectory,
      DIRBUCKETS.CORSConfiguration corsConfiguration, DIRBUCKETS.BucketVersioning versioning,
      DIRBUCKETS.WebsiteConfiguration websiteConfiguration,
      DIRBUCKETS.ObjectLockConfiguration objectLockConfiguration) {
    this.bucket = bucket;
    this.context = context;
    this.rootDirectory = rootDirectory;
    this.corsConfiguration = corsConfiguration;
    this.versioning = versioning;
    this.websiteConfiguration = websiteConfiguration;
    this.objectLockConfiguration = objectLockConfiguration;
  }

  /** The same bucket, its files accessed with the given credentials. */
  public BucketClient getOrCreateBucket(RPC.UserCredentials credentials) {
    // Only the context changes; the root entry and the configurations are shared as the registry
    // returned them, not reloaded.
    return new BucketClient(bucket, context.withCredentials(credentials), rootDirectory,
        corsConfiguration, versioning, websiteConfiguration, objectLockConfiguration);
  }

  public ClientContext getContext() {
    return context;
  }

  public String getBucketName() {
    return bucket.getBucketName();
  }

  public String getUserId() {
    return context.getUserId();
  }

  public FileInfo getRootDirectory() {
    return rootDirectory;
  }

  /** The bucket's CORS rules, null when it has none. */
  public DIRBUCKETS.CORSConfiguration getCorsConfiguration() {
    return corsConfiguration;
  }

  /** The bucket's CORS rules as the answers apply them. */
  public CorsPolicy getCorsPolicy() {
    // A new policy on each call. A null configuration gives a policy with no rules.
    return new CorsPolicy(corsConfiguration);
  }

  /** Whether the bucket's root stays when it is deleted: the root of its own volume does. */
  public boolean retainsRootDirectory() {
    return bucket.getExclusiveVolumeBucket();
  }

  public boolean isVersioningEnabled() {
    // Only ON counts as enabled; every other value reads as disabled.
    return versioning == DIRBUCKETS.BucketVersioning.ON;
  }

  public DIRBUCKETS.BucketVersioning getBucketVersioning() {
    return versioning;
  }

  public DIRBUCKETS.WebsiteConfiguration getWebsiteConfiguration() {
    return websiteConfiguration;
  }

  public DIRBUCKETS.ObjectLockConfiguration getObjectLockConfiguration() {
    return objectLockConfiguration;
  }
}
