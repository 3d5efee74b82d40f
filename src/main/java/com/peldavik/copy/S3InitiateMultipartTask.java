/*
 * Starts an S3 multipart upload by sending a POST with an empty body and the "uploads" query to
 * the bucket's object. The reply goes to S3MultipartInitCallback. handleLocation swaps in the key
 * pair from the resolved external storage location, and startRequest signs with whatever keys
 * bucket holds when it runs.
 */
package com.peldavik.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.HttpClient2;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.COPYWORKER.CopyLocationS3Bucket;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.s3.BasicAuthRequest;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;

public class S3InitiateMultipartTask extends ExternalCopyTask {
    private static final String POST_METHOD = "POST";
    /**
     * A bare query key with no value, passed to BasicAuthRequest as it stands.
     */
    private static final String UPLOADS_QUERY = "uploads";
    /**
     * Zero-length body shared by all instances; the Content-Length header below comes from it and
     * is therefore "0".
     */
    private static final byte[] EMPTY_BODY = new byte[0];
    /**
     * Not final, because handleLocation replaces it with refreshed credentials.
     */
    private COPYWORKER.CopyLocationS3Bucket bucket;

    public S3InitiateMultipartTask(
            RetryDispatcher context, 
            MetadataRequests metadataClient,
            HttpClient2 dataClient, 
            AccessContext credentials, 
            ByteString copyJobKey, 
            COPYWORKER.CopyLocationS3Bucket bucket,
            ByteString externalLocationKey, 
            Callback listener) {

        // wrapCallback is static because it runs inside the super call, before fields exist.
        super(
                context, 
                metadataClient, 
                dataClient, 
                credentials, 
                copyJobKey, 
                externalLocationKey,
                wrapCallback(listener));

        this.bucket = bucket;
    }

    @Override
    protected void startRequest(Callback callback) {
        Map<String, String> headers = new HashMap<>();

        headers.put(HttpHeader.CONTENT_LENGTH.asString(), String.valueOf(EMPTY_BODY.length));

        BasicAuthRequest request;
        try {
            request = new BasicAuthRequest(
                this.httpClient, 
                bucket.getUrl(),
                POST_METHOD, 
                bucket.getObjectName(), 
                bucket.getAccessKeyId(),
                bucket.getAccessKeySecret(), 
                UPLOADS_QUERY,
                headers);
        } catch (ErrorResponseException e) {
            // A request that cannot be built fails the given callback, and the method returns
            // without sending anything.
            callback.onFailure(e.getErrorResponse());
            return;
        }

        // Send a POST request with size 0.
        request.sendWithBody(ByteBuffer.wrap(EMPTY_BODY), callback);
    }

    @Override
    protected void handleLocation(GLOBALCONFIGURATION.ExternalStorageLocation location) {
        assert(location.hasS3());

        // Only the key pair changes; the URL and object name used by startRequest and getBucketUrl
        // stay the same.
        this.bucket = bucket.toBuilder()
                            .setAccessKeyId(location.getS3().getAccessKeyId())
                            .setAccessKeySecret(location.getS3().getAccessKeySecret())
                            .build();
    }

    private static Callback wrapCallback(Callback listener) {
        return new S3MultipartInitCallback(listener);
    }

    @Override
    protected String getBucketUrl() {
        return bucket.getUrl();
    }
}
