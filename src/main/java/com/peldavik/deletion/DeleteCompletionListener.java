/*
 * Relays the outcome of a DirectoryWalker run to its owning task: an error response ends the task
 * callback with that message (without the logging failWithError does), and success calls the
 * owner's finish.
 */
package com.peldavik.deletion;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader;

class DeleteCompletionListener extends Callback<Void, RPCHeader.ErrorResponse> {

    final DeleteDirectoryTask owner;

    DeleteCompletionListener(DeleteDirectoryTask owner) {
        this.owner = owner;
    }

    @Override
    public void onError(RPCHeader.ErrorResponse error) {
        owner.callback.finish(error.getErrorMessage());
    }

    @Override
    public void handle(Void result) {
        owner.finish();
    }

}
