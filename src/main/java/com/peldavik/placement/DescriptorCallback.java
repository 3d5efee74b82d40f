/*
 * Links the stripe-replacement metadata response to the EC rebuild step. When replaceStripes
 * returns the new storage descriptor, this records it on the placer's status and starts rebuilding
 * the given stripes with that descriptor's layout. Any error goes straight to the downstream
 * layout callback.
 */
package com.peldavik.placement;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.FILEDATAMODEL.FileLayout;
import com.peldavik.proto.FILEDATAMODEL.FileStorageDescriptor;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Collection;

class DescriptorCallback extends Callback<FILEDATAMODEL.FileStorageDescriptor, RPC.RPCHeader.ErrorResponse> {
    final SegmentPlacer owner;
    final Collection<Integer> stripeIds;
    final Callback<FILEDATAMODEL.FileLayout, RPC.RPCHeader.ErrorResponse> callback;

    DescriptorCallback(SegmentPlacer owner, Collection<Integer> stripeIds,
            Callback<FILEDATAMODEL.FileLayout, RPC.RPCHeader.ErrorResponse> callback) {
        this.owner = owner;
        this.stripeIds = stripeIds;
        this.callback = callback;
    }

    @Override
    public void handle(FILEDATAMODEL.FileStorageDescriptor descriptor) {

        // The status keeps this descriptor only if its layout version is newer than the one it
        // holds, so an older response cannot replace a later layout.
        owner.state.updateDescriptor(descriptor);
        final FILEDATAMODEL.FileLayout layout = descriptor.getFileLayout();
        // LayoutCompletionCallback carries the layout captured here, so the downstream callback
        // receives this descriptor's layout and not one read after the rebuild.
        owner.placementService.startRebuildStripes(owner.file.getVolumeId(), owner.file.getFileId(),
                owner.segmentOffset, stripeIds, layout, owner.placement,
                new LayoutCompletionCallback(this, layout));
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        callback.onFailure(error);
    }
}
