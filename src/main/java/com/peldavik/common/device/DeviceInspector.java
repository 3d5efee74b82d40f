/*
 * Finds block devices on the host that carry the configured filesystem label and are not mounted,
 * asks the registry for each one's target mount state, and starts check-and-mount processes into
 * directories below the mount point directory. Each inspection first takes an exclusive file lock,
 * so only the lock holder on the host acts. It then collects finished mount processes and reports
 * failures to the health manager, reloads devices and mount points, unmounts inspector mounts
 * whose partition has vanished, starts the needed mounts and publishes unformatted empty devices
 * as an error event. Inspections run once through checkAndInspect, or repeatedly on the executor
 * after start. The devices map, partition names and mount points are shared state: refreshDevices,
 * loadDevices or restoreState fills them, and the getters and the dangling-mount search read them,
 * so one of these must run before any reader that uses mountPoints.
 */
package com.peldavik.common.device;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.HEALTHMANAGERServiceClient;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RetryOptions;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Watches for devices carrying the configured filesystem label and mounts them
 *  below the mount point directory. */
public class DeviceInspector implements UnmountListener {
    /** Log levels passed to Logging. */
    private static final int ERROR = 3;
    private static final int WARN = 4;
    private static final int INFO = 6;
    private static final int DEBUG = 7;

    /**
     * Checked only by checkAndInspect; runInspection and the unmount callback do not consult it.
     */
    private static final BooleanConstant enabled =
            new BooleanConstant("deviceInspector.enabled", true);
    /**
     * Used when there is no registry mount state, and on the fs-UUID path of inspectByFsUuid: the
     * discard option is set only if this is true and the device is non-rotational.
     */
    private static final BooleanConstant fallbackToDiscardMountOption =
            new BooleanConstant("deviceInspector.fallbackToDiscardMountOption", true);
    /**
     * The parent directory must exist for checkAndInspect to proceed. acquireLock opens this file
     * read-write and locks it, so only the lock holder on the host inspects or unmounts.
     */
    private static final StringConstant lockFileName =
            new StringConstant("deviceInspector.lockFileName", "/var/lib/peldavik/device_inspector.lock");
    /**
     * Mount targets are built below this directory. findDanglingMountPoints recognises inspector
     * mounts by a plain string prefix match against this value.
     */
    public static final StringConstant mountPointDirectory =
            new StringConstant("deviceInspector.mountPointDirectory", "/var/lib/peldavik/mnt/");
    /**
     * Its values are replaced on every inspection by publishUnformattedDevices and cleared in
     * shutdown.
     */
    static final ErrorEvent unformattedDevices = new ErrorEvent("/device/unformatted_devices",
            "Detected unformatted devices");

    /**
     * Time of the last completed inspection.
     */
    private long lastInspectTime = 0;

    /**
     * Interval between periodic inspections.
     */
    private static final TimeConstant inspectInterval =
            new TimeConstant("device.inspect.interval", 29, TimeUnit.SECONDS);

    /**
     * Filesystem label of devices that may be mounted.
     */
    private static final StringConstant filesystemLabel =
            new StringConstant("deviceInspector.filesystemLabel", "peldavik-dev");

    public final static String disksClean = "disks-clean";
    /**
     * Filled with six values by publishUnformattedDevices; the size goes in unquoted, as a JSON
     * number.
     */
    public static final String deviceJsonFormat = "{\"name\":\"%s\", \"type\":\"%s\", \"size\":%s, \"model\":\"%s\", \"serial\":\"%s\", \"hostname\":\"%s\"}";

    static final String unknownValue = "unknown";
    static final String modelNumberLabel = "Model Number";
    static final String serialNumberLabel = "Serial Number";

    /**
     * Set by start and cancelled by shutdown; it stays null when start is never called.
     */
    private ScheduledFuture scheduledFuture;

    /**
     * Null until tryLock succeeds. Once held, it is kept and not requested again until shutdown
     * releases it.
     */
    private FileLock fileLock;
    /**
     * Opened lazily by the first acquireLock and then reused.
     */
    private FileChannel lockChannel;
    /**
     * Cleared by runInspection on I/O or lock errors. After that, runInspection and
     * unmountDevicesNow return at once for the rest of this instance's life.
     */
    private boolean active;
    /**
     * Becomes true on the first inspection that obtains the lock.
     */
    private boolean initialized;

