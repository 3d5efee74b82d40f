/*
 * Creates VolumeUsageCache instances for Map.computeIfAbsent while a stored VolumeUsage is
 * applied, recording the new volume key as added only when that usage is non-null.
 */
package com.peldavik.registry.database.usage;

import com.google.protobuf.ByteString;
import com.peldavik.proto.ACCOUNTINGDATAMODEL;

import java.util.function.Function;

class VolumeUsageCacheFactory implements Function<ByteString, VolumeUsageCache> {
	final ACCOUNTINGDATAMODEL.VolumeUsage usage;
	final UsageGroup changes;
	final ByteString volumeId;
	final AccountingRegistry owner;

	VolumeUsageCacheFactory(AccountingRegistry registry, ACCOUNTINGDATAMODEL.VolumeUsage usage,
                            UsageGroup changes, ByteString volumeId) {
		this.owner = registry;
		this.usage = usage;
		this.changes = changes;
		this.volumeId = volumeId;
	}

	/**
	 * Creates the cache for a new volume and records it as added if there's a recorded usage.
	 */
	@Override
	public VolumeUsageCache apply(ByteString key) {
        // A null usage still creates an empty cache, but the volume is not put in primaryEntries,
        // so no quota recomputation is triggered for it.
        if (usage != null) {
            changes.primaryEntries.add(key);
        }
        return new VolumeUsageCache(volumeId);
    }
}
