/*
 * Holds a fixed, ordered list of policy preset definitions created in the constructor, plus a map
 * from each preset id to the PolicyPreset builder currently published for it. The lookups
 * hasPreset, getPresetBuilder and getAllPresets read only the map, under the instance lock.
 * fireChangedPresets asks each definition for a fresh builder and compares what it builds with
 * what the stored builder builds. It then swaps the stored builder and passes the ids that
 * differed to every listener registered through addListener. With assertions enabled, at least one
 * listener must be added before fireChangedPresets runs.
 */
package com.peldavik.registry.policies;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.common.policies.PresetIds;
import com.peldavik.common.policies.StorageFormats;
import com.peldavik.proto.POLICIESDATAMODEL.AdditionalPrivilegedGroupsSecurityPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.ClientCachePolicy;
import com.peldavik.proto.POLICIESDATAMODEL.DeferredWritebackPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.EcParityPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.FailureDomainPlacementPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.FailureDomainPlacementPolicy.Type;
import com.peldavik.proto.POLICIESDATAMODEL.FileLockPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.FileLockPolicy.ImplicitLockingMode;
import com.peldavik.proto.POLICIESDATAMODEL.FileLockPolicy.LostLockBehavior;
import com.peldavik.proto.POLICIESDATAMODEL.FileMetadataCachePolicy;
import com.peldavik.proto.POLICIESDATAMODEL.FileRedundancyPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.FileRedundancyPolicy.Redundancy;
import com.peldavik.proto.POLICIESDATAMODEL.Policies;
import com.peldavik.proto.POLICIESDATAMODEL.PolicyPreset;
import com.peldavik.proto.POLICIESDATAMODEL.PolicyPreset.Builder;
import com.peldavik.proto.POLICIESDATAMODEL.SpecialFilePlacementPolicy;
import com.peldavik.proto.POLICIESDATAMODEL.TagBasedPlacementPolicy;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maintains the list of known policy presets. Each preset is represented by a
 * PolicyPreset builder which is kept per preset id. Note that the list of
 * preset definitions is immutable, but the builders kept per id are replaced
 * at runtime.
 */
public class PresetRegistry {
    /**
     * Template returned for ids that are not in the map; it carries the default Policies and is
     * marked deprecated. It is static and shared by every registry, so getPresetBuilder clones it
     * before setting an id instead of mutating it.
     */
    private static final Builder unknownPreset = PolicyPreset.newBuilder()
            .setName("Unknown policy preset")
            .setDescription("The requested policy preset is not known or no longer usable.")
            .setPolicies(Policies.getDefaultInstance()).setDeprecated(true);
    /**
     * Preset definitions in construction order. The list never changes after the constructor, and
     * fireChangedPresets walks it in this order to refresh the map.
     */
    private final List presets;
    /**
     * Preset id to the builder currently published for that id. fireChangedPresets replaces
     * entries but never removes them, and the lookup methods and the refresh loop take the
     * instance lock around their use of it.
     */
    private final Map presetsById;
    /**
     * Receivers of changed-id sets; addListener fills it and fireChangedPresets iterates it.
     */
    private final List listeners;
    
