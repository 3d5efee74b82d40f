package com.peldavik.systemstate;

/**
 * Told when the volumes and devices of the system state may have changed, to group them anew.
 */
public interface TopologyListener {

    /**
     * The whole state is passed in; no list of what changed comes with it.
     */
    void collectGroups(SystemState state);
}
