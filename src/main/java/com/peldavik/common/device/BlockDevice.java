package com.peldavik.common.device;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.peldavik.constants.StringConstant;
import com.peldavik.util.Subprocess;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

/**
 * <code>BlockDevice</code> represents a known block device in the host system.
 *
 */
public class BlockDevice {
    static final String FS_XFS = "xfs";
    static final String FS_EXT4 = "ext4";
    /**
     * Only these two types pass isMountableFs(); CheckAndMountDevice throws for any other type.
     */
    static final Set SUPPORTED_FS_TYPES = ImmutableSet.of(FS_XFS, FS_EXT4);

    private static final String WWN_KEY = "ID_WWN";
    private static final String MODEL_KEY = "ID_MODEL";
    private static final String SERIAL_KEY = "ID_SERIAL";
    private static final String FS_UUID_KEY = "ID_FS_UUID";
    private static final String FS_TYPE_KEY = "ID_FS_TYPE";
    private static final String FS_LABEL_KEY = "ID_FS_LABEL";
    private static final String FS_USAGE_KEY = "ID_FS_USAGE";
    private static final String PART_TABLE_TYPE_KEY = "ID_PART_TABLE_TYPE";
    private static final String PART_ENTRY_NUMBER_KEY = "ID_PART_ENTRY_NUMBER";
    private static final String ROTATION_RATE_KEY = "ID_ATA_ROTATION_RATE_RPM";

    private static final String DEVICE_IDENTIFIER_KEY = "DEVICE_IDENTIFIER";
    private static final String DEVNAME_KEY = "DEVNAME";
    private static final String DEVTYPE_KEY = "DEVTYPE";
    private static final String DEVPATH_KEY = "DEVPATH";
    private static final String PARTN_KEY = "PARTN";

    private static final String NVME_PREFIX = "nvme";

    private static final String SSD_LABEL = "ssd";
    private static final String HDD_LABEL = "hdd";
    private static final String UNKNOWN_LABEL = "UNKNOWN";

    private static final StringConstant UDEV_COMMAND = new StringConstant(
            "deviceManager.udevCommand", 
            "udevadm info -q all --name %s");
    private static final StringConstant BLKID_COMMAND = new StringConstant(
            "deviceManager.blkidCommand", 
            "sudo blkid -c /dev/null %s");
    private static final StringConstant BLOCKDEV_COMMAND = new StringConstant(
            "deviceManager.blockdevCommand", 
            "sudo blockdev --getsize64 %s");

    private static final String FILESYSTEM_USAGE = "filesystem";
    private static final String DOS_PART_TABLE = "dos";

    private final Map<String, String> udevProperties;
    private final String deviceName;
    /**
     * Null means the last probe() succeeded or probe() has not run; hasError() reads this.
     */
    private String errorMessage = null;
    private String blkidOutput;
    /**
     * Stays 0 when blockdev prints nothing or something that is not a long.
     */
    private long diskSize = 0;
    /**
     * Set only by detectPartitions(); false until that has run.
     */
    private boolean partitionFound = false;

    /**
     * @param deviceName The name of the block device
     */
    public BlockDevice(final String deviceName) {
        this.deviceName = deviceName;
        this.udevProperties = Maps.newHashMap();
    }

    /**
     * @return the device name you provided for initialization
     */
    public String getRequestedPath() {
        return deviceName;
    }

    /**
     * Returns a key for the file system.
     *
     * Combines the ID_SERIAL with the ID_FS_UUID; missing values are
     * replaced by placeholders.
     *
     * @return a device key
     */
    public String getDeviceKey() {
        // Either part may be missing, so a key is always built, e.g. serial "S1" with no UUID
        // gives "S1-UNKNOWN_ID_FS_UUID".
        String serial = udevProperties.get(SERIAL_KEY);
        String fsUuid = udevProperties.get(FS_UUID_KEY);

        if (serial == null) {
            serial = "UNKNOWN_" + SERIAL_KEY;
        }

        if (fsUuid == null) {
            fsUuid = "UNKNOWN_" + FS_UUID_KEY;
        }

        return buildKey(serial, fsUuid);
    }

