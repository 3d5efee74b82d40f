/*
 * Describes one index update: index id, a non-empty key, an optional non-empty value, an optional
 * protobuf message and a collection of record annotations, plus a version that is set afterwards.
 * The full constructor validates key and value, and the shorter constructors pass a null message
 * and an empty annotation list to it. toProto turns the record into a DBDATAMODEL.Record, and
 * toString gives a readable dump.
 */
package com.peldavik.database2;

import com.peldavik.proto.DBDATAMODEL;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.database.transaction.BatchKey;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DBDATAMODEL.Record;
import com.peldavik.proto.DBDATAMODEL.Record.Builder;
import com.peldavik.proto.DBDATAMODEL.Record.RecordAnnotation;
import com.peldavik.util.Codec;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Update operation on a database index.
 */
public class IndexRecord2 {
    private final int indexId;
    private final byte[] key;
    private final byte[] value;
    private final Message message;

    /**
     * Elements are RecordAnnotation protos; toString casts each one to that type to read its type.
     */
    final Collection annotations;

    /**
     * Stays 0 until setVersion is called; getVersion treats 0 as invalid, and toString leaves it
     * out.
     */
    private long version;

    //====================================================
    public IndexRecord2(
          final int indexId,
          final byte[] key,
          final byte[] value) {
        // No message and no annotations; value may be null here, and the full constructor accepts
        // that.
        this(indexId, key, value, null, Collections.emptyList());
    }

    public IndexRecord2(
          final int indexId,
          final byte[] key,
          final byte[] value,
          final Message message) {
        this(indexId, key, value, message, Collections.emptyList());
        // This form expects both value and message, but it checks them only when assertions are
        // on, after the full constructor has already run.
        assert value != null : new BatchKey(indexId, key).toString();
        assert message != null : new BatchKey(indexId, key).toString();

    }

    public IndexRecord2(
          final int indexId,
          final byte[] key,
          final byte[] value,
          final Message message,
          final Collection annotations) {
        // Key checks throw IllegalArgumentException before any field is set.
        Preconditions.checkArgument(key != null, "key must not be null");
        Preconditions.checkArgument(key.length > 0, "key must not be empty");
        // Disallow zero-length values.
        if (value != null && value.length == 0) {
            // A warning with the index and the key's debug form is logged before the throw. A null
            // value passes this check, and toProto then leaves the value field unset.
            final IllegalArgumentException e = new IllegalArgumentException("value must not be empty");
            Logging.logMessage(Logging.LEVEL_WARN, this, "Empty update of index '%d' for key '%s' is not permitted.",
                               indexId, Codec.toDebugString(key));
            throw e;
        }
        assert annotations != null;

        this.indexId = indexId;
        this.key = key;
        this.value = value;
        this.message = message;
        this.annotations = annotations;
    }

    //====================================================
    public int getIndexId() {
        return this.indexId;
    }

    //====================================================
    public byte[] getKey() {
        return this.key;
    }

    //====================================================
    public byte[] getValue() {
        return this.value;
    }

    public Message getMessage() {
        return this.message;
    }


    //====================================================
    public void setVersion(final long version) {
        // Keeps 0 free to mean unversioned; checked only when assertions are on.
        assert version > 0 : "invalid record version: " + version;
        this.version = version;
    }

    //====================================================
    /** Return version of record, or 0 for invalid. */
    public long getVersion() {
        return this.version;
    }

    //====================================================
    public Collection getAnnotations() {
        return this.annotations;
    }

    //====================================================
    public DBDATAMODEL.Record toProto() {
        final DBDATAMODEL.Record.Builder builder = DBDATAMODEL.Record.newBuilder();

        // ByteString.copyFrom copies the arrays, so later changes to key or value do not reach the
        // proto. The message and the version are not written to it.
        builder.setIndexNo(this.getIndexId())
                .setKey(ByteString.copyFrom(this.key));

        if (this.value != null) {
            builder.setValue(ByteString.copyFrom(this.value));
        }

        if (this.annotations != null) {
            builder.addAllRecordAnnotation(this.annotations);
        }

        return builder.build();
    }

    //====================================================
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("index: " + this.indexId);
        sb.append(", key: " + (this.key == null ? null : Arrays.toString(this.key)));
        sb.append(", value: " + (this.value == null ? null : Arrays.toString(this.value)));

        if (this.version > 0L) {
            sb.append(", version: " + this.version);
        }

        // For two annotations of types A and B this appends ", annotation_type: [A, B]".
        if (!this.annotations.isEmpty()) {
            sb.append(", annotation_type: [");
            // The stream becomes an Iterable through the method reference to iterator, which lets
            // String.join consume it once.
            sb.append(String.join(", ", (Iterable<String>) this.annotations.stream().map((annotation) -> {
                return String.valueOf(((DBDATAMODEL.Record.RecordAnnotation) annotation).getType());
            })::iterator));
            sb.append("]");
        }

        return sb.toString();
    }
}
