package com.peldavik.common.device;

import com.peldavik.proto.GLOBALCONFIGURATION;

import java.util.Collection;
import java.util.Map;

/**
 * Picks the failure domain the next replica goes to, among the domains of one type that still
 * offer devices (domain name -> SortedSet of DeviceInfo); domainsWithClients names the domains
 * that hold a device of the client or of the replicas placed with it.
 */
public interface ResumeTaskVisitor {

    /**
     * The returned name must be a key of the map. orderedDevices removes that key and returns its
     * devices, so any other name yields null.
     */
    String selectFailureDomain(GLOBALCONFIGURATION.FailureDomainType type, Map selectableDevicesByDomain,
            Collection domainsWithClients);
}
