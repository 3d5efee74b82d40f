package com.peldavik.copy;

import com.peldavik.common.copy.CopyJobInfo;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

/**
 * Ends the access check of a job that runs as its user: the job starts only if the user may access
 * its source.
 */
class CheckAccessCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
  final CopyJobInfo settings;
  final Callback<Void, RPC.RPCHeader.ErrorResponse> callback;
  final CopyJobFactory factory;

  CheckAccessCallback(CopyJobInfo settings, Callback<Void, RPC.RPCHeader.ErrorResponse> callback,
      CopyJobFactory factory) {
    this.settings = settings;
    this.callback = callback;
    this.factory = factory;
  }

  @Override
  public void handle(Void result) {
    // Access granted; the result carries nothing, so null is passed on.
    callback.onSuccess(null);
  }

  @Override
  public void onError(RPC.RPCHeader.ErrorResponse error) {
    // Logged and passed on unchanged, so the caller decides the job's fate from the original
    // error.
    Logging.logMessage(Logging.LEVEL_INFO, this, "access check of the copy job %s failed: %s", settings, error.getErrorMessage());
    callback.onFailure(error);
  }
}
