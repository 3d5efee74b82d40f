/*
 * Pairs a CRC method with a persistent on-disk format version for a volume. Both are optional and
 * stay null until they are set through the Builder. Nothing ties the two enums together, so any
 * combination can be built.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Defines internal on disk format policy for volume.
 *
 */
public class InternalOnDiskFormatPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * NO_CRC is an explicit choice next to the two CRC variants, so a null field (unset) is
     * different from NO_CRC.
     */
    public static enum CrcMethod {
        CRC_32C, NO_CRC, CRC_32_ISCSI;
    }

    /**
     * The constants are declared in version order V1, V2, V3, so their ordinal values rise with
     * the format version.
     */
    public static enum PersistentFormat {

        V1_METADATA_FILE, V2_METADATA_HEADER_4K, V3_METADATA_HEADER_4K_BLOCK_LENGTH;
    }

    private CrcMethod crcMethod;

    private PersistentFormat persistentFormat;

    public static class Builder {

        private CrcMethod crcMethod;

        private PersistentFormat persistentFormat;

        public Builder crcMethod(CrcMethod crcMethod) {
            this.crcMethod = crcMethod;
            return this;
        }

        public Builder persistentFormat(PersistentFormat persistentFormat) {
            this.persistentFormat = persistentFormat;
            return this;
        }

        public InternalOnDiskFormatPolicy build() {
            return new InternalOnDiskFormatPolicy(this);
        }

    }

    public InternalOnDiskFormatPolicy() {
    }

    public InternalOnDiskFormatPolicy(Builder builder) {
        this.crcMethod = builder.crcMethod;
        this.persistentFormat = builder.persistentFormat;
    }

    public CrcMethod getCrcMethod() {
        return crcMethod;
    }

    public PersistentFormat getPersistentFormat() {
        return persistentFormat;
    }
}
