package com.peldavik.net;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.net.InetAddresses;
import com.peldavik.foundation.logging.Logging;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.regex.Pattern;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;

/** Some utility functions related to network communication. */
public class NetworkUtils {

    /**
     * Hostname as dot-separated labels of 1 to 63 letters, digits or dashes; the lookarounds
     * reject a label that starts or ends with a dash.
     */
    private static final String hostnameRegex =
            "^(?!-)[A-Za-z0-9-]{1,63}(?<!-)(\\.(?!-)[A-Za-z0-9-]{1,63}(?<!-))*$";
    private static final Pattern hostnamePattern = Pattern.compile(hostnameRegex);

    /**
     * Single label, lowercase only, 1 to 63 characters: one alphanumeric, or alphanumeric ends
     * around up to 61 inner characters that may include dashes.
     */
    private static final String labelRegex = "^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$";
    private static final Pattern labelPattern = Pattern.compile(labelRegex);

    /** Resolve a SRV record */
    public static List<InetSocketAddress> resolveSrvAddresses(String qname, Resolver resolver) {
        // Every failure path returns this empty list, so callers never get null.
        List<InetSocketAddress> ret = Lists.newArrayList();

        Record[] records;
        try {
            // A null from the lookup (no answer) is handled below and also yields an empty list.
            records = resolver.lookup(qname, RecordType.SRV);
        } catch (TextParseException e) {
            Logging.logMessage(
                    Logging.LEVEL_WARN, NetworkUtils.class, "Error during SRV record resolution: %s", e.toString());
            return ret;
        }

        if (records == null) {
            return ret;
        }

        // Order of the returned addresses follows the order of the records from the lookup; SRV
        // priority and weight are not applied.
        for (Record record : records) {
            try {
                // A record that is not an SRV record throws here and is skipped by the catch
                // below.
                SRVRecord srv = (SRVRecord) record;
                String target = srv.getTarget().toString();
                // Targets are absolute names ending in "."; the last character is dropped so
                // "localhost." becomes "localhost".
                if (!target.isEmpty()) {
                    // Format is like: SRVRecord @1.0.0.127.in-addr.arpa. 1 86400
                    // IN SRV 0 0 6514 localhost., so we want to remove the final
                    // "."
                    ret.add(new InetSocketAddress(target.substring(0, target.length() - 1), srv.getPort()));
                }
            } catch (ClassCastException e) {
                // Ignore any non-SRV records
            }
        }

        return ret;
    }

    /**
     * Resolve an A record, so, something like foo.bar.com is likely
     * what we will pass into qname
     */
    public static List<InetAddress> resolveARecords(String qname, Resolver resolver) {
        // Empty on parse error, on no answer, or when no A record carries an address.
        List<InetAddress> ret = Lists.newArrayList();

        Record[] records;
        try {
            records = resolver.lookup(qname, RecordType.A);
        } catch (TextParseException e) {
            Logging.logMessage(
                    Logging.LEVEL_WARN, NetworkUtils.class, "Error during A record resolution: %s", e.toString());
            return ret;
        }

        if (records == null) {
            return ret;
        }

        for (Record record : records) {
            try {
                // Records of other types fail this cast and are skipped.
                ARecord arecord = (ARecord) record;
                InetAddress address = arecord.getAddress();
                if (address != null) {
                    ret.add(address);
                }
            } catch (ClassCastException e) {
                // Ignore any non-A records
            }
        }

        return ret;
    }

    /**
     * Obtains the current hostname of the machine; the canonical hostname is preferred unless it is
     * empty or an IP address, in which case the plain local hostname is used.
     */
    public static String getLocalHostname(Resolver resolver) {
        try {
            String candidateName = resolver.getCanonicalLocalHostname();
            // A canonical name that is only an IP literal is not treated as a host name, so the
            // plain host name is tried instead.
            if (Strings.isNullOrEmpty(candidateName) || InetAddresses.isInetAddress(candidateName)) {
                // If we failed to get a good candidate name, just use the basic host name
                candidateName = resolver.getLocalHostName();
                if (Strings.isNullOrEmpty(candidateName)) {
                    // Null means no usable name; callers must handle it.
                    return null;
                }
            }

            return candidateName;
        } catch (UnknownHostException e) {
            // Lookup failure of the local host is logged and turned into a null return.
            Logging.logMessage(Logging.LEVEL_INFO, NetworkUtils.class, "Cannot retrieve hostname: %s", e);
        }

        return null;
    }

    /**
     * Check if a host is valid: at most 253 characters of dot-separated labels made of letters,
     * digits and dashes, where no label starts or ends with a dash
     */
    public static boolean isValidHostname(String hostname) {
        // 253 is the longest allowed total length; null and empty are rejected before matching.
        if (hostname == null || hostname.length() == 0 || hostname.length() > 253) {
            return false;
        }

        if (!hostnamePattern.matcher(hostname).matches()) {
            return false;
        }

        // Make sure the last token isn't digits only
        String[] tokens = hostname.split("\\.");
        if (tokens.length > 0 && tokens[tokens.length - 1].matches("\\d+")) {
            return false;
        }

        return true;
    }

    /**
     * Check if a host label is valid, basically a portion between dots (for example, foo.bar.com,
     * "foo" and "bar" are both valid host labels). This basically translates to make sure that it
     * consists of lowercase letters, digits and dashes and that a dash is not at the beginning or
     * end of the label
     */
    public static boolean isValidHostLabel(String label) {
        // Uppercase labels are rejected even though isValidHostname accepts them.
        if (label == null || label.length() == 0) {
            return false;
        }

        return labelPattern.matcher(label).matches();
    }
}
