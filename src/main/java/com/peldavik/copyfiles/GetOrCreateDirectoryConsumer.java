/*
 * Holds a prebuilt get-or-create directory request and sends it through the extended client once
 * the submitter hands over the RPC control.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCEXTENDED;

import java.util.function.Consumer;

/** Sends the get-or-create of a directory with the metadata of its source. */
class GetOrCreateDirectoryConsumer implements Consumer {
  final MrcMetadataClient client;
  final MRCEXTENDED.GetOrCreateDirectoryRequest request;

  GetOrCreateDirectoryConsumer(MrcMetadataClient client, MRCEXTENDED.GetOrCreateDirectoryRequest request) {
    this.client = client;
    this.request = request;
  }

  @Override
  public void accept(Object control) {
    // The control arrives untyped through Consumer and must be an RpcControl.
    client.extendedClient.getOrCreateDirectory(request, (RpcControl) control);
  }
}
