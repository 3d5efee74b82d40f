/*
 * Memoizes access checks and accessible-volume lookups from a TenantAccessRegistry in two maps,
 * each guarded by its own StampedLock. A lookup first reads the map under a read lock. On a miss
 * it releases that lock, takes the write lock, checks again, and only then asks the registry and
 * stores the answer. Each tenant change goes to the registry first and then clears both maps, so
 * later lookups recompute.
 */
package com.peldavik.common.authorization;

import com.google.protobuf.ByteString;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.StampedLock;

/**
 * Caches the access levels and accessible volumes computed by a
 * TenantAccessRegistry for learned (clientAddress, volumeId) tuples.
 */
public class CachedAccessAuthorizer implements AccessAuthorizer {

    private final TenantAccessRegistry delegate = new TenantAccessRegistry();

    /**
     * Keyed by address and volume only, so the first answer for a pair is reused whatever tenant
     * later calls pass.
     */
    private final Map<CacheKey, AccessLevel> accessCache 
            = new HashMap<CacheKey, AccessLevel>();
    private final StampedLock accessLock = new StampedLock();

    private final Map<InetAddress, Set<ByteString>> volumesCache
            = new HashMap<InetAddress, Set<ByteString>>();
    private final StampedLock volumesLock = new StampedLock();

    @Override
    public AccessLevel checkAccess(InetAddress address, ByteString tenant, ByteString volume) {
        // When assertions are enabled, a bare InetAddress instance is rejected; per the message
        // its constant hash code would put every client in one map bucket.
        assert !address.getClass().equals(InetAddress.class) :
                "Client address dummy with constant hashcode " + address.hashCode();

        CacheKey cacheKey = new CacheKey(address, volume);
        long stamp = accessLock.readLock();
        try {

            AccessLevel accessLevel = accessCache.get(cacheKey);
            if (accessLevel != null) {
                return accessLevel;
            } else {
                // invalidate read lock and try again
                accessLock.unlock(stamp);
                stamp = accessLock.writeLock();

                // check again, maybe another thread already put the value in the cache
                // while we waited for the write lock
                accessLevel = accessCache.get(cacheKey);
                if (accessLevel != null) {
                    return accessLevel;
                }

                // The registry runs while the write lock is held, so every other access lookup
                // waits for it.
                accessLevel = delegate.checkAccess(address, tenant, volume);
                accessCache.put(cacheKey, accessLevel);
                return accessLevel;
            }
        } finally {
            // Releases whichever stamp is current: the read stamp on a hit, the write stamp
            // otherwise.
            accessLock.unlock(stamp);
        }
    }

    @Override
    public Set getAccessibleVolumes(InetAddress address) {
        assert !address.getClass().equals(InetAddress.class) :
                "Client address dummy with constant hashcode " + address.hashCode();

        long stamp = volumesLock.readLock();
        try {
            Set volumes = volumesCache.get(address);
            if (volumes != null) {
                return volumes;
            } else {
                // invalidate read lock and try to acquire write
                volumesLock.unlock(stamp);

                stamp = volumesLock.writeLock();

                // check again, maybe another thread already put the value in the cache
                // while we waited for the write lock
                volumes = volumesCache.get(address);
                if (volumes != null) {
                    return volumes;
                }

                volumes = delegate.getAccessibleVolumes(address);
                volumesCache.put(address, volumes);
                return volumes;
            }
        } finally {
            volumesLock.unlock(stamp);
        }
    }

    /**
     * Each map is cleared under its own write lock in turn, so the two locks are never held
     * together.
     */
    private void invalidateCaches() {
        long stamp = accessLock.writeLock();
        accessCache.clear();
        accessLock.unlock(stamp);

        stamp = volumesLock.writeLock();
        volumesCache.clear();
        volumesLock.unlock(stamp);
    }

    @Override
    public void initialize(List tenants) {
        // The registry is updated before the caches are cleared, so entries recomputed after
        // clearing reflect the new tenants.
        delegate.initialize(tenants);
        invalidateCaches();
    }

    @Override
    public void update(List tenants) {
        delegate.update(tenants);
        invalidateCaches();
    }

    @Override
    public void reset() {
        delegate.reset();
        invalidateCaches();
    }

    /**
     * Not cached; each call goes straight to the registry.
     */
    public Map describe() {
        return delegate.describeTenants();
    }

}
