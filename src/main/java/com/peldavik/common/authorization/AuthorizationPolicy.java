/*
 * Decides whether an RPC client connection counts as a service. When certificate trust is on, the
 * IP path is skipped and the identity is marked as not authenticated by IP. Otherwise the client
 * address is matched against an array of trusted subnets. That array comes from the constructor
 * or, only when the constructor got null, from system configuration updates:
 * onSystemConfigurationChanged parses the strings and hands them to updateTrustedNetworks. The
 * array field is volatile so a configuration thread can swap it while connection threads read it.
 */
package com.peldavik.common.authorization;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.REMOTECONFIGURATION;
import com.google.common.collect.Iterables;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.authorization.IdentityProvider;
import com.peldavik.common.config.SystemConfigListener;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Gauge3;
import com.peldavik.net.Subnet;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.REMOTECONFIGURATION.RemoteServiceConfiguration.ServiceNetwork;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AuthorizationPolicy implements IdentityProvider, SystemConfigListener {

    /**
     * Counts clients accepted as services without any network check; authenticateByIp resets it to
     * zero whenever it does check an address against trusted networks.
     */
    private static final Gauge3
            noServiceAuthMetric = new Gauge3("/service/no_service_authentication_configured",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "No service authentication configured via IP range or certificate");

    /**
     * Read once in the constructor, so changing the constant later has no effect on an existing
     * policy.
     */
    public static final BooleanConstant TRUST_ALL_IPS_AS_SERVICE
            = new BooleanConstant("rpc.trustAllIpsAsService", false);

    private final boolean trustCertificates;
    private volatile Subnet[] trustedNetworks;
    /**
     * Fixed at construction and true even for an empty array. An empty array still blocks every
     * system-configuration update, although authenticateByIp treats an empty array as trusting
     * everyone.
     */
    private final boolean hasConfiguredNetworks;
    private final boolean trustAllIps;

    public AuthorizationPolicy(Subnet[] trustedNetworks,
                               boolean trustCertificates) {
        this.trustedNetworks = trustedNetworks;
        this.hasConfiguredNetworks = trustedNetworks != null;
        this.trustCertificates = trustCertificates;
        this.trustAllIps = TRUST_ALL_IPS_AS_SERVICE.get();
    }

    @Override
    public void onSystemConfigurationChanged(GLOBALCONFIGURATION.SystemConfiguration newConfig) {
        // A configuration without a network section leaves the current trusted networks untouched.
        if (!newConfig.hasNetwork()) {
            return;
        }

        List<String> serviceNetworks = newConfig.getNetwork().getTrustedServiceNetworksList();
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "System configuration was updated, installing trusted service networks %s %s",
                serviceNetworks,
                serviceNetworks.isEmpty() ?
                        "(all RPC clients are trusted as services, please configure service authentication)" : "");

        List<REMOTECONFIGURATION.RemoteServiceConfiguration.ServiceNetwork> protos
                = new ArrayList<REMOTECONFIGURATION.RemoteServiceConfiguration.ServiceNetwork>();
        // All or nothing: one unparsable entry drops the whole update and keeps the previous
        // networks.
        for (String serviceNetwork : serviceNetworks) {
            REMOTECONFIGURATION.RemoteServiceConfiguration.ServiceNetwork proto
                    = AddressAuthorization.parseServiceNetwork(serviceNetwork);
            if (proto == null) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Could not parse trusted service network '%s', ignoring changed configuration",
                        serviceNetwork);
                return;
            }
            protos.add(proto);
        }

        // An empty list reaches here too and, unless networks were given at construction, clears
        // the networks so every client is trusted.
        updateTrustedNetworks(protos);
    }

    public void updateTrustedNetworks(List<REMOTECONFIGURATION.RemoteServiceConfiguration.ServiceNetwork> trustedServiceNetworks) {
        if (!hasConfiguredNetworks) {
            List<Subnet> l = new ArrayList<Subnet>();
            for (REMOTECONFIGURATION.RemoteServiceConfiguration.ServiceNetwork nw : trustedServiceNetworks) {
                // Entries missing an address or a prefix length are skipped silently; addresses
                // that InetAddress.getByName cannot resolve are logged and skipped.
                if (nw.hasIpAddress() && nw.hasNetworkPrefixLength()) {
                    try {
                        l.add(new Subnet(InetAddress.getByName(nw.getIpAddress()), nw.getNetworkPrefixLength()));
                    } catch (UnknownHostException e) {
                        Logging.logMessage(Logging.LEVEL_INFO, this,
                                "Failed to add IP subnet for address %s from remote service configuration: %s",
                                nw.getIpAddress(), e);
                    }
                }
            }

            // Stores null rather than an empty array when nothing usable was parsed;
            // authenticateByIp treats both as trust-all.
            this.trustedNetworks = l.isEmpty() ? null
                    : Iterables.toArray(l, Subnet.class);
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Prefering trusted service networks configuration %s from .cfg file, ignoring %s from system configuration",
                    Arrays.toString(trustedNetworks), trustedServiceNetworks);
        }

        // log configuration
        if (trustCertificates) {
            // With certificate trust on, determineConnectionIdentity never consults the networks,
            // so here they are only reported.
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "RPC clients are trusted as service if they present a valid service certificate. %s",
                    trustedNetworks == null || trustedNetworks.length <= 0 ? "." :
                            "This disables IP-based service authentication via trusted service networks " + Arrays.toString(trustedNetworks));
        } else {
            if (trustedNetworks != null && trustedNetworks.length > 0) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "RPC clients are trusted as service if they are in IP network(s) %s",
                        Arrays.toString(trustedNetworks));
            } else {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "RPC clients from anywhere are trusted as services. Please configure IP service networks or certificates.");
            }
        }
    }

    @Override
    public void determineConnectionIdentity(ClientIdentity identity) throws ErrorResponseException {
        // Identities already authenticated by other means are left unchanged.
        if (identity.isNotAuthenticated()) {
            if (!trustCertificates) {
                authenticateByIp(identity);
            } else {
                // Certificate mode: no client is ever authenticated by IP here, whatever its
                // address.
                identity.markAsAuthenticatedByIp(false);
            }
        }
    }

    void authenticateByIp(ClientIdentity identity) throws ErrorResponseException {
        if (trustedNetworks == null ||
                trustedNetworks.length == 0 ||
                trustAllIps) {
            // Without trusted service networks, or when all IPs are trusted,
            // every client is trusted as a service.
            identity.markAsAuthenticatedByIp(true);
            noServiceAuthMetric.increment();
        } else {
            // An unresolved socket address gives null here; the assert catches that only when
            // assertions are enabled.
            InetAddress clientAddress = identity.getClientAddress().getAddress();
            assert clientAddress != null :
                    "Unexpected unresolvable InetSocketAddress " + identity.getClientAddress();

            noServiceAuthMetric.set(0L);
            // Any containing subnet is enough, so the order of the array does not change the
            // outcome; an address in none of them is marked not authenticated.
            for (Subnet s : trustedNetworks) {
                if (s.contains(clientAddress)) {
                    // Matches one of the network address to be trusted as
                    // being a valid server client
                    identity.markAsAuthenticatedByIp(true);
                    return;
                }
            }
            identity.markAsAuthenticatedByIp(false);
        }
    }
}
