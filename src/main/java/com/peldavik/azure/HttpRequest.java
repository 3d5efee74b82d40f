package com.peldavik.azure;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.http.ErrorMapper;
import com.peldavik.http.HttpClient2;
import com.peldavik.http.RequestSender;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.util.Map;

import org.eclipse.jetty.client.api.Request;

/**
 * A request to an Azure blob, signed with the storage account's shared key (see
 * {@link AzureSasSigner#signRequest()}).
 */
public class HttpRequest extends RequestSender {

    /**
     * Missing blobs become ENOENT, refused access EACCES, server-side failures a retry and
     * anything else an I/O error.
     */
    static final ErrorMapper HANDLER = (content, status, uri, method, contentEncoding) -> {
        String message = String.format("Azure %s %s failed with HTTP %d", method, uri, status);
        // The checks run in order. Only 404, 401 and 403 get their own errno, 5xx is retried, and
        // every other status, such as 409 or a redirect, is an I/O error.
        if (status == 404) {
            return ErrorResponses.errnoError(RPC.POSIXErrno.POSIX_ERROR_ENOENT, message);
        } else if (status == 401 || status == 403) {
            return ErrorResponses.errnoError(RPC.POSIXErrno.POSIX_ERROR_EACCES, message);
        } else if (status >= 500) {
            // Server-side failures may pass, so these are retried instead of failing the
            // operation.
            return ErrorResponses.retry(message);
        }
        return ErrorResponses.ioError(message);
    };

    private final String accountKey;

    public HttpRequest(HttpClient2 httpClient, String containerUrl, String method, String blobName,
            String accountKey, String queryString, Map headers) throws ErrorResponseException {
        super(httpClient, HANDLER, buildUrl(containerUrl, blobName, queryString), method, false,
            headers);
        this.accountKey = accountKey;
    }

    /**
     * Signing runs when the request is configured, so all headers, including Content-Length, must
     * already be set.
     */
    @Override
    public void configure(Request request) {
        // A new signer is made for each request, using that request's headers and the account key.
        new AzureSasSigner(request, accountKey).signRequest();
    }
}
