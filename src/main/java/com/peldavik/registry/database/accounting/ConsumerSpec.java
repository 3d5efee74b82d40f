package com.peldavik.registry.database.accounting;

import com.peldavik.proto.ACCOUNTING;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * One list of a top consumer query: the consumers of one type ranked by one resource type.
 */
final class ConsumerSpec {
    final ACCOUNTING.ConsumerType consumerType;
    final ACCOUNTING.ResourceType resourceType;

    ConsumerSpec(ACCOUNTING.ConsumerType consumerType, ACCOUNTING.ResourceType resourceType) {
        this.consumerType = consumerType;
        this.resourceType = resourceType;
    }

    /** One spec per requested resource type for the given consumer type. */
    static Collection forTypes(ACCOUNTING.ConsumerType consumerType, Collection resourceTypes) {
        List<ConsumerSpec> specs = new ArrayList<>(resourceTypes.size());
        // The raw collection must hold only ACCOUNTING.ResourceType values, or this cast fails.
        // Input order is kept, and a repeated type gives a repeated spec.
        for (ACCOUNTING.ResourceType resourceType : (Collection<ACCOUNTING.ResourceType>) resourceTypes) {
            specs.add(new ConsumerSpec(consumerType, resourceType));
        }
        return specs;
    }

    /**
     * Equal when both types are equal, so specs can serve as map or set keys; hashCode uses the
     * same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConsumerSpec)) {
            return false;
        }
        ConsumerSpec other = (ConsumerSpec) o;
        return consumerType == other.consumerType && resourceType == other.resourceType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(consumerType, resourceType);
    }

    @Override
    public String toString() {
        return consumerType + "/" + resourceType;
    }
}
