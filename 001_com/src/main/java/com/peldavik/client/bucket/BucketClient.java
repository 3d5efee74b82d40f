package com.peldavik.client.bucket;

import com.peldavik.client.ClientContext;
import com.peldavik.client.FileEntry;
import com.peldavik.proto.DIRBUCKETS;
import com.peldavik.proto.RPC;

/**
 * A bucket as the S3 service works on it: its directory (the file context scoped to it), its root
 * entry and the bucket's configuration as the registry returned it.
 */
public class BucketClient {

  private final DIRBUCKETS.Bucket bucket;
  private final ClientContext context;
  private final FileEntry rootDirectory;
  private final DIRBUCKETS.CORSConfiguration corsConfiguration;
  private final DIRBUCKETS.BucketVersioning versioning;
  private final DIRBUCKETS.WebsiteConfiguration websiteConfiguration;
  private final DIRBUCKETS.ObjectLockConfiguration objectLockConfiguration;

  BucketClient(DIRBUCKETS.Bucket bucket, ClientContext context, FileEntry rootDirectory,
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

  public FileEntry getRootDirectory() {
    return rootDirectory;
  }

  /** The bucket's CORS rules, null when it has none. */
  public DIRBUCKETS.CORSConfiguration getCorsConfiguration() {
    return corsConfiguration;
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
