/*
 * Carries one disk IO priority for a data volume, chosen from three levels and set through the
 * Builder. A policy built without calling priority(...), or made by the no-argument constructor,
 * has a null priority.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

public class DiskIoPolicy implements Serializable {

    /**
     * Declaration order LOW, NORMAL, HIGH fixes ordinals 0 to 2, so reordering the constants
     * changes ordinal() and compareTo results.
     */
    public static enum Priority {
        LOW,

        NORMAL,

        HIGH

        ;
    }

    public static class Builder {

        private Priority priority;

        /**
         * @param priority
         *            The IO priority of data volume on disks. Available
         *            priorities are low, normal, high.
         */
        public Builder priority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public DiskIoPolicy build() {
            return new DiskIoPolicy(this);
        }

    }

    private static final long serialVersionUID = 1L;

    private Priority priority;

    public DiskIoPolicy() {
    }

    public DiskIoPolicy(Builder builder) {
        priority = builder.priority;
    }

    public Priority getPriority() {
        return priority;
    }

}
