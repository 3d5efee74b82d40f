/*
 * Ends the run for a converted file once its conversion time is stored. On success it ignores the
 * returned Boolean and passes the converter's state to the step callback; on error it forwards the
 * error as a failure.
 */
package com.peldavik.f.convertfiles;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ConvertCompletionCallback extends Callback<Boolean, RPC.RPCHeader.ErrorResponse> {

    final FileLayoutConverter parent;

    ConvertCompletionCallback(FileLayoutConverter parent) {
        this.parent = parent;
    }

    @Override
    public void handle(Boolean result) {
        parent.callback.onSuccess(parent.state);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        parent.callback.onFailure(error);
    }
}
