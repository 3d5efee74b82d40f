/*
 * Streams an object body to S3 as a signed PUT whose Content-Length is fixed when the stream is
 * built. The private constructor validates the size, builds a BasicAuthRequest and opens its
 * stream at once, so a new instance is already sending. write forwards buffers to that stream and
 * close ends it. Part uploads of a multipart upload add partNumber and uploadId to the query, and
 * getEtag reads the ETag from the response attached to the request.
 */
package com.peldavik.s3;

import com.google.common.base.Strings;
import com.peldavik.client.ChunkedWriter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.http.HttpClient2;
import com.peldavik.http.RequestStream;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/**
 * This class defines an S3 specific implementation of ChunkedWriter. Besides normal uploads it
 * supports uploading single parts of a multipart upload.
 */
public class S3ObjectUploadStream implements ChunkedWriter {
    private static final HttpMethod METHOD = HttpMethod.PUT;

    private final RequestStream request;
    private final boolean multipart;

    private final String bucket;
    private final String key;
    private final long size;

    private S3ObjectUploadStream(HttpClient2 httpClient, String bucket, String key, long size,
            String accessKey, String secretKey, boolean multipart, int partNumber, String uploadId)
            throws ErrorResponseException {
        // A negative size fails here with an access error, before any request is built; zero is
        // allowed.
        ErrorResponses.checkAccess(size >= 0, "Invalid object size (%d).", size);

        this.multipart = multipart;
        // Holds only when assertions are enabled: the part constructor must pass a part number of
        // at least 1 and a non-empty uploadId, while the plain constructor's -1 and null pass
        // because multipart is false.
        assert !this.multipart || partNumber >= 1 && !Strings.isNullOrEmpty(uploadId);

        Map headers = new HashMap<>();
        // The declared length is the whole body, so the bytes written must add up to exactly size.
        headers.put(HttpHeader.CONTENT_LENGTH.asString(), String.valueOf(size));

        this.bucket = bucket;
        this.key = key;
        this.size = size;
        // Only part uploads get a query string, e.g. part 3 of upload "u1" gives
        // "partNumber=3&uploadId=u1"; plain uploads pass null.
        this.request = new BasicAuthRequest(
                httpClient, bucket, METHOD.toString(), key,
                accessKey, secretKey,
                !this.multipart ? null : String.format("partNumber=%d&uploadId=%s", partNumber, uploadId),
                headers).openStream();
    }

    public S3ObjectUploadStream(HttpClient2 httpClient, String bucket, String key, long size,
            String accessKey, String secretKey, int partNumber, String uploadId)
            throws ErrorResponseException {
        this(httpClient, bucket, key, size, accessKey, secretKey, true, partNumber, uploadId);
    }

    public S3ObjectUploadStream(HttpClient2 httpClient, String bucket, String key, long size,
            String accessKey, String secretKey) throws ErrorResponseException {
        this(httpClient, bucket, key, size, accessKey, secretKey, false, -1, null);
    }

    @Override
    @SneakyThrows
    public void write(ReusableBuffer data) {
        try {
            // A stream declared with size 0 refuses every write; the ErrorResponseException is
            // rewrapped as IOException, which @SneakyThrows lets escape even though write declares
            // no checked exception.
            ErrorResponses.checkArgument(size > 0, "Cannot write data to request (%s/%s) created with size 0", bucket, key);
            request.write(data.getBuffer());
        } catch (ErrorResponseException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // ErrorResponseException from closing the stream is rewrapped so callers only see
            // IOException.
            request.close();
        } catch (ErrorResponseException e) {
            throw new IOException(e);
        }
    }

    public boolean isMultipart() {
        return multipart;
    }

    // only part uploads of a multipart upload return the etag header, normal uploads return ""
    public String getEtag() {
        Response response = request.getRequest().getResponse();
        if (multipart) {
            return response.getHeaders().get(HttpHeader.ETAG);
        } else {
            return "";
        }
    }

    @Override
    public void setLength(long requestLength) {
        // The length is fixed through Content-Length in the constructor, so it cannot be changed
        // afterwards.
        throw new UnsupportedOperationException();
    }
}
