/*
 * Streams data into an Azure blob through one PUT request. The request is opened in the
 * constructor with a Content-Length equal to the declared blob size. When partId is non-negative,
 * the request targets a single block of the blob through a block-id query. Each write sends a
 * buffer's bytes on the open stream, and close finishes the request. Stream errors surface as
 * IOException, and seeking is not supported.
 */
package com.peldavik.data.azure;

import com.peldavik.proto.RPC;
import static com.peldavik.rpc.ErrorResponses.checkAccess;
import static com.peldavik.rpc.ErrorResponses.checkArgument;

import com.peldavik.azure.HttpRequest;
import com.peldavik.client.ChunkedWriter;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.http.HttpClient2;
import com.peldavik.http.RequestStream;
import com.peldavik.proto.RPC.ErrorType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jetty.http.HttpHeader;

/** Implementation of {@link ChunkedWriter} writing data to Azure blobs using a {@link HttpRequest} */
public class AzureBlobWriter implements ChunkedWriter {
  private final RequestStream request;
  private final String container;
  private final String blobName;
  private final long blobSize;

  public AzureBlobWriter(HttpClient2 client, String url, String sharedKey, String blobName,
      long blobSize, int partId) throws ErrorResponseException {
    // A negative size is rejected, but zero is accepted; a writer of size zero then fails on every
    // write.
    checkAccess(blobSize >= 0, "Invalid blob size (%d).", blobSize);
    this.container = url;
    this.blobName = blobName;
    this.blobSize = blobSize;
    
    Map<String, String> headers = new HashMap<>();
    // The length is declared from blobSize alone before any data is written.
    headers.put(HttpHeader.CONTENT_LENGTH.asString(), String.valueOf(blobSize));
    
    String query = null;
    // A negative partId leaves the query null, so the PUT addresses the whole blob rather than one
    // block.
    if (partId >= 0) {
      query = buildBlockQuery(partId);
    }
    request =
        new HttpRequest(client, container, "PUT", blobName, sharedKey, query, headers).openStream();
  }

  /* ChunkedWriter Implementation */

  @Override
  @SneakyThrows
  public void write(ReusableBuffer buffer) {
    try {
      // A failed check is wrapped in IOException below; SneakyThrows lets that checked exception
      // escape although write declares none.
      checkArgument(blobSize > 0, "Cannot write data to request (%s/%s) created with size 0",
          container, blobName);
      request.write(buffer.getBuffer());
    } catch (ErrorResponseException e) {
      throw new IOException(e);
    }
  }

  @Override
  public void seek(long position) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void close() throws IOException {
    try {
      request.close();
    } catch (ErrorResponseException e) {
      throw new IOException(e);
    }
  }

  @SneakyThrows
  private static String buildBlockQuery(int partId) {
    try {
      // The Base64 id can contain '+', '/' or '=', so it is percent-encoded for the query string.
      return "comp=block&blockid=" + URLEncoder.encode(encodeBlockId(partId),
          StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, e);
    }
  }
  
  /**
   * Encodes the block id: the id is sized to 5 characters by pre-padding with zeroes and finally
   * Base64 encoded.
   */
  private static String encodeBlockId(int blockId) {
    assert blockId >= 0;
    // Example: 42 formats to "   42" and becomes "00042". Ids above five digits keep their full
    // width, so their encoded ids are longer.
    String fixedBlockIdString = String.format("%5s", blockId).replace(' ', '0');
    return new String(Base64.getEncoder().encode(fixedBlockIdString.getBytes(StandardCharsets.UTF_8)),
        StandardCharsets.UTF_8);
  }
}
