package com.peldavik.common.placement.rules;

import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.GLOBALCONFIGURATION;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * When each device, and each failure domain, was last chosen for a replica, so placement can spread
 * new replicas over the least recently used ones. Times are Clock.nanoTime() values: compare them
 * by difference. Null means never used.
 */
public class DeviceCache {

    /**
     * Entries are only added or replaced, never removed, so both maps grow with every device and
     * domain ever marked.
     */
    private final Map<DeviceTarget, Long> deviceLastUsed = new ConcurrentHashMap<>();
    private final Map<String, Long> domainLastUsed = new ConcurrentHashMap<>();

    /** Records that a replica was just placed on the device (and so in each of its failure domains). */
    public void markUsed(DeviceInfo device) {
        // One reading serves the device and all its domains; readers on other threads may see the
        // device's entry before its domains' entries.
        long now = Clock.nanoTime();
        deviceLastUsed.put(device.getDeviceKey(), now);
        for (DIRREGISTRY.FailureDomainInfo domain : device.getFailureDomains()) {
            domainLastUsed.put(domainKey(domain.getDomainType(), domain.getName()), now);
        }
    }

    public Long lastUsed(DeviceTarget device) {
        return deviceLastUsed.get(device);
    }

    public Long lastUsedInDomain(GLOBALCONFIGURATION.FailureDomainType type, String domain) {
        return domainLastUsed.get(domainKey(type, domain));
    }

    private static String domainKey(GLOBALCONFIGURATION.FailureDomainType type, String domain) {
        // Type name plus domain name, so equal domain names of different types stay apart.
        return type + "/" + domain;
    }
}
