package com.peldavik.authorization;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RpcContext;

import java.util.Arrays;

import lombok.SneakyThrows;

/**
 * Checks that an RPC comes from a service rather than from a client.
 */
public class ServiceAccessControl {

    /** Throws EPERM unless the caller was authenticated as a service. */
    @SneakyThrows
    public static void allowOnlyServices(RpcContext context) {
        ClientIdentity identity = context.getClientIdentity();
        if (!identity.isService()) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EPERM,
                    "Operation allowed only for services, denied to %s", identity);
        }
    }

    /** Throws EPERM unless the caller was authenticated as one of the given service types. */
    @SneakyThrows
    public static void allowServiceTypes(ClientIdentity identity, ClientIdentity.ServiceType... serviceTypes) {
        // With no service types given, every caller is denied.
        if (!Arrays.asList(serviceTypes).contains(identity.getServiceType())) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EPERM,
                    "Operation allowed only for %s, denied to %s", Arrays.toString(serviceTypes), identity);
        }
    }
}
