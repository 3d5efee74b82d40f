package com.peldavik.s3.multipart;

import com.peldavik.client.ClientContext;
import com.peldavik.client.bucket.BucketClient;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.acl2.S3Exception;

import java.io.IOException;

/**
 * Commits an upload once its body was read: checks the body's MD5 against the request's and
 * links the temporary file under the object's key (as ObjectUploader does at once for an empty
 * body), then runs the request's task. A failed read or commit removes the temporary file and
 * reports the error to the request's task.
 */
class UploadCallback implements ExecutableTask {
    private final ObjectUploader uploader;
    private final DigestState digestState;
    private final S3Object object;
    private final ClientContext ctx;
    private final String fileName;
    private final String metadataKey;
    private final String contentMd5;
    private final boolean customOverride;
    private final BucketClient bucketClient;
    private final ExecutableTask onSuccess;

    UploadCallback(ObjectUploader uploader, DigestState digestState, S3Object object,
            ClientContext ctx, String fileName, String metadataKey, String contentMd5,
            boolean customOverride, BucketClient bucketClient, ExecutableTask onSuccess) {
        this.uploader = uploader;
        this.digestState = digestState;
        this.object = object;
        this.ctx = ctx;
        this.fileName = fileName;
        this.metadataKey = metadataKey;
        this.contentMd5 = contentMd5;
        this.customOverride = customOverride;
        this.bucketClient = bucketClient;
        this.onSuccess = onSuccess;
    }

    @Override
    public void onSuccess() {
        try {
            // Versioning is read at commit time, so the setting in force when the body finished
            // decides how the key is linked.
            ObjectUploader.finishUpload(object, ctx, fileName, metadataKey, contentMd5,
                    digestState.getDigest(), customOverride, bucketClient.isVersioningEnabled());
        } catch (S3Exception e) {
            // A failed commit leaves no temporary file behind, and the error goes to the request's
            // task instead of onSuccess.
            ObjectUploader.deleteQuietly(ctx, fileName);
            fail(e);
            return;
        }
        // Reached only when the commit succeeded.
        onSuccess.onSuccess();
    }

    @Override
    public void onFailure(S3Exception e) {
        try {
            // Closing the digest state may itself throw; that is only logged, so the file is still
            // removed and the failure still reported.
            digestState.close();
        } catch (Throwable t) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "MD5 state machine could not be terminated because %s", t);
        }
        ObjectUploader.deleteQuietly(ctx, fileName);
        fail(e);
    }

    /**
     * Sending the error answer may fail, for example when the client is gone; that is only logged
     * at debug level.
     */
    private void fail(S3Exception e) {
        try {
            onSuccess.onFailure(e);
        } catch (IOException ioe) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Sending error response failed %s", ioe);
        }
    }
}
