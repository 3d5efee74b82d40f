/*
 * Prepares one block device as a stepped workflow whose steps are FormatStep ordinals: it inspects
 * the device with udevadm and blkid, and only when it is empty and unformatted does it build a
 * filesystem with a temporary label, mount it, run qmkdev on the mount, unmount it, set the final
 * label and re-read the partition table. getCommand turns a step into a shell command, nextStep
 * gives the forward order, and undoStep picks a rollback path of unmount and then wipefs.
 * onCommandResult fills the shared BlockDevice and errorMessage from the two inspection steps.
 * validateDevice reads that state when leaving BLKID_COMMAND, so both inspection results must be
 * recorded before that transition.
 */
package com.peldavik.makedevice;

import com.google.common.base.Preconditions;
import com.peldavik.common.device.BlockDevice;
import com.peldavik.common.device.DeviceInspector;
import com.peldavik.common.device.Workflow;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.MAINTENANCEDATAMODEL.MakeDeviceSettings;
import com.peldavik.util.Subprocess;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;

class DeviceFormatWorkflow implements Workflow {
    /**
     * hasPartition treats a partition row whose trimmed text starts with this digit as proof that
     * a first partition exists.
     */
    private static final String firstPartitionNumber = "1";
    private static final String wipefsFormat = "sudo -n wipefs -a %s";
    private static final String fdiskFormat = "sudo -n fdisk -l %s";
    /**
     * Temporary label written at FORMAT; SET_LABEL later replaces it with the final label, and the
     * assert at FORMAT keeps it to at most 12 characters.
     */
    private static final String initLabel = "peldavikinit";
    /**
     * The mkfs templates take the label first and the device path second, matching the
     * String.format call at the FORMAT step.
     */
    private static final StringConstant ext4HddFormatCommand = new StringConstant("makeDevice.formatCommandExt4Hdd",
            "sudo -n mkfs.ext4 -q -m 0 -F -L %s %s");
    private static final StringConstant ext4SsdFormatCommand = new StringConstant("makeDevice.formatCommandExt4Ssd",
            "sudo -n mkfs.ext4 -q -m 0 -i 8196 -F -L %s %s");
    private static final StringConstant ext4NvmeFormatCommand = new StringConstant("makeDevice.formatCommandExt4Nvme",
            "sudo -n mkfs.ext4 -q -m 0 -i 8196 -F -L %s %s");
    private static final StringConstant xfsHddFormatCommand = new StringConstant("makeDevice.formatCommandXfsHdd",
            "sudo -n mkfs.xfs -q -isize=1024 -L %s %s");
    private static final StringConstant xfsSsdFormatCommand = new StringConstant("makeDevice.formatCommandXfsSsd",
            "sudo -n mkfs.xfs -q -isize=1024 -L %s %s");
    private static final StringConstant xfsNvmeFormatCommand = new StringConstant("makeDevice.formatCommandXfsNvme",
            "sudo -n mkfs.xfs -q -isize=1024 -L %s %s");
    private static final StringConstant udevCommand = new StringConstant("deviceMaker.udevCommand",
            "udevadm info -q all --name %s");
    /**
     * Passing -c /dev/null makes blkid skip its cache file and probe the device directly.
     */
    private static final StringConstant blkidCommand = new StringConstant("deviceMaker.blkidCommand",
            "sudo blkid -c /dev/null %s");
    private static final String umountFormat = "sudo -n umount %s";
    private static final String mountFormat = "sudo -n mount %s %s";
    /**
     * Arguments are the type flag, the tag flag and the mount point; an unset flag is an empty
     * string and leaves only extra spaces in the command.
     */
    private static final String qmkdevFormat = "sudo -n qmkdev %s %s %s";
    private static final String tune2fsFormat = "sudo -n tune2fs -L %s %s";
    private static final String xfsAdminFormat = "sudo -n xfs_admin -L %s %s";
    private static final String partprobeFormat = "sudo -n partprobe %s";

    /**
     * hasPartition starts reading partition rows after the first line that contains all three of
     * these markers.
     */
    private static final String commentMarker = "#";
    private static final String startHeader = "Start";
    private static final String endHeader = "End";
    private static final String lineSeparatorPattern = "\\r?\\n";

