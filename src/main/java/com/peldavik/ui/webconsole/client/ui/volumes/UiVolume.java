package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.common.base.Preconditions;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;

/**
 * An entry that can either be a volume or a placeholder for a tenant that does not have any
 * volumes.
 */
public class UiVolume {
    private boolean isPlaceholder;
    private String tenantId;
    private VolumeDescriptor volume;

    /**
     * A non-placeholder entry must carry a volume, otherwise IllegalArgumentException is thrown. A
     * placeholder may have a null volume, so callers check isPlaceholder() before using
     * getVolume().
     */
    public UiVolume(boolean isPlaceholder, String tenantId, VolumeDescriptor volume) {
        this.isPlaceholder = isPlaceholder;
        this.tenantId = tenantId;
        this.volume = volume;

        if (!isPlaceholder) {
            Preconditions.checkArgument(
                    volume != null,
                    "Volume must not be null, if not a placeholder.");
        }
    }

    /**
     * @return True if this entry is a placeholder for a tenant that does not have volumes.
     */
    public boolean isPlaceholder() {
        return isPlaceholder;
    }

    /**
     * The tenant belonging to this volume / placeholder.
     *
     * @return Identifier of the tenant that owns this volume.
     */
    public String getTenantId() {
        return tenantId;
    }

    /**
     * The volume description.
     *
     * @return The volume description.
     */
    public VolumeDescriptor getVolume() {
        return volume;
    }
}
