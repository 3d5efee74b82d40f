package com.peldavik.systemstate;

/**
 * The maintenance settings the system state consults.
 */
public interface MaintenanceSettings {
    /**
     * Whether maintenance is enabled at all; this interface only reads it.
     */
    boolean isMaintenanceEnabled();

    /** Whether the volume with the given uuid still waits for its placement. */
    boolean isPendingPlacement(String volumeUuid);
}
