package com.peldavik.rpc.resolver;

import com.peldavik.foundation.ErrorResponseException;

import java.util.List;

/**
 * Resolves targets locally, without asking the registry (e.g. on a registry node, from its own
 * database).
 */
public interface ResolverTargets {

    /** @return the endpoints of the service target, or null if it is not known here */
    List resolveService(String targetId);

    /** @return the endpoints of the device target, or null if it has none */
    List resolveDevice(String targetId) throws ErrorResponseException;
}