    /**
     * Joins serial and file system UUID delimited by '-'
     */
    public static String buildKey(final String serial, final String fsUuid) {
        return serial + "-" + fsUuid;
    }

    /**
     * This may contain the results from
     * blkid output to extract file systems not reported by udev
     */
    public void setBlkidOutput(String blkid) {
        this.blkidOutput = blkid;
    }

    /**
     * Parses the output of udevadm into the udev properties.
     */
    public void parseUdevOutput(String udevadminOutput) throws IOException {
        // Whitespace-only output counts as empty and throws before anything is parsed.
        if ((udevadminOutput == null) || (udevadminOutput.trim().isEmpty())) {
            throw new IOException("Empty udevadm output.");
        }

        // e.g. udevadm info -q all --name /dev/sdb
        // E: ID_FS_UUID=e1a74213-4edb-4e2c-8c18-db16c39bacf3
        // E: ID_FS_UUID_ENC=e1a74213-4edb-4e2c-8c18-db16c39bacf3
        // E: ID_FS_VERSION=1.0
        // E: ID_FS_TYPE=ext4
        // E: ID_FS_USAGE=filesystem
        // E: ID_PART_ENTRY_DISK=8:16
        String[] lines = udevadminOutput.split("\\n");
        for (String line : lines) {
            if (line.startsWith("E:")) {
                //TODO parse error handling
                int separatorIndex = line.indexOf("=");
                // Skips "E: " (three characters), so "E: ID_FS_TYPE=ext4" gives key "ID_FS_TYPE"
                // and value "ext4".
                String property = line.substring(3, separatorIndex).trim();
                String value = line.substring(separatorIndex + 1).trim();
                // Properties are never removed here; a second parse without probe() keeps keys
                // from the earlier output.
                udevProperties.put(property, value);
            } else if (line.startsWith("N:")) {
                // The "N:" line holds the name below /dev, e.g. "sdb", kept under a key of our own
                // that udev does not set itself.
                String deviceName = line.substring(2).trim();
                udevProperties.put(DEVICE_IDENTIFIER_KEY, deviceName);
            }
        }

        // Output with only unknown line types leaves the map empty and counts as unparseable.
        if (udevProperties.isEmpty()) {
            throw new IOException("Empty or unparseable udevadm output.");
        }
    }

    /**
     * Runs and parses udevadm for properties.
     * Probe is not called automatically on any of the getter methods.
     * If it fails the error message is set by the caught exception.
     *
     * May take a few seconds to complete.
     * Can not be used in synchronous operations requiring specified timeouts.
     *
     * Clears all udev properties before populating them.
     */
    public void probe() {
        // Cleared first so that a failed probe leaves the device looking uninitialized in
        // toString().
        udevProperties.clear();

        try {
            // Run the udevadm command to get the udev information
            String udevadmOutput = Subprocess.runForOutput(
                    String.format(UDEV_COMMAND.get(), this.deviceName));
            // Must run before the other commands, which take the device path from DEVNAME parsed
            // here.
            parseUdevOutput(udevadmOutput);

            // Exit code 2 is accepted too, so a device where blkid finds nothing does not set an
            // error.
            blkidOutput = Subprocess.runForOutputWithCodes(
                    String.format(BLKID_COMMAND.get(), getDeviceName()), ImmutableList.of(0, 2));

            String diskSizeOut =
                    Subprocess.runForOutput(String.format(BLOCKDEV_COMMAND.get(), getDeviceName()));
            if (diskSizeOut.length() > 0) {
                try {
                    diskSize = Long.parseLong(diskSizeOut.trim());
                } catch (NumberFormatException nfEx) {
                    // whatever - we just ignore it, as we deal with the fact
                    // that diskSize is still 0
                }
            }

            // reset error State of device
            errorMessage = null;
        } catch (IOException | InterruptedException e) {
            // On failure the properties parsed so far stay, so the device may be only partly
            // filled.
            errorMessage = e.getMessage();
        }
    }

