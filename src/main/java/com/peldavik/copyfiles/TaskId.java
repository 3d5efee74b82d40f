package com.peldavik.copyfiles;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCEXTENDED;

import java.util.function.Consumer;

/** Sends the creation of the temporary file a file is copied into. */
class TaskId implements Consumer {
  final MrcMetadataClient client;
  final MRCEXTENDED.CreateTmpFileRequest request;

  TaskId(MrcMetadataClient client, MRCEXTENDED.CreateTmpFileRequest request) {
    this.client = client;
    this.request = request;
  }

  /**
   * The RpcControl passed in carries the request's outcome; any other argument type throws a
   * ClassCastException.
   */
  @Override
  public void accept(Object control) {
    client.extendedClient.createTmpFile(request, (RpcControl) control);
  }
}
