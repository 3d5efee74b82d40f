/*
 * Holds a map from keys to serialized protobuf bytes and decodes values on read with the
 * prototype's parser, so one instance serves a single message type. The map is installed or
 * replaced as a whole through setTable, and notifyListeners has to be called separately
 * afterwards, because setTable notifies no one. Until the first setTable, getMessage reports a
 * RETRY error instead of data.
 */
package com.peldavik.registry.service;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents a replica of a table or setting in the database.
 */
public class ReplicaTable {
    private final Message prototype; // example object, used to select the type when deserialising
    private final List<RegistryConfigListener> listeners;
    /**
     * Volatile so that a map swapped in by setTable becomes visible to reader threads; it stays
     * null until the first setTable.
     */
    volatile ConcurrentHashMap<ByteString, ByteString> table;

    ReplicaTable(Message prototype) {
        this.prototype = prototype;
        this.listeners = new ArrayList<RegistryConfigListener>();
    }

    /**
     * Returns null for an absent key rather than throwing; a value that is present but fails to
     * decode becomes an ErrorResponseException wrapping the parse error.
     */
    public Message getMessage(ByteString key) throws ErrorResponseException {
        if (table == null) {
            throw new ErrorResponseException(RPC.ErrorType.RETRY,
                "RegistryDatabaseTable replica for %s is not initialized yet");
        }
        ByteString res = table.get(key);
        if (res == null) {
            return null;
        }
        try {
            return (Message) (prototype.getParserForType().parseFrom(res));
        } catch (InvalidProtocolBufferException e) {
            throw new ErrorResponseException(e);
        }
    }

    /**
     * Decodes every entry into a fresh HashMap on each call; the first value that fails to parse
     * aborts the whole call, so no partial map is returned.
     */
    public Map<ByteString, Message> getAllMessages() throws ErrorResponseException {
        Map<ByteString, Message> result = new HashMap<>();
        for (Map.Entry<ByteString, ByteString> entry: table.entrySet()) {
            try {
                Message msg = (Message) (prototype.getParserForType().parseFrom(entry.getValue()));
                result.put(entry.getKey(), msg);
            } catch (InvalidProtocolBufferException e) {
                throw new ErrorResponseException(e);
            }
        }
        return result;
    }

    public void addListener(RegistryConfigListener listener) {
        listeners.add(listener);
    }

    public void setTable(ConcurrentHashMap<ByteString, ByteString> table) {
        this.table = table;
    }

    /**
     * Passes this replica to each listener in the order they were added; if a listener throws, the
     * listeners after it are not called.
     */
    public void notifyListeners() {
        for(RegistryConfigListener listener: listeners) {
            listener.onTableUpdated(this);
        }
    }
}
