package com.peldavik.common.device;

import java.util.Map;

/** SMART health data of an NVMe device. */
public interface NvmeStatus {

    /** Reads the data again from the device; false if it could not be read. */
    boolean refresh();

    String getFirmwareVersion();

    /** The attribute values by attribute id, as of the last refresh. */
    Map<Integer, Long> getAttributes();
}
