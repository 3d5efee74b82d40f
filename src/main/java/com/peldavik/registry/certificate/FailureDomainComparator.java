package com.peldavik.registry.certificate;

import com.peldavik.proto.DIRREGISTRY;

import java.util.Comparator;

/**
 * Orders failure domains by domain type (in the order of the type's numbers, machine first),
 * then by name, so a service's failure domain path does not depend on the order in which they
 * were resolved.
 */
class FailureDomainComparator implements Comparator<DIRREGISTRY.FailureDomainInfo> {

    @Override
    public int compare(DIRREGISTRY.FailureDomainInfo a, DIRREGISTRY.FailureDomainInfo b) {
        // This compares the type numbers, not enum ordinals, so the proto numbering sets the
        // order. Equal type and name compare as equal.
        int byType = Integer.compare(a.getDomainType().getNumber(), b.getDomainType().getNumber());
        if (byType != 0) {
            return byType;
        }
        return a.getName().compareTo(b.getName());
    }
}
