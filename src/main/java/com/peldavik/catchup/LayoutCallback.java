package com.peldavik.catchup;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.volume.MetadataLayout;

import java.util.Comparator;

/**
 * Starts the progress tracking once the volume's metadata layout version is known: the files come
 * in the order of the layout's file id index, signed before layout 7, unsigned from layout 7 on.
 */
class LayoutCallback extends Callback {
  final CatchUpTask owner;

  LayoutCallback(CatchUpTask catchUpTask) {
    this.owner = catchUpTask;
  }

  public void handleLayoutVersion(Integer layoutVersion) {
    // From layout 7 on, file ids compare as unsigned, so an id with the top bit set sorts last.
    // For example, -1L (all bits set) is the largest id unsigned but the smallest signed.
    Comparator<Long> fileIdOrder = MetadataLayout.isV7OrNewer(layoutVersion)
        ? Long::compareUnsigned : Comparator.naturalOrder();
    owner.startProgressTracking(fileIdOrder);
  }

  public void handleError(RPC.RPCHeader.ErrorResponse errorResponse) {
    owner.reportError(errorResponse);
  }

  @Override
  public void handle(Object o) {
    // A result that isn't an Integer throws ClassCastException here.
    handleLayoutVersion((Integer) o);
  }

  @Override
  public void onError(Object o) {
    handleError((RPC.RPCHeader.ErrorResponse) o);
  }
}
