/*
 * Deletes the remote copy of a file from external object storage, choosing Azure or S3 by the
 * location's type. deleteRemoteFile derives the object name from the stub and sends an HTTP DELETE
 * through the shared client. DeleteCallback (Azure, expects 202) or S3DeleteCallback (expects 204)
 * turns the response into success or failure, and both count a missing object as deleted. An
 * ErrorResponseException raised while building or sending a request is passed to the callback's
 * onFailure instead of being thrown.
 */
package com.peldavik.metadata.ops;

import com.peldavik.proto.RPC;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.azure.HttpRequest;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.BufferedResponse;
import com.peldavik.http.HttpClient2;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocationAzure;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocationS3;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.s3.BasicAuthRequest;

public class RemoteFileDeleter {

  private final HttpClient2 httpClient;

  public RemoteFileDeleter(HttpClient2 httpClient) {
    this.httpClient = httpClient;
  }

  /**
   * Completes through cb; an unknown location type is treated as success so the caller does not
   * stall.
   */
  public void deleteRemoteFile(
      MRCDATAMODEL.RemoteFileStub stub, GLOBALCONFIGURATION.ExternalStorageLocation location, Callback cb) {
    // The location must not already be marked deleted; this is checked only when assertions are
    // enabled.
    assert !location.getDeleted(): location + " " + stub;
    String fileHandle = getFileHandle(stub);
    switch (location.getLocationType()) {
    case AZURE:
      deleteAzureBlob(location.getAzure(), fileHandle, cb);
      break;
    case S3:
      deleteS3Object(location.getS3(), fileHandle, cb);
      break;
    default:
      assert false: location;
      cb.onSuccess(null);
    }
  }

  /**
   * Prefers the stored handle; otherwise the numeric external ID is used as the object name.
   */
  public static String getFileHandle(MRCDATAMODEL.RemoteFileStub stub) {
    // For example, a stub with no external handle and external ID 42 is deleted under the object
    // name "42".
    return stub.hasExternalFileHandle() ?
        stub.getExternalFileHandle() : Long.toString(stub.getExternalFileId());
  }

  public void deleteAzureBlob(GLOBALCONFIGURATION.ExternalStorageLocationAzure azure, String blobName, Callback callback) {
    sendAzureDelete(azure.getContainerUrl(), blobName, azure.getAccessKey(), callback);
  }

  public void sendAzureDelete(String containerUrl, String blobName, String accessKey,
      Callback callback) {
    try {
      // The adapter takes over the caller's callback, so the caller learns the outcome only
      // through it.
      Callback<BufferedResponse, RPC.RPCHeader.ErrorResponse> deleteCallback = new DeleteCallback(this, callback);
      new HttpRequest(
          httpClient, containerUrl, "DELETE", blobName, accessKey, null, null
      ).send(deleteCallback);
    } catch (ErrorResponseException e) {
      // Completes the callback exactly as a failed HTTP response would.
      callback.onFailure(e.getErrorResponse());
    }
  }

  public void deleteS3Object(GLOBALCONFIGURATION.ExternalStorageLocationS3 s3, String blobName, Callback callback) {
    sendS3Delete(
        s3.getBucketUrl(), blobName, s3.getAccessKeyId(), s3.getAccessKeySecret(), callback);
  }

  public void sendS3Delete(
      String containerUrl, String blobName, String accessKeyId, String secret,
      Callback callback) {
    try {
      // Same flow as the Azure path, but the request is authenticated with an access key ID and
      // secret.
      Callback<BufferedResponse, RPC.RPCHeader.ErrorResponse> deleteCallback = new S3DeleteCallback(this, callback);
      new BasicAuthRequest(
          httpClient, containerUrl, "DELETE", blobName, accessKeyId, secret, null, null
      ).send(deleteCallback);
    } catch (ErrorResponseException e) {
      callback.onFailure(e.getErrorResponse());
    }
  }
}
