package com.peldavik.copyfiles;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCLOWLEVEL;

import java.util.function.Consumer;

/** Sends the access request that sets the flags of a file or directory. */
class AccessRequestConsumer implements Consumer {
  final MrcMetadataClient client;
  final MRCLOWLEVEL.AccessRequest request;

  AccessRequestConsumer(MrcMetadataClient client, MRCLOWLEVEL.AccessRequest request) {
    this.client = client;
    this.request = request;
  }

  @Override
  public void accept(Object control) {
    // The consumer is raw: any control other than an RpcControl throws ClassCastException. The
    // request is sent as built.
    client.lowLevelClient.access(request, (RpcControl) control);
  }
}
