/*
 * Defines the tuning constants for each storage hardware type, builds one shared DeviceProfile per
 * type at class initialization, and records which profile each device id was assigned. Lookups by
 * type go through an unmodifiable EnumMap. Lookups by id go through a copy-on-write map that
 * assignProfile swaps in whole under the instance lock, while profileFor reads it without locking.
 * A type or id that is not found resolves to unknownDeviceProfile, which uses rotating-disk
 * figures with a doubled base cost.
 */
package com.peldavik.data.metadata;

import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.GlobalTypes;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DeviceProfiles {
    /**
     * Package-visible so DeviceProfile can expose it; it applies to every device type alike,
     * unlike the per-type stall timeouts below.
     */
    static final TimeConstant stallLongRunningOperationTimeout = new TimeConstant("watchdog.stallLongRunningOperation", 5, TimeUnit.MINUTES);

    private static final IntegerConstant executorCoresDefault = new IntegerConstant("data.storage.executorCoresDefault", 1);
    private static final IntegerConstant executorCoresSSD = new IntegerConstant("data.storage.executorCoresSSD", 2);
    private static final IntegerConstant executorCoresNVMe = new IntegerConstant("data.storage.executorCoresNVMe", 4);

    // estimated device throughput, used to derive the token cost of work
    private static final DoubleConstant nvmeReadBytesPerMillis = new DoubleConstant("data.storage.nvmeReadBytesPerMillis", 3221225.0);
    private static final DoubleConstant nvmeWriteBytesPerMillis = new DoubleConstant("data.storage.nvmeWriteBytesPerMillis", 1572864.0);
    private static final DoubleConstant ssdReadBytesPerMillis = new DoubleConstant("data.storage.ssdReadBytesPerMillis", 524288.0);
    private static final DoubleConstant ssdWriteBytesPerMillis = new DoubleConstant("data.storage.ssdWriteBytesPerMillis", 524288.0);
    private static final DoubleConstant rotatingReadBytesPerMillis = new DoubleConstant("data.storage.rotatingReadBytesPerMillis", 209715.0);
    private static final DoubleConstant rotatingWriteBytesPerMillis = new DoubleConstant("data.storage.rotatingWriteBytesPerMillis", 209715.0);

    private static final DoubleConstant shingledReadBytesPerMillis = new DoubleConstant("data.storage.shingledReadBytesPerMillis", 209715.0); // ~ same as rotating
    /**
     * Shingled writes are modelled far slower than reads: with the 10 ms base cost of the SMR
     * profile, writing 1 MiB is estimated at about 10 + 33.3 = 43.3 ms, against about 15 ms for
     * reading it.
     */
    private static final DoubleConstant shingledWriteBytesPerMillis = new DoubleConstant("data.storage.shingledWriteBytesPerMillis", 31457.0);

    private static final TimeConstant stallTimeoutHDD = new TimeConstant("watchdog.stallTimeoutHDD", 90, TimeUnit.SECONDS);
    private static final TimeConstant stallTimeoutSSD = new TimeConstant("watchdog.stallTimeoutSSD", 90, TimeUnit.SECONDS);
    /**
     * Only the SMR profile uses this five-minute limit; every other profile, the unknown one
     * included, gets 90 seconds.
     */
    private static final TimeConstant stallTimeoutSMR = new TimeConstant("watchdog.stallTimeoutSMR", 5, TimeUnit.MINUTES);

    static final DoubleConstant deleteFilesTokenMillis = new DoubleConstant("data.storage.deleteFilesTokenMillis", 50);

    // minimum amount of token for any work
    static final DoubleConstant minWorkTokenMillis = new DoubleConstant("data.storage.minWorkTokenMillis", 0.1);

    /**
     * Token counts are read once, when the profiles are built; background work takes its fraction
     * of them at each call through backgroundPriorityTokenRatio.
     */
    private static final IntegerConstant numTokenHDD = new IntegerConstant("data.objectloader.numTokenHDD", 8);
    private static final IntegerConstant numTokenSSD = new IntegerConstant("data.objectloader.numTokenSSD", 32);
    private static final IntegerConstant numTokenNVMe = new IntegerConstant("data.objectloader.numTokenNVME", 128);
    // By default, background work gets half of the tokens of the access path.
    static final DoubleConstant backgroundPriorityTokenRatio = new DoubleConstant("data.objectloader.backgroundPriorityTokenRatio", 0.5);

    private static final IntegerConstant scrubChunkSizeHDD = new IntegerConstant("data.storage.scrubChunkSizeHDD", 64 * 1024);
    private static final IntegerConstant scrubChunkSizeSSD = new IntegerConstant("data.storage.scrubChunkSizeSSD", 512 * 1024);

    private static final String metricQualifierPrefix = "device-hardware-type=";

    /**
     * Static initializers run in textual order, so this field and every constant it reads must be
     * set before the static block puts it into the map. Moving it below the block would store null
     * for UNKNOWN.
     */
    public static final DeviceProfile unknownDeviceProfile = new DeviceProfile(DIRREGISTRY.DeviceHardwareType.UNKNOWN,
            GlobalTypes.DeviceClass.HDD,
            10,
            rotatingReadBytesPerMillis.get(),
            rotatingWriteBytesPerMillis.get(),
            stallTimeoutHDD.getInMs(),
            executorCoresDefault.get(),
            metricQualifierPrefix + "unknown",
            numTokenHDD.get(),
            scrubChunkSizeHDD.get());

    /**
     * Filled once at class initialization and unmodifiable afterwards, so all instances share it
     * without locking.
     */
    private static final Map<DIRREGISTRY.DeviceHardwareType, DeviceProfile> profilesByType;

    static {
        Map<DIRREGISTRY.DeviceHardwareType, DeviceProfile> map = new EnumMap<>(DIRREGISTRY.DeviceHardwareType.class);
        map.put(DIRREGISTRY.DeviceHardwareType.SOLID_STATE_DISK_NVME, new DeviceProfile(
                DIRREGISTRY.DeviceHardwareType.SOLID_STATE_DISK_NVME,
                GlobalTypes.DeviceClass.NVME,
                0,
                nvmeReadBytesPerMillis.get(),
                nvmeWriteBytesPerMillis.get(),
                stallTimeoutSSD.getInMs(),
                executorCoresNVMe.get(),
                metricQualifierPrefix + "NVMe",
                numTokenNVMe.get(),
                scrubChunkSizeSSD.get()));
        map.put(DIRREGISTRY.DeviceHardwareType.SOLID_STATE_DISK, new DeviceProfile(
                DIRREGISTRY.DeviceHardwareType.SOLID_STATE_DISK,
                GlobalTypes.DeviceClass.SSD,
                0,
                ssdReadBytesPerMillis.get(),
                ssdWriteBytesPerMillis.get(),
                stallTimeoutSSD.getInMs(),
                executorCoresSSD.get(),
                metricQualifierPrefix + "SSD",
                numTokenSSD.get(),
                scrubChunkSizeSSD.get()));
        map.put(DIRREGISTRY.DeviceHardwareType.ROTATING_DISK, new DeviceProfile(
                DIRREGISTRY.DeviceHardwareType.ROTATING_DISK,
                GlobalTypes.DeviceClass.HDD,
                5,
                rotatingReadBytesPerMillis.get(),
                rotatingWriteBytesPerMillis.get(),
                stallTimeoutHDD.getInMs(),
                executorCoresDefault.get(),
                metricQualifierPrefix + "HDD",
                numTokenHDD.get(),
                scrubChunkSizeHDD.get()));
        map.put(DIRREGISTRY.DeviceHardwareType.SHINGLED_DISK, new DeviceProfile(
                DIRREGISTRY.DeviceHardwareType.SHINGLED_DISK,
                GlobalTypes.DeviceClass.HDD,
                10,
                shingledReadBytesPerMillis.get(),
                shingledWriteBytesPerMillis.get(),
                stallTimeoutSMR.getInMs(),
                executorCoresDefault.get(),
                metricQualifierPrefix + "SMR",
                numTokenHDD.get(),
                scrubChunkSizeHDD.get()));
        map.put(DIRREGISTRY.DeviceHardwareType.UNKNOWN, unknownDeviceProfile);
        // With assertions enabled, class initialization fails if an enum value has no profile;
        // without them, a missing type resolves to unknownDeviceProfile through getOrDefault.
        assert (map.size() == DIRREGISTRY.DeviceHardwareType.values().length) : "add missing device types";
        profilesByType = Collections.unmodifiableMap(map);
    }

    // Current device profile by device id
    // replaced as a whole on update, so readers need no lock
    private volatile Map<Long, DeviceProfile> profilesById = Collections.emptyMap();

    /**
     * Copies the current map, adds or replaces the entry, and publishes an unmodifiable copy
     * through the volatile field, so a reader sees either the old map or the new one as a whole.
     * The synchronized modifier stops two concurrent assignments from copying the same old map and
     * losing one entry. Each call copies all entries, and reassigning an id replaces its profile.
     */
    public synchronized DeviceProfile assignProfile(long deviceId, DIRREGISTRY.DeviceHardwareType type) {
        Map<Long, DeviceProfile> newProfiles = new HashMap<>(profilesById);
        DeviceProfile newProfile = profilesByType.getOrDefault(type, unknownDeviceProfile);
        newProfiles.put(deviceId, newProfile);
        profilesById = Collections.unmodifiableMap(newProfiles);
        return newProfile;
    }

    /**
     * Ids that were never assigned get unknownDeviceProfile rather than null.
     */
    public DeviceProfile profileFor(long deviceId) {
        return profilesById.getOrDefault(deviceId, unknownDeviceProfile);
    }
}
