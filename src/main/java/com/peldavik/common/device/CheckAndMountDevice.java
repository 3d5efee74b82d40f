package com.peldavik.common.device;

import com.google.common.base.Strings;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.util.Subprocess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Runs an optional file system check and then mounts one block device; the outcome is read through
 * isFinished(), getExitCode() and getErrorReport().
 */
public class CheckAndMountDevice implements Runnable {

    private static final StringConstant XFS_HDD_MOUNT_OPTIONS = new StringConstant(
            "deviceInspector.mountOptionsXfsHdd",
            "logbufs=8,logbsize=256k,"
                    // Increase chances of large contiguous allocations by aligning to stripe width
                    + "swalloc,"
                    // avoid updating file meta data when files are read as well
                    + "noatime,"
                    // IMPORTANT: allow host to finish booting even if this device is not mounted
                    + "nofail");

    private static final StringConstant EXT4_HDD_MOUNT_OPTIONS = new StringConstant(
            "deviceInspector.mountOptionsExt4Hdd",
            // IMPORTANT: allow host to finish booting even if this device is not mounted
            // avoid updating file meta data when files are read as well
            "noatime,nofail");

    private static final StringConstant XFS_SSD_MOUNT_OPTIONS = new StringConstant(
            "deviceInspector.mountOptionsXfsSsd",
            // avoid updating file meta data when files are read as well
            // IMPORTANT: allow host to finish booting even if this device is not mounted
            "noatime,nofail");

    private static final StringConstant EXT4_SSD_MOUNT_OPTIONS = new StringConstant(
            "deviceInspector.mountOptionsExt4Ssd",
            // avoid updating file meta data when files are read as well
            // IMPORTANT: allow host to finish booting even if this device is not mounted
            "noatime,nofail");

    private static final StringConstant XFS_NVME_MOUNT_OPTIONS = new StringConstant(
            "deviceInspector.mountOptionsXfsNvme",
            // IMPORTANT: allow host to finish booting even if this device is not mounted
            // avoid updating file meta data when files are read as well
            "noatime,nofail");

    private static final StringConstant EXT4_NVME_MOUNT_OPTIONS = new StringConstant(
            "deviceInspector.mountOptionsExt4Nvme",
            // Avoid write starvation by prioritizing read access
            "journal_ioprio=0,"
                    // avoid updating file meta data when files are read as well
                    // IMPORTANT: allow host to finish booting even if this device is not mounted
                    + "noatime,nofail");

    private static final StringConstant PMEM_MOUNT_OPTIONS = new StringConstant(
            "deviceInspector.extraMountOptionsPmem", 
            "dax");

    private static final StringConstant DISCARD_OPTION = new StringConstant(
            "deviceInspector.discardOption", 
            "discard");
    private static final StringConstant MOUNT_COMMAND = new StringConstant(
            "deviceInspector.mountCommand", 
            "sudo mount -o %s %s %s");

    private static final StringConstant FSCK_EXT4_COMMAND = new StringConstant(
            "checkAndMountDeviceWorkflow.fsckExt4Command", 
            "sudo fsck.ext4 -p -V %s");
    private static final StringConstant FSCK_XFS_COMMAND = new StringConstant(
            "checkAndMountDeviceWorkflow.fsckXfsCommand",
            "sudo xfs_repair %s");

    // Called if file system integrity cannot be guaranteed, maybe data loss is resulting from repair.
    // Administrator has to react, device is not mounted automatically!
    static final ErrorEvent fsckErrorEvent =
            new ErrorEvent("/device/fsck_error", "devices with failed file system checks");

    private final BlockDevice blockDevice;
    private final String mountOptions;
    private final String mountPoint;
    private final boolean runFsck;

    private String fsckCommandLine;
    private int exitCode;
    private String errorReport;
    /**
     * Volatile because another thread polls isFinished() while run() works.
     */
    private volatile boolean finished;

