/*
 * Turns a resolved external storage location into the owner's CopyLocation, then hands the
 * location on to the delegate callback for the next step. An S3 location gives a bucket with URL,
 * access key id and secret. An Azure location gives a container with URL and access key. In both
 * cases the object or blob name is the remote stub's external file handle, and the location ID is
 * recorded. A null location, an unsupported type or a resolve error is reported to the owner's
 * callback instead, and the delegate is then not called.
 */
package com.peldavik.copyfiles;

import com.peldavik.copy.FileCopyError;
import com.peldavik.copy.DispatchFailure;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.copy.CopyScheduler;
import com.peldavik.proto.COPYWORKER.CopyLocation;
import com.peldavik.proto.COPYWORKER.CopyLocationAzureContainer;
import com.peldavik.proto.COPYWORKER.CopyLocationS3Bucket;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

/**
 * How to fill in {@link CopyLocation}.
 *
 * Once the correct location is resolved it is stored in the owner's copy location.
 */
class CopyLocationResolver extends Callback<ExternalStorageLocation, Object> {

  final SingleFileCopy owner;
  final Callback<ExternalStorageLocation, Object> delegate;

  CopyLocationResolver(SingleFileCopy owner, Callback<ExternalStorageLocation, Object> delegate) {
    this.owner = owner;
    this.delegate = delegate;
  }

  public void onLocationResolved(ExternalStorageLocation result) {
    // A null result means the volume connection or its external location was not found, so the
    // chain stops here.
    if (result == null) {
      owner.callback.onFailure(new FileCopyError(
          "Error when resolving volume connection, volume connection "
              + owner.remoteStub.getVolumeConnectionId()
              + " does not exist or refers to a non-existing external storage location"));
      return;
    }

    // Deleted locations are still used for the copy, but each access is counted in the scheduler's
    // metric under that location ID.
    if (result.getDeleted()) {
      CopyScheduler.deletedLocationAccessMetric.counter(
          "external-location-id=" + result.getId()).increment();
    }

    if (result.hasS3()) {
      // owner.copyLocation must be set before delegate.handle runs, because later steps such as
      // the S3 delete read it.
      owner.copyLocation =
          CopyLocation.newBuilder().setLocationS3Bucket(
              CopyLocationS3Bucket.newBuilder()
                  .setUrlBytes(result.getS3().getBucketUrlBytes())
                  .setAccessKeyIdBytes(result.getS3().getAccessKeyIdBytes())
                  .setAccessKeySecretBytes(result.getS3().getAccessKeySecretBytes())
                  .setObjectNameBytes(owner.remoteStub.getExternalFileHandleBytes()))
              .setExternalCloudLocationId(result.getId()).build();
    } else if (result.hasAzure()) {
      owner.copyLocation = CopyLocation.newBuilder().setLocationAzureContainer(
          CopyLocationAzureContainer.newBuilder()
              .setUrlBytes(result.getAzure().getContainerUrlBytes())
              .setAccessKeyBytes(result.getAzure().getAccessKeyBytes())
              .setBlobNameBytes(owner.remoteStub.getExternalFileHandleBytes()))
          .setExternalCloudLocationId(result.getId()).build();
    } else {
      // include this error message + error type in the callback result
      String errorMessage = "Unsupported external location type for connection id "
          + owner.remoteStub.getVolumeConnectionId() + ". Expected S3/Azure location.";
      owner.callback.onFailure(new DispatchFailure(errorMessage,
          ErrorResponses.invalidArguments(errorMessage)));
      // Returning here keeps the delegate from running while no copy location has been set.
      return;
    }

    // continue with the next step of the operation chain
    delegate.handle(result);
  }

  public void onResolveError(ErrorResponse error) {
    owner.callback.onFailure(new DispatchFailure("Error when resolving volume connection "
        + owner.remoteStub.getVolumeConnectionId(),
        error));
  }

  @Override
  public void handle(ExternalStorageLocation result) {
    onLocationResolved(result);
  }

  @Override
  public void onError(Object error) {
    onResolveError((ErrorResponse) error);
  }

}
