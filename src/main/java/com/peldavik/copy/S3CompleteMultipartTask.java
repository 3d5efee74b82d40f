/*
 * Sends the POST that completes an S3 multipart upload, carrying the prepared body and the upload
 * id in the query string. The HTTP reply goes to S3CompleteResponseCallback, which decides from
 * the XML body whether the upload completed. startRequest signs with whatever key pair bucket
 * holds when it runs. Credentials from handleLocation therefore take effect only if that method
 * ran before it.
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

/**
 * Completes an S3 multipart upload.
 * */
public class S3CompleteMultipartTask extends ExternalCopyTask {
    private static final String POST_METHOD = "POST";
    private final String uploadId;
    private final byte[] partData;
    /**
     * Not final, because handleLocation replaces it with refreshed credentials. The response
     * callback keeps the bucket passed to the constructor.
     */
    private COPYWORKER.CopyLocationS3Bucket bucket;

    public S3CompleteMultipartTask(
            RetryDispatcher context, 
            MetadataRequests metadataClient, 
            HttpClient2 dataClient,
            AccessContext credentials, 
            ByteString copyJobKey,
            COPYWORKER.CopyLocationS3Bucket bucketLocation, 
            ByteString locationKey, 
            byte[] partData,
            String uploadId,
            Callback listener) {

        // wrapCallback is static because it runs inside the super call, before this object's
        // fields can be used.
        super(
                context, 
                metadataClient, 
                dataClient, 
                credentials, 
                copyJobKey,
                locationKey,
                wrapCallback(bucketLocation, listener));

        this.partData = partData;
        this.uploadId = uploadId;
        this.bucket = bucketLocation;
    }

    @Override
    protected void startRequest(Callback callback) throws ErrorResponseException {
        // For an upload id "abc" this gives "uploadId=abc"; the id is appended exactly as given,
        // without encoding.
        String queryString = "uploadId="+uploadId;

        Map<String, String> headers = new HashMap<>();
        // The length comes from the same array that is sent below, so the header and body always
        // match.
        headers.put(HttpHeader.CONTENT_LENGTH.asString(), String.valueOf(partData.length));

        BasicAuthRequest request = new BasicAuthRequest(
                this.httpClient, 
                bucket.getUrl(),
                POST_METHOD, 
                bucket.getObjectName(),
                bucket.getAccessKeyId(),
                bucket.getAccessKeySecret(),
                queryString,
                headers);

        // An ErrorResponseException from the BasicAuthRequest constructor leaves startRequest as a
        // thrown exception; S3InitiateMultipartTask instead catches it and fails the callback.
        request.sendWithBody(ByteBuffer.wrap(partData), callback);
    }

    @Override
    protected void handleLocation(GLOBALCONFIGURATION.ExternalStorageLocation location) {
        assert(location.hasS3());

        // Only the key pair changes, so the URL and object name stay equal to those held by the
        // response callback.
        this.bucket = bucket.toBuilder()
                            .setAccessKeyId(location.getS3().getAccessKeyId())
                            .setAccessKeySecret(location.getS3().getAccessKeySecret())
                            .build();
    }

    private static Callback wrapCallback(COPYWORKER.CopyLocationS3Bucket bucket,
                                                Callback listener) {
        return new S3CompleteResponseCallback(listener, bucket);
    }

    @Override
    protected String getBucketUrl() {
        return bucket.getUrl();
    }
}
