package com.peldavik.foundation.pbrpc.ping;

import com.google.protobuf.Message;
import com.peldavik.proto.RPC;

import java.net.InetSocketAddress;

/**
 * The UDP transport of a {@link RpcDispatcher}: its send does not throw, a failed send is logged
 * (and counted) by the {@link UdpServer} and the message dropped, as the pings expect.
 */
public interface RpcTransport extends PingTransport {

    /**
     * Redeclared without throws IOException, so callers of this transport need not catch it.
     */
    @Override
    void send(RPC.RPCHeader header, Message message, InetSocketAddress target);
}
