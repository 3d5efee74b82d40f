/*
 * An immutable command for one connection: connect, write, or reset. RpcClient queues these from
 * other threads and runs them on its selector thread. Only a reset carries an error type and a
 * message, and the other factories leave both null.
 */
package com.peldavik.foundation.pbrpc.client;

import com.peldavik.proto.RPC;

class ChannelAction
{
    final ActionType type;
    final RpcConnection connection;
    final RPC.ErrorType errorType;
    final String message;

    static ChannelAction connect(RpcConnection connection)
    {
        return new ChannelAction(ActionType.CONNECT, connection, null, null);
    }

    /**
     * The error type and message are passed on to every request that fails when the connection is
     * closed.
     */
    static ChannelAction reset(RpcConnection connection, RPC.ErrorType errorType, String message)
    {
        return new ChannelAction(ActionType.RESET, connection, errorType, message);
    }

    static ChannelAction write(RpcConnection connection)
    {
        return new ChannelAction(ActionType.WRITE, connection, null, null);
    }

    private ChannelAction(ActionType type, RpcConnection connection, RPC.ErrorType errorType, String message)
    {
        this.type = type;
        this.connection = connection;
        this.errorType = errorType;
        this.message = message;
    }
}