    private final String hostname;

    private final DIRREGISTRYServiceClient registryClient;
    private final HEALTHMANAGERServiceClient healthManagerClient;

    /**
     * Supplies partition names and mount points, and performs unmounts.
     */
    private final DeviceMounts deviceMounts;

    /**
     * Null when built with the first constructor. In that case start cannot schedule anything, and
     * startMount records processes without running them.
     */
    private final ScheduledExecutorService executor;

    /**
     * Keyed by device name as reported in the partition names; the getters return this live map or
     * views built from it.
     */
    private final Map<String, BlockDevice> devices;

    /**
     * Names of all block devices on the host.
     */
    private Set<String> partitionNames;

    /** Map from device to its list of mount points. */
    private Map<String, List<String>> mountPoints;

    /** Map from filesystem UUID to process which tries to check and
     *  (re)mount a never mounted or unmounted device */
    private final Map<String, CheckAndMountDevice> mountProcesses;

    /**
     * Takes the mounts helper and mount process map from the caller and leaves the executor null.
     * Registering as unmount listener routes the registry client's unmount requests to
     * unmountDevices.
     */
    public DeviceInspector(DeviceRegistryClient deviceRegistry, String hostname,
                           DeviceMounts deviceMounts, DIRREGISTRYServiceClient registryClient,
                           HEALTHMANAGERServiceClient healthManagerClient,
                           Map<String, CheckAndMountDevice> mountProcesses) {
        this.hostname = hostname;
        this.active = true;
        this.initialized = false;
        this.executor = null;
        this.deviceMounts = deviceMounts;
        this.registryClient = registryClient;
        this.healthManagerClient = healthManagerClient;
        this.mountProcesses = mountProcesses;
        this.devices = new HashMap<>();
        deviceRegistry.addUnmountListener(this);
    }

    /**
     * Builds its own DeviceMounts and an empty process map, and runs mount processes and periodic
     * inspections on the given executor.
     */
    public DeviceInspector(DeviceRegistryClient deviceRegistry,
                           String hostname,
                           DIRREGISTRYServiceClient registryClient,
                           HEALTHMANAGERServiceClient healthManagerClient,
                           ScheduledExecutorService executor) {
        this.hostname = hostname;
        this.active = true;
        this.initialized = false;
        this.executor = executor;
        this.deviceMounts = new DeviceMounts();
        this.registryClient = registryClient;
        this.healthManagerClient = healthManagerClient;
        this.mountProcesses = new HashMap<>();
        this.devices = new HashMap<>();
        deviceRegistry.addUnmountListener(this);
    }

    /**
     * Inspects devices once, without scheduling periodic checks.
     *
     * @param fsUuid may be null or the filesystem uuid of a device that should be mounted.
     */
    public void checkAndInspect(String fsUuid) {
        Logging.logMessage(INFO, this, "Device Inspector is %s.",
                enabled.get() ? "enabled" : "disabled");
        // A disabled inspector neither inspects nor takes the lock.
        if (!enabled.get()) {
            return;
        }
        // RandomAccessFile in acquireLock would fail if this directory were missing, so the check
        // turns that into a logged, permanent skip.
        File lockDir = new File(lockFileName.get()).getParentFile();
        if (!lockDir.exists()) {
            Logging.logMessage(ERROR, this,
                    "Directory %s does not exist, disabling detection of uninitialized devices. " +
                            "Create the directory, make it writable and restart service to enable the detection " +
                            "of uninitialized devices.", new File(lockFileName.get()).getParent());
            return;
        }

        // Runs even when fsUuid is null or empty; only the targeted mount step is skipped then.
        inspectByFsUuid(fsUuid);
    }

