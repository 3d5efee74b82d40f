package com.peldavik.rpc.server;

/** Names the procedures of the registered RPC interfaces, e.g. for request logs. */
public interface MethodNameResolver {

    /** @return "interface/procedure", or "n/a" for an unknown interface */
    String describeProcedure(int interfaceId, int procedureId);
}
