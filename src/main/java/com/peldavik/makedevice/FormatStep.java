package com.peldavik.makedevice;

/**
 * The steps of DeviceFormatWorkflow; a step is known to the workflow runner by its ordinal. The
 * UNDO_ steps clean the device up after a failed step.
 */
enum FormatStep {
    /**
     * Steps are known by their ordinal, so new steps go at the end and existing ones are never
     * reordered.
     */
    INIT,
    UDEV_COMMAND,
    BLKID_COMMAND,
    FORMAT,
    MOUNT,
    QMKDEV,
    UMOUNT,
    SET_LABEL,
    UPDATE_PARTITION_TABLE,
    DONE,
    UNDO_UMOUNT,
    UNDO_WIPEFS,
    UNDO_DONE,
    WIPEFS,
    UNDO_UMOUNT_INIT,
    UNDO_WIPEFS_INIT
}
