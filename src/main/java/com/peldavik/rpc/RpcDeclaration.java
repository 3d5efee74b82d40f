package com.peldavik.rpc;

import com.google.protobuf.Message;

/**
 * What a server needs to know of an RPC interface: its id and name, and for each procedure id its
 * name and the type of its request message.
 */
public abstract class RpcDeclaration {

    /**
     * Procedure ids only have meaning within this interface, so a procedure is named by both ids.
     */
    public abstract long getInterfaceId();

    public abstract String getInterfaceName();

    /** @return the name of the procedure, or "unknown(procId)" for an id the interface lacks */
    public abstract String getProcName(int procId);

    /**
     * @return the default instance of the request message of the procedure, or null if the
     *     interface has no such procedure
     */
    public abstract Message getRequestMessageForProc(int procId);
}
