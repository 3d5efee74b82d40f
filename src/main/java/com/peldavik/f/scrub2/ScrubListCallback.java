package com.peldavik.f.scrub2;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.volume.MetadataLayout;

import java.util.Comparator;

/**
 * Starts the file query once the volume's metadata layout version is known: the files come in
 * the order of the layout's file id index, signed before layout 7, unsigned from layout 7 on.
 */
class ScrubListCallback extends Callback {

    final ScrubTask task;

    ScrubListCallback(ScrubTask task) {
        this.task = task;
    }

    public void onLayoutVersion(Integer layoutVersion) {
        // E.g. id -1, all bits set, sorts last here but first in natural order.
        Comparator<Long> fileIdOrder = MetadataLayout.isV7OrNewer(layoutVersion)
                ? Long::compareUnsigned : Comparator.naturalOrder();
        task.queryFiles(fileIdOrder);
    }

    @Override
    public void handle(Object o) {
        onLayoutVersion((Integer) o);
    }

    @Override
    public void onError(Object o) {
        // A failed version lookup goes to error handling, and no files are queried.
        task.handleError((RPC.RPCHeader.ErrorResponse) o);
    }
}