    public CheckAndMountDevice(BlockDevice blockDevice, String mountPoint, boolean runFsck,
            boolean isDiscardingSupported) {
        this.blockDevice = blockDevice;
        this.mountPoint = mountPoint;
        this.runFsck = runFsck;

        String mountOptions;
        // File system and device class pick the options; the constructor throws for any type other
        // than xfs or ext4.
        if (blockDevice.getFsType().equals(BlockDevice.FS_XFS)) {
            // isSolidState() excludes NVMe, so it is checked before isNvme() and the two branches
            // never overlap.
            if (blockDevice.isSolidState()) {
                mountOptions = XFS_SSD_MOUNT_OPTIONS.get();
            } else if (blockDevice.isNvme()) {
                mountOptions = XFS_NVME_MOUNT_OPTIONS.get();
            } else {
                mountOptions = XFS_HDD_MOUNT_OPTIONS.get();
            }
        } else if (blockDevice.getFsType().equals(BlockDevice.FS_EXT4)) {
            if (blockDevice.isSolidState()) {
                mountOptions = EXT4_SSD_MOUNT_OPTIONS.get();
            } else if (blockDevice.isNvme()) {
                mountOptions = EXT4_NVME_MOUNT_OPTIONS.get();
            } else {
                mountOptions = EXT4_HDD_MOUNT_OPTIONS.get();
            }
        } else {
            throw new IllegalStateException("Unknown fsType: " + blockDevice.getFsType());
        }

        if (isDiscardingSupported) {
            // Extra options are appended, e.g. "noatime,nofail" becomes "noatime,nofail,discard".
            mountOptions = String.join(",", mountOptions, DISCARD_OPTION.get());
        }
        // Needs DEVNAME to be set; without it this throws NullPointerException.
        if (blockDevice.getDeviceName().contains("pmem")) {
            mountOptions = String.join(",", mountOptions, PMEM_MOUNT_OPTIONS.get());
        }

        this.mountOptions = mountOptions;
    }

    public String getMountOptions() {
        return mountOptions;
    }