    /**
     * The provider goes only to the definitions that set file or metadata placement (redundancy,
     * failure domain or tags). The lock, metadata cache, admin group and client-cache-disabled
     * definitions are built without it.
     */
    public PresetRegistry(AutoPoliciesProvider autoPoliciesProvider) {
        // Fifteen definitions, each given this registry, its id, a Policies builder with its base
        // settings and the literal false. Replicated and EC presets share machine failure domains
        // and the internal on-disk format, and differ in redundancy and the required hdd or ssd
        // tag. EC ones add relaxed parity, and the special-placement ones add client-local,
        // same-machine stripe placement. Client lock defers writeback up to 3 s and caches
        // metadata for 10000 ms, global lock sets both to 0, and METADATA_CACHE uses 3000 ms.
        presets = ImmutableList.of(
                new ReplicatedPreset(this, PresetIds.REPLICATED,
                            Policies.newBuilder()
                                .setFileRedundancy(FileRedundancyPolicy.newBuilder()
                                        .setRedundancy(Redundancy.REPLICATION))
                                .setFileFailureDomainPlacement(FailureDomainPlacementPolicy.newBuilder()
                                        .setType(Type.MACHINE))
                                .setInternalOnDiskFormat(StorageFormats.INTERNAL_ON_DISK_FORMAT)
                            , false, autoPoliciesProvider),
                new ReplicatedHddPreset(this, PresetIds.REPLICATED_HDD,
                            Policies.newBuilder()
                                .setFileRedundancy(FileRedundancyPolicy.newBuilder()
                                        .setRedundancy(Redundancy.REPLICATION))
                                .setFileFailureDomainPlacement(FailureDomainPlacementPolicy.newBuilder()
                                        .setType(Type.MACHINE))
                                .setFileTagBasedPlacement(TagBasedPlacementPolicy.newBuilder()
                                        .addRequiredTag("hdd"))
                                .setInternalOnDiskFormat(StorageFormats.INTERNAL_ON_DISK_FORMAT)
                            , false, autoPoliciesProvider),
                new ReplicatedSsdPreset(this, PresetIds.REPLICATED_SSD,
                            Policies.newBuilder()
                                .setFileRedundancy(FileRedundancyPolicy.newBuilder()
                                        .setRedundancy(Redundancy.REPLICATION))
                                .setFileFailureDomainPlacement(FailureDomainPlacementPolicy.newBuilder()
                                        .setType(Type.MACHINE))
                                .setFileTagBasedPlacement(TagBasedPlacementPolicy.newBuilder()
                                        .addRequiredTag("ssd"))
                                .setInternalOnDiskFormat(StorageFormats.INTERNAL_ON_DISK_FORMAT)
                            , false, autoPoliciesProvider),
                new EcHddPreset(this, PresetIds.EC_HDD,
                            Policies.newBuilder()
                                .setFileRedundancy(FileRedundancyPolicy.newBuilder()
                                        .setRedundancy(Redundancy.EC))
                                .setFileFailureDomainPlacement(FailureDomainPlacementPolicy.newBuilder()
                                        .setType(Type.MACHINE))
                                .setFileTagBasedPlacement(TagBasedPlacementPolicy.newBuilder()
                                        .addRequiredTag("hdd"))
                                .setInternalOnDiskFormat(StorageFormats.INTERNAL_ON_DISK_FORMAT)
                                .setEcParity(EcParityPolicy.newBuilder()
                                        .setMode(EcParityPolicy.Mode.RELAXED))
                            , false, autoPoliciesProvider),
                new EcSsdPreset(this, PresetIds.EC_SSD,
                            Policies.newBuilder()
                                .setFileRedundancy(FileRedundancyPolicy.newBuilder()
                                        .setRedundancy(Redundancy.EC))
                                .setFileFailureDomainPlacement(FailureDomainPlacementPolicy.newBuilder()
                                        .setType(Type.MACHINE))
                                .setFileTagBasedPlacement(TagBasedPlacementPolicy.newBuilder()
                                        .addRequiredTag("ssd"))
                                .setInternalOnDiskFormat(StorageFormats.INTERNAL_ON_DISK_FORMAT)
                                .setEcParity(EcParityPolicy.newBuilder()
                                        .setMode(EcParityPolicy.Mode.RELAXED))
                            , false, autoPoliciesProvider),
                new MetadataPlacementPreset(this, PresetIds.METADATA_PLACEMENT,
                            Policies.newBuilder()
                                .setMetadataFailureDomainPlacement(FailureDomainPlacementPolicy.newBuilder()
                                                .setType(Type.MACHINE))
                                .setMetadataTagBasedPlacement(TagBasedPlacementPolicy.getDefaultInstance())
                            , false, autoPoliciesProvider),
                new ClientLockPreset(this, PresetIds.CLIENT_LOCK,
                            Policies.newBuilder()
                                .setFileLock(FileLockPolicy.newBuilder()
                                        .setLockScope(FileLockPolicy.LockScope.CLIENT)
                                        .setLostLockBehavior(LostLockBehavior.LOST_LOCK_IO_ERROR)
                                        .setImplicitLockingMode(ImplicitLockingMode.NO_LOCKING))
                                .setDeferredWriteback(DeferredWritebackPolicy.newBuilder()
                                        .setDeferWritebackAfterCloseUpToS(3L))
                                .setFileMetadataCache(FileMetadataCachePolicy.newBuilder()
                                        .setCacheTtlMs(10000)
                                        .setNegativeCacheTtlMs(10000)
                                        .setEnableWriteBackCache(false))
                            , false),
                new GlobalLockPreset(this, PresetIds.GLOBAL_LOCK,
                            Policies.newBuilder()
                                .setFileLock(FileLockPolicy.newBuilder()
                                        .setLockScope(FileLockPolicy.LockScope.GLOBAL)
                                        .setLostLockBehavior(LostLockBehavior.LOST_LOCK_IO_ERROR)
                                        .setImplicitLockingMode(ImplicitLockingMode.NO_LOCKING))
                                .setDeferredWriteback(DeferredWritebackPolicy.newBuilder()
                                        .setDeferWritebackAfterCloseUpToS(0L))
                                .setFileMetadataCache(FileMetadataCachePolicy.newBuilder()
                                        .setCacheTtlMs(0)
                                        .setNegativeCacheTtlMs(0)
                                        .setEnableWriteBackCache(false))
                            , false),
                new MetadataCachePreset(this, PresetIds.METADATA_CACHE,
                            Policies.newBuilder()
                                .setFileMetadataCache(FileMetadataCachePolicy.newBuilder()
                                        .setCacheTtlMs(3000)
                                        .setNegativeCacheTtlMs(3000)
                                        .setEnableWriteBackCache(false))
                            , false),
                new AdminGroupPreset(this, PresetIds.ADMIN_GROUP,
                            Policies.newBuilder()
                                .setFileLock(FileLockPolicy.newBuilder()
                                    .setLockScope(FileLockPolicy.LockScope.CLIENT)
                                    .setLostLockBehavior(LostLockBehavior.LOST_LOCK_IO_ERROR)
                                    .setImplicitLockingMode(ImplicitLockingMode.NO_LOCKING))
                                .setAdditionalPrivilegedGroupsSecurity(AdditionalPrivilegedGroupsSecurityPolicy.newBuilder()
                                        .addGroup("Administrators"))
                            , false),
                new EcHddSpecialPlacementPreset(this, PresetIds.EC_HDD_SPECIAL_PLACEMENT,
                            Policies.newBuilder()
                                .setFileRedundancy(FileRedundancyPolicy.newBuilder()
                                        .setRedundancy(Redundancy.EC))
                                .setFileFailureDomainPlacement(FailureDomainPlacementPolicy.newBuilder()
                                        .setType(Type.MACHINE))
                                .setFileTagBasedPlacement(TagBasedPlacementPolicy.newBuilder()
                                        .addRequiredTag("hdd"))
                                .setInternalOnDiskFormat(StorageFormats.INTERNAL_ON_DISK_FORMAT)
                                .setEcParity(EcParityPolicy.newBuilder()
                                        .setMode(EcParityPolicy.Mode.RELAXED))
                                .setSpecialFilePlacement(SpecialFilePlacementPolicy.newBuilder()
                                        .setPreferClientLocalDevices(true)
                                        .setTryToPlaceStripesInSameMachine(true))
                            , false, autoPoliciesProvider),
                new EcSsdSpecialPlacementPreset(this, PresetIds.EC_SSD_SPECIAL_PLACEMENT,
                            Policies.newBuilder()
                                .setFileRedundancy(FileRedundancyPolicy.newBuilder()
                                        .setRedundancy(Redundancy.EC))
                                .setFileFailureDomainPlacement(FailureDomainPlacementPolicy.newBuilder()
                                        .setType(Type.MACHINE))
                                .setFileTagBasedPlacement(TagBasedPlacementPolicy.newBuilder()
                                        .addRequiredTag("ssd"))
                                .setInternalOnDiskFormat(StorageFormats.INTERNAL_ON_DISK_FORMAT)
                                .setEcParity(EcParityPolicy.newBuilder()
                                        .setMode(EcParityPolicy.Mode.RELAXED))
                                .setSpecialFilePlacement(SpecialFilePlacementPolicy.newBuilder()
                                        .setPreferClientLocalDevices(true)
                                        .setTryToPlaceStripesInSameMachine(true))
                            , false, autoPoliciesProvider),
                new ReplicatedHddClientCachePreset(this, PresetIds.REPLICATED_HDD_CLIENT_CACHE,
                            Policies.newBuilder()
                                .setFileRedundancy(FileRedundancyPolicy.newBuilder()
                                        .setRedundancy(Redundancy.REPLICATION))
                                .setFileFailureDomainPlacement(FailureDomainPlacementPolicy.newBuilder()
                                        .setType(Type.MACHINE))
                                .setFileTagBasedPlacement(TagBasedPlacementPolicy.newBuilder()
                                        .addRequiredTag("hdd"))
                                .setInternalOnDiskFormat(StorageFormats.INTERNAL_ON_DISK_FORMAT)
                                .setClientCache(ClientCachePolicy.newBuilder()
                                        .setMode(ClientCachePolicy.Mode.DISABLE_ALWAYS)
                                        .setEnablePrefetching(true))
                            , false, autoPoliciesProvider),
                new ReplicatedSsdClientCachePreset(this, PresetIds.REPLICATED_SSD_CLIENT_CACHE,
                            Policies.newBuilder()
                                .setFileRedundancy(FileRedundancyPolicy.newBuilder()
                                        .setRedundancy(Redundancy.REPLICATION))
                                .setFileFailureDomainPlacement(FailureDomainPlacementPolicy.newBuilder()
                                        .setType(Type.MACHINE))
                                .setFileTagBasedPlacement(TagBasedPlacementPolicy.newBuilder()
                                        .addRequiredTag("ssd"))
                                .setInternalOnDiskFormat(StorageFormats.INTERNAL_ON_DISK_FORMAT)
                                .setClientCache(ClientCachePolicy.newBuilder()
                                        .setMode(ClientCachePolicy.Mode.DISABLE_ALWAYS))
                            , false, autoPoliciesProvider),
                new ClientCacheDisabledPreset(this, PresetIds.CLIENT_CACHE_DISABLED,
                            Policies.newBuilder()
                                .setClientCache(ClientCachePolicy.newBuilder()
                                        .setMode(ClientCachePolicy.Mode.DISABLE_ALWAYS))
                            , false)
                );
        // Sized for the definition count. If two definitions shared an id, the later put would win
        // and the map would hold fewer entries than the list.
        presetsById = Maps.newHashMapWithExpectedSize(presets.size());
        // build all
        for (Object preset : presets) {
            // The list is raw, so each element is cast; an element that is not a PresetDefinition
            // would throw ClassCastException here.
            PresetDefinition presetDefinition = (PresetDefinition) preset;
            // Seeds the map with each definition's initial builder. This lets lookups work before
            // any fireChangedPresets call and gives the refresh loop an old builder to compare
            // against.
            presetsById.put(presetDefinition.getId(), presetDefinition.getBuilder());
        }
        // Starts empty; with assertions on, fireChangedPresets fails until addListener has been
        // called at least once.
        this.listeners = Lists.newArrayList();
    }
    