    /**
     * Returns the full path to the device for example <code>/dev/sdb</code>.
     */
    public String getDeviceName() {
        return udevProperties.get(DEVNAME_KEY);
    }

    /**
     * Returns the udev dev path for example
     * <code>/devices/pci0000:00/0000:00:1f.2/host2/target2:0:0/2:0:0:0/block/sdc</code>.
     */
    public String getDevicePath() {
        return udevProperties.get(DEVPATH_KEY);
    }

    /**
     * Returns the udev dev name for example <code>sdb</code>.
     */
    public String getDeviceIdentifier() {
        return udevProperties.get(DEVICE_IDENTIFIER_KEY);
    }

    /**
     * Returns the ID_FS_TYPE for example <code>ext4</code>.
     */
    public String getFsType() {
        return udevProperties.getOrDefault(FS_TYPE_KEY, "UNKNOWN_" + FS_TYPE_KEY);
    }

    /**
     * Returns the ID_FS_UUID for example <code>8537d89f-8ef4-4eac-ad4e-ada90e5966b0</code>.
     */
    public String getFsUuid() {
        return udevProperties.get(FS_UUID_KEY);
    }

    /**
     * Gets a device udev property, like ID_FS_TYPE, ID_SERIAL, ...
     * May return null for undefined properties.
     */
    public String getProperty(String property) {
        return udevProperties.get(property);
    }

    /**
     * Strips the partition suffix from the identifier, e.g. "sdb1" gives "sdb" and "nvme0n1p1"
     * gives "nvme0n1"; non-partitions are returned as they are, null included.
     */
    public String getRootDeviceName() {
        String deviceId = this.udevProperties.get(DEVICE_IDENTIFIER_KEY);
        if (!isPartition()) {
            return deviceId;
        }
        /* ID_PART_ENTRY_NUMBER may not be available in older versions. Also fall-back to PARTN
           value in case ID_PART_ENTRY_NUMBER is missing for some reason */
        String partitionNameSuffix = this.udevProperties.get(PART_ENTRY_NUMBER_KEY);
        if (partitionNameSuffix == null) {
            partitionNameSuffix = this.udevProperties.get(PARTN_KEY);
        }
        if (partitionNameSuffix == null) {
            // Last resort: takes up to three trailing digits as the suffix, e.g. "sdc12" gives
            // "12". An identifier of one or two characters makes substring throw once idx passes
            // its length.
            int idx = 1;
            while (idx < 4) {
                String candidate = deviceId.substring(deviceId.length() - idx);
                try {
                    Integer.valueOf(candidate);
                    partitionNameSuffix = candidate;
                    idx++;
                } catch (NumberFormatException exc) {
                    break;
                }
            }
        }
        // With assertions off a null suffix reaches lastIndexOf(null) below and throws
        // NullPointerException.
        assert partitionNameSuffix != null;
        if (deviceId.startsWith(NVME_PREFIX)) {
            // udev device here to illustrate naming
            // cat /sys/block/nvme0n1/nvme0n1p1/uevent
            //    PARTN=1
            //    PARTNAME=some_partition_name
            // reconstruct naming convention for nvme devices
            // e.g. nvme0n1p1
            partitionNameSuffix = "p" + partitionNameSuffix;
        }
        // lastIndexOf, so a digit earlier in the name is not cut, e.g. "nvme1n1p1" cuts at the
        // last "p1".
        return deviceId.substring(0, deviceId.lastIndexOf(partitionNameSuffix));
    }

    public boolean isPartition() {
        return this.udevProperties.getOrDefault(DEVTYPE_KEY, "").equals("partition");
    }

    public boolean hasPartitions() {
        return this.partitionFound;
    }

