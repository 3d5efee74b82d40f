package com.peldavik.systemstate;

import com.peldavik.proto.DIRREGISTRY;

import java.util.List;

/**
 * Source of the failure domains a service belongs to.
 */
public interface FailureDomainProvider {
    /**
     * The failure domains of the service with the given uuid, a machine domain named after the
     * uuid when none is known.
     */
    List<DIRREGISTRY.FailureDomainInfo> getDomainList(String uuid);
}
