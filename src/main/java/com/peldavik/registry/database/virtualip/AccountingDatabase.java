package com.peldavik.registry.database.virtualip;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.VIRTUALIP;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.Table2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * The leases of the NFS gateways' virtual IPs (the VIRTUALIP table, keyed by IP) and the virtual
 * IPs configured (the virtual IP groups).
 */
public class AccountingDatabase {

    /** A gateway that neither subscribed nor renewed for this long no longer gets virtual IPs. */
    public static final TimeConstant SUBSCRIPTION_TIMEOUT =
            new TimeConstant("registry.virtualIp.subscriptionTimeout", 30, TimeUnit.SECONDS);
    /** How long a lease granted to a subscribed gateway lasts unless it is renewed. */
    public static final TimeConstant LEASE_TIME =
            new TimeConstant("registry.virtualIp.leaseTime", 20, TimeUnit.SECONDS);

    /**
     * Untyped tables: records are cast to their proto types where they are read.
     */
    private final Table2 leases;
    private final Table2 groups;
    private final ReplicaStatus replicaStatus;

    public AccountingDatabase(Table2 leases, Table2 groups, ReplicaStatus replicaStatus) {
        this.leases = leases;
        this.groups = groups;
        this.replicaStatus = replicaStatus;
    }

    public DatabaseTransaction beginTransaction() {
        // The transaction covers the lease table; the groups are read outside it.
        return leases.newBatch();
    }

    /** Leases are handed out by the primary only. */
    @SneakyThrows
    public void awaitReady() {
        // Throws if this replica is not primary; SneakyThrows passes the checked error on without
        // declaring it.
        replicaStatus.ensurePrimary();
    }

    public void ensurePrimary() throws ErrorResponseException {
        replicaStatus.ensurePrimary();
    }

    /** The virtual IPs of all groups. */
    public Set<String> getConfiguredIps() {
        // A TreeSet counts an IP in several groups once and returns the IPs sorted.
        Set<String> ips = new TreeSet<>();
        for (Object group : groups.listAll()) {
            for (GLOBALCONFIGURATION.VirtualIp ip : ((GLOBALCONFIGURATION.VirtualIpGroup) group).getVirtualIpList()) {
                ips.add(ip.getIp());
            }
        }
        return ips;
    }

    public VirtualIpRecord findLease(String ip, long now, DatabaseTransaction txn) {
        // An IP without a stored lease gets a null lease and so a free record.
        return new VirtualIpRecord(ip, (VIRTUALIP.VirtualIpLease) leases.getInBatch(ip, txn), now);
    }

    /** The leases valid at the given time, of the given owner. */
    public List<VirtualIpRecord> findLeasesFor(long now, String owner, DatabaseTransaction txn) {
        List<VirtualIpRecord> result = new ArrayList<>();
        for (VirtualIpRecord lease : findAllLeases(now, txn)) {
            // Expired leases count as unowned, so they are left out even when they name this
            // owner.
            if (!lease.isUnowned() && lease.getOwner().equals(owner)) {
                result.add(lease);
            }
        }
        return result;
    }

    /** The configured and the recorded virtual IPs, each with its lease as of the given time. */
    public List<VirtualIpRecord> findAllLeases(long now, DatabaseTransaction txn) {
        Set<String> ips = getConfiguredIps();
        // Recorded IPs are added too, so leases of IPs that are no longer configured still show
        // up.
        ips.addAll(((Map<String, ?>) leases.getAll()).keySet());
        List<VirtualIpRecord> result = new ArrayList<>();
        for (String ip : ips) {
            result.add(findLease(ip, now, txn));
        }
        return result;
    }

    /** A lease asked for by its requestor, for the given time. */
    public void renewLease(String ip, String requestor, long validForMs, String subject, long now,
                           DatabaseTransaction txn) {
        // Example: now 1000 and validForMs 20000 give validUntilMs 21000.
        leases.putIn(ip, VIRTUALIP.VirtualIpLease.newBuilder().setOwner(requestor)
                .setValidUntilMs(now + validForMs).setLeaseSubject(subject).build(), txn);
    }

    /** A lease granted to a subscribed gateway, for the lease time from the given time on. */
    public VirtualIpRecord recordLease(String ip, String owner, long startTime, DatabaseTransaction txn) {
        // No lease subject is set here, unlike in renewLease.
        VIRTUALIP.VirtualIpLease lease = VIRTUALIP.VirtualIpLease.newBuilder().setOwner(owner)
                .setValidUntilMs(startTime + LEASE_TIME.getInMs()).build();
        leases.putIn(ip, lease, txn);
        return new VirtualIpRecord(ip, lease, startTime);
    }

    public void returnLease(String ip, DatabaseTransaction txn) {
        leases.deleteIn(ip, txn);
    }
}
