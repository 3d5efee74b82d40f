/*
 * Completes the rebuild started by DescriptorCallback. On success it passes the layout captured
 * before the rebuild to that callback's downstream callback, and it forwards any error unchanged.
 */
package com.peldavik.placement;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.FILEDATAMODEL.FileLayout;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Called once an ec-rebuild operation has finished and passes on the layout
 */
class LayoutCompletionCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final DescriptorCallback owner;
    final FILEDATAMODEL.FileLayout layout;

    LayoutCompletionCallback(DescriptorCallback owner, FILEDATAMODEL.FileLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public void handle(Void response) {
        owner.callback.onSuccess(layout);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        owner.callback.onFailure(error);
    }
}
