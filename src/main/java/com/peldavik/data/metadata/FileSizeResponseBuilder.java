/*
 * Builds a GetFileSizeResponse builder, copying in the EC state when one was supplied and marking
 * it frozen only after setFrozen(true).
 */
package com.peldavik.data.metadata;

import com.peldavik.data.EcMetadata;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.STORAGESERVICE;

public class FileSizeResponseBuilder {
  public final GlobalTypes.OSDWriteResponse writeResponse;
  private final EcMetadata ecState;
  private boolean frozen;

  public FileSizeResponseBuilder(GlobalTypes.OSDWriteResponse writeResponse, EcMetadata ecState) {
    this.writeResponse = writeResponse;
    this.ecState = ecState;
  }

  public void setFrozen(boolean frozen) {
    this.frozen = frozen;
  }

  public STORAGESERVICE.GetFileSizeResponse.Builder buildFileSizeResponse() {
    STORAGESERVICE.GetFileSizeResponse.Builder b = (ecState == null) ? STORAGESERVICE.GetFileSizeResponse.newBuilder() : STORAGESERVICE.GetFileSizeResponse.newBuilder().setEcState(ecState.toProtoBuilder());
    // A false frozen value leaves the field unset instead of writing false explicitly.
    if (frozen) {
      b.setFrozen(true);
    }
    return b;
  }
}
