/*
 * Interprets the reply to an S3 complete-multipart request. A 200 body is parsed as XML. A root
 * element named CompleteMultipartUploadResult, compared ignoring case, means success. Any other
 * root is mapped to an error by BasicAuthRequest.HANDLER. Unparsable bodies become
 * invalid-argument failures and read errors become I/O failures. Transport errors are passed
 * straight to the listener.
 */
package com.peldavik.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.BufferedResponse;
import com.peldavik.proto.COPYWORKER.CopyLocationS3Bucket;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.s3.BasicAuthRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class S3CompleteResponseCallback extends Callback<BufferedResponse, RPC.RPCHeader.ErrorResponse> {
    final Callback listener;
    /**
     * Used only for its URL when mapping an error body.
     */
    final COPYWORKER.CopyLocationS3Bucket bucket;

    S3CompleteResponseCallback(Callback listener,
                               COPYWORKER.CopyLocationS3Bucket bucket) {
        this.listener = listener;
        this.bucket = bucket;
    }

    @Override
    public void handle(BufferedResponse response) {
        // The code below treats the body as a 200 reply and passes 200 to mapError; this status
        // check runs only with assertions enabled.
        assert(response.status == 200);

        String bodyStr = response.content;

        // Received a 200 response, parse the body to see if it's success
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // the body comes from a remote server, so document type declarations are rejected
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document =
                    db.parse(new ByteArrayInputStream(bodyStr.getBytes(StandardCharsets.UTF_8)));
            // S3 can answer a complete request with status 200 and an Error document, so only the
            // root element name tells success from failure.
            if ("CompleteMultipartUploadResult".equalsIgnoreCase(
                    document.getDocumentElement().getNodeName())) {
                listener.onSuccess(null);
            } else {
                // Maps the body with status 200 and method POST. The listener gets whatever
                // ErrorResponse the handler derives.
                RPC.RPCHeader.ErrorResponse e = BasicAuthRequest.HANDLER.mapError(bodyStr, 200, bucket.getUrl(),
                                                                   "POST", null);
                listener.onFailure(e);
            }
        } catch (SAXException | ParserConfigurationException e) {
            // Parser setup errors and malformed XML, including a body with a DOCTYPE, become
            // INVALID_ARGUMENTS failures.
            listener.onFailure(ErrorResponses.invalidArguments(
                    "Recieved invalid response for S3 multipart upload commit: " + e.getMessage()));
        } catch (IOException e) {
            listener.onFailure(ErrorResponses.ioError(
                    "Encountered error while initiating S3 multipart upload due to: " + e.getMessage()));
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        listener.onFailure(errorResponse);
    }
}
