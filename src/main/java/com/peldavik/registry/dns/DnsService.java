/*
 * Runs a small DNS server for a single zone that is switched on, reconfigured and switched off by
 * system configuration changes, while NFS virtual IP groups arrive separately through replica
 * table updates. When DNS is enabled, the configuration's S3 hostnames, domain and preferred
 * frontend networks are stored, then a UDP server with a responder is started and a ZoneUpdateTask
 * is scheduled. Each task run calls updateZone, which asks the registry for the available
 * services, builds match entries and a Zone, and hands that Zone to both the responder and the
 * status page. The hostnames and domain fields are shared with ZoneUpdateTask, which reads them
 * directly.
 */
package com.peldavik.registry.dns;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.common.config.SystemConfigListener;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.ping.UdpServer;
import com.peldavik.net.Subnet;
import com.peldavik.proto.DIRDATAMODEL.NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.DIRREGISTRY.GetServicesRequest;
import com.peldavik.proto.DIRREGISTRY.GetServicesResponse;
import com.peldavik.proto.DIRREGISTRY.ServiceDescription;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.DnsServerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.VirtualIp;
import com.peldavik.proto.GLOBALCONFIGURATION.VirtualIpGroup;
import com.peldavik.registry.RegistryConfig;
import com.peldavik.registry.service.RegistryConfigListener;
import com.peldavik.registry.service.ReplicaTable;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A simple built-in DNS server. The DNS server serves a single domain, i.e one zone.
 * The zone contains D (directory services) entries, S3-proxy entries, and NFS-frontend entries.
 * The domain can be explicitly set but, when not set, NFS-frontend
 * entries are not added to the DNS zone.
 */
public class DnsService implements SystemConfigListener, RegistryConfigListener {

    /**
     * Time-to-live of records in seconds.
     */
    private final static TimeConstant timeToLive = new TimeConstant("dns.timeToLive", 5,
    TimeUnit.SECONDS);
    /**
     * Time interval for refreshing the zone from the services registered at the registry.
     */
    private final static TimeConstant serviceListUpdatePeriod = new TimeConstant(
    "dns.serviceListUpdatePeriod", 10, TimeUnit.SECONDS);
    /**
     * Runs the periodic ZoneUpdateTask; the service only schedules on it and never shuts it down.
     */
    private final NamedThreadPool scheduler;
    private final int port;
    private final InetAddress[] listenAddresses;
    private DIRREGISTRYServiceClient registryClient;
    private RegistryConfig registryInfo;
    private final DnsStatusPage statusPage;
    /**
     * udpServer, responder and zoneUpdateTask are set together by startDnsServer and cleared
     * together by shutdown; responder being null is the test for "not running".
     */
    private UdpServer udpServer;
    private DnsResponder responder;
    private ScheduledFuture zoneUpdateTask;
    /** S3 proxy hostnames from the system configuration. */
    List hostnames;
    /**
     * Non-empty if addresses should be filtered to only include addresses on these networks.
     */
    private List frontendNetworks;
    /** DNS domain name for the frontend name. */
    String domain;
    /**
     * Virtual IP groups for the NFS entries. Each group gets its own entry in the zone.
     */
    private Collection virtualIpGroups;

    /**
     * @param registryClient for registry discovery
     * @param registryInfo   for local hostname and email configuration
     */
    public DnsService(NamedThreadPool scheduler, int port, InetAddress[] listenAddresses,
        DIRREGISTRYServiceClient registryClient, RegistryConfig registryInfo,
        DnsStatusPage statusPage) {
        this.scheduler = scheduler;
        this.port = port;
        this.listenAddresses = listenAddresses;
        this.registryClient = registryClient;
        this.registryInfo = registryInfo;
        this.statusPage = statusPage;
        // Empty defaults mean an update before any configuration adds no nfs, api, console or
        // wildcard entries. frontendNetworks stays null until updateFromConfiguration runs, which
        // onSystemConfigurationChanged does before startDnsServer.
        this.domain = "";
        this.hostnames = Collections.emptyList();
        this.virtualIpGroups = Collections.emptyList();
    }

