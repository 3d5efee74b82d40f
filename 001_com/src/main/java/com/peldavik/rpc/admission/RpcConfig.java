package com.peldavik.rpc.admission;

import com.peldavik.constants.IntegerConstant;

/**
 * Settings of the RPC connections shared by client and server.
 */
public class RpcConfig {

    /** The largest RPC message (header, message and data) a connection sends or accepts, in bytes. */
    public static final IntegerConstant MAX_MESSAGE_SIZE =
            new IntegerConstant("rpc.maxMessageSize", 64 * 1024 * 1024);
}
