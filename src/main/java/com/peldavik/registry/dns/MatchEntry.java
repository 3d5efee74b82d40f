package com.peldavik.registry.dns;

import java.util.Collection;
import java.util.Objects;

import lombok.SneakyThrows;
import org.xbill.DNS.Name;

/**
 * One DNS entry of a zone: the addresses a hostname resolves to. An EXACT entry answers for
 * prefix.domainName (the domain name itself for an empty prefix); a WILDCARD entry answers for
 * prefix.domainName and every name below it. Immutable.
 */
class MatchEntry {
    final MatchType type;
    /** The absolute, lower-cased second-level domain name of the entry. */
    final Name name;
    /** The absolute, lower-cased name the entry answers for. */
    final Name hostname;
    final Collection ipv4Addresses;
    final Collection ipv6Addresses;

    @SneakyThrows
    MatchEntry(MatchType type, String prefix, String domainName, Collection ipv4Addresses,
            Collection ipv6Addresses) {
        this.type = type;
        // Example: "Example.COM" becomes "example.com.".
        this.name = toAbsolute(Name.fromString(domainName));
        this.hostname = prefix.isEmpty() ? name : toAbsolute(Name.fromString(prefix, name));
        this.ipv4Addresses = ipv4Addresses;
        this.ipv6Addresses = ipv6Addresses;
    }

    /** @param queried an absolute, lower-cased name */
    boolean matches(Name queried) {
        if (type == MatchType.WILDCARD) {
            // subdomain() is also true for the name itself, so a wildcard answers for its own
            // hostname too.
            return queried.subdomain(hostname);
        }
        return queried.equals(hostname);
    }

    @SneakyThrows
    private static Name toAbsolute(Name name) {
        if (!name.isAbsolute()) {
            // Lower-cased first, then made absolute by appending the root.
            return Name.concatenate(name.canonicalize(), Name.root);
        }
        return name.canonicalize();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MatchEntry)) {
            return false;
        }
        MatchEntry other = (MatchEntry) o;
        return type == other.type && hostname.equals(other.hostname) && name.equals(other.name)
                && ipv4Addresses.equals(other.ipv4Addresses) && ipv6Addresses.equals(other.ipv6Addresses);
    }

    @Override
    public int hashCode() {
        // name is left out of the hash; entries that are equal still hash alike.
        return Objects.hash(type, hostname, ipv4Addresses, ipv6Addresses);
    }

    @Override
    public String toString() {
        return (type == MatchType.WILDCARD ? "*." : "") + hostname + " A " + ipv4Addresses
                + " AAAA " + ipv6Addresses;
    }
}
