/*
 * Holds two optional placement flags, set through the nested Builder. Its getters return either
 * the raw Boolean or a value where null reads as false.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

public class SpecialFilePlacementPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both flags are null when unset, which the AsPrimitive getters treat as false.
     */
    private Boolean preferClientLocalDevices;
    private Boolean tryToPlaceStripesInSameMachine;

    /** For serialization only */
    public SpecialFilePlacementPolicy() {
    }

    public SpecialFilePlacementPolicy(Builder builder) {
        this.preferClientLocalDevices = builder.preferClientLocalDevices;
        this.tryToPlaceStripesInSameMachine = builder.tryToPlaceStripesInSameMachine;
    }

    public Boolean getPreferClientLocalDevices() {
        return preferClientLocalDevices;
    }

    public boolean getPreferClientLocalDevicesAsPrimitive() {
        return preferClientLocalDevices == null ? false : preferClientLocalDevices;
    }

    public Boolean getTryToPlaceStripesInSameMachine() {
        return tryToPlaceStripesInSameMachine;
    }

    /**
     * Returns a boxed Boolean, unlike the sibling getter, but never null since null maps to false.
     */
    public Boolean getTryToPlaceStripesInSameMachineAsPrimitive() {
        return tryToPlaceStripesInSameMachine == null ? false : tryToPlaceStripesInSameMachine;
    }

    /**
     * Each setter overwrites the previous value; build copies both into a new policy.
     */
    public static class Builder {

        private Boolean preferClientLocalDevices;
        private Boolean tryToPlaceStripesInSameMachine;

        public Builder preferClientLocalDevices(Boolean preferClientLocalDevices) {
            this.preferClientLocalDevices = preferClientLocalDevices;
            return this;
        }

        public Builder tryToPlaceStripesInSameMachine(Boolean tryToPlaceStripesInSameMachine) {
            this.tryToPlaceStripesInSameMachine = tryToPlaceStripesInSameMachine;
            return this;
        }

        public SpecialFilePlacementPolicy build() {
            return new SpecialFilePlacementPolicy(this);
        }

    }

}