    /**
     * Cached so that the int step numbers used throughout the Workflow methods index straight into
     * the enum.
     */
    private final FormatStep[] steps;
    private final BlockDevice device;
    private final String devicePath;
    private final String deviceType;
    private final String mountPoint;
    private final String taskName;
    private final Subprocess commandRunner;

    private MakeDeviceSettings settings;
    /**
     * Null means no error so far; onCommandResult sets it on a bad exit code or a udev parse
     * failure, and validateDevice sets it on a device error or a non-empty device.
     */
    private String errorMessage;

    DeviceFormatWorkflow(String taskPrefix, MakeDeviceSettings settings, BlockDevice device) {
        this.taskName = taskPrefix;
        this.settings = settings;
        devicePath = settings.getDevicePath();
        deviceType = settings.getDeviceType().name();
        // For example, a devicePath of /dev/sdb gives a directory named makedevice-sdb under the
        // configured mount point directory.
        mountPoint = Paths
                .get(DeviceInspector.mountPointDirectory.get(), "makedevice-" + new File(devicePath).getName())
                .toString();
        this.device = device;
        this.commandRunner = new Subprocess();
        steps = FormatStep.values();
    }

    @Override
    public int nextStep(int currentStep) {

        // Steps without a case here, such as WIPEFS and the two *_INIT steps, reach the default
        // branch, where checkArgument throws IllegalArgumentException.
        switch (steps[currentStep]) {
            case INIT:
                return FormatStep.UDEV_COMMAND.ordinal();
            case UDEV_COMMAND:
                return FormatStep.BLKID_COMMAND.ordinal();
            case BLKID_COMMAND:
                // A failed check jumps to DONE and skips formatting; validateDevice has already
                // logged why and, where needed, recorded errorMessage.
                if (!validateDevice()) {
                    return FormatStep.DONE.ordinal();
                }
                return FormatStep.FORMAT.ordinal();
            case FORMAT:
                return FormatStep.MOUNT.ordinal();
            case MOUNT:
                return FormatStep.QMKDEV.ordinal();
            case QMKDEV:
                return FormatStep.UMOUNT.ordinal();
            case UMOUNT:
                return FormatStep.SET_LABEL.ordinal();
            case SET_LABEL:
                return FormatStep.UPDATE_PARTITION_TABLE.ordinal();
            case UPDATE_PARTITION_TABLE:
                return FormatStep.DONE.ordinal();
            // Both terminal steps map to themselves, so repeated calls stay put.
            case DONE:
                return FormatStep.DONE.ordinal();
            case UNDO_UMOUNT:
                return FormatStep.UNDO_WIPEFS.ordinal();
            case UNDO_WIPEFS:
                return FormatStep.UNDO_DONE.ordinal();
            case UNDO_DONE:
                return FormatStep.UNDO_DONE.ordinal();
            default:
                Preconditions.checkArgument(false, "Unsupported step: " + currentStep);
        }
        return -1;
    }

    @Override
    public int undoStep(int currentStep) {
        // Steps that may have written filesystem data go straight to wipefs; steps taken while the
        // device is mounted first unmount, and nextStep then leads from UNDO_UMOUNT to
        // UNDO_WIPEFS. Any other step goes directly to UNDO_DONE with nothing undone.
        switch (steps[currentStep]) {
            case UPDATE_PARTITION_TABLE:
            case FORMAT:
            case SET_LABEL:
                return FormatStep.UNDO_WIPEFS.ordinal();
            case MOUNT:
            case QMKDEV:
                return FormatStep.UNDO_UMOUNT.ordinal();
            default:
                return FormatStep.UNDO_DONE.ordinal();
        }
    }

    /**
     * Creates missing parent directories too, and does nothing when the directory already exists.
     */
    void ensureDirectory(String directory) throws IOException {
        if (Files.notExists(Paths.get(directory))) {
            Files.createDirectories(Paths.get(directory));
        }
    }

