/*
 * Supplies new VolumeUsageCache instances to Map.computeIfAbsent, and because apply runs only when
 * the key is absent, records a newly seen volume key in the caller's change set so the listener
 * recomputes quotas for it.
 */
package com.peldavik.registry.database.usage;

import com.google.protobuf.ByteString;

import java.util.function.Function;

class VolumeCacheFactory implements Function<ByteString, VolumeUsageCache>{
	final UsageGroup changes;
	final ByteString volumeId;
	final AccountingRegistry owner;

	VolumeCacheFactory(AccountingRegistry registry, UsageGroup changes, ByteString volumeId) {
		this.owner = registry;
		this.changes = changes;
		this.volumeId = volumeId;
	}

	/**
	 * Creates the cache for a new volume and records it as added.
	 */
	@Override
	public VolumeUsageCache apply(ByteString key) {
        changes.primaryEntries.add(key);
        return new VolumeUsageCache(volumeId);
    }
}
