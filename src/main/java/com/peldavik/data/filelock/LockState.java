package com.peldavik.data.filelock;

import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.data.LockListResponses;
import com.peldavik.data.replication2.ChecksumProvider;
import com.peldavik.proto.STORAGESERVICE.Lock;

import java.util.List;

public class LockState {
    
    private final FileLock2 entry;
    private ChecksumProvider replica;
    private long version;
    private LockListResponses lease;
    
    public LockState(STORAGESERVICE.Lock protobuf) {
        // The entry always starts at version zero.
        this.entry = new FileLock2(protobuf, 0L);
    }

    public LockListResponses getLease() {
        return lease;
    }
    
    /**
     * Assigns a version and the lock entry replica to a yet to be
     * created lease.
     * 
     * @param replica replica of the lock entries for this lease
     */
    public void assign(long version, ChecksumProvider replica) {
        assert version > 0;
        this.version = version;
        this.replica = replica;
    }

    long getVersion() {
        assert version > 0 : "Set lock update version has not been assigned yet.";
        return version;
    }

    ChecksumProvider getReplica() {
        return replica;
    }

    FileLock2 getEntry() {
        return entry;
    }

    void createLease(List locks) {
        // The lease carries the version given to assign.
        lease = new LockListResponses(version, locks);
    }
    
}
