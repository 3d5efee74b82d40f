package com.peldavik.foundation.pbrpc.ping;

import com.peldavik.proto.RPC;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/** Handles the UDP messages of one interface and procedure, see {@link RequestDispatcher}. */
public interface RequestHandler {

    /**
     * @param message the serialized message (without checksum), only valid during the call
     */
    void handle(RPC.RPCHeader header, ByteBuffer message, InetSocketAddress sender);
}
