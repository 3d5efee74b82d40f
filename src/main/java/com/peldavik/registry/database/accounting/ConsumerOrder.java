package com.peldavik.registry.database.accounting;

import com.peldavik.proto.ACCOUNTING.GetTopConsumerResponse.Consumer;

import java.util.Comparator;

/**
 * Orders top consumer entries; the smallest comes first.
 */
enum ConsumerOrder implements Comparator<Consumer> {
    /** By usage; equal usages by identifier, so that distinct consumers never count as one. */
    BY_USAGE {
        @Override
        public int compare(Consumer a, Consumer b) {
            int byUsage = Long.compare(a.getUsage(), b.getUsage());
            if (byUsage != 0) {
                return byUsage;
            }
            // Equal usages fall back to the serialized identifiers, compared byte by byte as
            // ByteBuffer does. This keeps the order total, so a sorted set keeps both entries.
            return a.getIdentifier().toByteString().asReadOnlyByteBuffer()
                    .compareTo(b.getIdentifier().toByteString().asReadOnlyByteBuffer());
        }
    }
}
