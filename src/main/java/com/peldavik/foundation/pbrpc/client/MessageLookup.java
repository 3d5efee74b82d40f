package com.peldavik.foundation.pbrpc.client;

import com.google.protobuf.Message;

/**
 * Looks up message prototypes by type name.
 */
public interface MessageLookup
{
    /**
     * @return instance for a given type name, or null if unknown.
     */
    default Message findMessage(String typeName)
    {
        return null;
    }
}
