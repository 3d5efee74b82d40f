/*
 * Carries three optional sizes in bytes (block, object and segment) for the layout of
 * erasure-coded files. They are set through the nested Builder and read back either as nullable
 * wrappers or as primitives. Each field stays null until it is set, and the Builder does no
 * validation, so zero, negative or mismatched sizes pass through unchanged.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Tunable parameters for the on-wire/on-disk file structure of Erasure Coded files.
 *
 */
public class FileStructureEc implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer blockSizeBytes;

    private Long objectSizeBytes;

    private Long segmentSizeBytes;

    /**
     * Setters can be called in any order and more than once, and the last value wins. build copies
     * the current values into a new instance.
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

        public FileStructureEc build() {
            return new FileStructureEc(this);
        }

    }

    public FileStructureEc() {
    }

    public FileStructureEc(Builder builder) {
        this.blockSizeBytes = builder.blockSizeBytes;
        this.objectSizeBytes = builder.objectSizeBytes;
        this.segmentSizeBytes = builder.segmentSizeBytes;
    }

    public Integer getBlockSizeBytes() {
        return blockSizeBytes;
    }

    public int getBlockSizeBytesAsPrimitive() {
        // An unset block size gives 0, so a 0 result does not show whether the size was ever set;
        // the same holds for the object and segment getters below.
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
