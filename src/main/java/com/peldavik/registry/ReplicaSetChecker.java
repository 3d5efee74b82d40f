/*
 * Reacts to replica-set changes by comparing where the replicas actually are with the registry
 * targets configured in host.cfg. onReplicaSetChanged resolves each replica device to its first
 * known endpoint and turns the configured targets into socket addresses. It then uses DNS lookups
 * to test whether every replica IP belongs to one of the configured hosts, and writes the outcome
 * to a 0/1 gauge. When the two differ and this node is primary, updateQnsEndpoints publishes the
 * replica addresses through the QNS client, after checking that the QNS setup is complete and
 * consistent with the configured name. ErrorResponseException and interruption are logged rather
 * than thrown.
 */
package com.peldavik.registry;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RESOLVER;
import com.peldavik.proto.RPC;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Gauge3;
import com.peldavik.net.Resolver;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RESOLVER.NetworkEndpoint;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.resolver.LocalRegistryResolver;
import com.peldavik.rpc.resolver.ResolverConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks whether all replicas from the current replica set are contained in the list from host.cfg.
 * While primary and on a mismatch, it also updates the QNS endpoints.
 */
public class ReplicaSetChecker implements DatabaseListener {

    /**
     * Set to 1 when some replica address is not among the host.cfg hosts and 0 when all are; it
     * keeps its previous value when the check ends in an exception.
     */
    static final Gauge3 DIFFERS_FROM_HOSTCFG_METRIC =
        new Gauge3("/registry/replication/differs_from_hostcfg",
                     Metrics.MetricDescription.Unit.NO_UNIT, "host.cfg and current replica set do not match");

    private final String hostCfgName;
    private final String[] hostCfgTargets;
    private final LocalRegistryResolver endpointResolver;
    private final QnsRegistration qnsConfig;

    public ReplicaSetChecker(
                             String hostCfgName,
                             String[] hostCfgTargets,
                             LocalRegistryResolver endpointResolver,
                             QnsRegistration qnsConfig) {
        this.hostCfgName = hostCfgName;
        this.hostCfgTargets = hostCfgTargets;
        this.endpointResolver = endpointResolver;
        this.qnsConfig = qnsConfig;
    }

    @Override
    public void onReplicaSetChanged(ReplicaSet electionReplicaSet, boolean isPrimary) {
        try {
            // Only enforced with assertions enabled; otherwise an empty set passes through and,
            // having no replicas, counts as matching.
            assert electionReplicaSet.size() >= 1 : electionReplicaSet;

            List<InetSocketAddress> replicaAddresses =
                resolveReplicaEndpoints(electionReplicaSet, endpointResolver);
            List<InetSocketAddress> registryEndpointList = parseHostCfgTargets(hostCfgTargets, hostCfgName);
            boolean matching = allAddressesResolveTo(registryEndpointList, replicaAddresses);
            DIFFERS_FROM_HOSTCFG_METRIC.set(matching ? 0L : 1L);

            if (!matching && isPrimary) {
                // The comma-joined targets serve as the name checked for the QNS domain suffix;
                // e.g. targets {"a:7861", "b:7861"} become "a:7861,b:7861".
                updateQnsEndpoints(String.join(",", hostCfgTargets), replicaAddresses);

                Logging.logMessage(Logging.LEVEL_INFO, this,
                           "Replica set %s (%s) is not contained in registry targets from host.cfg %s (%s).",
                           electionReplicaSet, replicaAddresses,
                           Arrays.toString(hostCfgTargets), registryEndpointList);
            }
        } catch (InterruptedException ie) {
            // Catching InterruptedException clears the flag, so it is set again for code further
            // up the stack.
            Thread.currentThread().interrupt(); // restore interrupt flag
            Logging.logMessage(Logging.LEVEL_INFO, this, "Could not check current replica set against host.cfg. Error: %s", ie);
        } catch (ErrorResponseException e) {
            // redirects are not logged
            if (!e.getErrorType().equals(RPC.ErrorType.REDIRECT)) {
                // Other error types, including the ENTITY_NOT_FOUND thrown when a replica has no
                // endpoints, are logged at info level and leave the gauge as it was.
                Logging.logMessage(Logging.LEVEL_INFO, this, "Could not check current replica set against host.cfg. Error: %s", e);
            }
        }
    }

