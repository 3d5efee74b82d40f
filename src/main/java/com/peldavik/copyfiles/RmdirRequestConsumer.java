/*
 * Holds an rmdir request and its metadata client, so the request can be sent later with whatever
 * RPC control the caller supplies.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCLOWLEVEL;

import java.util.function.Consumer;

/** Sends the removal of a directory. */
class RmdirRequestConsumer implements Consumer {
  final MrcMetadataClient client;
  final MRCLOWLEVEL.RmdirRequest request;

  RmdirRequestConsumer(MrcMetadataClient client, MRCLOWLEVEL.RmdirRequest request) {
    this.client = client;
    this.request = request;
  }

  @Override
  public void accept(Object control) {
    // The control arrives as Object and is cast, so anything other than an RpcControl throws
    // ClassCastException.
    client.lowLevelClient.rmdir(request, (RpcControl) control);
  }
}
