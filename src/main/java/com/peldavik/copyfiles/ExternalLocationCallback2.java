/*
 * Continues a copy after an external storage location lookup succeeds by asking the owner to
 * commit with a null entry; the resolved location itself is ignored. A lookup error becomes a
 * FileCopyError that keeps only the response's message and drops its error type.
 */
package com.peldavik.copyfiles;

import com.peldavik.copy.FileCopyError;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ExternalLocationCallback2 extends Callback<ExternalStorageLocation, Object> {

  final SingleFileCopy owner;


  ExternalLocationCallback2(SingleFileCopy owner) {
    this.owner = owner;
  }

  public void onLocationResolved(ExternalStorageLocation result) {
    owner.commit(null);
  }

  public void onResolveError(ErrorResponse error) {
    owner.callback.onFailure(new FileCopyError(error.getErrorMessage()));
  }

  @Override
  public void handle(ExternalStorageLocation result) {
    onLocationResolved(result);
  }

  @Override
  public void onError(Object error) {
    onResolveError((ErrorResponse) error);
  }

}
