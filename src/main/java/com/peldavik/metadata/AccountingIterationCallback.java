package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.accounting.UsageAccumulator;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;

/**
 * Reads the accounting checkpoint of a volume page by page: each page's result is the file id the
 * next page starts from, null once all files are read; then the caller's callback gets null.
 */
class AccountingIterationCallback extends Callback<Object, RPC.RPCHeader.ErrorResponse> {

    final MetadataRequests owner;
    final UsageAccumulator accumulator;
    final ByteString volumeId;
    final MRCMANAGEMENT.LogSequenceNumber lsn;
    final Callback callback;

    AccountingIterationCallback(MetadataRequests owner, UsageAccumulator accumulator, ByteString volumeId,
            MRCMANAGEMENT.LogSequenceNumber lsn, Callback callback) {
        this.owner = owner;
        this.accumulator = accumulator;
        this.volumeId = volumeId;
        this.lsn = lsn;
        this.callback = callback;
    }

    @Override
    public void handle(Object nextFileId) {
        if (nextFileId == null) {
            // Success carries no value; the results are in the accumulator that was passed along
            // with each page.
            callback.onSuccess(null);
        } else {
            // The same callback is passed on, so paging continues until a page returns null. A
            // non-null id must be a Long.
            owner.iterateVolumeAccountingFrom(accumulator, volumeId, lsn, (Long) nextFileId, this);
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        // An error on any page ends the whole read, and no page is retried.
        callback.onFailure(error);
    }
}