    private void updateQnsEndpoints(String registryName, List<InetSocketAddress> replicaAddresses) {
        // Without a client, nothing is published and none of the warnings below are logged.
        QnsEntry qnsEntry = qnsConfig.getQnsClient();
        if (qnsEntry == null) {
            return;
        }

        // Because the name is the joined target list, endsWith looks only at the last entry, while
        // the contains test below matches the QNS id anywhere in the list.
        boolean legacyDomain = registryName.endsWith(QnsEntry.DOMAIN_SUFFIX.get());
        if (legacyDomain && !registryName.contains(qnsConfig.getQnsId())) {
            // QNS name in host.cfg, but with a different QNS id
            Logging.logMessage(Logging.LEVEL_ERROR, QnsRegistration.class,
                       "The system configuration ('qmgmt systemconfig edit') contains QNS id %s to "
                       + "update, but the registry configuration in /etc/corvana/host.cfg"
                       + " uses a different QNS configuration %s, probably from an old installation. "
                       + "This may render the setup unustable when Registry replica sets change. "
                       + "Please update your host.cfg on all nodes to the actual QNS id %s",
                       qnsConfig.getQnsId(), registryName, qnsConfig.getQnsId());
        }

        // An incomplete configuration stops here without publishing; the warning appears only when
        // the name already uses the QNS domain suffix.
        if (!qnsConfig.isConfigComplete()) {
            if (legacyDomain) {
                Logging.logMessage(Logging.LEVEL_WARN, QnsRegistration.class,
                           "Found QNS name 'registry=<id>.mycorvana.example' in "
                           + "/etc/corvana/registry.cfg for Registry discovery, but there is "
                           + "no QNS update configured. Please add qns.id=<qns id> to "
                           + "/etc/corvana/registry.cfg to trigger creating QNS credentials "
                           + "and configuring auto-update.");
            }
            return;
        }

        // Publishing still goes ahead after this warning.
        if (!legacyDomain) {
            Logging.logMessage(Logging.LEVEL_WARN, QnsRegistration.class,
                       "Configured QNS updates, for using it for discovery, please set registry="
                       + qnsConfig.getQnsId() + QnsEntry.DOMAIN_SUFFIX.get() + " in your /etc/corvana/host.cfg on all "
                       + "hosts, or remove the QNS configuration via 'qmgmt systemconfig edit'");
        }

        try {
            // AccessDeniedException and every other exception are caught and logged, so a failed
            // publish never reaches onReplicaSetChanged.
            qnsEntry.publishAddresses(replicaAddresses, true);
        } catch (AccessDeniedException e) {
            if (legacyDomain) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Failed to update QNS endpoints (%s). This may render your "
                           + "installation unusable. Please remove your QNS configuration via "
                           + "'qmgmt systemconfig edit', and consider configuring a local SRV record "
                           + "in your DNS zone.", e.getMessage());
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Failed to update QNS endpoints, consider removing "
                           + "the QNS configuration via 'qmgmt systemconfig edit': %s", e.getMessage());
            }
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Failed to update QNS endpoints: %s", e);
        }
    }

    /**
     * Checks that every address of the second list is among the resolved addresses of the hosts
     * in the first list.
     */
    boolean allAddressesResolveTo(List<InetSocketAddress> firstAddrList, List<InetSocketAddress> secondAddrList) {
        // Compares IP addresses only, ignoring ports, and resolves each configured host again for
        // every replica; e.g. 3 replicas and 3 hosts mean 9 lookups. An empty replica list yields
        // true, and an empty host list with any replica yields false.
        for (InetSocketAddress second_entry : secondAddrList) {
            boolean hostCfgContainsEntry = false;
            for (InetSocketAddress first_entry : firstAddrList) {
                try {
                    InetAddress[] addresses = InetAddress.getAllByName(first_entry.getHostString());
                    for (InetAddress address : addresses) {
                        if (address.equals(second_entry.getAddress())) {
                            hostCfgContainsEntry = true;
                            break;
                        }
                    }
                } catch (UnknownHostException e) {
                    // An unresolvable host is logged and skipped; it cannot match, but it does not
                    // abort the check.
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Unknown host in configuration: %s", e.getMessage());
                }
            }
            if (!hostCfgContainsEntry) {
                return false;
            }
        }
        return true;
    }

    static List<InetSocketAddress> resolveReplicaEndpoints(
            ReplicaSet replicaSet, LocalRegistryResolver endpointResolver) throws ErrorResponseException, InterruptedException {
        List<InetSocketAddress> replicaAddresses = new ArrayList<>();
        // Keeps replica order and uses only the first endpoint of each device, so any other
        // addresses of that device are never compared.
        for (DeviceId deviceId : replicaSet.getReplicas()) {
            List<RESOLVER.NetworkEndpoint> endpoints =
                endpointResolver.getEndpoints(deviceId.getQualifiedId());
            // A single device without endpoints fails the whole resolution, and the caller logs it
            // instead of checking.
            if (endpoints == null || endpoints.isEmpty()) {
                throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "ReplicaSetChecker did not find "
                                                 + "endpoints for %s", deviceId);
            }
            RESOLVER.NetworkEndpoint endpoint = endpoints.get(0);
            replicaAddresses.add(new InetSocketAddress(endpoint.getIp(), endpoint.getPort()));
        }
        return replicaAddresses;
    }

    private static List<InetSocketAddress> parseHostCfgTargets(String[] hostCfgTargets,
                                                      String hostCfgName) {
        // A single entry without a port is resolved by name, otherwise entries are host:port pairs.
        if (hostCfgTargets.length == 1 && !hostCfgTargets[0].contains(":")) {
            // The single name is handed to ResolverConfig.resolveRegistry together with the
            // host.cfg name and the shared Resolver instance.
            return ResolverConfig.resolveRegistry(hostCfgTargets[0], hostCfgName,
                                          7, Resolver.getInstance());
        } else {
            List<InetSocketAddress> endpoints = new ArrayList<InetSocketAddress>();
            for (int i = 0; i < hostCfgTargets.length; i++) {
                String[] split = hostCfgTargets[i].split(":");
                // Entries not of the form host:port are dropped, such as a bare name among several
                // entries or an IPv6 literal, whose extra colons give more than two parts; e.g.
                // "db1:7861" becomes host db1, port 7861.
                if (split.length != 2) {
                    continue;
                }
                // A non-numeric port makes Integer.parseInt throw NumberFormatException, which
                // onReplicaSetChanged does not catch. The constructor resolves the host name right
                // away and yields an unresolved address, not an exception, when that fails.
                endpoints.add(new InetSocketAddress(split[0], Integer.parseInt(split[1])));
            }
            return endpoints;
        }
    }

}
