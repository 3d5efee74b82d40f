package com.peldavik.s3;

import com.peldavik.client.ChunkedReader;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.http.AbstractResponseListener;
import com.peldavik.http.HttpClient2;
import com.peldavik.http.RequestStream;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;

/**
 * This class defines an S3 specific implementation of ChunkedReader: a byte range of an object,
 * read with one signed GET.
 */
public class S3ObjectReader implements ChunkedReader {
    /** The response of the GET, read buffer by buffer. */
    private final AbstractResponseListener response;

    /**
     * A negative length reads the object to its end.
     */
    public S3ObjectReader(HttpClient2 httpClient, String bucket, String key, String accessKey,
            String secretKey, long offset, long length) throws ErrorResponseException {
        Map headers = new HashMap<>();
        // offset 100 and length 50 give "bytes=100-149", the end being inclusive; a negative
        // length gives "bytes=100-", reading to the object's end.
        headers.put(HttpHeader.RANGE.asString(),
                "bytes=" + offset + "-" + (length < 0 ? "" : String.valueOf(offset + length - 1)));
        RequestStream request = new BasicAuthRequest(
                httpClient, bucket, "GET", key, accessKey, secretKey, null, headers).openStream();
        // A GET has no body: closing it sends the request and waits for a 2xx status.
        request.close();
        // Taken only after close(), when the status has been checked.
        response = request.getRequest();
    }

    @Override
    public void read(ReusableBuffer buffer) throws ErrorResponseException {
        response.fillBuffer(buffer);
    }

    @Override
    public void close() throws ErrorResponseException {
        // The rest of the body is consumed, so the HTTP client's thread that hands it over is freed.
        while (response.nextBuffer() != null) {
            continue;
        }
    }
}