    @Override
    @SneakyThrows
    public String getCommand(int currentStep) {
        // Returns null for steps that run no command; @SneakyThrows lets the IOExceptions below
        // escape even though the method does not declare them.
        switch (steps[currentStep]) {
            case INIT:
                return null;
            case UDEV_COMMAND:
                return String.format(udevCommand.get(), devicePath);
            case BLKID_COMMAND:
                return String.format(blkidCommand.get(), devicePath);
            case FORMAT:
                assert initLabel.length() <= 12;
                String formatFormat;
                // The template depends on filesystem type and media; NVMe is checked before solid
                // state, so an NVMe device that is also solid state gets the NVMe template.
                switch (settings.getFsType()) {
                    case XFS:
                        if (device.isNvme()) {
                            formatFormat = xfsNvmeFormatCommand.get();
                        } else if (device.isSolidState()) {
                            formatFormat = xfsSsdFormatCommand.get();
                        } else {
                            formatFormat = xfsHddFormatCommand.get();
                        }
                        break;
                    case EXT4:
                        if (device.isNvme()) {
                            formatFormat = ext4NvmeFormatCommand.get();
                        } else if (device.isSolidState()) {
                            formatFormat = ext4SsdFormatCommand.get();
                        } else {
                            formatFormat = ext4HddFormatCommand.get();
                        }
                        break;
                    default:
                        throw new IOException(
                                "Unsupported file system type: " + settings.getFsType());
                }
                return String.format(formatFormat, initLabel, devicePath);
            case MOUNT:
                // The directory is created while the command is built, so it already exists when
                // the mount command runs.
                ensureDirectory(mountPoint);
                return String.format(mountFormat, devicePath,
                        mountPoint);
            case QMKDEV:
                // For example, device type X with tags a and b gives "sudo -n qmkdev -t X -T a,b"
                // followed by the mount point.
                String tagFlag = "";
                String typeFlag = "";
                if (settings.hasDeviceType()) {
                    typeFlag = "-t " + deviceType;
                }
                if (!settings.getInitialDeviceTagList().isEmpty()) {
                    tagFlag = "-T " + String.join(",", settings.getInitialDeviceTagList());
                }
                return String.format(qmkdevFormat, typeFlag, tagFlag, mountPoint);
            case UMOUNT:
                // Forward unmount targets the mount point, while UNDO_UMOUNT below targets the
                // device path.
                return String.format(umountFormat, mountPoint);
            case SET_LABEL:
                switch (settings.getFsType()) {
                    case XFS:
                        formatFormat = xfsAdminFormat;
                        break;
                    case EXT4:
                        formatFormat = tune2fsFormat;
                        break;
                    default:
                        throw new IOException(
                                "Unsupported file system type: " + settings.getFsType());
                }
                // This same final label lets validateDevice recognise a device that has already
                // been prepared and finish without formatting it again.
                assert DeviceInspector.getFilesystemLabel().length() <= 12;
                return String.format(formatFormat, DeviceInspector.getFilesystemLabel(), devicePath);
            case UPDATE_PARTITION_TABLE:
                return String.format(partprobeFormat, devicePath);
            case DONE:
                return null;
            case UNDO_UMOUNT:
                return String.format(umountFormat, devicePath);
            case UNDO_WIPEFS:
                return String.format(wipefsFormat, devicePath);
            case UNDO_DONE:
                return null;
            case WIPEFS:
                return String.format(wipefsFormat, devicePath);
            case UNDO_UMOUNT_INIT:
                return null;
            case UNDO_WIPEFS_INIT:
                return null;
            default:
                throw new IOException(String.format("Unsupported State: %s", currentStep));
        }
    }

    /**
     * Runs fdisk -l on the given path and returns whether its partition
     * table lists a first partition.
     */
    boolean hasPartition(String path) throws InterruptedException {
        // Runs fdisk synchronously and scans its whole output after it returns.
        String command = String.format(fdiskFormat, path);
        commandRunner.startAndWait(command);
        String response = commandRunner.getOutput();
        boolean shouldExamine = false;

        // Before the header line, each line is only tested for the markers; after it, the first
        // non-empty row starting with "1" returns true, for example "   1  2048 ...".
        for (String line : response.split(lineSeparatorPattern)) {
            if (shouldExamine) {
                if (line.length() > 0 &&
                        // Check if the line begins with the number 1
                        line.trim().startsWith(firstPartitionNumber)) {
                    return true;
                }
            } else {
                if (line.contains(commentMarker) &&
                        line.contains(startHeader) &&
                        line.contains(endHeader)) {
                    shouldExamine = true;
                }
            }
        }
        return false;
    }

