package com.peldavik.common.device;

import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.GLOBALCONFIGURATION;

import java.net.InetAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The devices of a DeviceSet grouped by their failure domain of one type, as a work list for
 * placing one replica: each orderedDevices() call hands out the devices of the domain the selector
 * picks and takes that domain off the list, until it is empty. Devices without a domain of the
 * type share the domain "none".
 */
public class S3Exception {

    static final String NO_DOMAIN = "none";

    private final GLOBALCONFIGURATION.FailureDomainType type;
    /**
     * Domains are ordered by name. A TreeSet needs DeviceInfo to be comparable, and devices that
     * compare equal keep only one entry.
     */
    private final Map<String, SortedSet<DeviceInfo>> devicesByDomain = new TreeMap<>();

    S3Exception(GLOBALCONFIGURATION.FailureDomainType type, Iterable<DeviceInfo> devices,
            Set<?> excludedDomains) {
        this.type = type;
        for (DeviceInfo device : devices) {
            String domain = domainOf(type, device);
            // Compared against domain names, so excludedDomains must hold names; "none" drops the
            // devices without a domain.
            if (!excludedDomains.contains(domain)) {
                devicesByDomain.computeIfAbsent(domain, d -> new TreeSet<>()).add(device);
            }
        }
    }

    static String domainOf(GLOBALCONFIGURATION.FailureDomainType type, DeviceInfo device) {
        // If a device lists several domains of the type, the first one wins.
        for (DIRREGISTRY.FailureDomainInfo domain : device.getFailureDomains()) {
            if (domain.getDomainType() == type) {
                return domain.getName();
            }
        }
        return NO_DOMAIN;
    }

    public boolean isEmpty() {
        return devicesByDomain.isEmpty();
    }

    /**
     * The devices (in device order) of the domain the selector picks, which is taken off the list.
     * Domains holding a device at the client's address or one of the other devices count as
     * domains with clients.
     */
    public Iterable<DeviceInfo> orderedDevices(InetAddress clientAddress, ResumeTaskVisitor selector,
            Collection others) {
        Set<String> domainsWithClients = new HashSet<>();
        for (Object other : others) {
            // Elements of others that are not DeviceInfo are ignored.
            if (other instanceof DeviceInfo) {
                domainsWithClients.add(domainOf(type, (DeviceInfo) other));
            }
        }
        // With no client address, only the other devices mark domains.
        if (clientAddress != null) {
            for (Map.Entry<String, SortedSet<DeviceInfo>> entry : devicesByDomain.entrySet()) {
                for (DeviceInfo device : entry.getValue()) {
                    if (device.hasAddress(clientAddress)) {
                        domainsWithClients.add(entry.getKey());
                    }
                }
            }
        }
        // The selector gets the live map, so anything it changes changes the work list.
        String domain = selector.selectFailureDomain(type, devicesByDomain, domainsWithClients);
        // Null if the selector named an unknown domain; the list then stays as it was. Each call
        // takes off one domain until isEmpty.
        return devicesByDomain.remove(domain);
    }
}
