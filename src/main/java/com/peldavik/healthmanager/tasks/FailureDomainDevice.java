/*
 * Pairs a device id and its ready flag with the failure-domain entries it belongs to, and works
 * out the domain level at which two devices are separated. Identity rests on the id alone, so two
 * wrappers built for the same id are equal whatever their flag or domain entries.
 * getDifferingDomain calls findDomainInfo on both devices for each domain type, from the highest
 * enum index downward, and returns the first level where the two sit in different named domains;
 * in every other case it falls back to the disk level.
 */
package com.peldavik.healthmanager.tasks;

import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.common.placement.failuredomain.FailureDomain;
import com.peldavik.proto.DIRREGISTRY.FailureDomainInfo;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;

import java.util.Collection;
import java.util.Iterator;

/**
 * Wrapper that holds a device id together with its failure domain
 * information.
 */
class FailureDomainDevice {
    /**
     * Only this value drives equals, hashCode and toString; ready and domainInfos are ignored
     * there.
     */
    private long deviceId;
    private boolean ready;
    /**
     * Identifies the failure domains this device is in.
     */
    private Collection domainInfos;

    public FailureDomainDevice(long deviceId, boolean isReady,
            Collection domainInfos) {
        // Checked only when assertions are enabled; both lookup methods iterate this collection,
        // so a null would surface there as a NullPointerException.
        assert domainInfos != null;
        this.deviceId = deviceId;
        this.ready = isReady;
        this.domainInfos = domainInfos;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public Collection getDomainInfos() {
        return domainInfos;
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FailureDomainDevice) {
            return this.deviceId == ((FailureDomainDevice) obj).getDeviceId();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(deviceId);
    }

    @Override
    public String toString() {
        return Long.toString(deviceId);
    }

    /**
     * Linear scan that casts each element to FailureDomainInfo and returns the first one whose
     * type matches, or null when the device has no entry of that type.
     */
    DIRREGISTRY.FailureDomainInfo findDomainInfo(
            GLOBALCONFIGURATION.FailureDomainType domain) {
        for (Iterator i = domainInfos.iterator(); i.hasNext();) {
            DIRREGISTRY.FailureDomainInfo fdi = (DIRREGISTRY.FailureDomainInfo) i
                    .next();

            if (fdi.getDomainType() == domain) {
                return fdi;
            }
        }
        return null;
    }

    /**
     * Precondition (asserted): otherDevice is a different device id. The result is the most
     * significant level at which the two devices' domain names differ.
     */
    public FailureDomain getDifferingDomain(FailureDomainDevice otherDevice) {
        assert !this.equals(otherDevice);

        // Devices with a different number of domain entries are not compared level by level; they
        // are treated as differing only at disk level.
        if (this.getDomainInfos().size() != otherDevice.getDomainInfos()
                .size()) {
            return FailureDomain.DISK;
        }

        // Walks from the last enum index down to firstDomainTypeIndex, so higher-indexed types
        // win. With four types and a first index of 1, indices 3, 2 and 1 are tried in that order,
        // and index 0 is never tried.
        for (int domainId = GLOBALCONFIGURATION.FailureDomainType.values().length
                - 1; domainId >= HealthManagerDefaults.firstDomainTypeIndex; domainId--) {
            DIRREGISTRY.FailureDomainInfo firstDomainInfo = findDomainInfo(
                    GLOBALCONFIGURATION.FailureDomainType.values()[domainId]);
            DIRREGISTRY.FailureDomainInfo secondDomainInfo = otherDevice
                    .findDomainInfo(GLOBALCONFIGURATION.FailureDomainType
                            .values()[domainId]);

            if (firstDomainInfo != null && secondDomainInfo != null) {
                String firstDomainName = firstDomainInfo.getName();
                String secondDomainName = secondDomainInfo.getName();

                // The name "none" on either side means the level is unset, so it cannot count as a
                // difference; equal names mean both devices share that domain.
                if (!firstDomainName.equals("none")
                        && !secondDomainName
                                .equals("none")
                        && !firstDomainName.equals(secondDomainName)) {
                    return FailureDomain.getForType(GLOBALCONFIGURATION.FailureDomainType
                            .values()[domainId]);
                }
            }
        }

        return FailureDomain.DISK;
    }
}
