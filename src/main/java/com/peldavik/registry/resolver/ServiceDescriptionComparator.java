package com.peldavik.registry.resolver;

import com.peldavik.proto.DIRREGISTRY;

import java.util.Comparator;

/**
 * Orders service descriptions by service uuid, so services resolved for the replicas of a volume
 * come in the same order whatever the order of the replicas.
 */
class ServiceDescriptionComparator implements Comparator<DIRREGISTRY.ServiceDescription> {

    @Override
    public int compare(DIRREGISTRY.ServiceDescription a, DIRREGISTRY.ServiceDescription b) {
        // Plain string order of the uuids; two descriptions with the same uuid compare as equal.
        return a.getServiceUuid().compareTo(b.getServiceUuid());
    }
}
