/*
 * Carries three optional byte sizes (block, object and segment) for the layout of replicated
 * files. The fields take the same shape as the erasure-coded counterpart but are kept in a
 * separate type. Values come only from the Builder, stay null until set, and are stored without
 * any range or consistency check.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Tunable parameters for the on-wire/on-disk file structure of Replication files.
 *
 */
public class FileStructureReplication implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer blockSizeBytes;

    private Long objectSizeBytes;

    private Long segmentSizeBytes;

    /**
     * The setters are independent and chainable, and a later call overwrites an earlier one for
     * the same field. build takes a snapshot of whatever is set at that moment.
     */
    public static class Builder {

        private Integer blockSizeBytes;

        private Long objectSizeBytes;

        private Long segmentSizeBytes;

        public Builder blockSizeBytes(Integer blockSizeBytes) {
            this.blockSizeBytes = blockSizeBytes;
            return this;
        }

        public Builder objectSizeBytes(Long objectSizeBytes) {
            this.objectSizeBytes = objectSizeBytes;
            return this;
        }

        public Builder segmentSizeBytes(Long segmentSizeBytes) {
            this.segmentSizeBytes = segmentSizeBytes;
            return this;
        }

        public FileStructureReplication build() {
            return new FileStructureReplication(this);
        }

    }

    public FileStructureReplication() {
    }

    public FileStructureReplication(Builder builder) {
        this.blockSizeBytes = builder.blockSizeBytes;
        this.objectSizeBytes = builder.objectSizeBytes;
        this.segmentSizeBytes = builder.segmentSizeBytes;
    }

    public Integer getBlockSizeBytes() {
        return blockSizeBytes;
    }

    public int getBlockSizeBytesAsPrimitive() {
        // A null block size becomes 0 here, which hides the difference between unset and an
        // explicit 0. The object and segment variants below behave the same way.
        return blockSizeBytes == null ? 0 : blockSizeBytes;
    }

    public Long getObjectSizeBytes() {
        return objectSizeBytes;
    }

    public long getObjectSizeBytesAsPrimitive() {
        return objectSizeBytes == null ? 0 : objectSizeBytes;
    }

    public Long getSegmentSizeBytes() {
        return segmentSizeBytes;
    }

    public long getSegmentSizeBytesAsPrimitive() {
        return segmentSizeBytes == null ? 0 : segmentSizeBytes;
    }
}
