/*
 * Identifies one pooled connection by host string, priority, FIFO flag, socket address and
 * encryption flag. Two keys are equal only when all five match, so any difference yields a
 * separate RpcConnection. Host and address must be non-null, because hashCode and equals
 * dereference both.
 */
package com.peldavik.foundation.pbrpc.client;

import java.net.InetSocketAddress;

class ConnectionKey
{
    private final String host;
    
    private final int priority;
    private final boolean fifo;
    private final InetSocketAddress address;
    private final boolean encrypted;

    ConnectionKey(String host, int priority, boolean fifo, InetSocketAddress address, boolean encrypted)
    {
        this.host = host;
        this.priority = priority;
        this.fifo = fifo;
        this.address = address;
        this.encrypted = encrypted;
    }

    @Override
    public int hashCode()
    {
        // The sum is shifted left three bits and the two flags fill the low bits. For example,
        // host hash 10, priority 1 and address hash 5 give 16 * 8 = 128, and an encrypted FIFO key
        // then hashes to 131. Equal keys always hash alike.
        return (host.hashCode() + priority + address.hashCode()) * 8 +
                (encrypted ? 2 : 0) + (fifo ? 1 : 0);
    }

    @Override
    public boolean equals(Object k)
    {
        if (!(k instanceof ConnectionKey))
        {
            return false;
        }

        ConnectionKey other = (ConnectionKey) k;
        return (priority == other.priority
                && fifo == other.fifo
                && encrypted == other.encrypted
                && host.equals(other.host)
                && address.equals(other.address));
    }

    @Override
    public String toString()
    {
        // This string is also the sort key of getConnectionInfo's TreeMap.
        return "'" + host + "(prio:" + priority + (encrypted ? ",encrypted" : "") + (fifo ? ",FIFO" : "") + ")' " +
                address;
    }
}
