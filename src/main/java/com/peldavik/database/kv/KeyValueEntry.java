/*
 * Holds a key and a serialized value as plain byte arrays, stored by reference, and exposes them
 * through the IndexRecord interface. These entries never report themselves deleted or expired, and
 * they are not message-backed: getMessage parses the value bytes with the prototype's parser on
 * every call. copy and clone both return the same instance rather than a new one.
 */
package com.peldavik.database.kv;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.peldavik.database2.IndexRecord;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBufferOutputStream;
import com.peldavik.proto.RPC.ErrorType;
import lombok.SneakyThrows;

import java.util.Arrays;

public class KeyValueEntry implements IndexRecord {
    protected final byte[] key;
    protected byte[] value;

    public KeyValueEntry(byte[] key, byte[] value) {
        assert key != null : "key must not be null.";
        this.key = key;
        this.value = value;
    }

    public static KeyValueEntry create(byte[] key, byte[] value, Message defaultInstance) {
        // A null value is replaced by the serialized default instance, so entries built here carry
        // bytes even when the value is absent.
        return new KeyValueEntry(key, value == null ? defaultInstance.toByteArray() : value);
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public int getKeyLength() {
        return key.length;
    }

    @Override
    public byte[] getKey() {
        return key;
    }

    @Override
    public int getValueLength() {
        return value.length;
    }

    @Override
    public byte[] getValue() {
        return value;
    }

    @Override
    public boolean isMessageBacked() {
        return false;
    }

    @Override
    public Message getMessage(Message prototype) {
        return parseValue(value, prototype);
    }

    @Override
    public int writeKeyTo(ReusableBufferOutputStream buffer) {
        buffer.write(key);
        return key.length;
    }

    @Override
    public int writeValueTo(ReusableBufferOutputStream buffer) {
        // Goes through getValue rather than the field, so a subclass that serializes lazily, such
        // as ProtoKeyValueEntry, produces its bytes before they are written.
        byte[] value = getValue();

        buffer.write(value);
        return value.length;
    }

    @SneakyThrows
    private static Message parseValue(byte[] data, Message prototype) {
        // A null value parses to null rather than to an empty message.
        if (data == null) {
            return null;
        }

        final Parser<Message> parser = (Parser<Message>) prototype.getParserForType();
        try {
            return (Message) parser.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            // The message lists every byte of the value in decimal, so its length grows with the
            // size of the value.
            throw new ErrorResponseException(ErrorType.ENTITY_UNREADABLE,
                "Failed to parse " + Arrays.toString(data) + " as " + prototype.getClass().getCanonicalName() + ": " + e.getMessage());
        }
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
        return Arrays.toString(key) + " ->  " + Arrays.toString(value);
    }

    @Override
    public Object clone() {
        return copy();
    }
}
