package com.peldavik.metadata.accounting;

import com.peldavik.metadata.volume.VolumeAccounting;
import com.peldavik.proto.MRCDATAMODEL;

import java.util.Arrays;

/**
 * The types of the annotations the accounting writes on its records (a RecordAnnotation carries
 * the ordinal as its type and a long value). The deltas of the volume counters of index 0 and the
 * parts of a usage value of index 4 use the same delta types, so a log reader can rebuild both;
 * the last three types name the metadata operation of a record and the version check of a counter.
 * The ordinals are stored in the log: add new types at the end only.
 */
public enum AnnotationType {
  VOLUME_FILE_COUNT_DELTA,
  VOLUME_FILES_WITH_ERRORS_COUNT_DELTA,
  VOLUME_DIRECTORY_COUNT_DELTA,
  VOLUME_SPECIAL_FILE_COUNT_DELTA,
  VOLUME_FILES_WITH_DELETE_AFTER_RETENTION_COUNT_DELTA,
  LOGICAL_VOLUME_SIZE_DELTA,
  HDD_PHYSICAL_VOLUME_SIZE_DELTA,
  HDD_ALLOCATED_VOLUME_SIZE_DELTA,
  SSD_PHYSICAL_VOLUME_SIZE_DELTA,
  SSD_ALLOCATED_VOLUME_SIZE_DELTA,
  NVME_PHYSICAL_VOLUME_SIZE_DELTA,
  NVME_ALLOCATED_VOLUME_SIZE_DELTA,
  UPDATE_CATCH_UP_REQUIRED,
  OPERATION_TYPE,
  OPERATION_FILE_ID,
  KEY_VERSION_CHECK;

  /**
   * values() returns a fresh copy on every call, so one copy is kept here for all lookups.
   */
  private static final AnnotationType[] VALUES = values();

  /** The type of an annotation's int type, null for a type unknown here. */
  public static AnnotationType forNumber(int ordinal) {
    // A negative number or one past the last type gives null rather than an exception, so a caller
    // can skip an annotation type it does not know.
    return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : null;
  }

  /**
   * The delta type of a volume counter key of index 0 (see VolumeAccounting), null for a key whose
   * changes are not counted.
   */
  public static AnnotationType forVolumeKey(byte[] key) {
    if (Arrays.equals(key, VolumeAccounting.FILE_COUNT_KEY)) {
      return VOLUME_FILE_COUNT_DELTA;
    } else if (Arrays.equals(key, VolumeAccounting.ERROR_COUNT_KEY)) {
      return VOLUME_FILES_WITH_ERRORS_COUNT_DELTA;
    } else if (Arrays.equals(key, VolumeAccounting.DIRECTORY_COUNT_KEY)) {
      return VOLUME_DIRECTORY_COUNT_DELTA;
    } else if (Arrays.equals(key, VolumeAccounting.SYMLINK_COUNT_KEY)) {
      // Symbolic link counts are logged under the special file delta type.
      return VOLUME_SPECIAL_FILE_COUNT_DELTA;
    } else if (Arrays.equals(key, VolumeAccounting.DELETE_AFTER_RETENTION_KEY)) {
      return VOLUME_FILES_WITH_DELETE_AFTER_RETENTION_COUNT_DELTA;
    } else if (Arrays.equals(key, VolumeAccounting.USAGE_BYTES_KEY)) {
      return LOGICAL_VOLUME_SIZE_DELTA;
    } else if (Arrays.equals(key, VolumeAccounting.CATCH_UP_REQUIRED_KEY)) {
      return UPDATE_CATCH_UP_REQUIRED;
    }
    // Device keys are tried only after the fixed keys. Both key tables are indexed by the device
    // class number.
    for (MRCDATAMODEL.DeviceClass deviceClass : MRCDATAMODEL.DeviceClass.values()) {
      if (Arrays.equals(key, VolumeAccounting.DEVICE_BYTES_KEYS[deviceClass.getNumber()])) {
        // A matching key of a device class other than HDD, SSD or NVME throws here.
        return physicalDelta(deviceClass);
      }
      if (Arrays.equals(key, VolumeAccounting.DEVICE_SECONDARY_KEYS[deviceClass.getNumber()])) {
        return allocatedDelta(deviceClass);
      }
    }
    return null;
  }

  /**
   * Only HDD, SSD and NVME have a delta type. Any other class throws, so callers must not reach
   * here with one.
   */
  static AnnotationType physicalDelta(MRCDATAMODEL.DeviceClass deviceClass) {
    switch (deviceClass) {
      case HDD:
        return HDD_PHYSICAL_VOLUME_SIZE_DELTA;
      case SSD:
        return SSD_PHYSICAL_VOLUME_SIZE_DELTA;
      case NVME:
        return NVME_PHYSICAL_VOLUME_SIZE_DELTA;
      default:
        throw new UnsupportedOperationException("Unsupported device class: " + deviceClass);
    }
  }

  static AnnotationType allocatedDelta(MRCDATAMODEL.DeviceClass deviceClass) {
    switch (deviceClass) {
      case HDD:
        return HDD_ALLOCATED_VOLUME_SIZE_DELTA;
      case SSD:
        return SSD_ALLOCATED_VOLUME_SIZE_DELTA;
      case NVME:
        return NVME_ALLOCATED_VOLUME_SIZE_DELTA;
      default:
        throw new UnsupportedOperationException("Unsupported device class: " + deviceClass);
    }
  }
}
