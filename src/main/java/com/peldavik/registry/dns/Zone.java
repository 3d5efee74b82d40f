package com.peldavik.registry.dns;

import com.google.common.collect.Lists;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.NameTooLongException;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.TextParseException;

/**
 * A single zone of the built-in DNS server. Immutable.
 */
class Zone {
    // serial number of the SOA record, seconds since serialEpoch at zone creation
    private int serial;
    // The TTL in seconds to use for all returned DNS answers.
    private final long ttl;

    /**
     * An absolute hostname of the SOA record,
     */
    private Name host;

    private Name admin;

    /** One entry for each hostname in the zone. */
    private List records;

    /** One entry for each nameserver name. */
    private List nameServers;

    // a set of all second-level domain names in this zone.
    private Set names;

    /** Epoch second from which the serial number is counted. */
    static int serialEpoch = 1585322021;

    /** Creates an invalid zone configuration. */
    Zone() {
        // TTL 0 and root names form a placeholder zone; it holds no records or names, so every
        // lookup returns null.
        this.ttl = 0;
        this.serial = 1;
        this.host = Name.root;
        this.admin = Name.root;
        this.records = Collections.emptyList();
        this.nameServers = Collections.emptyList();
        this.names = Collections.emptySet();
    }

    /**
     * @param ttl value of the SOA TTL field in seconds
     */
    Zone(long ttl, String host, String admin, List records, Collection nameServers) {
        this.ttl = ttl;
        // The serial is taken once, at construction, so a rebuilt zone gets a new serial even when
        // isSameZone says the content is equal.
        this.serial = computeSerial();

        try {
            // An unparsable SOA host or admin name falls back to the root name instead of failing
            // zone creation.
            this.host = parseName(host);
        } catch (Throwable ex) {
            this.host = Name.root;
        }

        try {
            this.admin = parseName(admin);
        } catch (Throwable ex) {
            this.admin = Name.root;
        }
        this.records = records;
        this.nameServers = toNameList(nameServers);
        names = new HashSet<>();
        // Records the name of every entry, so lookupNs and lookupSoa answer only for names with a
        // record.
        for (MatchEntry record : (List<MatchEntry>) records) {
            names.add(record.name);
        }
    }

    private int computeSerial() {
        // Seconds since serialEpoch; for example, a clock of 1585322121000 ms gives a serial of
        // 100. The int cast overflows roughly 68 years after serialEpoch.
        int serial = (int) (Clock.currentTimeMillis() / 1000 - serialEpoch);
        assert serial > 0 : serial;
        return serial;
    }

    int getSerial() {
        assert serial > 0;
        return serial;
    }

    /**
     * The serial and ttl are left out of the comparison, so zones built at different times can
     * still match.
     */
    boolean isSameZone(Zone o) {
        return host.equals(o.host)
                && admin.equals(o.admin)
                && records.equals(o.records)
                && nameServers.equals(o.nameServers);
    }

    /** Find the first DNS entry matching the hostname. */
    MatchEntry findRecord(Name name) {
        // The first matching entry wins, so record order sets the precedence between exact and
        // wildcard entries.
        for (MatchEntry dr : (List<MatchEntry>) records) {
            if (dr.matches(name)) {
                return dr;
            }
        }
        return null;
    }

    /** Lookup A records for the given name. */
    List lookupA(Name name) {
        Name canonical = canonicalName(name);
        final List<ARecord> records = new ArrayList<>();
        MatchEntry dr = findRecord(canonical);
        if (dr == null) {
            // null means the name is not in the zone; an empty list means the name exists but has
            // no IPv4 address.
            return null;
        }

        for (InetAddress addr : (Collection<InetAddress>) dr.ipv4Addresses) {
            // Answers carry the name as queried, while matching uses the canonical absolute form.
            records.add(new ARecord(name, DClass.IN, ttl, addr));
        }
        return records;
    }

    /** Lookup AAAA records for the given name. */
    List lookupAaaa(Name name) {
        Name canonical = canonicalName(name);
        final List<AAAARecord> records = new ArrayList<>();
        MatchEntry dr = findRecord(canonical);
        if (dr == null) {
            return null;
        }

        for (InetAddress addr : (Collection<InetAddress>) dr.ipv6Addresses) {
            records.add(new AAAARecord(name, DClass.IN, ttl, addr));
        }
        return records;
    }

    /** Lookup NS records for the given second-level domain name. */
    List lookupNs(Name name) {
        Name canonical = canonicalName(name);
        // Note: for RFC 2308 compliance, we should return a SOA record
        // under AUTHORITY: if the domain has no NS record.
        if (!names.contains(canonical)) {
            return null;
        }

        List recs = Lists.newLinkedList();
        for (Object ns : nameServers) {
            recs.add(new NSRecord(name, DClass.IN, ttl, (Name) ns));
        }
        return recs;
    }


    /**
     * Lookup SOA records for the given name.
     */
    List lookupSoa(Name name) {
        // For a query for the root ("."), the Name will be absolute.
        Name canonical = canonicalName(name);
        if (!names.contains(canonical)) {
            return null;
        }
        return Collections.singletonList(
                new SOARecord(
                        name, DClass.IN, ttl,
                        host, admin,
                        getSerial(), // serial
                        7200,        //refresh interval
                        3600,        // retry interval
                        1209600,     // expire
                        3600));      //minimum
    }

    Set getNames() {
        return names;
    }

    List getRecords() {
        return records;
    }

    /** @return list of Name */
    @SneakyThrows
    private static List toNameList(Collection names) {
        List list = new ArrayList();
        for (String name : (Collection<String>) names) {
            try {
                list.add((Name) parseName(name));
            } catch (NameTooLongException | TextParseException ex) {
                Logging.logMessage(
                        6, Zone.class, "DNS: Could not make absolute %s %s", name, ex);
                // Rethrows so that one bad nameserver name aborts building the whole zone instead
                // of leaving it out silently.
                throw ex;
            }
        }
        return list;
    }

    /**
     * Lowercases the name and makes it absolute, so that "Foo.example" and "foo.example." compare
     * equal.
     */
    @SneakyThrows
    private static Name canonicalName(Name name) {
        if (!name.isAbsolute()) {
            return Name.concatenate(name.canonicalize(), Name.root);
        }
        return name.canonicalize();
    }

    private static Name parseName(String name) throws TextParseException, NameTooLongException {
        Name dnsName = Name.fromString(name);

        if (!dnsName.isAbsolute()) {
            return Name.concatenate(dnsName.canonicalize(), Name.root);
        }
        return dnsName.canonicalize();
    }
}