    public boolean isNvme() {
        // Goes by the root name, so NVMe partitions count as NVMe too.
        return this.getRootDeviceName() != null && this.getRootDeviceName().startsWith(NVME_PREFIX);
    }

    public boolean isRotational() {
        if (this.getRootDeviceName() == null || this.getRootDeviceName().startsWith(NVME_PREFIX)) {
            return false;
        }
        // A rotation rate of "0" from udev means non-rotational; any other value counts as
        // rotating.
        if (this.udevProperties.containsKey(ROTATION_RATE_KEY)) {
            return !this.udevProperties.get(ROTATION_RATE_KEY).equals("0");
        }
        // Needs DEVNAME; if it is missing, Paths.get(null) throws NullPointerException.
        switch (HardwareDevice.readHardwareType(Paths.get(getDeviceName()).getFileName().toString())) {
        case SOLID_STATE_DISK:
        case SOLID_STATE_DISK_NVME:
            return false;
        case ROTATING_DISK:
        case UNKNOWN:
        case SHINGLED_DISK:
        // Unknown hardware types count as rotating, so the HDD path is the default.
        default:
            return true;
        }
    }

    public boolean isNonRotational() {
        return this.getRootDeviceName() != null && !this.isRotational();
    }

    public boolean isPmem() {
        // Throws NullPointerException when DEVNAME is missing, e.g. before probe().
        return this.getDeviceName().contains("pmem");
    }

    public boolean isSolidState() {
        // NVMe is excluded, so for NVMe devices isNonRotational() and isSolidState() differ.
        return this.getRootDeviceName() != null
                && !this.isNvme() && !this.isRotational();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (udevProperties.isEmpty()) {
            sb.append("Uninitialized device: " + deviceName);
            if (errorMessage != null) {
                sb.append(" with error: " + errorMessage);
            }
        } else {
            // DEVICE_IDENTIFIER is the basename from /dev/
            sb.append(udevProperties.get(DEVICE_IDENTIFIER_KEY));
            sb.append(" " + getDeviceTypeName());
            if (isUnformattedEmpty()) {
                sb.append(" Unformatted empty device");
            }
            sb.append(" model: " + this.getModel());
            sb.append(" serial: " + this.getDeviceSerialNumber());
        }
        return sb.toString();
    }

    public String describe() {
        StringBuffer sb = new StringBuffer();
        sb.append("Device name: " + deviceName + "\n");
        sb.append("Root device name: " + this.getRootDeviceName() + "\n");
        sb.append("IsHDD: " + this.isRotational() + "\n");
        sb.append("IsSSD: " + this.isSolidState() + "\n");
        sb.append("IsNVMe: " + this.isNvme() + "\n");
        sb.append("IsPMEM: " + (this.getDeviceName() != null && this.isPmem()) + "\n");
        sb.append("IsPartition: " + this.isPartition() + "\n");
        sb.append("Fsuuid: " + this.getFsUuid() + "\n");
        sb.append("Disk Size: " + this.diskSize + "\n");
        sb.append("blkid: " + this.blkidOutput + "\n");
        sb.append("---- udev infos ----\n");
        for (Map.Entry<String, String> entry: this.udevProperties.entrySet()) {
            sb.append(entry.getKey() + ": " + entry.getValue() + "\n");
        }
        if (errorMessage != null) {
            sb.append("Error: " + errorMessage);
        }
        return sb.toString();
    }

    /**
     * Disk size reported from blockdev. Returns 0 if unset.
     */
    long getDiskSize() {
        return this.diskSize;
    }

    /**
     * Returns if the device holds a supported file system with the given
     * label and a file system UUID.
     */
    boolean isMountableFs(final String deviceLabel) {
        // All four checks must pass: usage "filesystem", type xfs or ext4, the exact label asked
        // for, and some UUID.
        String usage = udevProperties.get(FS_USAGE_KEY);
        if (usage == null || !usage.contentEquals(FILESYSTEM_USAGE)) {
            return false; // not a filesystem
        }

        String fsType = udevProperties.get(FS_TYPE_KEY);
        if (fsType == null || !SUPPORTED_FS_TYPES.contains(fsType)) {
            return false;
        }

        String label = udevProperties.get(FS_LABEL_KEY);
        if (label == null || !deviceLabel.contentEquals(label)) {
            return false;
        }

        String uuid = udevProperties.get(FS_UUID_KEY);
        if (uuid == null) {
            return false;
        }

        return true;
    }

