package com.peldavik.common.placement.failuredomain;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.google.common.collect.Maps;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;

import java.util.Map;

/**
 * Defines the distance for a certain failure domain. Used to compare two
 * storage devices and to estimate how much impact a failure would have on the
 * data.
 * It consists of a label (name) and a integer value that is also used for less
 * than / greater than comparisons when ordering is necessary.
 */
public enum FailureDomain implements Comparable<FailureDomain> {
    /**
     * The numbers order the domains from narrowest to widest, and min and max compare by them.
     */
    NONE(0), DISK(1), MACHINE(2), RACK(3), ROOM(4), CLUSTER(5), METRO(6),
    POWER_1(7), POWER_2(8);

    private final int value;
    
    FailureDomain(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }

    /**
     * Filled once when the class loads; each value is unique, so no entry overwrites another.
     */
    private final static Map<Integer, FailureDomain> valueMap = Maps.newHashMapWithExpectedSize(values().length);
    static {
        for (FailureDomain failureDomain : values())
            valueMap.put(failureDomain.getValue(), failureDomain);
    }
    
    /**
     * Returns the FailureDomain for the given integer 'value'.
     * @return a existing FailureDomain, or null for an unknown 'value'
     */
    public static FailureDomain getForValue(int value) {
        // The assertion fires only with assertions enabled; without them an unknown value yields
        // null.
        assert valueMap.containsKey(value) : "Unknown failure domain distance for value: "+value;
        return valueMap.get(value);
    }

    /**
     * NONE and DISK have no FailureDomainType counterpart; a type outside these cases throws
     * instead of returning null.
     */
    public static FailureDomain getForType(GLOBALCONFIGURATION.FailureDomainType type) {
        switch (type) {
            case MACHINE: return MACHINE;
            case RACK: return RACK;
            case ROOM: return ROOM;
            case CLUSTER: return CLUSTER;
            case METRO: return METRO;
            case POWER_1: return POWER_1;
            case POWER_2: return POWER_2;
        }
        throw new UnsupportedOperationException("Unknown FailureDomainType: "+ type);
    }
    
    /**
     * The inverse of getForType; passing NONE or DISK throws UnsupportedOperationException.
     */
    public static GLOBALCONFIGURATION.FailureDomainType getFailureDomainTypeForDistance(FailureDomain distance) {
        switch (distance) {
        case MACHINE: return GLOBALCONFIGURATION.FailureDomainType.MACHINE;
        case RACK: return GLOBALCONFIGURATION.FailureDomainType.RACK;
        case ROOM: return GLOBALCONFIGURATION.FailureDomainType.ROOM;
        case CLUSTER: return GLOBALCONFIGURATION.FailureDomainType.CLUSTER;
        case METRO: return GLOBALCONFIGURATION.FailureDomainType.METRO;
        case POWER_1: return GLOBALCONFIGURATION.FailureDomainType.POWER_1;
        case POWER_2: return GLOBALCONFIGURATION.FailureDomainType.POWER_2;
        }
        
        throw new UnsupportedOperationException("Unknown FailureDomainDistance: "+ distance);
    }
    
    /**
     * Ties return b, so for equal values the second argument wins; the same holds for max.
     */
    public static FailureDomain min(FailureDomain a, FailureDomain b) {
        return (a.getValue() < b.getValue()) ? a : b;
    }

    public static FailureDomain max(FailureDomain a, FailureDomain b) {
        return (a.getValue() > b.getValue()) ? a : b;
    }
}
