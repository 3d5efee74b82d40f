/*
 * Holds a prebuilt lookup request and sends it through the low-level client once the submitter
 * passes in the RPC control.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MRCLOWLEVEL;

import java.util.function.Consumer;

/** Sends the lookup of a directory entry by parent and name. */
class GetTasksVisitor implements Consumer {
  final MrcMetadataClient client;
  final MRCLOWLEVEL.LookupRequest request;

  GetTasksVisitor(MrcMetadataClient client, MRCLOWLEVEL.LookupRequest request) {
    this.client = client;
    this.request = request;
  }

  @Override
  public void accept(Object control) {
    // A control of any other type fails with ClassCastException.
    client.lowLevelClient.lookupEntry(request, (RpcControl) control);
  }
}
