package com.peldavik.database.kv;

import com.google.protobuf.Message;
import com.peldavik.database2.IndexRecord;

import java.util.Arrays;

/**
 * Holds a message, its serialized bytes, or both; whichever is missing is produced on first use
 * and cached.
 */
public class ProtoKeyValueEntry extends KeyValueEntry {
    // can contain a proto that has not yet been serialized
    private Message message;

    public ProtoKeyValueEntry(byte[] key, byte[] value, Message message) {
        super(key, value);

        assert value != null || message != null : "Missing value: " + this;
        this.message = message;
    }

    @Override
    public boolean isMessageBacked() {
        return message != null;
    }

    @Override
    public int getValueLength() {
        // Reports the size from the message without serializing it.
        return value == null ? message.getSerializedSize() : value.length;
    }

    @Override
    public byte[] getValue() {
        if (value != null) {
            return value;
        }

        // Double-checked so that concurrent readers serialize the message at most once; the
        // unsynchronized first read may still see null and then wait here.
        synchronized (this) {
            if (value == null) { // have a non-null value now?
                value = message.toByteArray();
            }
        }
        return value;
    }

    @Override
    public Message getMessage(Message prototype) {
        if (message != null) {
            return checkedMessage(prototype);
        }

        // only constructs a message from the serialized value if there is no message
        synchronized (this) {
            if (message == null) {
                message = super.getMessage(prototype);
            }
        }

        return checkedMessage(prototype);
    }

    private Message checkedMessage(Message prototype) {
        // verify that the proto matches the type of the prototype
        assert prototype.getClass().cast(message) != null : "Mismatching types between proto " + message.getClass().getCanonicalName() + " and default instance " + prototype.getClass().getCanonicalName() + ".";
        return message;
    }

    /**
     * @return this entry; entries are shared rather than copied
     */
    @Override
    public IndexRecord copy() {
        return this;
    }

    @Override
    public String toString() {
        return Arrays.toString(key) + " ->  " + (message == null ? Arrays.toString(value) : message);
    }

    @Override
    public Object clone() {
        return copy();
    }

}
