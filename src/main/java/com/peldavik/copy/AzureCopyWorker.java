/*
 * Sends the PUT that commits an Azure blob's block list as one step of an external copy task. The
 * superclass receives the caller's callback wrapped in an AzureCommitCallback. startRequest reads
 * the URL, blob name and access key from the container. handleLocation replaces the container with
 * a copy that holds the location's access key, so only requests started after that call use the
 * new key.
 */
package com.peldavik.copy;

import com.google.protobuf.ByteString;
import com.peldavik.azure.HttpRequest;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.HttpClient2;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.GLOBALCONFIGURATION;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;

/** Commits the block list of an Azure blob for a copy task. */
public class AzureCopyWorker extends ExternalCopyTask {
  /**
   * Query string that makes the PUT target the blob's block list rather than its content.
   */
  private static final String BLOCK_LIST_QUERY = "comp=blocklist";
  private static final String PUT_METHOD = "PUT";

  private final byte[] blockList;
  /**
   * Not final because handleLocation swaps in a rebuilt message; protobuf messages are immutable,
   * so setting the key means building a new one.
   */
  private COPYWORKER.CopyLocationAzureContainer container;

  public AzureCopyWorker(
      RetryDispatcher retryDispatcher,
      MetadataRequests metaRequests,
      HttpClient2 httpClient,
      AccessContext accessCtx,
      ByteString volumeUuid,
      COPYWORKER.CopyLocationAzureContainer container,
      byte[] blockList,
      ByteString rootDir,
      Callback callback) {
    super(retryDispatcher, metaRequests, httpClient, accessCtx, volumeUuid, rootDir,
        wrapCommitCallback(callback));
    this.blockList = blockList;
    this.container = container;
  }

  @Override
  public void handleLocation(GLOBALCONFIGURATION.ExternalStorageLocation location) {
    // Checked only when assertions are enabled.
    assert location.getLocationType()
        == GLOBALCONFIGURATION.ExternalStorageLocation.LocationType.AZURE;
    container = container.toBuilder().setAccessKey(location.getAzure().getAccessKey()).build();
  }

  @Override
  protected void startRequest(Callback cb) {
    final Map<String, String> headers = new HashMap<>();
    // Content-Length is the raw byte count of the block list, matching the body wrapped below; for
    // example, a 512-byte list gives "512".
    headers.put(HttpHeader.CONTENT_LENGTH.asString(), String.valueOf(blockList.length));
    HttpRequest req;
    try {
      req =
          new HttpRequest(
              httpClient,
              container.getUrl(),
              PUT_METHOD,
              container.getBlobName(),
              container.getAccessKey(),
              BLOCK_LIST_QUERY,
              headers);
    } catch (ErrorResponseException e) {
      // If the request cannot be built, the error response goes to the callback and nothing is
      // sent.
      cb.onFailure(e.getErrorResponse());
      return;
    }
    ByteBuffer blockListBody = ByteBuffer.wrap(blockList);
    req.sendWithBody(blockListBody, cb);
  }

  /**
   * Static because it runs inside the constructor's super call, where instance methods cannot yet
   * be called.
   */
  private static Callback wrapCommitCallback(Callback callback) {
    return new AzureCommitCallback(callback);
  }

  @Override
  protected String getBucketUrl() {
    // The bucket URL is the container URL, so it reflects whichever container handleLocation last
    // set.
    return container.getUrl();
  }
}
