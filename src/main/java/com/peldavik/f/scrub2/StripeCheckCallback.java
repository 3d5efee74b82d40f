/*
 * Starts the object checks of a ReplicaScrubTask once its stripe metadata fetch ends, passing the
 * fetched snapshot on as the stripe's truncate info.
 */
package com.peldavik.f.scrub2;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.scrub.FileMetadataSnapshot;

class StripeCheckCallback extends Callback
{
    final ReplicaScrubTask owner;

    StripeCheckCallback(ReplicaScrubTask owner)
    { this.owner = owner; }

    public void onResult(FileMetadataSnapshot b)
    {
        // The metadata snapshot is optional; checking starts at object 0 either way.
        owner.result.truncateInfo = b;
        owner.checkStripe(0);
    }

    /**
     * A failed fetch leaves truncateInfo as it was.
     */
    public void onNoResult(Void b)
    {
        owner.checkStripe(0);
    }

    @Override
    public void handle(Object o)
    {
        onResult((FileMetadataSnapshot) o);
    }

    @Override
    public void onError(Object o)
    {
        onNoResult((Void) o);
    }

}
