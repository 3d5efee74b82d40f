package com.peldavik.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;

/** This class resolves DNS records. */
public class Resolver {

    /**
     * Each call builds a new instance; no state is shared between instances.
     */
    public static Resolver getInstance() {
        return new Resolver();
    }

    private Resolver() {}

    /** Resolves DNS records. */
    public Record[] lookup(String qname, RecordType type) throws TextParseException {
        // Refresh the global default resolver and caches before every lookup.
        Lookup.refreshDefault();
        // A null result (no answer or lookup failure) is passed straight to the caller.
        return new Lookup(qname, toDnsType(type)).run();
    }

    /** Returns the canonical name of the local host. */
    public String getCanonicalLocalHostname() throws UnknownHostException {
        return InetAddress.getLocalHost().getCanonicalHostName();
    }

    /** Returns the local host name. */
    public String getLocalHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }

    /** Returns <code>true</code> if the given socket address is unresolved. */
    public boolean isUnresolved(InetSocketAddress address) {
        return address.isUnresolved();
    }

    /** Converts RecordType to xbill DNS int based value. */
    private int toDnsType(RecordType type) {
        switch (type) {
            case A:
                return org.xbill.DNS.Type.A;
            case SRV:
                return org.xbill.DNS.Type.SRV;
            default:
                // Reached only if a constant is added to RecordType without a case here.
                throw new IllegalArgumentException("unsupported record type: " + type);
        }
    }
}