    /** Schedules periodic inspections. */
    public void start() {
        // With a fixed delay, each run starts one interval after the previous run ends; with the
        // default of 29 s, the first run starts 29 s after start. This requires the executor from
        // the second constructor.
        scheduledFuture = executor.scheduleWithFixedDelay(new InspectTask(this),
                inspectInterval.getInMs(), inspectInterval.getInMs(), TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        if (scheduledFuture != null) {
            // Passing true interrupts an inspection that is in progress.
            scheduledFuture.cancel(true);
        }
        if (fileLock != null) {
            try {
                // Releasing lets another inspector on the host take over. A failure is only
                // logged, and shutdown still goes on to clear the event.
                fileLock.release();
            } catch (IOException e) {
                Logging.logMessage(ERROR, this,
                        "Lock release failed because: %s", e.getMessage());
            }
        }

        unformattedDevices.clear();
    }

    /**
     * Returns the live map, not a copy, so callers see and affect the processes tracked here.
     */
    public Map<String, CheckAndMountDevice> getMountProcesses() {
        return mountProcesses;
    }

    public void clearMountProcesses() {
        mountProcesses.clear();
    }

    /** Initial inspection; errors are logged without deactivating the inspector. */
    private synchronized void inspectByFsUuid(String fsUuid) {
        try {
            // When another process holds the lock, acquireLock returns false and nothing is
            // inspected; no error is raised.
            if (acquireLock()) {
                if (!initialized) {
                    initialized = true;
                }
                // For a given fs UUID, the devices are refreshed first so that getUnmountedDevices
                // sees the current state. The matching device is then mounted without fsck, ahead
                // of any registry lookup. The later inspectDevices call skips that UUID because
                // its process is already in mountProcesses.
                if (!Strings.isNullOrEmpty(fsUuid)) {
                    refreshDevices();
                    String filesystemLabelName = getFilesystemLabel();
                    Logging.logMessage(INFO, this,
                            "Inspecting devices to find Registry device with fs uuid %s on unmounted devices", fsUuid);
                    for (BlockDevice device :  getUnmountedDevices(filesystemLabelName).values()) {
                        if (device.getFsUuid().equals(fsUuid)) {
                            boolean setDiscardOption =
                                    device.isNonRotational() && fallbackToDiscardMountOption.get();
                            // If several unmounted devices report the same fs UUID, startMount
                            // starts only the first and logs a warning for the rest.
                            startMount(device, "Registry device with fs-uuid " + fsUuid, false, setDiscardOption);
                        }
                    }
                }
                // Uses ONCE_PER_TARGET retries, unlike the INTERACTIVE retries of periodic runs.
                inspectDevices(RetryOptions.RetryBehavior.ONCE_PER_TARGET);
                lastInspectTime = Clock.currentTimeMillis();
            }
        } catch (IOException | InterruptedException | OverlappingFileLockException e) {
            // Unlike runInspection, these errors leave active set, so periodic inspections still
            // run later.
            Logging.logMessage(INFO, this,
                    "Error during DeviceInspector init: %s", e);
        }
    }

    final synchronized void runInspection() {
        // A deactivated inspector does nothing until a new instance is created.
        if (!active) return;
        try {
            if (acquireLock()) {
                if (!initialized) {
                    initialized = true;
                }
                inspectDevices(RetryOptions.RetryBehavior.INTERACTIVE);
                lastInspectTime = Clock.currentTimeMillis();
            }
        } catch (PBRPCException e) {
            // Registry or health manager RPC failures leave the inspector active, so the next
            // scheduled run tries again.
            Logging.logMessage(WARN, this, "Communication error during device inspection: %s", e);
        } catch (IOException | InterruptedException | OverlappingFileLockException e) {
            Logging.logMessage(INFO, this,
                    "Error during DeviceInspector run, disabling it until service restart: %s", e);
            // I/O, interrupt and overlapping-lock errors disable periodic inspection permanently.
            active = false;
        }
    }

    /**
     * Inspect devices when DeviceInspector is enabled.
     */
    protected synchronized void inspectDevices(RetryOptions.RetryBehavior retryBehavior)
            throws IOException, InterruptedException {
        // The label is read once per inspection, so a changed constant takes effect from the next
        // run.
        String filesystemLabelName = getFilesystemLabel();

        /* Register mount processes which finished. */
        collectFinishedMounts(retryBehavior);
        /* Refresh the list of devices. */
        refreshDevices();

        // Both getters run to build the log arguments even when debug logging is off.
        Logging.logMessage(DEBUG, this, "Inspecting Devices. Unformatted: %s, unmounted: %s", getUnformattedDevices(),
                getUnmountedDevices(filesystemLabelName));

        // Runs after the refresh so that the mount points and partition names it compares are
        // current.
        unmountDanglingDevices();

        // Runs after the dangling unmounts and after finished processes were removed, so it can
        // start new mounts for those UUIDs.
        syncMountStates(filesystemLabelName, retryBehavior);

        publishUnformattedDevices();
    }

    /** Reports the results of finished mount processes and removes them. */
    void collectFinishedMounts(
            RetryOptions.RetryBehavior retryBehavior) throws PBRPCException {
        // An explicit iterator lets handled entries be removed during the loop. Unfinished entries
        // stay and block duplicate mounts for their UUID.
        for (Iterator<Map.Entry<String, CheckAndMountDevice>> processesIt = mountProcesses.entrySet().iterator();
             processesIt.hasNext(); ) {
           final Map.Entry<String, CheckAndMountDevice> inspectEntry = processesIt.next();
           final String fsUuid = inspectEntry.getKey();
           final CheckAndMountDevice inspectCheckAndMountDevice = inspectEntry.getValue();

           if (!inspectCheckAndMountDevice.isFinished()) {
               continue;
           }

           // Exit code 0 counts as success; only the log records it.
           if (inspectCheckAndMountDevice.getExitCode() == 0) {
               Logging.logMessage(INFO, this, "fsUuid: " + fsUuid + "Checked and mounted");
           } else if (!inspectCheckAndMountDevice.getErrorReport().contains("already mounted")) {
             // If this throws, the loop stops before the remove call below, so this entry and any
             // later finished ones are handled again on the next inspection.
             reportMountFailure(fsUuid, inspectCheckAndMountDevice.getErrorReport(), retryBehavior);
           } else {
             // An error report containing "already mounted" means the filesystem is mounted
             // anyway, so it is only logged and not reported as defective.
             Logging.logMessage(WARN, this,
                 "Device (fsUuid: %s) mounting failed: %s, but not taking any action",
                 fsUuid, inspectCheckAndMountDevice.getErrorReport());
           }
           // Removing the entry frees the fs UUID for a new mount process.
           processesIt.remove();
        }
    }

    public void reportMountFailure(String fsUuid, String errorReport, RetryOptions.RetryBehavior retryBehavior)
        throws PBRPCException {
          // Sends the raw error report together with the fs UUID so the health manager can mark
          // the device.
          final HEALTHMANAGER.SetDeviceMountErrorRequest setDeviceMountError =
              HEALTHMANAGER.SetDeviceMountErrorRequest.newBuilder()
                  .setErrorReport(errorReport)
                  .setFsUuid(fsUuid)
                  .build();

          // The retry behaviour applies to the RPC inside this block; try-with-resources closes
          // the scope on every exit.
          try (RpcControl.Scope guard = RpcControl.withRetryBehavior(retryBehavior)) {
            RpcControl control = RpcControl.create(HEALTHMANAGER.SetDeviceMountErrorResponse.getDefaultInstance());
            healthManagerClient.setDeviceMountError(setDeviceMountError, control);
            // notUpdated is true when the registry left the device unchanged; the warning is
            // logged only when the state was really updated.
            boolean notUpdated = ((HEALTHMANAGER.SetDeviceMountErrorResponse) control.getResponse()).getNotUpdated();
            if (!notUpdated) {
              Logging.logMessage(WARN, this,
                  "Device (fsUuid: %s) was as reported as defective to the registry, after failing to check and mount: %s",
                  fsUuid, errorReport);
            }
          } catch (PBRPCException e) {
            // An unknown fs UUID is logged and swallowed. Any other RPC error is logged and
            // rethrown, which aborts collectFinishedMounts.
            if (e.getErrorType() != RPC.ErrorType.ENTITY_NOT_FOUND) {
              Logging.logMessage(ERROR, this,
                  "fsUuid: %s failed to check and mount: %s", fsUuid, errorReport);
              throw e;
            } else {
              Logging.logMessage(INFO, this,
                  "Failed to mark device defective, since fsUuid %s is unknown to the registry, after check and mount failed: %s",
                  fsUuid, errorReport);
            }
          }
        }

    private void publishUnformattedDevices() {
        List<BlockDevice> unformattedDevices = getUnformattedDevices();
        // The keys are String arrays, which compare by identity, so each device always gets its
        // own entry even if two label sets are equal.
        Map<String[], String> unformattedMap = Maps.newHashMap();
        for (BlockDevice unformattedDevice : unformattedDevices) {
            // Each device gets hostname=<host> and device=<identifier> labels, and its JSON
            // description as the value.
            unformattedMap.put(new String[]{
                    "hostname=" + hostname,
                    "device=" + unformattedDevice.getDeviceIdentifier()},
                    String.format(deviceJsonFormat,
                            unformattedDevice.getDeviceName(),
                            unformattedDevice.getDeviceTypeName(),
                            unformattedDevice.getDiskSize(),
                            unformattedDevice.getModel(),
                            unformattedDevice.getDeviceSerialNumber(),
                            hostname));
        }
        // The whole set of values is replaced, so devices that are no longer unformatted drop out
        // of the event.
        DeviceInspector.unformattedDevices.setValues(unformattedMap);
    }

    /**
     * Start mount devices that should be mounted according to
     * Regestry #DeviceMountState entries. Only devices with
     * device serial and file system uuid are handled here.
     */
    synchronized void syncMountStates(String filesystemLabelName,
                                      RetryOptions.RetryBehavior retryBehavior) throws PBRPCException {
        // Get block devices from mountable file systems
        Map<String, BlockDevice> blockDevices = getUnmountedDevices(filesystemLabelName);
        // Returning early avoids a registry RPC when there is nothing to mount.
        if (blockDevices.isEmpty()) {
            return;
        }

        // Query Registry for device mount states
        DIRREGISTRY.GetDeviceMountStatesRequest.Builder request =
                DIRREGISTRY.GetDeviceMountStatesRequest.newBuilder();
        for (BlockDevice device : blockDevices.values()) {
            // These asserts are checked only when assertions are enabled; the builders below need
            // both values to be set.
            assert device.getDeviceSerialNumber() != null;
            assert device.getFsUuid() != null;
            // UUIDs with a running process are left out of the request. Their devices still reach
            // the loop below without a state, where startMount sees the running process, logs a
            // warning and returns.
            if (mountProcesses.containsKey(device.getFsUuid())) {
                continue;
            }
            request.addDeviceMountState(DIRREGISTRY.DeviceMountState.newBuilder()
                    .setDeviceSerialId(device.getDeviceSerialNumber())
                    .setFsUuid(device.getFsUuid())
                    .build());
        }
        RpcControl ctx = RpcControl.create(DIRREGISTRY.GetDeviceMountStatesResponse
                .getDefaultInstance());
        // Retry options are set on the control directly here, rather than through a scope as in
        // reportMountFailure.
        ctx.setRetryOptions(RetryOptions.forBehavior(retryBehavior));
        // A failing RPC throws PBRPCException to the caller before any mount starts.
        registryClient.getDeviceMountStates(request.build(), ctx);
        DIRREGISTRY.GetDeviceMountStatesResponse response =
                (DIRREGISTRY.GetDeviceMountStatesResponse) ctx.getResponse();

        // Build map from key to DeviceMountState
        Map<String, DIRREGISTRY.DeviceMountState> registryDeviceMountStates = Maps.newHashMap();
        for (DIRREGISTRY.DeviceMountState deviceMountState : response.getDeviceMountStateList()) {
            // The lookup below finds a state only if buildKey yields the same key as getDeviceKey,
            // which gives blockDevices its keys.
            String key = BlockDevice.buildKey(deviceMountState.getDeviceSerialId(),
                    deviceMountState.getFsUuid());
            registryDeviceMountStates.put(key, deviceMountState);
        }

        // Start mounting block devices according to their DeviceMountState
        for (Map.Entry<String, BlockDevice> entry : blockDevices.entrySet()) {
            DIRREGISTRY.DeviceMountState deviceMountState = registryDeviceMountStates.get(
                    entry.getKey());
            BlockDevice device = entry.getValue();
            // A device unknown to the registry is still mounted, without fsck, using the fallback
            // discard rule.
            if (deviceMountState == null) {
                // No DeviceMountState known: mount with fallback options
                startMount(device,
                        "Fallback, no DeviceMountState",
                        false,
                        device.isNonRotational() && fallbackToDiscardMountOption.get());

            } else if (deviceMountState.getTargetMountState().equals(
                    DIRDATAMODEL.StorageDevice.MountState.MOUNTED)) {
                Logging.logMessage(DEBUG, this,
                        "DeviceMountState MOUNTED found for device: %s", device.getDeviceName());
                // fsck follows the registry flag. Discard is set only when the registry asks for
                // the discard mount option and the device is non-rotational.
                startMount(device, "DeviceMountState MOUNTED",
                        deviceMountState.getFilesystemCheckBeforeMount() ==
                                DIRDATAMODEL.StorageDevice.FileSystemCheckBeforeMount.ENABLED,
                        deviceMountState.getTrimDeviceMethod() ==
                                DIRDATAMODEL.StorageDevice.TrimDeviceMethod.DISCARD_MOUNT_OPTION &&
                                device.isNonRotational());

            } else if (deviceMountState.getTargetMountState().equals(
                    DIRDATAMODEL.StorageDevice.MountState.UNMOUNTED)) {
                // The device is left unmounted; any other target state is passed over without a
                // log entry.
                Logging.logMessage(DEBUG, this,
                        "DeviceMountState UNMOUNTED found for device: %s", device.getDeviceName());
             }
        }
    }

    void unmountDanglingDevices() throws IOException, InterruptedException {
        // Works on the mount points and partition names from the last refresh.
        List<String> detectedDanglingMountPoints = findDanglingMountPoints();
        if (!detectedDanglingMountPoints.isEmpty()) {
            // unmount each mount point
            for (String mountPoint : detectedDanglingMountPoints) {
                Logging.logMessage(INFO, this, "Unmounting dangling Peldavik device from mountpoint since device disappeared: %s", mountPoint);
                // An unmount that throws aborts the loop, and the error propagates to the
                // inspection.
                deviceMounts.unmount(mountPoint);
            }
            // query again and report the mount points that are still dangling
            refreshDevices();
            // Searches again on freshly reloaded state to find mounts that the unmounts did not
            // remove.
            List<String> remainingDevices = findDanglingMountPoints();
            if (!remainingDevices.isEmpty()) {
                Logging.logMessage(ERROR, this, "Not all dangling mount points were unmounted: %s. Please make sure that all devices are available on the host system.", Arrays.toString(remainingDevices.toArray()));
            }
        }
    }

    /**
     * Mount device to {@link #mountPointDirectory}.
     * Starts async process if not already running for the
     * file system UUID.
     * @param fsCheck If enabled, run fsck on device before mounting it
     * @param trimEnabled If enabled, pass option "discard" to mount command
     */
    private synchronized void startMount(BlockDevice device, String reason,
                            boolean fsCheck, boolean trimEnabled) {
        // For example, identifier /dev/sdb1 gives the name sdb1 and, with the default directory,
        // the target /var/lib/peldavik/mnt/inspector-sdb1.
        String targetDirectory = Paths.get(mountPointDirectory.get(),
                "inspector-" + new File(device.getDeviceIdentifier()).getName()).toString();
        String fsUuid = device.getFsUuid();
        assert !Strings.isNullOrEmpty(fsUuid);
        assert !Strings.isNullOrEmpty(device.getDeviceName());

        // At most one process per fs UUID; the entry stays until collectFinishedMounts removes it
        // after it finishes.
        if (mountProcesses.containsKey(fsUuid)) {
            Logging.logMessage(WARN, this,
                "There is already a mount process running for file system with fs-uuid %s (%s), not starting another one",
                    fsUuid, device);
            return;
        }

        CheckAndMountDevice inspectCheckAndMountDevice =
                new CheckAndMountDevice(device, targetDirectory, fsCheck, trimEnabled);
        // The process is recorded before it runs, so the map blocks duplicates even when there is
        // no executor.
        mountProcesses.put(fsUuid, inspectCheckAndMountDevice);
        if (executor != null) {
            // Without an executor the process is only recorded here, and nothing in this class
            // starts it.
            executor.execute(inspectCheckAndMountDevice);
        }
        Logging.logMessage(INFO, this,
                "Started mount process (%s) for device %s (%s)%s%s with options %s",
                reason, device.getDeviceName(), device.getDeviceTypeName(),
                (trimEnabled ? ", setting discard mount option to enable TRIM" : ""),
                (fsCheck ? ", running fsck before mount" : ""),
                inspectCheckAndMountDevice.getMountOptions());
    }

    /**
     * Try to open file with locked file lock.
     * @return true if we have which indicates, that no other DeviceInspector
     * instance is running on this host. Otherwise false.
     * @throws IOException
     */
    private boolean acquireLock() throws IOException {
        // Mode rw creates the lock file if it is missing; a missing directory raises an
        // IOException to the caller.
        if (lockChannel == null) {
            this.lockChannel = new RandomAccessFile(lockFileName.get(), "rw")
                    .getChannel();
        }

        if (lockChannel != null && fileLock == null) {
            // tryLock returns null if another process holds the lock. It throws
            // OverlappingFileLockException if this JVM already holds an overlapping lock, and the
            // callers catch that.
            this.fileLock = lockChannel.tryLock();
            if (fileLock != null)
                Logging.logMessage(INFO, this,
                        "Device Inspector acquired lock %s and is now active",
                        lockFileName.get());
        }
        // True only while this instance holds the lock.
        return lockChannel != null && fileLock != null;
    }

    /**
     * Unmount devices specified in list.
     * @param devices list of file system UUIDs
     */
    private synchronized void unmountDevicesNow(List devices) {
        // Does nothing once the inspector has been deactivated by runInspection.
        if (!active) return;
        try {
            if (acquireLock()) {
                for (Object device : devices) {
                    // Each entry is taken as a filesystem UUID: for example, abc becomes
                    // /dev/disk/by-uuid/abc.
                    deviceMounts.unmount("/dev/disk/by-uuid/" + device);
                }
            }
        } catch (IOException | InterruptedException | OverlappingFileLockException e) {
            // Errors are only logged. One failed unmount skips the remaining entries, but active
            // stays set.
            Logging.logMessage(WARN, this, "Error during unmounting devices: %s", e);
        }
    }

    public static String getFilesystemLabel() {
        return filesystemLabel.get();
    }

    /**
     * Called by the device registry client, which got this listener in the constructor; the
     * synchronized delegate serialises unmounts with inspections.
     */
    @Override
    public void unmountDevices(List devices) {
        unmountDevicesNow(devices);
    }

    /** Synchronized getter */
    public synchronized Map<String, BlockDevice> getDevices() {
        // Returns the internal map; later refreshes change what callers see.
        return devices;
    }

    /**
     * Reloads partitions, metadata about the block devices and their mount points.
     */
    synchronized void refreshDevices() throws IOException {
        // If a later step throws, devices stays partly filled or empty while partitionNames and
        // mountPoints may keep the new or old values.
        devices.clear();
        partitionNames = deviceMounts.getPartitionNames();
        mountPoints = deviceMounts.getMountPoints();

        for (String deviceName : partitionNames) {
            BlockDevice device = new BlockDevice(deviceName);
            // Probing reads each device's metadata and can throw an IOException, which aborts the
            // whole refresh.
            device.probe();

            // Partitions are detected only for non-rotational devices.
            if (!device.isRotational()) {
                device.detectPartitions(partitionNames);
            }

            devices.put(deviceName, device);
        }
    }

    /**
     * Rebuilds devices from stored udev output; partition names and mount points are left as they
     * were.
     */
    void loadDevices(Map<String, String> storedDeviceOptions)
            throws IOException {
        devices.clear();

        // Rebuild devices from the given udev output per device name
        for (Map.Entry<String, String> entry : storedDeviceOptions.entrySet()) {
            BlockDevice device = new BlockDevice(entry.getKey());
            device.parseUdevOutput(entry.getValue());
            devices.put(entry.getKey(), device);
        }
    }

    /**
     * Replaces the devices, partition names and mount points.
     */
    void restoreState(Map devices, Set partitionNames, Map mountPoints) {
        // Devices are copied into the final map, while the partition set and mount map are kept by
        // reference.
        this.devices.clear();
        this.devices.putAll(devices);
        this.partitionNames = partitionNames;
        this.mountPoints = mountPoints;
    }

    /** Synchronized getter, uses key. */
    public synchronized BlockDevice getDevice(String key) {
        // The key is a device name, the key used in devices.
        return devices.get(key);
    }

    /** Synchronized getter */
    public synchronized Map<String, BlockDevice> getUnmountedDevices(String filesystemLabelName) {
        // Keyed by getDeviceKey rather than by device name, so syncMountStates can match registry
        // states.
        Map<String, BlockDevice> blockDevices = Maps.newHashMap();
        for (BlockDevice device : devices.values()) {
            // Devices whose probe failed are never offered for mounting.
            if (device.hasError()) {
                continue;
            } else if (!mountPoints.containsKey(device.getDeviceName())
                    && device.isMountableFs(filesystemLabelName)) {
                // mountPoints must already be loaded; a device listed there under its name counts
                // as mounted.
                blockDevices.put(device.getDeviceKey(), device);
            }
        }

        return blockDevices;
    }

    /** Synchronized getter */
    public synchronized List<BlockDevice> getUnformattedDevices() {
        List<BlockDevice> unformattedDevices = Lists.newArrayList();

        for (BlockDevice device : devices.values()) {
            if (device.hasError()) {
                continue;
            }
            // Devices with errors are excluded here too, so they never appear in the published
            // event.
            if (device.isUnformattedEmpty()) {
                unformattedDevices.add(device);
            }
        }

        return unformattedDevices;
    }

    /**
     * Searches for mounts below {@link #mountPointDirectory}
     * on the host system and returns a list of all the target mount points that
     * do *not* have an associated device.
     * Dangling mounts occur when devices are removed from the host system.
     */
    public List findDanglingMountPoints() {
        // Stays null until the first dangling mount is found, so the common case allocates no
        // list.
        List<String> remainingMountPoints = null;
        String mountPointDir = mountPointDirectory.get();
        // for each mount of a device,
        for (Map.Entry<String, List<String>> entry : mountPoints.entrySet()) {
            // check if the mount point lies below the mount point directory
            String inspectorMountPoint = null;
            for (String mountPoint : entry.getValue()) {
                // Only the first mount point under the directory is taken for each device.
                if (mountPoint.startsWith(mountPointDir)) {
                    inspectorMountPoint = mountPoint;
                    break;
                }
            }
            // no such mounts detected, continue
            if (inspectorMountPoint == null) {
                continue;
            }

            // check if the device exists that serves this mount point
            // do this by detecting the partition (key) of that device and verifying
            // its existence in the list of received partitions (partitionNames)
            String device = entry.getKey();
            // Mount sources without a slash are skipped and never count as dangling.
            if (!device.contains("/")) {
                continue;
            }
            int lastSlash = device.lastIndexOf("/");
            // For example, /dev/sdb1 yields sdb1, which is then looked up in the partition names.
            String partition = device.substring(lastSlash + 1);
            if (!partitionNames.contains(partition)) {
                Logging.logMessage(INFO, this, "Found dangling mount point. Partition '%s' does not exist for mount point '%s'. Calling umount to fix this situation.", partition, inspectorMountPoint);
                // if not, add the mount point to the result list
                if (remainingMountPoints == null) {
                    remainingMountPoints = Lists.newArrayList(inspectorMountPoint);
                } else {
                    remainingMountPoints.add(inspectorMountPoint);
                }
            }
        }
        // With no dangling mounts the result is an immutable empty list, so callers must not add
        // to it.
        return (remainingMountPoints != null ? remainingMountPoints : ImmutableList.of());
    }

    /**
     * Stays 0 until an inspection completes while holding the lock.
     */
    public long getLastInspectTime() {
        return lastInspectTime;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public static ScheduledExecutorService createExecutor(String serviceName) {
        assert serviceName.length() == 1;
        // Uses one worker thread. The assert requires a one-character service name; a name x gives
        // threads named x-devinspec-0, x-devinspec-1 and so on.
        return new ScheduledThreadPoolExecutor(1,
                new ThreadFactoryBuilder()
                        .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                        .setNameFormat(serviceName + "-devinspec-%d")
                        .build());
    }
}
