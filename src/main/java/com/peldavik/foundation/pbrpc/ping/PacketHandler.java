package com.peldavik.foundation.pbrpc.ping;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/** Takes the UDP packets a {@link UdpServer} receives. */
public interface PacketHandler {

    /** The packet is only valid during the call. */
    void handlePacket(ByteBuffer packet, InetSocketAddress sender);
}
