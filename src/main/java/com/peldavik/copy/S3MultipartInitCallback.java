/*
 * Turns the HTTP response of an S3 multipart-upload initiation into the upload id for the wrapped
 * callback. The body is parsed as XML, and the text of the first UploadId element goes to
 * onSuccess. A missing element or a parser failure gives an invalid-arguments error. An I/O
 * failure while parsing gives an I/O error. A transport error is forwarded unchanged.
 */
package com.peldavik.copy;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.BufferedResponse;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class S3MultipartInitCallback extends Callback {
  /**
   * On success it receives the upload id as a String; every other path gives it an error response.
   */
  final Callback callback;

  S3MultipartInitCallback(Callback callback) {
    this.callback = callback;
  }

  public void handleResponse(BufferedResponse response) {
    // Only a 200 response is accepted here, and that is checked only when assertions are enabled.
    assert response.status == 200;
    // The upload id is the text of the UploadId element in the XML response.
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Reject DTDs so the response cannot pull in external entities.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      // The body string is encoded as UTF-8 bytes for the parser; a body such as
      // <InitiateMultipartUploadResult><UploadId>abc</UploadId></InitiateMultipartUploadResult>
      // yields the id abc.
      Document doc = builder.parse(
          new ByteArrayInputStream(response.content.getBytes(StandardCharsets.UTF_8)));
      // If no UploadId element exists, item(0) returns null and the response is reported as
      // invalid.
      Node el = doc.getElementsByTagName("UploadId").item(0);
      if (el == null) {
        callback.onFailure(
            ErrorResponses.invalidArguments(
                "Recieved invalid response for S3 multipart upload init: missing UploadId"));
        return;
      }
      // getTextContent joins all text beneath the element, so any whitespace inside the element
      // stays in the id.
      String uploadId = el.getTextContent();
      callback.onSuccess(uploadId);
    } catch (ParserConfigurationException | SAXException e) {
      callback.onFailure(
          ErrorResponses.invalidArguments(
              "Recieved invalid response for S3 multipart upload init: " + e.getMessage()));
    } catch (IOException e) {
      callback.onFailure(
          ErrorResponses.ioError(
              "Encountered error while initiating S3 multipart upload due to: " + e.getMessage()));
    }
  }

  public void handleError(RPC.RPCHeader.ErrorResponse error) {
    callback.onFailure(error);
  }

  @Override
  public void handle(Object result) {
    handleResponse((BufferedResponse) result);
  }

  @Override
  public void onError(Object error) {
    handleError((RPC.RPCHeader.ErrorResponse) error);
  }
}
