/*
 * Holds the list of replica devices for one database together with a version number, and is never
 * changed once built. withAdded and withRemoved return a new set whose version must be exactly one
 * above the current one, while without drops a device and keeps the version. equals and hashCode
 * depend on the version and on list order, while toProto emits the device strings sorted and
 * deduplicated.
 */
package com.peldavik.db.replication;

import com.google.common.base.Joiner;
import com.peldavik.proto.DBDATAMODEL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ReplicaSet {
    public static final long MIN_VERSION = 1L;
    /**
     * Version 0 means never versioned; the first change must use version 1, because withAdded and
     * withRemoved require old + 1 and at least 1.
     */
    public static final long UNSET_VERSION = 0L;
    public static ReplicaSet EMPTY = new ReplicaSet(Collections.emptyList(), 0L);
    private final List replicas;
    private final long version;

    public ReplicaSet(ReplicaFactory replicaFactory, Iterable replicas, long version) {
        assert (version >= 0L);
        this.version = version;
        this.replicas = new ArrayList();
        for (String replica : (Iterable<String>) replicas) {
            this.replicas.add(replicaFactory.createReplica(replica));
        }
    }

    public ReplicaSet(Iterable replicas, long version) {
        assert (version >= 0L);
        this.version = version;
        this.replicas = new ArrayList();
        for (DeviceId replicaDeviceId : (Iterable<DeviceId>) replicas) {
            this.replicas.add(replicaDeviceId);
        }
    }

    /**
     * Version -1 marks an unversioned set; Arrays.asList gives a fixed-size list backed by the
     * caller's array.
     */
    public ReplicaSet(DeviceId... replicas) {
        this.version = -1L;
        this.replicas = Arrays.asList(replicas);
    }

    /**
     * Copies the list so that a derived set never shares storage with its source.
     */
    private ReplicaSet(List replicas, long version) {
        this.version = version;
        this.replicas = new ArrayList(replicas);
    }

    public ReplicaSet withAdded(DeviceId replicaToAdd, long version) {
        assert (version >= 1L) : version;
        assert (version == this.version + 1L) : (this + "+" + replicaToAdd + "/" + version);
        ReplicaSet result = new ReplicaSet(this.replicas, version);
        // Adding a replica that is already present still bumps the version.
        if (!result.replicas.contains(replicaToAdd)) {
            result.replicas.add(replicaToAdd);
        }
        return result;
    }

    public ReplicaSet withRemoved(DeviceId replicaToRemove, long version) {
        assert (version >= 1L) : version;
        assert (version == this.version + 1L) : (this + "-" + replicaToRemove + "/" + version);
        ReplicaSet result = new ReplicaSet(this.replicas, version);
        // List.remove(Object) drops only the first equal entry.
        result.replicas.remove(replicaToRemove);
        return result;
    }

    /**
     * Keeps the version unchanged; ReplicaSetRegistry2 uses this for its remote view.
     */
    public ReplicaSet without(DeviceId replicaToRemove) {
        ReplicaSet result = new ReplicaSet(this.replicas, this.version);
        result.replicas.remove(replicaToRemove);
        return result;
    }

    public List<DeviceId> getReplicas() {
        return Collections.unmodifiableList(this.replicas);
    }

    public boolean contains(DeviceId replica) {
        return this.replicas.contains(replica);
    }

    public boolean containsDevice(long deviceId) {
        for (DeviceId replica : (List<DeviceId>) this.replicas) {
            if (replica.getDeviceId() == deviceId) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return this.replicas.size();
    }

    public boolean isEmpty() {
        return this.replicas.isEmpty();
    }

    public long getVersion() {
        return this.version;
    }

    public DBDATAMODEL.ReplicaSet toProto() {
        DBDATAMODEL.ReplicaSet.Builder replicaSetBuilder = DBDATAMODEL.ReplicaSet.newBuilder().setVersion(this.version);

        // TreeSet sorts and deduplicates the string forms, so the proto does not depend on list
        // order.
        Set replicaIds = new TreeSet();
        for (DeviceId deviceId : (List<DeviceId>) this.replicas) {
            replicaIds.add(deviceId.toString());
        }
        replicaSetBuilder.addAllReplicaUuids(replicaIds);

        return replicaSetBuilder.build();
    }

    @Override
    public String toString() {
        return "[{" + Joiner.on(", ").join(this.replicas) + "}, v=" + this.version + "]";
    }

    @Override
    public boolean equals(Object o) {
        ReplicaSet other = (ReplicaSet) o;
        // Order matters: {a, b} and {b, a} at the same version are not equal.
        return (this.version == other.version) && (this.replicas.equals(other.replicas));
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.version) + this.replicas.hashCode();
    }
}