    @Override
    public void onSystemConfigurationChanged(GLOBALCONFIGURATION.SystemConfiguration newConfig) {
        // A null configuration leaves the server exactly as it is.
        if (newConfig == null) {
            return;
        }

        // Disabling blanks the status page and stops the server, but keeps the stored hostnames,
        // domain and networks.
        if (!newConfig.getDnsServerConfig().getEnable()) {
            statusPage.clearZone();
            shutdown();
            return;
        }

        // The settings are stored before the start because the first zone update runs with no
        // delay and must see them.
        updateFromConfiguration(newConfig);

        try {
            // If the server is already running this returns at once, and the running task picks up
            // the new fields on its next period.
            startDnsServer();
        } catch (IOException ex) {
            // The failure is only logged, so the listener callback returns normally.
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Could not start DNS server: %s", ex.toString());
        }
    }

    /**
     * Holds the service lock, so it cannot interleave with startDnsServer, shutdown or updateZone.
     */
    private synchronized void updateFromConfiguration(GLOBALCONFIGURATION.SystemConfiguration config) {
        hostnames = config.getS3Proxy().getHostnameList();

        GLOBALCONFIGURATION.SystemConfiguration.DnsServerConfig dnsConfig = config.getDnsServerConfig();
        String newDomain = dnsConfig.getDomain();
        // Logs only on a real change; the first non-empty domain always logs because the field
        // starts as "".
        if (!domain.equals(newDomain)) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Changed built-in DNS domain to %s",
                    newDomain);
            domain = newDomain;
        }

        List newFrontendNetworks = new ArrayList<>();
        for (String addr : dnsConfig.getPreferredHttpFrontendNetworksList()) {
            try {
                newFrontendNetworks.add(Subnet.parse(addr));
            } catch (ErrorResponseException ex) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Could not parse http frontend network %s, ignoring: %s", addr, ex);
            }
        }
        frontendNetworks = newFrontendNetworks;
        // The page shows "not enabled" until the next updateZone publishes a zone built with the
        // new settings.
        statusPage.clearZone();
    }

    @Override
    public void onTableUpdated(ReplicaTable nfsConfigs) {
        try {
            // Keeps the table's message values; updateZone casts each to VirtualIpGroup. On an
            // error the previous groups stay in use.
            virtualIpGroups = nfsConfigs.getAllMessages().values();
        } catch (ErrorResponseException ex) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Could not apply new virtual IP config, ignoring: %s", ex);
        }

    }

    synchronized void startDnsServer() throws IOException {
        // Makes the start idempotent: a running server is neither recreated nor scheduled twice.
        if (responder != null) {
            return;
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "Enabling DNS server on port %d", port);
        udpServer = new UdpServer(port, listenAddresses, "R-dns", 1);
        responder = new DnsResponder(udpServer);
        udpServer.start();

        assert (zoneUpdateTask == null);
        // An initial delay of 0 builds the first zone at once, then every serviceListUpdatePeriod;
        // the default of 10 s gives a 10000 ms period.
        zoneUpdateTask =
                scheduler.schedulePeriodic(new ZoneUpdateTask(this), 0, serviceListUpdatePeriod.getInMs());
    }

    /**
     * Stop the DNS server.
     */
    public synchronized void shutdown() {
        if (responder == null) {
            assert (zoneUpdateTask == null);
            return;
        }
        try {
            if (zoneUpdateTask != null) {
                // cancel(true) interrupts an update that is in progress.
                zoneUpdateTask.cancel(true);
            }
            udpServer.shutdown();
            // The fields are reset only after udpServer.shutdown() returns. If it throws, the
            // error is logged and responder stays set, so a later startDnsServer returns early.
            zoneUpdateTask = null;
            udpServer = null;
            responder = null;
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, this, t);
        }
    }

    /**
     * The arguments are the hostnames and domain the task read. An IOException from the registry
     * call or from resolving an address aborts the run before setZone, so the previous zone keeps
     * being served.
     */
    synchronized void updateZone(List hostnames, String domainName) throws IOException {
        // Find all directory services and S3, API and webconsole proxies.
        DIRREGISTRY.GetServicesResponse resp
                = registryClient.getServices(DIRREGISTRY.GetServicesRequest.newBuilder()
                .addServiceType(DIRDATAMODEL.NetworkServiceRegistration.ServiceType.DIRECTORY_SERVICE)
                .addServiceType(DIRDATAMODEL.NetworkServiceRegistration.ServiceType.S3_PROXY)
                .addServiceType(DIRDATAMODEL.NetworkServiceRegistration.ServiceType.API_PROXY)
                .addServiceType(DIRDATAMODEL.NetworkServiceRegistration.ServiceType.WEBCONSOLE)
                .build());

        // registered DNS names of the directory service
        Set<String> directoryServiceNames = new HashSet<>();

        // Addresses are kept per frontend kind and per address family, because a MatchEntry takes
        // IPv4 and IPv6 sets separately.
        Set<InetAddress> s3AddressesIpv4 = new HashSet<>();
        Set<InetAddress> s3AddressesIpv6 = new HashSet<>();
        Set<InetAddress> apiAddressesIpv4 = new HashSet<>();
        Set<InetAddress> apiAddressesIpv6 = new HashSet<>();
        Set<InetAddress> webconsoleAddressesIpv4 = new HashSet<>();
        Set<InetAddress> webconsoleAddressesIpv6 = new HashSet<>();

        for (DIRREGISTRY.ServiceDescription resp2 : resp.getServiceList()) {
            // Unavailable instances contribute neither names nor addresses.
            if (!resp2.getIsAvailable()) {
                continue;
            }
            switch (resp2.getServiceType()) {
                case DIRECTORY_SERVICE:
                    // Directory service hostnames become the zone's nameserver names.
                    directoryServiceNames.add(resp2.getHostname());
                    break;

                case S3_PROXY:
                    // S3 addresses accumulate across every available S3 proxy instance.
                    collectServiceAddresses(resp2, s3AddressesIpv4, s3AddressesIpv6);
                    break;

                case API_PROXY:
                    // Only the first API proxy that yields any address is used; for example, if
                    // the first has no address on a frontend network, its sets stay empty and the
                    // next instance is tried.
                    if (apiAddressesIpv4.isEmpty() && apiAddressesIpv6.isEmpty()) {
                        collectServiceAddresses(resp2, apiAddressesIpv4, apiAddressesIpv6);
                    }
                    break;

                case WEBCONSOLE:
                    if (webconsoleAddressesIpv4.isEmpty() && webconsoleAddressesIpv6.isEmpty()) {
                        collectServiceAddresses(resp2, webconsoleAddressesIpv4,
                                webconsoleAddressesIpv6);
                    }

                    break;

                default:
                    // ignore non-frontend and non-directory service instances
                    break;
            }
        }

        List records = new ArrayList();
        // Without a domain there are no nfs, api or console entries, only the S3 wildcard entries.
        if (!domainName.isEmpty()) {
            int id = 0;
            for (Object virtualIps : virtualIpGroups) {
                // Each group value must be a VirtualIpGroup; any other type throws
                // ClassCastException and aborts the update.
                GLOBALCONFIGURATION.VirtualIpGroup vpnGroup = (GLOBALCONFIGURATION.VirtualIpGroup) virtualIps;
                Set<InetAddress> ipv4Addresses = new HashSet();
                Set<InetAddress> ipv6Addresses = new HashSet();
                for (GLOBALCONFIGURATION.VirtualIp vpnIp : vpnGroup.getVirtualIpList()) {
                    // An IP literal is parsed without a lookup; a value that cannot be resolved
                    // throws UnknownHostException and aborts the whole update.
                    InetAddress addr = InetAddress.getByName(vpnIp.getIp());
                    if (addr instanceof Inet4Address) {
                        ipv4Addresses.add(addr);
                    } else if (addr instanceof Inet6Address) {
                        ipv6Addresses.add(addr);
                    }
                }
                // With one group the entry is "nfs"; with three groups the entries are "nfs0",
                // "nfs1" and "nfs2" in iteration order.
                String prefix = (virtualIpGroups.size() > 1) ? "nfs" + (id++) : "nfs";
                records.add(new MatchEntry(MatchType.EXACT, prefix, domainName, ipv4Addresses,
                        ipv6Addresses));
            }

            // The api and console entries are added even when their address sets are empty.
            records.add(new MatchEntry(MatchType.EXACT, "api", domainName,
                    apiAddressesIpv4, apiAddressesIpv6));
            records.add(new MatchEntry(MatchType.EXACT, "console", domainName,
                    webconsoleAddressesIpv4, webconsoleAddressesIpv6));
        }

        // Every S3 hostname gets a wildcard entry, and all of them share the same S3 address sets.
        for (String hostname : (List<String>) hostnames) {
            records.add(new MatchEntry(MatchType.WILDCARD, "", hostname,
                    s3AddressesIpv4, s3AddressesIpv6));
        }

        String hostName = registryInfo.getHostName();
        // An empty default sender is replaced by "." so the SOA admin parses to the root name.
        String smtpDefaultSender =
                registryInfo.getMailSmtpDefaultSender().isEmpty() ? "."
                : registryInfo.getMailSmtpDefaultSender();
        Zone zone = new Zone(timeToLive.getInS(), hostName, smtpDefaultSender,
                records, directoryServiceNames);
        // The responder and the status page get the same Zone instance, published only after every
        // earlier step succeeded.
        responder.setZone(zone);
        statusPage.setZone(zone);
    }

    /**
     * Adds into the caller's sets, so repeated calls accumulate addresses from several instances.
     */
    private void collectServiceAddresses(DIRREGISTRY.ServiceDescription resp,
            Set<InetAddress> ipv4Addresses, Set<InetAddress> ipv6Addresses) throws UnknownHostException {
        // With no frontend networks configured, at most one IPv4 and one IPv6 address per instance
        // are used, each the first of its family in endpoint order.
        if (frontendNetworks.isEmpty()) {
            // We just use the first address of each stack.
            InetAddress v4Addr = null;
            InetAddress v6Addr = null;

            for (DIRDATAMODEL.NetworkEndpoint netaddr : resp.getNetworkAddressesList()) {
                InetAddress addr = InetAddress.getByName(netaddr.getIpAddress());
                if (addr instanceof Inet4Address) {
                    if (v4Addr == null) {
                        v4Addr = addr;
                    }
                } else if (addr instanceof Inet6Address) {
                    if (v6Addr == null) {
                        v6Addr = addr;
                    }
                }
            }

            if (v4Addr != null) {
                ipv4Addresses.add(v4Addr);
            }

            if (v6Addr != null) {
                ipv6Addresses.add(v6Addr);
            }
        } else {
            // We need all addresses which are on frontend networks.
            for (DIRDATAMODEL.NetworkEndpoint netaddr : resp.getNetworkAddressesList()) {
                InetAddress addr = InetAddress.getByName(netaddr.getIpAddress());
                boolean match = false;
                for (Object frontendNet : frontendNetworks) {
                    Subnet subnet = (Subnet) frontendNet;
                    match |= subnet.contains(addr);
                }
                if (match) {
                    if (addr instanceof Inet4Address) {
                        ipv4Addresses.add(addr);
                    } else if (addr instanceof Inet6Address) {
                        ipv6Addresses.add(addr);
                    }
                }
            }
        }
    }
}
