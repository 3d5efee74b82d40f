/*
 * Holds a set-metadata request and its metadata client until a caller supplies the RPC control
 * that sends it through the extended client.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCEXTENDED;

import java.util.function.Consumer;

/** Sends the metadata of the source file to its temporary copy. */
class SetMetadataConsumer implements Consumer {
  final MrcMetadataClient client;
  final MRCEXTENDED.SetMetadataRequest request;

  SetMetadataConsumer(MrcMetadataClient client, MRCEXTENDED.SetMetadataRequest request) {
    this.client = client;
    this.request = request;
  }

  @Override
  public void accept(Object control) {
    // The control arrives as Object and is cast, so anything other than an RpcControl throws
    // ClassCastException.
    client.extendedClient.setMetadata(request, (RpcControl) control);
  }
}
