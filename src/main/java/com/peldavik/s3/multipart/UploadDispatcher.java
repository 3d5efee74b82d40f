package com.peldavik.s3.multipart;

import com.peldavik.client.bucket.BucketClient;
import com.peldavik.client.bucket.S3BucketManager;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.logging.Logging;

import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Cleans up after uploads that never finished: at every interval, in each bucket the service has
 * open, the stale temporary files of object uploads and the stale directories of multipart
 * uploads are removed (a batch of each per run).
 */
public class UploadDispatcher {

    private static final TimeConstant CLEANUP_INTERVAL =
            new TimeConstant("s3.upload.cleanupInterval", 1, TimeUnit.HOURS);

    private final S3BucketManager bucketManager;
    private final ObjectUploader uploader;
    private final ScheduledFuture<?> cleanup;

    public UploadDispatcher(S3BucketManager bucketManager, ObjectUploader uploader,
            ScheduledExecutorService executor) {
        this.bucketManager = bucketManager;
        this.uploader = uploader;
        long interval = CLEANUP_INTERVAL.getInMs();
        // With a fixed delay, runs never overlap: each starts one interval after the previous
        // ended, and the first waits a full interval too.
        this.cleanup = executor.scheduleWithFixedDelay(this::cleanupBuckets, interval, interval,
                TimeUnit.MILLISECONDS);
    }

    public void stop() {
        // A run already under way completes; only the later runs are dropped.
        cleanup.cancel(false);
    }

    private void cleanupBuckets() {
        for (Iterator<?> buckets = bucketManager.bucketIterator(); buckets.hasNext(); ) {
            BucketClient bucket = (BucketClient) buckets.next();
            // Errors are caught per bucket, so one failing bucket neither skips the rest nor, by
            // escaping, ends all later scheduled runs.
            try {
                uploader.cleanupStaleUploads(bucket.getContext());
                MultipartStore.cleanupStaleUploads(bucket.getContext());
            } catch (RuntimeException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Stale uploads of bucket %s could not be cleaned up: %s",
                        bucket.getBucketName(), e);
            }
        }
    }
}
