package com.peldavik.f.convertfiles;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.volume.MetadataLayout;

import java.util.Comparator;

/**
 * Starts the file iteration once the volume's metadata layout version is known: the files come
 * in the order of the layout's file id index, signed before layout 7, unsigned from layout 7 on.
 */
class LayoutVersionCallback extends Callback<Integer, RPC.RPCHeader.ErrorResponse> {

    final ConvertFilesTask parent;

    LayoutVersionCallback(ConvertFilesTask parent) {
        this.parent = parent;
    }

    @Override
    public void handle(Integer layoutVersion) {
        // Example: id -1L, with its top bit set, sorts first signed but last unsigned. The
        // comparator must match the order of the index being iterated.
        Comparator<Long> fileIdOrder = MetadataLayout.isV7OrNewer(layoutVersion)
                ? Long::compareUnsigned : Comparator.naturalOrder();
        parent.createFileIterator(fileIdOrder);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        parent.handleError(error);
    }
}