    /**
     * Appends without checking for duplicates, so a listener added twice is notified twice per
     * fireChangedPresets call.
     */
    public void addListener(PolicyRuleSource listener) {
        this.listeners.add(listener);
    }
    
    /**
     * Return whether the given id is a known policy preset.
     * @param presetId The id to check for.
     * @return Whether the id is a known policy preset id.
     */
    synchronized boolean hasPreset(String presetId) {
        // Only ids seeded from the definitions count. Ids echoed back by getPresetBuilder for
        // unknown presets never enter the map, so they stay unknown here.
        return presetsById.containsKey(presetId);
    }
    
    /**
     * Return the builder for the given preset id. If it is unknown, then return
     * a copy of the "Unknown policy preset" preset carrying the requested id.
     * @param presetId The id to return a preset builder for.
     * @return The found preset builder or an "unknown preset" info for unknown
     *          ids.
     */
    synchronized Builder getPresetBuilder(String presetId) {
        // The containsKey check and the get below run under the same lock hold, so the entry
        // cannot be swapped between them.
        if (presetsById.containsKey(presetId)) {
            // Returns the stored builder object itself, not a copy, so changes a caller makes to
            // it show up in getAllPresets until fireChangedPresets replaces the entry.
            return (Builder) presetsById.get(presetId);
        } else {
            // A protobuf builder clone is an independent copy, so setting the id leaves the shared
            // template alone. For example, a request for id x yields a deprecated preset named
            // Unknown policy preset with id x and default policies. The result is not stored in
            // the map.
            return unknownPreset.clone().setId(presetId);
        }
    }
    
