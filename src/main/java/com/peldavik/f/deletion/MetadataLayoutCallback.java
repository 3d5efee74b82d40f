package com.peldavik.f.deletion;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.volume.MetadataLayout;

import java.util.Comparator;

/**
 * Starts the file iteration once the volume's metadata layout version is known: the files come
 * in the order of the layout's file id index, signed before layout 7, unsigned from layout 7 on.
 */
class MetadataLayoutCallback extends Callback {
    final VolumeDeletionTask owner;

    MetadataLayoutCallback(VolumeDeletionTask owner) {
        this.owner = owner;
    }

    public void onLayoutVersion(Integer layoutVersion) {
        // Layout 7 and later index file ids as unsigned, so ids with the top bit set sort after
        // all others; older layouts sort them first, as negative numbers.
        Comparator<Long> fileIdOrder = MetadataLayout.isV7OrNewer(layoutVersion)
                ? Long::compareUnsigned : Comparator.naturalOrder();
        owner.startIteration(fileIdOrder);
    }

    @Override
    public void handle(Object o) {
        // The result must be the Integer layout version, or the cast throws.
        onLayoutVersion((Integer) o);
    }

    @Override
    public void onError(Object o) {
        owner.failTask("fetching the metadata layout version", (RPC.RPCHeader.ErrorResponse) o);
    }
}