    public boolean hasFsLabel(final String label) {
        String udevFsLabel = udevProperties.get(FS_LABEL_KEY);
        if (udevFsLabel == null || !label.contentEquals(udevFsLabel)) {
            return false;
        }
        return true;
    }

    /**
     * Returns if the device is unformatted but empty.
     * We assume that partitions usually contain something except
     * filesystem partitions and dos partition tables.
     */
    public boolean isUnformattedEmpty() {
        if (this.getRootDeviceName() == null) {
            return false;
        }
        if (this.isPartition()) {
            return false;
        }
        if (partitionFound) {
            return false;
        }
        if (udevProperties.containsKey(FS_TYPE_KEY)
                || udevProperties.containsKey(FS_UUID_KEY)) {
            return false;
        }

        // Compared in lower case, so "DOS" and "dos" are both ignored.
        if (udevProperties.containsKey(PART_TABLE_TYPE_KEY)
        // Ignore DOS partition tables
                && !udevProperties.get(PART_TABLE_TYPE_KEY).toLowerCase().equals(DOS_PART_TABLE)) {
            return false;
        }

        // blkid may report a signature that udev does not.
        if (blkidOutput != null && !blkidOutput.trim().isEmpty()) {
            // maybe an unsupported fs type
            return false;
        }

        return true;
    }

    public String getDeviceTypeName() {
        // Order matters: NVMe is checked first because isRotational() is false for NVMe but
        // isSolidState() would be false as well.
        if (this.isNvme()) {
            return NVME_PREFIX;
        }
        if (this.isRotational()) {
            return HDD_LABEL;
        }
        if (this.isSolidState()) {
            return SSD_LABEL;
        }
        return UNKNOWN_LABEL;
    }

    public String getModel() {
        String model = udevProperties.get(MODEL_KEY);
        if (model != null) {
            return model;
        }
        return UNKNOWN_LABEL;
    }

    /**
     * Falls back from serial to WWN to "UNKNOWN".
     */
    public String getDeviceSerialNumber() {
        String serial = udevProperties.get(SERIAL_KEY);
        if (serial != null) {
            return serial;
        }
        String wwn = udevProperties.get(WWN_KEY);
        if (wwn != null) {
            return wwn;
        }
        return UNKNOWN_LABEL;
    }

    public String getError() {
        return errorMessage;
    }

    public boolean hasError() {
        return (errorMessage != null);
    }

    /**
     * Sets whether one of the given device identifiers is a partition of this
     * device, i.e. starts with this device identifier followed by a digit
     * (or by 'p' for NVMe devices).
     */
    public void detectPartitions(final Set<String> devices) {
        // Reset first so a repeated call with a new device set does not keep an old result.
        this.partitionFound = false;
        String token = this.getDeviceIdentifier();
        if (token == null) {
            return;
        }

        for (String deviceIdentifier : devices) {
            // The device itself is in the set and must not count as its own partition.
            if (deviceIdentifier.equals(token)) {
                continue;
            }
            if (!deviceIdentifier.startsWith(token)) {
                continue;
            }

            int index = token.length();
            // Safe from index errors: a longer identifier that starts with token has a character
            // at token.length(). For "sda", "sdaa" does not count but "sda1" does.
            if (this.isNvme() && deviceIdentifier.charAt(index) == 'p') {
                this.partitionFound = true;
                break;
            }
            if (Character.isDigit(deviceIdentifier.charAt(index))) {
                this.partitionFound = true;
                break;
            }
        }
    }
}