    @Override
    public String describeStep(int currentStep) {

        switch (steps[currentStep]) {
            case INIT:
                return "initializing the task";
            case UDEV_COMMAND:
            case BLKID_COMMAND:
                return "retrieving physical device information";
            case FORMAT:
                return "formatting the partition";
            case MOUNT:
                return "mounting the formatted partition";
            case QMKDEV:
                return "running qmkdev command";
            case SET_LABEL:
                return "setting final device label";
            case UPDATE_PARTITION_TABLE:
                return "updating partition table";
            case DONE:
                return "finishing the task";
            case UNDO_UMOUNT:
                return "unmounting the partition";
            case UNDO_WIPEFS:
                return "cleaning signatures from the device";
            case UNDO_DONE:
                return "finishing cleaning the device";
            case WIPEFS:
                return "wiping out existing signatures from the device";
            case UNDO_UMOUNT_INIT:
            case UNDO_WIPEFS_INIT:
                return "cleaning the device again";
        }
        // Reached by any step that has no case above.
        return "Unknown step: " + currentStep;
    }

    @Override
    public int initialStep() {
        return FormatStep.INIT.ordinal();
    }

    /**
     * There are some commands where returning a non-zero response code is not a
     * failure, blkid is an example of this.
     */
    @Override
    public Collection getAcceptedExitCodes(int currentStep) {
        // blkid may exit with 2 as well as 0; any other step returns null, which onCommandResult
        // reads as "only 0 is accepted".
        if (currentStep == FormatStep.BLKID_COMMAND.ordinal()) {
            return List.of(0, 2);
        }
        return null;
    }
    @Override

    public void onCommandResult(int completedStep, String outputString, int exitCode) {
        // Only the two inspection steps record results here; the outcome of every other step is
        // left to the caller.
        if (completedStep != FormatStep.BLKID_COMMAND.ordinal()
                && completedStep != FormatStep.UDEV_COMMAND.ordinal()) {
            return;
        }
        Collection acceptedExitCodes = getAcceptedExitCodes(completedStep);
        // For example, blkid exiting with 2 passes, but exiting with 4 stores its output as the
        // error, and validateDevice later stops the workflow on it.
        if (acceptedExitCodes == null ? exitCode != 0 : !acceptedExitCodes.contains(exitCode)) {
            errorMessage = outputString;
            return;
        }
        if (completedStep == FormatStep.UDEV_COMMAND.ordinal()) {
            try {
                device.parseUdevOutput(outputString);
            } catch (IOException e) {
                // With assertions enabled a parse failure throws an AssertionError; without them
                // the message is recorded and the workflow stops at validation.
                assert false : e.getMessage();
                errorMessage = e.getMessage();
            }
        } else if (completedStep == FormatStep.BLKID_COMMAND.ordinal()) {
            device.setBlkidOutput(outputString);
        }
    }

    /**
     * Checks whether the disk should be operated on, or if some other condition
     * short circuits our processing
     *
     * Returns true if we should continue with the disk.
     */
    private boolean validateDevice() {
        // An error recorded by this workflow takes priority over the device's own error.
        if (errorMessage == null) {
            errorMessage = device.getError();
        }
        if (errorMessage != null) {
            Logging.logMessage(
                    Logging.LEVEL_ERROR, this, "%s: workflow failed since device %s cannot be inspected: %s",
                    taskName, device.getDeviceName(), errorMessage);
            return false;
        }
        // Only an empty, unformatted device continues on to FORMAT.
        if (device.isUnformattedEmpty()) {
            return true;
        }
        // An already prepared device ends the workflow without setting errorMessage, so the job
        // reports it as a success.
        if (device.hasFsLabel(DeviceInspector.getFilesystemLabel())) {
            Logging.logMessage(
                    Logging.LEVEL_INFO, this, "%s: the device %s is already a Peldavik device, finishing the task",
                    taskName, device.getDeviceName());
            return false;
        }
        // Any other non-empty device is refused and recorded, so getError reports it.
        String errorMsg = taskName + ": task was started for non-empty device";
        Logging.logMessage(Logging.LEVEL_ERROR, this, errorMsg);
        errorMessage = errorMsg;
        return false;
    }

    @Override
    public boolean isTerminal(int currentStep) {
        // Only DONE and UNDO_DONE end the workflow.
        switch (steps[currentStep]) {
            case DONE:
            case UNDO_DONE:
                return true;
        }
        return false;
    }

    /**
     * Returns null if there was no error.
     */
    public String getError() {
        return errorMessage;
    }
}
