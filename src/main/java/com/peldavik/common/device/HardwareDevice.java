/*
 * Models one storage device that is mounted at a directory and may have a backing block-device
 * path, and gathers what is known about it from three sources. These are two key=value files in
 * that directory (a setup file and an ID file), Linux sysfs and mount-table files under ROOT_PATH,
 * and the udevadm and lsblk commands run through Subprocess. After construction, load() must run
 * once: it parses the setup file, picks up any stored device id and cluster UUID, and then fills
 * in wwn, bus id and the filesystem UUID. Later calls such as getHardwareType() and isValid() read
 * the files again. The synchronized methods share the id, model and UUID fields under the object's
 * lock.
 */
package com.peldavik.common.device;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.util.Subprocess;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HardwareDevice {

    public static final String SETUP_FILE_NAME = "PELDAVIK_DEV_SETUP";
    public static final String ID_FILE_NAME = "PELDAVIK_DEV_ID";

    /**
     * Comma-separated list of model prefixes, overridable through the configuration key. A model
     * counts as shingled when it starts with any of these entries.
     */
    protected static final StringConstant SMR_MODELS_CONFIG = new StringConstant("registry.smr_models", "ST8000AS0002,ST6000AS0002,ST5000AS0011,ST8000AS0012,ST6000AS0012,ST5000AS0001,HMH7210A0ALE600,HMH7210A0ALE601,HMH7210A0ALE604,HMH7210A0ALN600,HMH7210A0ALN601,HMH7210A0ALN604,HMH7210A0AL4600,HMH7210A0AL4601,HMH7210A0AL4604");
    /**
     * Built once at class load from the configured value, split on commas with any surrounding
     * whitespace removed. A later change to the constant does not affect this list.
     */
    protected final static List<String> smrModels = Lists.newArrayList(SMR_MODELS_CONFIG.get().split("\\s*,\\s*"));

    /**
     * Prefix for every /dev and /sys path in this class. It is a non-final static, so code in the
     * same package can point all lookups at another tree.
     */
    static String ROOT_PATH ="/";
    /**
     * The block device name is appended to the end, so the value must end in "/dev/". For example,
     * "sda" gives "sudo -n udevadm info -q symlink -n /dev/sda".
     */
    private static final StringConstant PCI_BUS_ID_COMMAND = new StringConstant(
            "hardwareDevice.pciBusIdCommand", "sudo -n udevadm info -q symlink -n /dev/");

    /**
     * Lists the device and its parents, one name per line, so that a dm-N mapper device can be
     * traced back to an sd disk.
     */
    private static final StringConstant LSBLK_INVERSE_COMMAND = new StringConstant(
            "hardwareDevice.lsblkInverseCommand", "sudo -n lsblk -rs --output NAME /dev/");
    /**
     * DOTALL lets the greedy leading ".*" span lines, so the last "sd..." name in the output wins.
     * For output "NAME\ndm-0\nsda2\nsda\n", group 1 is "sda".
     */
    private static final Pattern SD_NAME_PATTERN = Pattern.compile(".*(sd[a-z1-9]+).*",
            Pattern.DOTALL);
    /**
     * Group 2 is the 16 hex digits after "wwn-0x". The optional leading and trailing groups let
     * the link sit anywhere in the space-separated udevadm output.
     */
    private static final Pattern WWN_PATTERN = Pattern.compile(
            "(.*\\s)?disk/by-id/wwn-0x([0-9a-f]{16})(\\s.*)?");
    /**
     * Group 2 is the PCI address. For "disk/by-path/pci-0000:00:1f.2-ata-1", group 2 is
     * "0000:00:1f.2". At least one "-..." suffix must follow the address.
     */
    private static final Pattern PCI_PATH_PATTERN = Pattern.compile(
            "(.*\\s)?disk/by-path/pci-([0-9a-f]{4}:[0-9a-f]{2}:[01][0-9a-f]\\.\\d)(-.+)+(\\s.*)?");
    /**
     * The sysfs scheduler file marks the active entry in brackets. For "noop deadline [cfq]",
     * group 1 is "cfq".
     */
    private static final Pattern SCHEDULER_PATTERN = Pattern.compile(".*\\[([\\w-]+)\\].*");
    private static final String NVME_PREFIX = "nvme";
    private static final String EMPTY_VALUE = "";
    private static final String EMPTY_DEFAULT = "";

    private final File directory;
    private final String devicePath;
    private final SetupFile setupFile;

    private String deviceModel;
    private String deviceSerialNumber;
    /**
     * Empty until the setup file or a block-device probe supplies a value. The filesystem UUID
     * from the setup file takes precedence.
     */
    String fsUuid;
    /**
     * Null means no ID file has been read or written yet. Once it is set, loadDeviceId() does not
     * read it again, and writeDeviceId() refuses to overwrite it.
     */
    Long deviceId;
    /**
     * Read together with the device id from the ID file. It is empty when that file or its
     * device.cluster key is absent.
     */
    String clusterUuid;

    /**
     * Filled from the repeated device.type keys of the setup file. An EnumSet keeps each type only
     * once, even when the file is read more than once.
     */
    private final EnumSet<DIRTYPES.ServiceOrDeviceType> deviceTypes;
    private boolean bootstrap;
    private String wwn;
    private String busId;
    /**
     * Optional override from device.hardware_type. It stays null when the key is absent or its
     * value is not a known enum constant.
     */
    private DIRREGISTRY.DeviceHardwareType hardwareType;
    private List<String> tags;

    @SneakyThrows
    public HardwareDevice(File path, String devicePath) {
        this.directory = path;
        this.devicePath = devicePath;

        if (!directory.isDirectory()) {
            throw new IOException("Device path must point to a directory.");
        }

        this.deviceTypes = EnumSet.noneOf(DIRTYPES.ServiceOrDeviceType.class);
        this.bootstrap = false;

        clusterUuid = EMPTY_DEFAULT;
        fsUuid = EMPTY_DEFAULT;

        setupFile = new SetupFile(new File(path, SETUP_FILE_NAME));
    }

    /**
     * This call will perform I/O work and should be done from a thread that is
     * allowed to do so.
     */
    @SneakyThrows
    public synchronized void load() {
        // With assertions enabled, this catches a second call, because readSetupFile() has already
        // set the model the first time.
        assert this.deviceModel == null : this;

        // Throws when the setup file is missing or lacks device.model or device.serial. The id and
        // udev steps then never run.
        readSetupFile();

        assert this.deviceId == null : this;

        loadDeviceId();

        // udev output is fetched once and parsed twice. When the output is empty, for example when
        // there is no device path or a command failed, wwn and busId stay null and their getters
        // return "".
        Subprocess subprocess = new Subprocess(null);
        String udevString = getUdevInfo(subprocess);
        if (!Strings.isNullOrEmpty(udevString)) {
            this.wwn = parseWwn(udevString);
            this.busId = parseBusId(udevString);
        } else {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%d) cannot read wwn and bus-id for device: %s", deviceId, getBlockDeviceName());
        }
        if (devicePath != null) {
            BlockDevice blockDevice = new BlockDevice(devicePath);
            blockDevice.probe();

            // A filesystem UUID from the setup file is kept. The probed value only fills an empty
            // one.
            if (fsUuid.isEmpty() && blockDevice.getFsUuid() != null) {
                fsUuid = blockDevice.getFsUuid();
            }
        }
    }

    public void checkWritable() throws IOException {
        if (!directory.canWrite()) {
            throw new IOException("Path " + directory + " is not writeable");
        }
    }

    /**
     * Find an existing setup file
     *
     * @param path
     *            is a directory with {@link HardwareDevice.SETUP_FILE_NAME}
     */
    public static File findSetupFile(File path) {
        // Returns null rather than a File when the setup file is absent, so callers can branch on
        // its presence.
        File idFile = new File(path.toString(), SETUP_FILE_NAME);
        return idFile.exists()? idFile : null;
    }

    /**
     * Determine if the device has a setup file
     *
     * @return true if the setup has been found or false
     */
    public boolean hasSetupFile() {
        File setupFile = new File(directory, SETUP_FILE_NAME);
        return setupFile.exists();
    }

    public static DIRREGISTRY.DeviceHardwareType readHardwareType(String devname) {
        // Under the default ROOT_PATH this reads /sys/block/<devname>/queue/rotational. The kernel
        // writes "0" for non-rotating and "1" for rotating media, and the content is trimmed
        // before comparing.
        Path confFile = Paths.get(ROOT_PATH, "sys/block/", devname, "queue/rotational");

        try {
            String contents = new String(Files.readAllBytes(confFile)).trim();
            if (contents.equals("0")) {
                return DIRREGISTRY.DeviceHardwareType.SOLID_STATE_DISK;
            }
            if (contents.equals("1")) {
                return DIRREGISTRY.DeviceHardwareType.ROTATING_DISK;
            }

            Logging.logMessage(Logging.LEVEL_INFO, HardwareDevice.class,
                    "Read unexpected value \"%s\" from %s for device %s",
                    contents, confFile, devname);
            return DIRREGISTRY.DeviceHardwareType.UNKNOWN;
        } catch (IOException ex) {
            Logging.logMessage(Logging.LEVEL_INFO, HardwareDevice.class,
                    "Failed to determine rotational device property of %s. (%s)." +
                            " Continuing with unknown device hardware type.", devname, ex);
            return DIRREGISTRY.DeviceHardwareType.UNKNOWN;
        }
    }

    public DIRREGISTRY.DeviceHardwareType getHardwareType() {
        try {
            // Re-parses the setup file on every call so that a device.hardware_type override added
            // later is picked up. A missing or broken file just skips the override.
            readSetupFile();
        } catch (IOException e) {
            // Ignoring failures to read the PELDAVIK_DEV_SETUP file at this point.
        }
        if (hardwareType != null) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Overriding hardware device type of %s with %s from PELDAVIK_DEV_SETUP",
                    directory, hardwareType);

            return hardwareType;
        }

        // Checks run in order: the setup-file override, then no device path (ROTATING_DISK), then
        // an NVMe path prefix, then sysfs, and finally the SMR model check, which can only turn
        // ROTATING_DISK into SHINGLED_DISK.
        String devname = getBlockDeviceName();
        if (devname == null) {
            return DIRREGISTRY.DeviceHardwareType.ROTATING_DISK;
        }
        if (devicePath.startsWith(ROOT_PATH + "dev/" + NVME_PREFIX)) {
            // NVMe devices are always reported as SSDs.
            return DIRREGISTRY.DeviceHardwareType.SOLID_STATE_DISK_NVME;
        }

        DIRREGISTRY.DeviceHardwareType type = readHardwareType(devname);
        // SMR detection needs the model from the setup file. Before load() or readSetupFile()
        // succeeds, the model is null and rotating disks stay ROTATING_DISK.
        if (type == DIRREGISTRY.DeviceHardwareType.ROTATING_DISK &&
                !Strings.isNullOrEmpty(deviceModel) && matchesSmrModel(deviceModel)) {
            return DIRREGISTRY.DeviceHardwareType.SHINGLED_DISK;
        }

        return type;
    }

    public String getIoScheduler() {
        String deviceName = getBlockDeviceName();
        if (deviceName == null) {
            return EMPTY_DEFAULT;
        }

        try {
            // Uses the whole-disk name from getBlockDeviceName(), so for "/dev/sda1" this reads
            // /sys/block/sda/queue/scheduler.
            File schedulerFile = new File(ROOT_PATH + "sys/block/" + deviceName + "/queue/scheduler");
            List<String> lines = java.nio.file.Files.readAllLines(schedulerFile.toPath());
            if (lines.isEmpty()) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Cannot read rotational flag '%s': Empty.",
                        "/sys/block/" + deviceName + "/queue/scheduler");
                return EMPTY_DEFAULT;
            }

            String scheduler = lines.get(0);
            // A device without a scheduler shows a bare "none" with no brackets, which
            // SCHEDULER_PATTERN would not match, so it is returned directly.
            if(scheduler.equals("none")) {
                return "none";
            }
            Matcher schedulerMatcher = SCHEDULER_PATTERN.matcher(scheduler);
            if(schedulerMatcher.matches()) {
                return schedulerMatcher.group(1);
            } else {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Cannot parse scheduler flag for device '%s' mounted at '%s': %s",
                        directory, deviceName, scheduler);
            }
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Cannot parse scheduler flag for device '%s' mounted at '%s': %s",
                    directory, deviceName, e);
        }
        // Reached after a parse failure or read error. Callers then get "" and cannot tell it
        // apart from having no device path.
        return EMPTY_DEFAULT;
    }

    public String getMountOptions(String mountListFile) {
        if (devicePath != null) {
            try {
                // Expects fstab or /proc/mounts layout: device, mount point, type, options. The
                // first line that begins with the device path is used, and field 3 holds the
                // options.
                for (String line : java.nio.file.Files.readAllLines(new File(mountListFile).toPath(), Charsets.UTF_8)) {
                    if(line.startsWith(devicePath)) {
                        String[] lineSplit = line.split("\\s+");
                        return lineSplit[3];
                    }
                }
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Cannot parse mount options for device '%s' mounted at '%s': %s",
                        directory, devicePath, e);
            }
        }

        return EMPTY_DEFAULT;
    }

    public  String getFilesystemType(String mountListFile) {
        if (devicePath != null) {
            try {
                for (String line : java.nio.file.Files.readAllLines(new File(mountListFile).toPath(), Charsets.UTF_8)) {
                    if (line.startsWith(devicePath)) {
                        String[] lineSplit = line.split("\\s+");
                        // Same line selection as getMountOptions(), but field 2 is the filesystem
                        // type.
                        return lineSplit[2];
                    }
                }
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Cannot parse filesystem type for device '%s' mounted at '%s': %s",
                        directory, devicePath, e);
            }
        }

        return EMPTY_DEFAULT;
    }

    /**
     *
     * @return null if there is no devicePath
     */
    public String getBlockDeviceName() {
        if (devicePath == null) {
            return null;
        }

        // Mapper paths are symlinks such as "/dev/mapper/vg-lv" pointing to "../dm-3". The "../"
        // prefix is removed, which gives "dm-3". Any other link form is logged and yields null.
        if (devicePath.startsWith(ROOT_PATH + "dev/mapper/")) {
            try {
                String dmDevice = java.nio.file.Files
                        .readSymbolicLink(new File(devicePath).toPath()).toString();
                if (!dmDevice.startsWith("../")) {
                    throw new IOException(
                            "Cannot parse symlink for mapper device: " + dmDevice);
                }
                return dmDevice.substring("../".length());
            } catch (IOException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Cannot find dm-X device for devmapper device '%s': %s",
                        devicePath, e);
            }
            return null;
        }

        // vgc and loop devices are used by their full name, no partition number is stripped
        if(devicePath.startsWith(ROOT_PATH + "dev/vgc") || devicePath.startsWith(ROOT_PATH + "dev/loop")) {
            // Returned unchanged apart from the /dev/ prefix, so "/dev/loop0" gives "loop0".
            return devicePath.substring((ROOT_PATH + "dev/").length());
        }
        //NVme devices appended with p<partition-number> like /dev/nvme6n1p2.
        if(devicePath.startsWith(ROOT_PATH + "dev/" + NVME_PREFIX)) {
            // Removes every "p" followed by digits, so "/dev/nvme6n1p2" becomes "/dev/nvme6n1" and
            // the result is "nvme6n1".
            String path = devicePath.replaceAll("p\\d+", "");
            return path.substring((ROOT_PATH + "dev/").length());
        }

        // Strips trailing digits before the prefix, so "/dev/sda1" gives "sda" and "/dev/sdb"
        // stays "sdb".
        return devicePath.replaceAll("\\d+$", "")
                .substring((ROOT_PATH + "dev/").length());
    }

    /**
     * A device is only valid when a) this object knows no device id yet or b) the
     * PELDAVIK_DEV_ID file contains the same device id as this object's.
     *
     * @return true if this device has no id yet or the device id contained in file
     * {@link HardwareDevice.ID_FILE_NAME} is equal to this device's.
     */
    synchronized boolean isValid() {
        // Loads the id first if it is unknown. A device with no ID file therefore stays valid, and
        // a device whose file has since vanished or changed becomes invalid.
        loadDeviceId();

        if (deviceId == null) {
            return true;
        } else {
            Long deviceIdInFile = readDeviceIdFile();
            if (deviceIdInFile == null) {
                // file missing
                return false;
            }
            return deviceId.equals(deviceIdInFile);
        }
    }

    /**
     * @return true if the device has been already registered
     */
    public synchronized boolean hasDeviceId() {
        return deviceId != null;
    }

    /**
     * @return the deviceId
     */
    public synchronized long getDeviceId() {
        // Callers must check hasDeviceId() first. Before an id is loaded or written, this throws
        // instead of returning a sentinel value.
        if(deviceId == null) {
            throw new IllegalStateException("This device ("+directory+") does not have a device id yet.");
        }
        return deviceId.longValue();
    }

    public synchronized String getClusterUuid() {
        return clusterUuid;
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * @return the capacity of the device in bytes
     */
    public long getDeviceCapacity() {
        // Total size of the filesystem that holds the directory, not the raw block device.
        return directory.getTotalSpace();
    }

    /**
     * @return the deviceModel
     */
    public synchronized String getDeviceModel() {
        return deviceModel;
    }

    /**
     * @return the fs_uuid filesystem's UUID
     */
    public synchronized String getFsUuid() {
        return fsUuid;
    }

    /**
     * @return the deviceSerialNumber
     */
    public synchronized String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    /**
     * @return the deviceTypes
     */
    public Collection<DIRTYPES.ServiceOrDeviceType> getDeviceTypes() {
        // Returns the live set itself without taking the lock, so callers see any later additions
        // from readSetupFile().
        return deviceTypes;
    }

    /**
     * @return the bootstrap
     */
    public synchronized boolean isBootstrap() {
        return bootstrap;
    }

    public synchronized boolean needsDeviceId() {
        // True only for a bootstrap device that has no id in memory. loadDeviceId() or load() must
        // have run, or an id that exists on disk is missed.
        return bootstrap && !hasDeviceId();
    }

    /**
     * Writes PELDAVIK_DEV_ID via a temporary file that is written synchronously
     * and then renamed.
     *
     * @param deviceId
     *            is larger than 0
     */
    public synchronized void writeDeviceId(long deviceId, String clusterUuid) throws IOException {
        // An id is written only once per object. A second call, or a call after an id was loaded
        // from disk, fails with IllegalStateException.
        Preconditions.checkState(this.deviceId == null);
        Preconditions.checkArgument(deviceId > 0);

        List<String> lines = Lists.newArrayList();
        lines.add("# Device Id assigned on " + new Date());
        lines.add("device.id=" + deviceId);

        // The cluster UUID must not be null. An empty one leaves the device.cluster line out, so
        // readClusterUuid() returns "" later.
        if(! clusterUuid.isEmpty()) {
            lines.add("device.cluster=" + clusterUuid);
        }

        // The random hex suffix gives each attempt its own temporary name, which CREATE_NEW
        // requires because it refuses to reuse an existing file.
        File tmpPath = new File(directory, ID_FILE_NAME + "-"
                + Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE))+".tmp");
        File idFile = new File(directory, ID_FILE_NAME);

        try {
            java.nio.file.Files.write(tmpPath.toPath(), lines, Charsets.UTF_8, StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.SYNC);
            // The data is first written in full with SYNC to a unique temporary name and only then
            // renamed. This way readers of PELDAVIK_DEV_ID see either no file or a complete one.
            // The result of renameTo is not checked.
            tmpPath.renameTo(idFile);
        } catch (FileAlreadyExistsException ex) {
            // the temporary file already exists; ignored
        }
        // Only set after the write step, so an IOException other than FileAlreadyExistsException
        // leaves the object without an id.
        this.deviceId = deviceId;
    }

    /**
     * @return true if the setup file reports a pending setup and no device id
     * file exists yet.
     */
    public synchronized boolean needsSetup() throws IOException {
        // Both conditions must hold: the setup file reports a pending setup, and no ID file exists
        // on disk. The in-memory id is not consulted.
        if (!setupFile.needsSetup()) {
            return false;
        }
        Long deviceId = readDeviceIdFile();
        if (deviceId != null) {
            return false;
        }
        return true;
    }

    /**
     * Mark setup file entry as handled. This has no affect on whether or not
     * the device has a device id.
     */
    public synchronized void resetSetup() {
        setupFile.markHandled();
    }

    private void readSetupFile() throws IOException {
        // Missing files propagate as IOException through parseProperties. The only required keys
        // are device.model and device.serial, and for each key only its first value is used.
        Multimap<String, String> properties = parseProperties(new File(directory, SETUP_FILE_NAME));
        if (!properties.containsKey("device.model"))
            throw new IOException("device.model is a required parameter.");
        if (!properties.containsKey("device.serial"))
            throw new IOException("device.serial is a required parameter.");

        deviceModel = properties.get("device.model").iterator().next();
        deviceSerialNumber = properties.get("device.serial").iterator().next();

        if (properties.containsKey("device.fs_uuid")) {
            fsUuid = properties.get("device.fs_uuid").iterator().next();
        }
        if(properties.containsKey("device.tags")){
            String tags = properties.get("device.tags").iterator().next();
            this.tags = new ArrayList<>();
            // Tags are split on commas and empty pieces are dropped, so "a,,b," gives [a, b]. Each
            // read replaces the earlier list.
            for(String tag: tags.split(",")){
                if(!tag.isEmpty()) {
                    this.tags.add(tag);
                }
            }
        }

        // Matching ignores case, so "data_device" is accepted. Any other value aborts the whole
        // read with an IOException after the earlier fields have already been set.
        for (String type : properties.get("device.type")) {
            switch (type.toUpperCase()) {
            case "DATA_DEVICE":
                deviceTypes.add(DIRTYPES.ServiceOrDeviceType.DATA_DEVICE);
                break;
            case "DIR_DEVICE":
                deviceTypes.add(DIRTYPES.ServiceOrDeviceType.DIR_DEVICE);
                break;
            case "METADATA_DEVICE":
                deviceTypes.add(DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE);
                break;
            default:
                throw new IOException("Invalid device.typ " + type);
            }
        }
        if (properties.containsKey("device.bootstrap")) {
            String bootstrapSetting = properties.get("device.bootstrap")
                    .iterator().next();
            // Only "true", in any case, enables bootstrap. Other values leave the flag unchanged
            // rather than clearing it.
            if (bootstrapSetting.equalsIgnoreCase("true")) {
                bootstrap = true;
            }
        }
        if (properties.containsKey("device.hardware_type")) {
            try {
                // valueOf is case-sensitive, so the value must match the enum constant name
                // exactly. An unknown value is logged and leaves hardwareType as it was.
                hardwareType = DIRREGISTRY.DeviceHardwareType.valueOf(properties.get("device.hardware_type").iterator().next());
            } catch (IllegalArgumentException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "Unknown hardware type '%s' in 'device.hardware_type' "
                                + "of %s. Expected one of %s",
                        properties.get("device.hardware_type").iterator().next(),
                        directory+"/" + SETUP_FILE_NAME,
                        Arrays.toString(DIRREGISTRY.DeviceHardwareType.values()));
            }
        }
    }

    synchronized void loadDeviceId() {
        // Reads from disk only while no id is known. After that, the id and cluster UUID are fixed
        // for the life of the object.
        if (deviceId == null) {
            deviceId = readDeviceIdFile();
            clusterUuid = readClusterUuid();
        }
    }

    @SneakyThrows
    private Long readDeviceIdFile() {
        File file = new File(directory, ID_FILE_NAME);
        if (!file.exists()) {
            return null;
        }
        Multimap<String, String> properties = parseProperties(file);
        if (!properties.containsKey("device.id"))
            throw new IOException("device.id is a required parameter.");
        // A non-numeric value throws NumberFormatException. A file without device.id throws
        // IOException.
        return Long.parseLong(properties.get("device.id").iterator().next());
    }

    private String readClusterUuid() {
        File file = new File(directory, ID_FILE_NAME);
        if (!file.exists()) {
            return EMPTY_VALUE;
        }
        Multimap<String, String> properties = parseProperties(file);
        if (!properties.containsKey("device.cluster")) {
            return EMPTY_VALUE;
        }
        // The first device.cluster entry is used
        return properties.get("device.cluster").iterator().next();
    }

    @SneakyThrows
    private static Multimap<String, String> parseProperties(
            File file) {
        // A line is skipped when it starts with "#" or ";" in its first column, or is blank. Other
        // lines must split into exactly a non-empty key and a value around "=" with optional
        // spaces.
        List<String> lines = java.nio.file.Files.readAllLines(file.toPath(), Charsets.UTF_8);
        Multimap<String, String> properties = ArrayListMultimap.create();
        for (String line : lines) {
            if(line.startsWith("#") || line.startsWith(";") || line.trim().isEmpty()) {
                continue;
            }
            // For example, "device.id = 42" gives ["device.id", "42"]. "key=" gives one part,
            // because trailing empty strings are dropped, and "a=b=c" gives three parts. Both of
            // these throw.
            String[] parts = line.split("\\s*=\\s*");
            if(parts.length != 2 || parts[0].isEmpty()) {
                throw new IOException("Invalid line in file '" + file + "': " + line);
            }
            // A multimap keeps repeated keys in file order. This is what lets device.type appear
            // several times, and it is why other keys take their first value.
            properties.put(parts[0], parts[1]);
        }
        return properties;
    }

    /**
     * A device's model is initialized from the setup file.
     */
    protected void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof HardwareDevice) {
            HardwareDevice o = (HardwareDevice) obj;

            // Identity is the mount directory alone. Two objects for the same directory are equal
            // even if their ids or device paths differ.
            return directory.equals(o.directory);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return directory.hashCode();
    }

    @Override
    public synchronized String toString() {
        return "HardwareDevice\ndeviceId=" + deviceId + ",\ndeviceModel=" + deviceModel
                + ",\ndeviceSerialNumber=" + deviceSerialNumber
                + ",\ndeviceFsUuid=" + fsUuid
                + ",\npath="
                + directory + ",\ndeviceTypes=" + deviceTypes;
    }

    @SneakyThrows
    public static void writeSetupFile(File path, String deviceModel,
                                      String fsUuid,
                                      DIRTYPES.ServiceOrDeviceType type,
            boolean bootstrapDevice) {

        java.nio.file.Files.write(new File(path, SETUP_FILE_NAME).toPath(), Lists.newArrayList("device.model=TEST",
                "device.serial=" + deviceModel, "device.fs_uuid=" + deviceModel,
                "device.type=" + type, "device.bootstrap=" + bootstrapDevice),
                Charsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }

    public String getDevicePath() {
        return devicePath;
    }

    private boolean matchesSmrModel(String model) {
        for (String modelPrefix: smrModels) {
            // Prefix match, so any model string that starts with a listed entry counts, whatever
            // suffix follows.
            if (model.startsWith(modelPrefix)) {
                return true;
            }
        }
        return false;
    }

    static String findBlockDeviceNameByLsblk(String deviceName, Subprocess subprocess)
            throws InterruptedException {
        // The device name is appended to the configured command, for example "dm-0" gives "sudo -n
        // lsblk -rs --output NAME /dev/dm-0".
        subprocess.startAndWait(LSBLK_INVERSE_COMMAND.get() + deviceName);

        // A non-zero exit or output without an sd name gives "". getUdevInfo() treats that as "no
        // udev data".
        if (subprocess.getExitValue() != 0) {
            Logging.logMessage(Logging.LEVEL_WARN, HardwareDevice.class,
                    "error running lsblk command %s exit code:%d, %s",
                    deviceName, subprocess.getExitValue(),
                    subprocess.getOutput());
            return EMPTY_DEFAULT;
        }

        String output = subprocess.getOutput();
        Matcher matcher = SD_NAME_PATTERN.matcher(output);
        if (matcher.matches()) {
            return matcher.group(1);
        } else {
            Logging.logMessage(Logging.LEVEL_WARN, HardwareDevice.class, "could not find block device name for %s",
                    deviceName);
            return EMPTY_DEFAULT;
        }
    }

    String getUdevInfo(Subprocess subprocess) {
        String command = PCI_BUS_ID_COMMAND.get();
        String deviceName = getBlockDeviceName();

        // No device path, or a mapper link that could not be resolved, means no udev lookup is
        // done.
        if(Strings.isNullOrEmpty(deviceName)) {
            return EMPTY_DEFAULT;
        }

        try {
            // Mapper devices are first resolved to their sd disk through lsblk, so the udev
            // symlinks come from that disk rather than from the dm node.
            if (deviceName.startsWith("dm")) {
               String sdName = findBlockDeviceNameByLsblk(deviceName, subprocess);
               if(Strings.isNullOrEmpty(sdName)) {
                   return EMPTY_DEFAULT;
               }
               command += sdName;
            } else {
               command += deviceName;
            }

            subprocess.startAndWait(command);

            if (subprocess.getExitValue() != 0) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "error running udevadm command: %s , exit code:%d, %s",
                        command, subprocess.getExitValue(), subprocess.getOutput());
                return EMPTY_DEFAULT;
            } else {
                // Trimmed so that a trailing newline does not stop the anchored patterns in
                // parseWwn() and parseBusId() from matching.
                return subprocess.getOutput().trim();
            }
        } catch (InterruptedException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "could not find symlinks for %s %s",
                    deviceName, e);
        }
        return EMPTY_DEFAULT;
    }

    String parseWwn(String symLinks) {
        String deviceName = getBlockDeviceName();
        if (!Strings.isNullOrEmpty(deviceName)) {
            // NVMe devices return "" without trying the pattern, so no warning is logged for them.
            if (deviceName.startsWith(NVME_PREFIX)) {
                return EMPTY_DEFAULT;
            }
        }
        Matcher matcher = WWN_PATTERN.matcher(symLinks);
        if (matcher.matches()) {
            return matcher.group(2);
        } else {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%d) could not parse wwn from sym links: %s", deviceId, symLinks);
            return EMPTY_DEFAULT;
        }
    }

    /**
     * if no busId found it returns an empty string
     *
     * @return busId
     */
    String parseBusId(String symLinks) {
        // The whole string must match. The bus id is taken from the disk/by-path/pci-... link, for
        // example "0000:00:1f.2".
        Matcher matcher = PCI_PATH_PATTERN.matcher(symLinks);
        if (matcher.matches()) {
            return matcher.group(2);
        } else {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%d) could not parse bus id from sym links: %s", deviceId, symLinks);
            return EMPTY_DEFAULT;
        }
    }

    public String getBusId() {
        // Maps both null (before load() or after a failed udev lookup) and "" to "".
        if (Strings.isNullOrEmpty(busId)) {
            return EMPTY_DEFAULT;
        }
        return busId;
    }

    /**
     * if no wwn found it returns an empty string
     *
     * @return wwn
     */
    public String getWwn() {
        if (Strings.isNullOrEmpty(wwn)) {
            return EMPTY_DEFAULT;
        }
        return wwn;
    }

    public Iterable<String> getTags() {
        // An empty list when the setup file had no device.tags key. Otherwise this is the live
        // list built by readSetupFile().
        return tags == null ? Collections.emptyList() : tags;
    }
}
