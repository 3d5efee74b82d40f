package com.peldavik.registry.certificate;

import com.peldavik.common.streaming.UpdateSender;
import com.peldavik.common.subscription.SubscriptionEvent;
import com.peldavik.common.subscription.SubscriptionManager;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.VIRTUALIP;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.virtualip.AccountingDatabase;
import com.peldavik.registry.database.virtualip.VirtualIpRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Hands the configured virtual IPs out to the active NFS gateways: a free IP (no valid lease) goes
 * to the active gateway holding the fewest, a lease of a gateway no longer active or of an IP no
 * longer configured is dropped, and each gateway whose IPs changed is sent all its IPs on its
 * lease stream (a message it names when it renews them).
 */
class LeaseManager {

    private final VirtualIpService service;
    private final AccountingDatabase database;
    private final SubscriptionManager leaseStreams;
    private final UpdateSender leaseStreamSink;
    /** Id of the last message sent to each gateway. */
    private final Map<String, String> lastSentMessages = new HashMap<>();

    LeaseManager(VirtualIpService service, AccountingDatabase database, SubscriptionManager leaseStreams,
                 UpdateSender leaseStreamSink) {
        this.service = service;
        this.database = database;
        this.leaseStreams = leaseStreams;
        this.leaseStreamSink = leaseStreamSink;
    }

    /**
     * Synchronized because send writes the map under this same lock.
     */
    synchronized String lastSentMessageId(String gateway) {
        return lastSentMessages.get(gateway);
    }

    /** Assigns the free IPs; the gateway is sent its IPs even if they did not change. */
    void reconcile(String gateway, long now, Set<String> activeGateways, DatabaseTransaction txn)
            throws ErrorResponseException {
        // assign returns a fresh mutable set, so the requesting gateway can be added even when it
        // got no new IP.
        Set<String> changed = assign(now, activeGateways, txn);
        changed.add(gateway);
        send(changed, now, txn);
    }

    /** Assigns the free IPs; every active gateway is sent its IPs. */
    void reconcileAll(long now, Set<String> activeGateways, DatabaseTransaction txn) {
        // The changed set is not needed here, since every active gateway is sent its IPs anyway.
        assign(now, activeGateways, txn);
        send(activeGateways, now, txn);
    }

    /** Drops the leases that ran out, then hands their IPs out again (on the primary only: else RETRY). */
    void releaseExpired(long now, Set<String> activeGateways, DatabaseTransaction txn) throws ErrorResponseException {
        // Checked before any lease is touched, so a non-primary changes nothing.
        database.ensurePrimary();
        for (VirtualIpRecord lease : database.findAllLeases(now, txn)) {
            if (lease.isUnowned()) {
                database.returnLease(lease.getIp(), txn);
            }
        }
        reconcileAll(now, activeGateways, txn);
    }

    /**
     * The configuration changed: leases of IPs no longer configured are dropped, and the IPs are
     * handed out again.
     */
    void expireAll(long now, Set<String> activeGateways, DatabaseTransaction txn) throws ErrorResponseException {
        Set<String> configured = database.getConfiguredIps();
        for (VirtualIpRecord lease : database.findAllLeases(now, txn)) {
            if (!configured.contains(lease.getIp())) {
                database.returnLease(lease.getIp(), txn);
            }
        }
        reconcileAll(now, activeGateways, txn);
    }

    /** @return the gateways that got an IP */
    private Set<String> assign(long now, Set<String> activeGateways, DatabaseTransaction txn) {
        Set<String> changed = new TreeSet<>();
        // With no active gateway nothing is granted and free IPs stay free.
        if (activeGateways.isEmpty()) {
            return changed;
        }
        // A TreeMap iterates gateways in sorted order, and the strict < below keeps the first of
        // equal loads. Ties therefore always go to the lowest name.
        Map<String, Integer> load = new TreeMap<>();
        for (String gateway : activeGateways) {
            load.put(gateway, 0);
        }
        Set<String> free = new TreeSet<>();
        for (String ip : database.getConfiguredIps()) {
            VirtualIpRecord lease = database.findLease(ip, now, txn);
            // An IP leased to a gateway that is no longer active counts as free and is granted
            // again.
            if (lease.isUnowned() || !activeGateways.contains(lease.getOwner())) {
                free.add(ip);
            } else {
                // The owner is known to be active here, so it already has an entry in load.
                load.merge(lease.getOwner(), 1, Integer::sum);
            }
        }
        // Free IPs are handed out in sorted order, each to the least-loaded gateway. Example:
        // loads a=2, b=0, c=0 and free x, y, z give x to b, y to c and z to b (b=1 beats a=2).
        for (String ip : free) {
            String gateway = null;
            for (Map.Entry<String, Integer> entry : load.entrySet()) {
                if (gateway == null || entry.getValue() < load.get(gateway)) {
                    gateway = entry.getKey();
                }
            }
            service.grantLease(ip, gateway, now, txn);
            // The load is counted at once, so the next free IP sees this grant.
            load.merge(gateway, 1, Integer::sum);
            changed.add(gateway);
            Logging.logMessage(Logging.LEVEL_INFO, this, "Virtual IP %s assigned to NFS gateway %s", ip, gateway);
        }
        return changed;
    }

    private void send(Set<String> gateways, long now, DatabaseTransaction txn) {
        for (String gateway : gateways) {
            VIRTUALIP.StreamVirtualIpLeasesResponse.Builder message =
                    VIRTUALIP.StreamVirtualIpLeasesResponse.newBuilder().setMessageId(UUID.randomUUID().toString());
            for (VirtualIpRecord lease : database.findLeasesFor(now, gateway, txn)) {
                message.addVirtualIp(lease.getIp());
            }
            synchronized (this) {
                // The id is recorded before the send, so a gateway that answers at once already
                // finds it.
                lastSentMessages.put(gateway, message.getMessageId());
            }
            leaseStreams.send(gateway, new SubscriptionEvent(message.build(), false));
        }
    }
}
