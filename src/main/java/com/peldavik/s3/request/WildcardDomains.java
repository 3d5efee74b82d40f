package com.peldavik.s3.request;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.net.HostAndPort;
import com.peldavik.common.config.SystemConfigListener;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stores the configured wildcard domains.
 * <p>
 * Can be updated via {@link #onSystemConfigurationChanged(SystemConfiguration)}
 * to react on configuration changes.
 */
public class WildcardDomains implements SystemConfigListener {

    /**
     * The list is replaced as a whole and never changed in place, so readers always see one
     * complete list.
     */
    private volatile List<String> domains;

    public WildcardDomains(String... domains) {
        // At least one domain is required on construction. updateDomains compares against the
        // current list, so it is set to empty first.
        assert domains != null && domains.length > 0;
        this.domains = Collections.emptyList();
        updateDomains(Arrays.asList(domains));
    }

    private boolean updateDomains(Collection<String> newDomains) {
        List<String> copy = new ArrayList<>();
        for (String domain : newDomains) {
            // Null or empty entries throw IllegalArgumentException. The domains are stored
            // lower-cased and without one trailing dot, so "S3.Example.COM." is stored as
            // "s3.example.com".
            Preconditions.checkArgument(!Strings.isNullOrEmpty(domain));
            domain = domain.toLowerCase();
            if (domain.endsWith(".")) {
                domain = domain.substring(0, domain.length() - 1);
            }
            copy.add(domain);
        }
        // The order decides which domain bucketFromHost matches first.
        Collections.sort(copy, new DomainSuffixComparator(this));
        // The return value is true only when the normalized, sorted list differs from the previous
        // one. Callers use it to log only real changes.
        boolean hasChanged = !domains.equals(copy);
        this.domains = copy;
        return hasChanged;
    }

    /**
     * Returns a copy of the configured domains in their sorted order.
     */
    public List<String> getDomains() {
        return ImmutableList.copyOf(domains);
    }

    /**
     * Obtains the S3 bucket from the header information.
     *
     * @param host
     *            The host header for the request. Might contain a port and even
     *            a bracketed IPv6 address.
     * @return The bucket, if any, contained in the host header.
     */
    public String bucketFromHost(String host) {
        if (!Strings.isNullOrEmpty(host)) {
            // The port and IPv6 brackets are removed, and the host is lower-cased to match the
            // stored domains.
            host = HostAndPort.fromString(host).requireBracketsForIPv6().getHost()
                    .toLowerCase();
            for (String domain : domains) {
                // The first domain in sorted order that matches wins. A host of
                // "photos.s3.example.com" with domain "s3.example.com" gives "photos" (21 - (14 +
                // 1) = 6 characters).
                if (host.endsWith("." + domain) && host.length() > domain.length()) {
                    /*
                     * We include the last dot in the amount of characters
                     * removed from the length of the host header. Otherwise the
                     * domain name is included in the bucket name.
                     */
                    return host.substring(0, host.length() - (domain.length() + 1));
                } else if (host.equals(domain)) {
                    // A host equal to a domain carries no bucket.
                    return null;
                }
            }
            // A host that matches no domain is returned whole as the bucket name.
            return host;
        } else {
            return null;
        }
    }

    @Override
    public void onSystemConfigurationChanged(SystemConfiguration sysConfig) {
        // An empty host list leaves the current domains in place.
        if (sysConfig.getS3Proxy().getHostnameList().isEmpty()) {
            /*
             * Ignore empty host config. The bucket is not visible in the host
             * otherwise which we interpret as configuration error anyway.
             */
        } else if (updateDomains(sysConfig.getS3Proxy().getHostnameList())) {
            Logging.logMessage(Logging.LEVEL_INFO,
                    this,
                    "Applying new S3 wildcard domains from changed system configuration: %s",
                    domains);
        }
    }
}
