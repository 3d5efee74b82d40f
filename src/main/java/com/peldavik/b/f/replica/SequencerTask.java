/*
 * LogStage.reset queues this task on the database. Running it calls LogStage.shutdown, which
 * queues a CloseDatabaseTask and passes the callback on to it.
 */
package com.peldavik.b.f.replica;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class SequencerTask extends ReplicaTask {
        final LogStage logStage;

        final ReplicaLogState databaseLog;
        
        final Callback callback;

        SequencerTask(LogStage logStage,
                      ReplicaLogState databaseLog,
                      ReplicaLogState db,
                      Callback callback) {
            super(db);

            this.logStage = logStage;

            this.databaseLog = db;

            this.callback = callback;
        }

        @Override
        public boolean isReadOnly() {
            return false;
        }

        @Override
        public void execute() {
            // This call does not close anything directly. It only queues the close task, and the
            // callback later receives that task's result.
            logStage.shutdown(databaseLog, callback);
        }

        public void deliverError(RPC.RPCHeader.ErrorResponse errorResponse)  {
            // An error delivered before the task runs goes straight to the callback, and no close
            // is queued.
            callback.onFailure(errorResponse);
        }

        @Override
        public void onError(Object error) {
            deliverError((RPC.RPCHeader.ErrorResponse) error);
        }
    }
