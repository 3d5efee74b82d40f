/*
 * Builds a request to a bucket and key, and its configure hook hands the outgoing Jetty request,
 * with the stored access and secret key, to SigV4Signer.sign.
 */
package com.peldavik.s3;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.http.HttpClient2;
import com.peldavik.http.RequestSender;
import com.peldavik.s3.auth.SigV4Signer;

import java.util.Map;

import org.eclipse.jetty.client.api.Request;

public class BasicAuthRequest extends RequestSender {
    public static final ResponseHandler HANDLER = new ResponseHandler();

    private final String accessKey;
    private final String secretKey;

    public BasicAuthRequest(HttpClient2 httpClient, String bucket, String method, String key,
            String accessKey, String secretKey, String queryString,
            Map headers) throws ErrorResponseException {
        // super must run first, so the URL is built from bucket, key and query string before the
        // keys are stored; every instance shares the static HANDLER.
        super(httpClient, HANDLER, buildUrl(bucket, key, queryString), method, false, headers);

        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    @Override
    public void configure(Request request) {
        SigV4Signer.sign(request, accessKey, secretKey);
    }
}
