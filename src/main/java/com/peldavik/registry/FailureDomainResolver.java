/*
 * Resolves each service uuid to a list of failure domains, with one entry per failure domain type.
 * run reads the failure domain configuration stored under the key "ALL" and the registrations of
 * directory, metadata and storage services. It builds a fresh map with buildFailureDomainMap and
 * swaps it into a volatile field. scheduleRefresh runs this after 10 seconds and then every 60
 * seconds by default. getDomains and getDomainList only read that map, and a uuid with no entry
 * falls back to a single MACHINE domain named after the uuid.
 */
package com.peldavik.registry;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.systemstate.FailureDomainProvider;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.net.Subnet;
import com.peldavik.proto.DIRDATAMODEL.NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.DIRREGISTRY.FailureDomainInfo;
import com.peldavik.proto.DIRREGISTRY.FailureDomainInfo.Builder;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomain;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.accounting.ServiceRegistrationQuery;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class FailureDomainResolver implements FailureDomainProvider, Runnable {
    /**
     * Marks a domain entry as unassigned. Configured domains with this name are ignored, and
     * unassigned entries may later be back-filled.
     */
    public final static ByteString noneNameBytes = ByteString.copyFromUtf8("none");

    static final TimeConstant initialDelay =
            new TimeConstant("failureDomain.initialDelay", 10, TimeUnit.SECONDS);

    static final TimeConstant period =
            new TimeConstant("failureDomain.period", 60, TimeUnit.SECONDS);

    private final static Set<DIRDATAMODEL.NetworkServiceRegistration.ServiceType> supportedServiceTypes =
            Collections.unmodifiableSet(EnumSet.of(
                    DIRDATAMODEL.NetworkServiceRegistration.ServiceType.DIRECTORY_SERVICE,
                    DIRDATAMODEL.NetworkServiceRegistration.ServiceType.METADATA_SERVICE,
                    DIRDATAMODEL.NetworkServiceRegistration.ServiceType.STORAGE_SERVICE));

    private final Table2 failureDomainConfig;
    private final ServiceRegistrationQuery serviceRegistrationQuery;

    /**
     * run replaces this map as a whole and the other methods only read it, so a lookup sees either
     * the old or the new complete map. It stays empty until the first successful run.
     */
    private volatile Map<String, Iterable<DIRREGISTRY.FailureDomainInfo>> domainsByService;

    public FailureDomainResolver(Table2 failureDomainConfig,
                                 ServiceRegistrationQuery serviceRegistrationQuery) {
        this.failureDomainConfig = failureDomainConfig;
        this.serviceRegistrationQuery = serviceRegistrationQuery;

        // init as empty map, so lookups don't have to handle the null case
        domainsByService = Collections.emptyMap();
    }

    public void scheduleRefresh(NamedThreadPool threadPool) {
        threadPool.schedulePeriodic(this, initialDelay.getInMs(), period.getInMs());
    }

    @Override
    public void run() {
        try {
            GLOBALCONFIGURATION.FailureDomainConfiguration failureDomainCfg =
                    (GLOBALCONFIGURATION.FailureDomainConfiguration) failureDomainConfig.get("ALL");
            List<DIRDATAMODEL.NetworkServiceRegistration> registrations =
                    serviceRegistrationQuery.findServices(supportedServiceTypes);

            // If either read throws, this assignment is skipped and the previous map stays in use.
            domainsByService = buildFailureDomainMap(failureDomainCfg, registrations);
        } catch (Throwable e) {
            // The table reads throw ErrorResponseException unchecked.
            if (!(e instanceof ErrorResponseException)
                    || ((ErrorResponseException) e).getErrorType() == RPC.ErrorType.INTERNAL_SERVER_ERROR) {
                // Only ErrorResponseExceptions whose type is not internal server error go
                // unlogged.
                Logging.logError(Logging.LEVEL_ERROR, this, e);
            }
        }
    }

    static Map<String, Iterable<DIRREGISTRY.FailureDomainInfo>>
    buildFailureDomainMap(GLOBALCONFIGURATION.FailureDomainConfiguration failureDomainConfig,
                          List<DIRDATAMODEL.NetworkServiceRegistration> registrations) {
        // A missing or empty configuration yields an empty map, so every lookup takes the single
        // MACHINE fallback.
        if (failureDomainConfig == null || failureDomainConfig.getDomainList().isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, Iterable<DIRREGISTRY.FailureDomainInfo>> result = new HashMap<>();
        for (DIRDATAMODEL.NetworkServiceRegistration reg : registrations) {
            // Registrations with empty uuid bytes get no entry.
            if (reg.getUuidBytes().isEmpty()) {
                // can only handle valid service uuids
                continue;
            }

            // start with initialized list that contains entries for every single known failure
            // domain type at its defined index,
            // we might have only a subset of entries set at the end
            List<DIRREGISTRY.FailureDomainInfo> infoListForService = new ArrayList<>();
            // Each list is built in values() order but later addressed by getNumber(), so the enum
            // numbers must run 0, 1, 2 ... in declaration order. Every entry starts as "none"
            // except MACHINE, which is named with the service's uuid bytes.
            for (GLOBALCONFIGURATION.FailureDomainType type :
                    GLOBALCONFIGURATION.FailureDomainType.values()) {
                DIRREGISTRY.FailureDomainInfo.Builder infoB =
                        DIRREGISTRY.FailureDomainInfo.newBuilder().setDomainType(type);

                if (type == GLOBALCONFIGURATION.FailureDomainType.MACHINE) {
                    infoB.setNameBytes(reg.getUuidBytes());
                } else {
                    infoB.setNameBytes(noneNameBytes);
                }

                infoListForService.add(infoB.build());
            }

            // Highest type index that received a configured name. It bounds the back-fill loop and
            // stays 0 when nothing matched, which skips back-filling.
            int leastAbstractDomainType = 0;
            for (GLOBALCONFIGURATION.FailureDomain failureDomain :
                    failureDomainConfig.getDomainList()) {

                // skip the machine failure domain, always handled manually
                if (failureDomain.getDomainType() ==
                        GLOBALCONFIGURATION.FailureDomainType.MACHINE) {
                    continue;
                }

                // skip failure domain marked as "none", they are filled later
                if (failureDomain.getNameBytes().equals(noneNameBytes)) {
                    continue;
                }

                // if at least one of the addresses of the network service is included in this failure
                // domain, set the name of the failure domain in the info object based on
                // the domain type (enum)
                for (DIRDATAMODEL.NetworkEndpoint endpoint: reg.getNetworkAddressesList()) {
                    // One matching endpoint is enough. If several configured domains of the same
                    // type match, the later one in the configuration wins.
                    if (matchesEndpoint(failureDomain, endpoint)) {
                        int index = failureDomain.getDomainType().getNumber();
                        DIRREGISTRY.FailureDomainInfo updatedInfo = infoListForService.get(index)
                                .toBuilder().setNameBytes(failureDomain.getNameBytes()).build();
                        leastAbstractDomainType = Math.max(leastAbstractDomainType, index);
                        infoListForService.set(index, updatedInfo);
                        break;
                    }
                }
            }

            // back fill failure domains that do not have a name, if a failure domain
            // at a higher index has one

            // last named entry seen while walking down the indices
            DIRREGISTRY.FailureDomainInfo lastValidDomainInfo = null;

            // Walks from the highest named index down to 1, so index 0 is never rewritten. The
            // first step always takes the else branch, because that entry was named above. Below
            // it, each "none" entry takes the name of the nearest originally named entry above it,
            // plus "_" and its own type name. For example, with index 3 named "r1" and index 2
            // unset, index 2 becomes "r1_" followed by the type name at index 2.
            for (int i = leastAbstractDomainType; i > 0; --i) {
                if (lastValidDomainInfo != null && infoListForService.get(i).getNameBytes()
                        .equals(noneNameBytes)) {

                    assert infoListForService.get(i).getNameBytes().equals(noneNameBytes);

                    infoListForService.set(i, infoListForService.get(i).toBuilder().setName(
                            lastValidDomainInfo.getName() + "_" +
                                    infoListForService.get(i).getDomainType()).build());
                } else {
                    assert !infoListForService.get(i).getNameBytes().equals(noneNameBytes);
                    lastValidDomainInfo = infoListForService.get(i);
                }
            }

            // Keyed by the string uuid; a later registration with the same uuid replaces the
            // earlier list.
            result.put(reg.getUuid(), infoListForService);
        }

        return result;
    }

    static boolean matchesEndpoint(
            GLOBALCONFIGURATION.FailureDomain failureDomain, DIRDATAMODEL.NetworkEndpoint endpoint) {
        // An exact string match against a listed IP avoids resolving the address.
        if (failureDomain.getIpList().contains(endpoint.getIpAddress())) {
            return true;
        }

        // lazily parse the ip addresses only if needed
        try {
            // InetAddress.getByName parses literal addresses directly and resolves host names
            // through the name service.
            InetAddress ipAddr = InetAddress.getByName(endpoint.getIpAddress());
            for (String subnetStr : failureDomain.getNetworkList()) {
                // If Subnet.parse rejects an entry or the address can't be resolved, the error is
                // logged and this endpoint counts as no match, so later subnets in the list are
                // not tried.
                Subnet subnet = Subnet.parse(subnetStr);

                if (subnet.contains(ipAddr)) {
                    return true;
                }
            }
        } catch (ErrorResponseException |UnknownHostException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, FailureDomainResolver.class,
                    "Could not parse failure domain network: %s", e.getMessage());
        }

        return false;
    }

    /**
     * Returns the stored list object itself, without the copy that getDomainList makes.
     */
    public Iterable<DIRREGISTRY.FailureDomainInfo> getDomains(final String entityUuid) {
        assert !entityUuid.isEmpty() : "cannot determine failure domains without service identifier";

        // fall back to a machine failure domain named after the given uuid
        Iterable<DIRREGISTRY.FailureDomainInfo> ans = domainsByService.get(entityUuid);
        if (ans == null) {
            ans = Collections.singletonList(DIRREGISTRY.FailureDomainInfo.newBuilder()
                    .setDomainType(GLOBALCONFIGURATION.FailureDomainType.MACHINE)
                    .setName(entityUuid).build());
        }

        return ans;
    }

    @Override
    public List<DIRREGISTRY.FailureDomainInfo> getDomainList(String uuid) {
        assert !uuid.isEmpty() : "cannot determine failure domains without service identifier";

        // The cast holds because buildFailureDomainMap stores ArrayLists. The result is a copy
        // wrapped as unmodifiable, so the returned list can't change the shared map's lists.
        Collection<DIRREGISTRY.FailureDomainInfo> ans =
                (Collection<DIRREGISTRY.FailureDomainInfo>) domainsByService.get(uuid);
        if (ans == null) {
            return Collections.singletonList(DIRREGISTRY.FailureDomainInfo.newBuilder()
                    .setDomainType(GLOBALCONFIGURATION.FailureDomainType.MACHINE)
                    .setName(uuid).build());
        }

        return Collections.unmodifiableList(new ArrayList<>(ans));
    }
}
