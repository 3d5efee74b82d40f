/*
 * Carries a future through the executor queue. On the executor thread it completes the future with
 * the cell store's dump, or with an empty sorted map when no stage receives it, so the caller
 * blocked in snapshotLeases returns.
 */
package com.peldavik.flease;

import com.peldavik.foundation.concurrent.SyncFuture;

import java.util.Collections;

class GetStoreSnapshotTask extends FleaseMessage {
    final SyncFuture future;
    final FleaseHandle owner;

    GetStoreSnapshotTask(FleaseHandle owner, SyncFuture future) {
        super(owner.stage);
        this.owner = owner;
        this.future = future;
    }

    @Override
    public void handle(FleaseStage stage) {
        future.onSuccess(stage.getCellStore().dump());
    }

    @Override
    void onNoRecipient() {
        super.onNoRecipient();
        future.onSuccess(Collections.emptySortedMap());
    }
}
