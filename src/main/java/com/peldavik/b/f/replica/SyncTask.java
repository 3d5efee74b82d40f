/*
 * LogStage.syncDatabase queues this task. Running it only completes the future, which releases the
 * caller blocked in future.get(), and an error delivered to it fails that future.
 */
package com.peldavik.b.f.replica;

import com.peldavik.proto.RPC;
import com.peldavik.database.NamedTask;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class SyncTask extends NamedTask {
        
        final RpcFuture future;
        final LogStage logStage;

        SyncTask(LogStage logStage, String dbName, RpcFuture future) {
            super(dbName);

            this.logStage = logStage;

            this.future = future;
        }

        @Override
        public void run() {
            assert !isReadOnly();

            // The future carries no result, only the signal that the task has run.
            future.onSuccess(null);
        }

        public void deliverError(RPC.RPCHeader.ErrorResponse errorResponse)  {
            future.onFailure(errorResponse);
        }

        @Override
        public void onError(Object error) {
            deliverError((RPC.RPCHeader.ErrorResponse) error);
        }
    }
