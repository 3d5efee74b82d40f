/*
 * Resolves the single "registry:" target, either from a fixed host:port list given at construction
 * or by DNS lookups of one registry host name. resolve coalesces concurrent callers through the
 * ResolveStore, resolves on the calling thread, builds TCP endpoints and notifies every waiter at
 * once, or reports an error to all of them. resolveRegistry tries SRV records, then A records,
 * over a list of candidate names, and finally the host itself on the default port. The status
 * string records the last outcome for getStatus.
 */
package com.peldavik.rpc.resolver;

import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.LabeledCounter;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.net.NetworkUtils;
import com.peldavik.net.Resolver;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.Endpoint;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetResolver;
import com.peldavik.rpc.TransportType;
import com.peldavik.util.IsoTimestamp;

import lombok.SneakyThrows;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ResolverConfig implements TargetResolver {
    /**
     * ANDed with the constructor flag for every registry endpoint built in resolve.
     */
    private static final BooleanConstant registryEncryptTraffic = new BooleanConstant(
            "rpc.registryTargetEncryptTraffic", true);
    /**
     * Counts each address dropped by removeUnresolved during DNS resolution, labeled by host
     * string.
     */
    private static final LabeledCounter unresolvableCounter = new LabeledCounter(
            "/rpc/dns_resolver/unresolvable_addresses", Metrics.MetricDescription.Unit.NO_UNIT,
            "Unsuccessful attempts to resolve a hostname");
    /**
     * Stopped on an SRV success and on total failure.
     */
    static final LatencyHistogramMetric srvLatency = new LatencyHistogramMetric(
            "/rpc/resolve_latency/srv_record",
            "latency of resolve operations via an SRV record in milliseconds",
            LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

    /**
     * Prepended to candidate names for SRV lookups.
     */
    private final static String SRV_PREFIX = "_peldavik._tcp.";
    /**
     * Port used for A-record results and for the last-resort lookup of the host itself, since
     * neither carries a port.
     */
    private final static int DEFAULT_PORT = 7861;

    private final ResolveStore store;
    private final String domain;
    private final Resolver resolver;
    private final boolean encryptTraffic;

    /**
     * Exactly one of these two fields is non-null: registryHost when a single entry without a
     * colon is given, registryAddresses otherwise.
     */
    private final String registryHost;
    private final List<InetSocketAddress> registryAddresses;

    private String status;

    @SneakyThrows
    public ResolverConfig(String rawRegistryAddresses[], String domain,
                          ResolveStore store, Resolver resolver,
                          boolean encryptTraffic) {
        // An empty array is rejected; @SneakyThrows lets the resulting ErrorResponseException out
        // undeclared.
        ErrorResponses.checkArgument(rawRegistryAddresses.length > 0, "No registry address");

        if (rawRegistryAddresses.length == 1 &&
                !rawRegistryAddresses[0].contains(":")) {
            registryHost = rawRegistryAddresses[0];
            ErrorResponses.checkArgument(
                    !rawRegistryAddresses[0].isEmpty(),
                    "Found empty registry address");
            registryAddresses = null;
        } else {
            registryAddresses = Lists.newArrayList();

            for (String address : rawRegistryAddresses) {
                // Splitting on every colon means an entry with more than one colon, such as a bare
                // IPv6 address with a port, gives more than two parts and is rejected by the check
                // below.
                String[] components = address.split(":");
                ErrorResponses.checkArgument(components.length == 2 &&
                                !components[0].isEmpty() && !components[1].isEmpty(),
                        "Expected host:port or ip:port for Registry " +
                                "address");
                try {
                    // A non-numeric or negative port throws NumberFormatException, and a port
                    // above 65535 makes InetSocketAddress throw IllegalArgumentException; both are
                    // caught below and reported as INVALID_ARGUMENTS.
                    int port = Integer.parseUnsignedInt(components[1]);
                    registryAddresses.add(
                            new InetSocketAddress(components[0], port));
                } catch (IllegalArgumentException e) {
                    throw new ErrorResponseException(
                            RPC.ErrorType.INVALID_ARGUMENTS, "Can't parse port in " + address);
                }
            }
            registryHost = null;
        }
        this.domain = domain;
        this.store = store;
        this.resolver = resolver;
        this.encryptTraffic = encryptTraffic;
        this.status = "Not resolved yet";
    }

    @Override
    public boolean isInvalidated(String target) {
        // Invalidation is tracked by RegistryResolver's cache, not by this class.
        throw new UnsupportedOperationException();
    }

    /**
     * Provide cached endpoints to the callback or resolve registry via hostname.
     * Callback will receive an empty list if there is no result.
     */
    @Override
    public void resolve(String target, Callback callback) {
        // Only the bare "registry:" target is accepted; any other string throws
        // IllegalArgumentException.
        Preconditions.checkArgument(target.equals("registry:"),
                "Can only resolve registry: targets");

        // If a resolve is already in progress, this callback waits for its result; otherwise this
        // call resolves synchronously, DNS lookups included, and notifies every waiter.
        if (store.addWaiter(target, callback)) {
            return;
        }

        List<InetSocketAddress> targets = null;
        if (registryHost != null) {
            // The log level is passed through only to gate the info messages of resolveRegistry.
            targets = resolveRegistry(registryHost, domain,
                    7, resolver);
        } else {
            // With a fixed address list no DNS lookup happens, and the same list is reused on
            // every call.
            targets = registryAddresses;
        }

        // Records what the registry resolved to and when, so getStatus reports the most recent
        // attempt.
        status = String.format("registry:%s resolved to %s (%s)",
                registryHost != null ? registryHost : registryAddresses,
                targets,
                IsoTimestamp.getIsoTimestampWithSeconds(
                        System.currentTimeMillis()));

        if (targets == null || targets.isEmpty()) {
            // Every waiter receives the same NETWORK_ERROR, and the store no longer holds them
            // afterwards.
            store.notifyError(target, ErrorResponses.getErrorResponse(RPC.ErrorType.NETWORK_ERROR,
                    "No resolvable targets found for SRV or A record '" +
                            registryHost + "'."));
            return;
        }

        // Every waiter is notified and taken from the store, even when this caller passed no
        // callback.
        List<Endpoint> endpoints = Lists.newArrayList();
        for (InetSocketAddress address : targets) {
            // Every address becomes a TCP endpoint for "registry:"; encryption needs both the
            // constructor flag and the constant.
            endpoints.add(new Endpoint(target, address,
                    encryptTraffic && registryEncryptTraffic.get(),
                    TransportType.TCP));
        }
        store.notifyResolved(target, endpoints);
    }

    @Override
    public void evict(String target) {
        // Nothing is cached here.
    }

    /**
     * Never returns null: it returns the first non-empty result, the host itself on the default
     * port, or an empty list after logging a warning.
     */
    public static List<InetSocketAddress> resolveRegistry(String host,
            String domain, int logLevel, Resolver resolver) {
        BucketedTimer timer = srvLatency.startTimer();

        // Search domains for registry records:
        //
        // 1. As given
        // 2. Hostname alone if domain-like string (e.g. "rg1.corp.example")
        // 3. Hostname suffixed with trimmed domain (e.g. "rg1" -> "rg1.corp.example")
        // 4. Trimmed domain (e.g. "corp.example")
        String suffix = domainSuffix(domain);
        // For host "rg1" in domain "a.corp.example", the suffix is "corp.example". The candidates
        // are _peldavik._tcp.rg1, _peldavik._tcp.rg1.corp.example and _peldavik._tcp.corp.example.
        List<String> searchDomains = new ArrayList<>();
        // no domain
        searchDomains.add(SRV_PREFIX + host);

        // domain-like name
        if (host.contains(".")) {
            searchDomains.add(host);
        }

        // An empty suffix, from a domain without a dot, adds no further candidates.
        if (! suffix.isEmpty()) {
            // A plain string match: a host that already ends with the parent domain, such as
            // "rg1.corp.example" in "a.corp.example", is not suffixed a second time.
            if (!host.endsWith(suffix)) {
                // host with single short name and parent domain
                searchDomains.add(SRV_PREFIX + host + "." + suffix);
            }
            // parent domain only (not host)
            searchDomains.add(SRV_PREFIX + suffix);
        }

        // Candidates are tried in list order and the first one with at least one resolvable SRV
        // address wins, so later candidates are never queried.
        for (String searchDomain : searchDomains) {
            List<InetSocketAddress> addrs =
                    NetworkUtils.resolveSrvAddresses(searchDomain, resolver);
            // Addresses that do not resolve are dropped before the emptiness check, so a candidate
            // whose targets all fail to resolve counts as a miss.
            removeUnresolved(addrs, resolver);
            if (!addrs.isEmpty()) {
                timer.stop();
                if (Logging.isAccepted(logLevel)) {
                    Logging.logMessage(Logging.LEVEL_INFO,
                            ResolverConfig.class,
                            "Successfully resolved SRV Record %s via DNS. " +
                                    "The local service will connect to the following " +
                                    "registry service endpoints: %s",
                            searchDomain, Joiner.on(",").join(addrs));
                }
                return addrs;
            }
        }

        // No luck with SRV records, attempt A records
        for (String searchDomain : searchDomains) {
            // The A-record pass runs over the same candidate list, including names that carry the
            // SRV prefix.
            List<InetAddress> addresses =
                    NetworkUtils.resolveARecords(searchDomain, resolver);

            List<InetSocketAddress> addrs = new ArrayList<>();
            for (InetAddress addr : addresses) {
                if (addr != null) {
                    // Null entries are skipped, and each address gets the default port.
                    addrs.add(new InetSocketAddress(addr, DEFAULT_PORT));
                }
            }
            removeUnresolved(addrs, resolver);

            if (!addrs.isEmpty()) {
                if (Logging.isAccepted(logLevel)) {
                    Logging.logMessage(Logging.LEVEL_INFO,
                            ResolverConfig.class,
                            "Successfully resolved A Record %s via DNS. " +
                                    "The local service will connect to the following " +
                                    "registry service endpoints: %s",
                            searchDomain, Joiner.on(",").join(addrs));
                }
                return addrs;
            }
        }

        // Last resort: treat target itself as hostname
        List<InetSocketAddress> addrs = new ArrayList<>();
        InetSocketAddress addr = null;
        try {
            // Parses the host as a direct address on the default port; unlike the earlier passes,
            // this result is not filtered by removeUnresolved.
            addr = RpcTargets.parseDirectAddress("direct:" + host +
                    ":" + DEFAULT_PORT);
            addrs.add(addr);
        } catch (ErrorResponseException e) {
            timer.stop();

            // No luck with A records either, we treat this as an overall problem
            // resolving the hostname and log a warning.
            Logging.logMessage(Logging.LEVEL_WARN,
                    ResolverConfig.class,
                    "No resolvable SRV or A records found for the following " +
                            "candidates: %s.", searchDomains);

            // Return an empty list, i.e. don't fail
            return new ArrayList<InetSocketAddress>();
        }

        return addrs;
    }

    /**
     * The addresses of a name's A records, asked of the given name server (of the resolver's own
     * servers when none is given). Empty when the name has no A record yet, or on failure.
     */
    public static List<InetAddress> resolve(String name, String nameServer, int logLevel,
            Resolver resolver) {
        // A null or empty name server means the shared resolver is used, without the logging
        // below.
        if (nameServer == null || nameServer.isEmpty()) {
            return NetworkUtils.resolveARecords(name, resolver);
        }
        List<InetAddress> addresses = new ArrayList<>();
        try {
            Lookup lookup = new Lookup(name, Type.A);
            // SimpleResolver throws an IOException when the given server name cannot be resolved;
            // this is caught below and yields an empty list.
            lookup.setResolver(new SimpleResolver(nameServer));
            // Caching is switched off for this lookup, so each call asks the server again instead
            // of reusing an earlier answer.
            lookup.setCache(null);
            Record[] records = lookup.run();
            // run returns null when the lookup fails, and records of other types in the answer are
            // skipped.
            if (records != null) {
                for (Record record : records) {
                    if (record instanceof ARecord) {
                        addresses.add(((ARecord) record).getAddress());
                    }
                }
            }
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, ResolverConfig.class, "Could not ask %s for %s: %s",
                    nameServer, name, e.toString());
        }
        // Logs the result, even an empty one, only when the given level is accepted.
        if (Logging.isAccepted(logLevel)) {
            Logging.logMessage(Logging.LEVEL_INFO, ResolverConfig.class, "%s resolves to %s at %s",
                    name, addresses, nameServer);
        }
        return addresses;
    }

    static String domainSuffix(String domain) {
        // The limit of 2 splits at the first dot only: "a.corp.example" gives "corp.example",
        // while "local" or "a." gives an empty string.
        String[] components = domain.split("\\.",  2);
        if (components.length < 2) {
            // No dot, thus no parent domain.
            return "";
        }
        return components[1];
    }

    /**
     * Same filtering as RegistryResolver.removeUnresolved, but for socket addresses and with this
     * class's counter; the collection must be mutable.
     */
    static void removeUnresolved(Collection<InetSocketAddress> addrs, Resolver resolver) {
        Iterator<InetSocketAddress> iter = addrs.iterator();
        while (iter.hasNext()) {
            InetSocketAddress addr = iter.next();
            boolean unresolved = resolver == null ?
                    addr.isUnresolved() :
                    resolver.isUnresolved(addr);
            if (unresolved) {
                unresolvableCounter.add("address=" + addr.getHostString(), 1);
                iter.remove();
            }
        }
    }

    public String getStatus() {
        return status;
    }
}
