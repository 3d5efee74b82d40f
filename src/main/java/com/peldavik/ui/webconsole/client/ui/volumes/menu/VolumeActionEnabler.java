/*
 * Sums up a selection of volumes as boolean flags that show which volume actions apply. Both
 * getEnabler factories lead into the set-based one. It looks up each selected name's descriptor
 * and sorts each volume it finds by three tests: whether it has buckets, whether it has an
 * asynchronous replication source with a remote volume UUID, and whether it is scheduled for
 * deletion. Each category has an "any" flag and most also have a "single" flag, meaning exactly
 * one counted volume fell into it. The instance exposes only getters, so its flags stay as the
 * factory computed them.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.menu;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class VolumeActionEnabler {
    /**
     * Flags come in pairs: hasX is true when at least one volume with a descriptor fell into
     * category X, and hasSingleX when exactly one did. Mirrored volumes have no single flag.
     */
    private boolean hasSelection;
    private boolean hasSingleSelection;
    private boolean hasPublishVolumeSelection;
    private boolean hasSinglePublishVolumeSelection;
    private boolean hasUnpublishVolumeSelection;
    private boolean hasSingleUnpublishVolumeSelection;
    private boolean hasMirroredVolumeSelection;
    private boolean hasUnmirroredVolumeSelection;
    private boolean hasSingleUnmirroredVolumeSelection;
    private boolean hasScheduledForErasureVolumeSelection;
    private boolean hasSingleScheduledForErasureVolumeSelection;
    private boolean hasActiveSelection;
    private boolean hasSingleActiveSelection;

    /**
     * Private, so instances come only from the getEnabler factories, which compute all thirteen
     * flags before construction.
     */
    private VolumeActionEnabler(boolean hasSelection,
                                boolean hasSingleSelection,
                                boolean hasPublishVolumeSelection,
                                boolean hasSinglePublishVolumeSelection,
                                boolean hasUnpublishVolumeSelection,
                                boolean hasSingleUnpublishVolumeSelection,
                                boolean hasMirroredVolumeSelection,
                                boolean hasUnmirroredVolumeSelection,
                                boolean hasSingleUnmirroredVolumeSelection,
                                boolean hasScheduledForErasureVolumeSelection,
                                boolean hasSingleScheduledForErasureVolumeSelection,
                                boolean hasActiveSelection,
                                boolean hasSingleActiveSelection) {
        this.hasSelection = hasSelection;
        this.hasSingleSelection = hasSingleSelection;
        this.hasPublishVolumeSelection = hasPublishVolumeSelection;
        this.hasSinglePublishVolumeSelection = hasSinglePublishVolumeSelection;
        this.hasUnpublishVolumeSelection = hasUnpublishVolumeSelection;
        this.hasSingleUnpublishVolumeSelection = hasSingleUnpublishVolumeSelection;
        this.hasMirroredVolumeSelection = hasMirroredVolumeSelection;
        this.hasUnmirroredVolumeSelection = hasUnmirroredVolumeSelection;
        this.hasSingleUnmirroredVolumeSelection = hasSingleUnmirroredVolumeSelection;
        this.hasScheduledForErasureVolumeSelection = hasScheduledForErasureVolumeSelection;
        this.hasSingleScheduledForErasureVolumeSelection = hasSingleScheduledForErasureVolumeSelection;
        this.hasActiveSelection = hasActiveSelection;
        this.hasSingleActiveSelection = hasSingleActiveSelection;
    }

    public boolean hasSelection() {
        return hasSelection;
    }
    public boolean hasSingleSelection() {
        return hasSingleSelection;
    }
    public boolean hasPublishVolumeSelection() {
        return hasPublishVolumeSelection;
    }
    public boolean hasSinglePublishVolumeSelection() {
        return hasSinglePublishVolumeSelection;
    }
    public boolean hasUnpublishVolumeSelection() {
        return hasUnpublishVolumeSelection;
    }
    public boolean hasSingleUnpublishVolumeSelection() {
        return hasSingleUnpublishVolumeSelection;
    }
    public boolean hasMirroredVolumeSelection() {
        return hasMirroredVolumeSelection;
    }
    public boolean hasUnmirroredVolumeSelection() {
        return hasUnmirroredVolumeSelection;
    }
    public boolean hasSingleUnmirroredVolumeSelection() {
        return hasSingleUnmirroredVolumeSelection;
    }
    public boolean hasScheduledForErasureVolumeSelection() {
        return hasScheduledForErasureVolumeSelection;
    }
    public boolean hasSingleScheduledForErasureVolumeSelection() {
        return hasSingleScheduledForErasureVolumeSelection;
    }
    public boolean hasActiveSelection() {
        return hasActiveSelection;
    }
    public boolean hasSingleActiveSelection() {
        return hasSingleActiveSelection;
    }

    /**
     * Wraps one name and its descriptor into a one-element set and map for the set-based factory.
     * A null or empty name leaves both empty, so every flag is false. A named volume with a null
     * descriptor is skipped later, with the same result.
     */
    public static final VolumeActionEnabler getEnabler(String volumeName, VolumeDescriptor info) {
        final Set<String> volumeNames = Sets.newHashSet();
        final Map<String, VolumeDescriptor> volumeDescriptorMap = Maps.newHashMap();

        if (!Strings.isNullOrEmpty(volumeName)) {
            volumeNames.add(volumeName);
            volumeDescriptorMap.put(volumeName, info);
        }

        return VolumeActionEnabler.getEnabler(volumeNames, volumeDescriptorMap);
    }

    /**
     * A non-empty name set needs a non-null descriptor map, because each name is looked up in it.
     * A null or empty set yields all flags false.
     */
    public static final VolumeActionEnabler getEnabler(
            Set<String> volumeNames,
            Map<String, VolumeDescriptor> volumeDescriptors) {
        boolean hasSelection = false;
        boolean hasSingleSelection = false;
        boolean hasPublishVolumeSelection = false;
        boolean hasSinglePublishVolumeSelection = false;
        boolean hasUnpublishVolumeSelection = false;
        boolean hasSingleUnpublishVolumeSelection = false;
        boolean hasMirroredVolumeSelection = false;
        boolean hasUnmirroredVolumeSelection = false;
        boolean hasSingleUnmirroredVolumeSelection = false;
        boolean hasScheduledForErasureVolumeSelection = false;
        boolean hasSingleScheduledForErasureVolumeSelection = false;
        boolean hasActiveSelection = false;
        boolean hasSingleActiveSelection = false;

        if (volumeNames != null && !volumeNames.isEmpty()) {
            for(String volumeName : volumeNames) {
                final VolumeDescriptor volumeDescriptor = volumeDescriptors.get(volumeName);

                //nothing to do without volume information
                if (volumeDescriptor == null) {
                    // Skipped names count toward no flag, so a set whose names all lack
                    // descriptors behaves like an empty selection.
                    continue;
                }

                // The single flag takes the negation of the "any" flag before that flag is set:
                // true for the first counted volume, false from the second on. It therefore ends
                // true only for a count of exactly one, whatever the HashSet iteration order.
                // Example: for A and B, both with descriptors, after A single=true and
                // selection=true; after B single=false.
                hasSingleSelection = !hasSelection;
                hasSelection = true;

                List<String> bucketNames = volumeDescriptor.getBucketNames();
                // A volume with at least one bucket name counts toward unpublish; a null or empty
                // list counts toward publish. Example: A with buckets [b1] and B with none set
                // both unpublish and publish, each with its single flag true.
                if (bucketNames != null && !bucketNames.isEmpty()) {
                    hasSingleUnpublishVolumeSelection = !hasUnpublishVolumeSelection;
                    hasUnpublishVolumeSelection = true;
                } else {
                    hasSinglePublishVolumeSelection = !hasPublishVolumeSelection;
                    hasPublishVolumeSelection = true;
                }

                // Mirrored needs both a replication source and a non-empty remote volume UUID, so
                // a source with a null or empty UUID counts as unmirrored. Only the unmirrored
                // side tracks a single flag.
                if (volumeDescriptor.getAsyncReplicationSource() != null
                        && !Strings.isNullOrEmpty(volumeDescriptor.getAsyncReplicationSource().getRemoteVolumeUuid())) {
                    hasMirroredVolumeSelection = true;
                } else {
                    hasSingleUnmirroredVolumeSelection = !hasUnmirroredVolumeSelection;
                    hasUnmirroredVolumeSelection = true;
                }

                // Every counted volume lands in exactly one of scheduled-for-erasure or active, so
                // with one counted volume exactly one of these two single flags is true.
                if (volumeDescriptor.isScheduledForDeletion()) {
                    hasSingleScheduledForErasureVolumeSelection = !hasScheduledForErasureVolumeSelection;
                    hasScheduledForErasureVolumeSelection = true;
                } else {
                    hasSingleActiveSelection = !hasActiveSelection;
                    hasActiveSelection = true;
                }
            }
        }

        VolumeActionEnabler enabler = new VolumeActionEnabler(
                hasSelection,
                hasSingleSelection,
                hasPublishVolumeSelection,
                hasSinglePublishVolumeSelection,
                hasUnpublishVolumeSelection,
                hasSingleUnpublishVolumeSelection,
                hasMirroredVolumeSelection,
                hasUnmirroredVolumeSelection,
                hasSingleUnmirroredVolumeSelection,
                hasScheduledForErasureVolumeSelection,
                hasSingleScheduledForErasureVolumeSelection,
                hasActiveSelection,
                hasSingleActiveSelection
        );

        return enabler;
    }
}
