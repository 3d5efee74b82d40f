/*
 * Holds one object's scrub results in package-access fields that have no setters, and exposes them
 * through getters, turning the two mismatch flags into consistency checks.
 */
package com.peldavik.f.scrub;

import com.peldavik.common.ids.DeviceTarget;

import java.util.Collection;
import java.util.HashSet;

/**
 * Contains the state from verifying OSDs of a single object.
 * Collects all data from the replicas.
 */
public class ScrubState {
    /**
     * Both are HashSets, so a target added twice is kept once, and the getters return these same
     * sets.
     */
    final Collection<DeviceTarget> invalidChecksums;
    final Collection<DeviceTarget> pendingReports;
    boolean unreadable;
    boolean versionMismatch;
    boolean sizeMismatch;
    boolean responded;
    long totalBytes;
    
    /**
     * Holds the handler's unset marker until a size is stored.
     */
    long objectSize = ScrubResponseHandler.UNSET_VALUE;
    long objectVersion;
    
    ScrubState() {
        invalidChecksums = new HashSet<DeviceTarget>();
        pendingReports = new HashSet<DeviceTarget>();
    }
    
    public boolean isResponded() {
        return responded;
    }

    public boolean isUnreadable() {
        return unreadable;
    }
    
    public boolean hasValidObject() {
        // A version equal to MIN_VERSION fails, because the comparison is strict.
        return objectSize >= ScrubResponseHandler.MIN_VERSION && objectVersion > ScrubResponseHandler.MIN_VERSION;
    }
    
    public Collection<DeviceTarget> getInvalidChecksums() {
        return invalidChecksums;
    }
    
    public Collection<DeviceTarget> getPendingReports() {
        return pendingReports;
    }
    
    public boolean isSizeConsistent() {
        return !sizeMismatch;
    }
    
    public boolean isVersionConsistent() {
        return !versionMismatch;
    }
    
    public long getObjectSize() {
        // A stored -1 reads as 0 here, while hasValidObject still checks the raw field.
        return objectSize < 0 ? 0l : objectSize;
    }
    
    public long getObjectVersion() {
        return objectVersion;
    }
    
    public long getTotalBytes() {
        // Total bytes of physical replicas
        return totalBytes;
    }
}
