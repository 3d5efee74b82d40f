package com.peldavik.data.replication4;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.io.IOException;

/**
 * One request shared by all backups of a replicated operation: the first endpoint serializes the
 * request it built, every later endpoint takes that serialized form and only replaces the field
 * that differs per target (the device id), instead of building the request again.
 */
public class PoliciesHandle {
    private Message prototype;
    private byte[] serialized;

    public synchronized boolean isInitialized() {
        return serialized != null;
    }

    public synchronized void initialize(Message message) throws IOException {
        this.prototype = message;
        // The request is serialized once here; every patch parses these bytes instead of building
        // the request again.
        this.serialized = message.toByteArray();
    }

    /**
     * @return the shared request with the integer field {@code fieldNumber} set to {@code value}.
     */
    public synchronized Message patch(int fieldNumber, long value) throws IOException {
        // Calling patch before initialize fails with IOException.
        if (serialized == null) {
            throw new IOException("request not initialized");
        }
        Descriptors.FieldDescriptor field = prototype.getDescriptorForType().findFieldByNumber(fieldNumber);
        if (field == null) {
            throw new IOException("no field " + fieldNumber + " in " + prototype.getDescriptorForType().getFullName());
        }
        // Each call parses into a new builder, so every caller gets its own message. The value
        // must suit the field's Java type, e.g. a long for an int64 field.
        return prototype.newBuilderForType().mergeFrom(serialized).setField(field, value).build();
    }
}