    void ensureMountDirectory(String mountDirectory) throws IOException {
        if (Files.notExists(Paths.get(mountDirectory))) {
            Files.createDirectories(Paths.get(mountDirectory));
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public int getExitCode() {
        return exitCode;
    }

    /**
     * Keys are single fsck exit codes; a summed code such as 3 is described by the messages of its
     * bits.
     */
    private static final Map EXIT_CODE_MESSAGES =
            Map.of(0, "No errors", 1, "Filesystem errors corrected", 2, "System should be rebooted", 4,
                    "Filesystem errors left uncorrected", 8, "Operational error", 16, "Usage or syntax error",
                    32, "Checking canceled by user request", 128, "Shared-library error");

    private static String describeFsckExitCode(int exitCode) {
        StringBuilder sb = new StringBuilder();
        for (int bit = 1; bit <= 128; bit <<= 1) {
            if ((exitCode & bit) != 0 && EXIT_CODE_MESSAGES.containsKey(bit)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(EXIT_CODE_MESSAGES.get(bit));
            }
        }
        return sb.length() == 0 ? "Unknown exit code" : sb.toString();
    }

    private static void reportFsckError(BlockDevice blockDevice, int exitCode, String errorMessage) {
        String[] dimensions = new String[] {"device=" + blockDevice.getDeviceName(), "fs-uuid=" + blockDevice.getFsUuid()};
        fsckErrorEvent.set(String.join(",", dimensions), exitCode + ": " + errorMessage);
    }

    // The exit code returned by e2fsck is the sum of the following
    // conditions: 0 - No errors
    // 1 - Filesystem errors corrected
    // 2 - System should be rebooted
    // 4 - Filesystem errors left uncorrected
    // 8 - Operational error
    // 16 - Usage or syntax error
    // 32 - E2fsck canceled by user request
    // 128 - Shared library error
    private static final Set FSCK_EXT4_ALLOWED_CODES =
            IntStream.rangeClosed(0, 255).filter(c -> (c & 64) == 0).boxed().collect(Collectors.toSet());
    // 0 - The filesystem is clean and was not modified.
    // 1 - The filesystem was modified by the repair operations.
    private static final Set FSCK_XFS_ALLOWED_CODES = Set.of(0, 1);

    @Override
    public void run() {
        // Each instance runs only once; markFailed and markFinished both set finished.
        assert !finished;

        try {
            ensureMountDirectory(this.mountPoint);
        } catch (Exception e) {
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            markFailed(1,
                    "Mount directory check failed: " + (e.getMessage() == null ? e : e.getMessage()));
            return;
        }

        int fsckExitCode;
        try {
            if (this.runFsck) {
                if (this.blockDevice.getFsType().equals(BlockDevice.FS_EXT4)) {
                    this.fsckCommandLine = String.format(FSCK_EXT4_COMMAND.get(), this.blockDevice.getDeviceName());
                    var result = Subprocess.runForResult(this.fsckCommandLine, FSCK_EXT4_ALLOWED_CODES);
                    fsckExitCode = result.getExitCode();
                    // Even exit code 1 (errors corrected) stops here, so the device is not mounted
                    // without an admin.
                    if (fsckExitCode != 0) {
                        String output = result.getOutput();
                        if (Strings.isNullOrEmpty(output)) {
                            // Summed codes are described by the messages of each set bit.
                            output = describeFsckExitCode(fsckExitCode);
                        }
                        markFailed(fsckExitCode, output);
                        reportFsckError(this.blockDevice, fsckExitCode,
                                describeFsckExitCode(fsckExitCode));
                        return;
                    }
                } else if (this.blockDevice.getFsType().equals(BlockDevice.FS_XFS)) {
                    this.fsckCommandLine = String.format(FSCK_XFS_COMMAND.get(), this.blockDevice.getDeviceName());
                    var result = Subprocess.runForResult(this.fsckCommandLine, FSCK_XFS_ALLOWED_CODES);
                    fsckExitCode = result.getExitCode();
                    if (fsckExitCode != 0) {
                        String output = result.getOutput();
                        if (Strings.isNullOrEmpty(output)) {
                            output = "xfs fsck failed";
                        }
                        markFailed(fsckExitCode, output);
                        reportFsckError(this.blockDevice, fsckExitCode, "admin intervention required");
                        return;
                    }
                } else {
                    markFailed(1, "fstype not supported: " + this.blockDevice.getFsType());
                    return;
                }
                // Logged only after a zero exit; every other branch has already returned.
                Logging.logMessage(Logging.LEVEL_INFO, this, "Executed file system check command: %s", this.fsckCommandLine);
            }
        } catch (Exception e) {
            markFailed(1, "fsck failed: " + (e.getMessage() == null ? e : e.getMessage()));
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Error during fsck: %s", this.errorReport);
            return;
        }

        try {
            String command = String.format(MOUNT_COMMAND.get(), this.mountOptions, this.blockDevice.getDeviceName(),
                    this.mountPoint);
            Subprocess.runForOutput(command);
            Logging.logMessage(Logging.LEVEL_INFO, this, "Executed mount command: %s", command);
        } catch (Exception e) {
            markFailed(1, "mount failed: " + (e.getMessage() == null ? e : e.getMessage()));
            Logging.logMessage(Logging.LEVEL_ERROR, this, "Error during mount: %s", this.errorReport);
            return;
        }

        markFinished();
    }

    public String getErrorReport() {
        // Only meaningful after a failure; on success the report is null.
        assert this.exitCode != 0;
        return this.errorReport;
    }

    private void markFinished() {
        assert !this.finished;
        // markFinished() is only reached when no markFailed() ran before.
        assert this.exitCode == 0;

        finished = true;
    }

    private void markFailed(int exitCode, String errorReport) {
        assert !this.finished;
        assert exitCode != 0;
        assert !Strings.isNullOrEmpty(errorReport);

        // Finished is set last so a thread that sees it also sees the exit code and report.
        this.exitCode = exitCode;
        this.errorReport = errorReport;
        this.finished = true;
    }
}
