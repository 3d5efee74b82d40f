/*
 * Routes each received UDP request to the handler registered for its interface and procedure id
 * pair, which is packed into one long map key. The constructor installs this dispatcher on the
 * transport, so dispatch is reached from the transport's receive path. The map is concurrent, so
 * handlers can be registered or removed while messages are being dispatched. Requests with no
 * matching handler are dropped and logged only at debug level.
 */
package com.peldavik.foundation.pbrpc.ping;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Passes the UDP messages a {@link UdpRpcTransport} receives to the handler registered for their
 * interface and procedure id.
 */
public class RequestDispatcher {

    private final Map<Long, RequestHandler> handlers = new ConcurrentHashMap<>();

    public RequestDispatcher(UdpRpcTransport transport) {
        transport.setDispatcher(this);
    }

    public void register(int interfaceId, int procId, RequestHandler handler) {
        // A second registration for the same pair replaces the first handler.
        handlers.put(key(interfaceId, procId), handler);
    }

    public void unregister(int interfaceId, int procId) {
        handlers.remove(key(interfaceId, procId));
    }

    void dispatch(RPC.RPCHeader header, ByteBuffer message, InetSocketAddress sender) {
        RPC.RPCHeader.RequestHeader request = header.getRequestHeader();
        RequestHandler handler = handlers.get(key(request.getInterfaceId(), request.getProcId()));
        if (handler == null) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "No handler for UDP message %d/%d from %s",
                        request.getInterfaceId(), request.getProcId(), sender);
            }
            return;
        }
        handler.handle(header, message, sender);
    }

    private static long key(int interfaceId, int procId) {
        // The interface id fills the upper 32 bits and the proc id is masked to unsigned so a
        // negative proc id cannot sign-extend over them, e.g. interface 101000 and proc 1 give
        // (101000 << 32) | 1.
        return ((long) interfaceId << 32) | (procId & 0xFFFFFFFFL);
    }
}
