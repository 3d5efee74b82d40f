package com.peldavik.common.policies;

import com.peldavik.proto.POLICIESDATAMODEL.InternalOnDiskFormatPolicy;

/** The on-disk format new files are written in: CRC32 (iSCSI) checksums, 4 KiB metadata header. */
public final class StorageFormats {

    /**
     * Built once and shared; protobuf messages are immutable, so every caller may use this one
     * instance.
     */
    public static final InternalOnDiskFormatPolicy INTERNAL_ON_DISK_FORMAT =
            InternalOnDiskFormatPolicy.newBuilder()
                    .setCrcMethod(InternalOnDiskFormatPolicy.CrcMethod.CRC_32_ISCSI)
                    .setPersistentFormat(InternalOnDiskFormatPolicy.PersistentFormat.V2_METADATA_HEADER_4K)
                    .build();

    private StorageFormats() {
    }
}
