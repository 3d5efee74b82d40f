/*
 * Holds a prebuilt mkdir request and sends it through the low-level client once the submitter
 * hands over the RPC control.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCLOWLEVEL;

import java.util.function.Consumer;

/** Sends the creation of a directory. */
class MkdirRequestConsumer implements Consumer {
  final MrcMetadataClient client;
  final MRCLOWLEVEL.MkdirRequest request;

  MkdirRequestConsumer(MrcMetadataClient client, MRCLOWLEVEL.MkdirRequest request) {
    this.client = client;
    this.request = request;
  }

  @Override
  public void accept(Object control) {
    // The reply is turned into a FileEntryInfo by MkdirResultMapper, not here.
    client.lowLevelClient.mkdir(request, (RpcControl) control);
  }
}
