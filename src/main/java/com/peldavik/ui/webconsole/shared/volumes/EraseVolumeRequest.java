/*
 * Requests erasure of one or more volumes by identifier, with a force flag. The Builder creates
 * its identifier list on the first add call, and both add methods append to it in call order. A
 * request built without identifiers therefore has a null list rather than an empty one, and force
 * defaults to false.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class EraseVolumeRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<String> volumeUuids;
    private boolean force;

    public static class Builder {
        private List<String> volumeUuids;
        private boolean force;

        public Builder force(boolean force) {
            this.force = force;
            return this;
        }

        /**
         * Accepts any Collection, so the collection's iteration order decides the order of the
         * added identifiers. Duplicates across calls are kept, and a null argument throws from
         * addAll.
         */
        public Builder addAllVolumeUuids(Collection<String> uuids) {
            if (volumeUuids == null) {
                volumeUuids = Lists.newArrayList();
            }
            volumeUuids.addAll(uuids);
            return this;
        }

        public Builder addVolumeUuid(String uuid) {
            if (volumeUuids == null) {
                volumeUuids = Lists.newArrayList();
            }
            volumeUuids.add(uuid);
            return this;
        }

        public EraseVolumeRequest build() {
            return new EraseVolumeRequest(this);
        }
    }

    @Deprecated
    public EraseVolumeRequest() {}

    /**
     * Shares the builder's list, so later add calls on that builder also change this request.
     */
    public EraseVolumeRequest(Builder builder) {
        this.volumeUuids = builder.volumeUuids;
        this.force = builder.force;
    }

    public List<String> getVolumeUuids() {
        return volumeUuids;
    }

    public boolean isForce() {
        return force;
    }
}
