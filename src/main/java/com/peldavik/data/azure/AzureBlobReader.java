package com.peldavik.data.azure;

import com.peldavik.azure.HttpRequest;
import com.peldavik.client.ChunkedReader;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.http.AbstractResponseListener;
import com.peldavik.http.HttpClient2;
import com.peldavik.http.RequestStream;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;

/** Implementation of {@link ChunkedReader} reading a byte range of an Azure blob with one GET. */
public class AzureBlobReader implements ChunkedReader {
  /** The response of the GET, read buffer by buffer. */
  private final AbstractResponseListener response;

  /**
   * A negative length reads the blob to its end.
   */
  public AzureBlobReader(HttpClient2 client, String url, String sharedKey, String blobName,
      long offset, long length) throws ErrorResponseException {
    // Example: offset 100 and length 50 give "bytes=100-149". A negative length gives
    // "bytes=100-", read to the end.
    Map<String, String> headers = new HashMap<>();
    headers.put(HttpHeader.RANGE.asString(),
        "bytes=" + offset + "-" + (length < 0 ? "" : String.valueOf(offset + length - 1)));
    RequestStream request =
        new HttpRequest(client, url, "GET", blobName, sharedKey, null, headers).openStream();
    // A GET has no body: closing it sends the request and waits for a 2xx status.
    request.close();
    response = request.getRequest();
  }

  @Override
  public void read(ReusableBuffer buffer) throws ErrorResponseException {
    // Fills the given buffer from the response body as it arrives.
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
