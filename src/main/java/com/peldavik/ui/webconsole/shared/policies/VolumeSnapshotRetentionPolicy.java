/*
 * Serializable holder of an optional snapshot lifetime in seconds, filled through the Builder
 * constructor or left null by the no-argument constructor; getLifetimeInSecAsPrimitive maps null
 * to 0, so an unset lifetime and a lifetime of 0 look the same through that getter.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

public class VolumeSnapshotRetentionPolicy implements Serializable{

    private static final long serialVersionUID = 1L;

    private Integer lifetimeInSec;

    public static class Builder {

        private Integer lifetimeInSec;

        public Builder lifetimeInSec(Integer lifetimeInSec) {
            this.lifetimeInSec = lifetimeInSec;
            return this;
        }

        public VolumeSnapshotRetentionPolicy build() {
            return new VolumeSnapshotRetentionPolicy(this);
        }

    }

    public VolumeSnapshotRetentionPolicy() {
    }

    public VolumeSnapshotRetentionPolicy(Builder builder) {
        this.lifetimeInSec = builder.lifetimeInSec;
    }

    public Integer getLifetimeInSec() {
        return lifetimeInSec;
    }

    public int getLifetimeInSecAsPrimitive() {
        return lifetimeInSec == null ? 0 : lifetimeInSec;
    }
}