    /**
     * Return the current list of presets. As this is a new list, it can be used
     * without synchronization.
     * @return A new list containing the currently known presets.
     */
    public synchronized Collection getAllPresets() {
        // Each build() produces an immutable message, so the returned list does not change when
        // builders are later replaced or mutated.
        Collection result = Lists.newArrayListWithCapacity(presetsById.size());
        // Iterates a HashMap, so the result order is unspecified and need not match the definition
        // order.
        for (Object o : presetsById.values()) {
            result.add(((Builder) o).build());
        }
        return result;
    }
    
    /**
     * Refreshes the builder of every preset definition and notifies the
     * listeners with the set of preset ids whose built preset changed.
     */
    void fireChangedPresets() {
        // Collects the ids whose built preset differs. The size is read before the lock is taken,
        // but it only sets the initial capacity.
        Set changedIds = Sets.newHashSetWithExpectedSize(presetsById.size());
        // All entries are compared and swapped within one lock hold, so lookups never see a
        // half-refreshed map. Listeners are called only after the lock is released.
        synchronized (this) {
            for (Object o : presets) {
                PresetDefinition preset = (PresetDefinition) o;
                // Looked up by the definition's id, which is the key the constructor used when
                // seeding the map.
                Builder old = (Builder) presetsById.get(preset.getId());
                // Both old and new are built into messages so that the comparison uses protobuf
                // value equality rather than builder identity. A fresh builder with identical
                // fields therefore counts as unchanged.
                PolicyPreset oldPreset = old.build();
                // Fetched anew on every refresh; whatever getBuilder returns here becomes the
                // published builder.
                Builder currentBuilder = preset.getBuilder();
                PolicyPreset currentPreset = currentBuilder.build();
                if (!currentPreset.equals(oldPreset)) {
                    // The id recorded as changed is taken from the new builder, not from the
                    // definition.
                    changedIds.add(currentBuilder.getId());
                }
                // The entry is replaced even when the preset is unchanged, so after the loop every
                // stored builder is the object just obtained from its definition.
                presetsById.put(currentBuilder.getId(), currentBuilder);
            }
            
        }
        // Checked only when the JVM runs with assertions enabled; the failure message is the
        // listener count, which is 0.
        assert listeners.size() > 0 : listeners.size();
        // Runs outside the synchronized block, so a listener may call back into hasPreset,
        // getPresetBuilder or getAllPresets and see the refreshed map.
        for (Object o : this.listeners) {
            PolicyRuleSource l = (PolicyRuleSource) o;
            // Every listener receives the same set object. The set may be empty when nothing
            // changed, and listeners are still called in that case.
            l.onPresetsChanged(changedIds);
        }
    }
}
