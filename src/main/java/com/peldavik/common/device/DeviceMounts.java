package com.peldavik.common.device;

import com.google.common.base.Charsets;
import com.peldavik.constants.StringConstant;
import com.peldavik.util.Subprocess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The partitions and mounts of this machine, as the kernel lists them in /proc/partitions and
 * /proc/mounts, and unmounting.
 */
public class DeviceMounts {

    /**
     * -n makes sudo fail instead of waiting for a password. The argument is put in the command as
     * is, with no quoting.
     */
    private static final StringConstant UNMOUNT_COMMAND = new StringConstant(
            "deviceMounts.unmountCommand", "sudo -n umount %s");

    private final File partitionsFile;
    private final File mountsFile;

    public DeviceMounts() {
        this(new File("/proc/partitions"), new File("/proc/mounts"));
    }

    DeviceMounts(File partitionsFile, File mountsFile) {
        this.partitionsFile = partitionsFile;
        this.mountsFile = mountsFile;
    }

    /** The names of the partitions and whole devices ("sda", "sda1", "nvme0n1p1", ...). */
    public Set<String> getPartitionNames() throws IOException {
        // Keeps the order of the file and drops a name that appears twice.
        Set<String> names = new LinkedHashSet<String>();
        for (String line : Files.readAllLines(partitionsFile.toPath(), Charsets.UTF_8)) {
            // Lines are "major minor #blocks name", after a header line and a blank line.
            String[] fields = line.trim().split("\\s+");
            // Only lines with four fields and a numeric first field are kept. This skips the
            // header, whose first field is "major", and the blank line.
            if (fields.length == 4 && fields[0].matches("\\d+")) {
                names.add(fields[3]);
            }
        }
        return names;
    }

    /** The mount points of each mounted device (mount source), in the order they were mounted. */
    public Map<String, List<String>> getMountPoints() throws IOException {
        // The map keeps no device order. Each device's list keeps the order of the lines in the
        // mounts file.
        Map<String, List<String>> mountPoints = new HashMap<String, List<String>>();
        for (String line : Files.readAllLines(mountsFile.toPath(), Charsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            // Blank or short lines are skipped.
            if (fields.length < 2) {
                continue;
            }
            // The source and the mount point are unescaped, so a key matches the real name and not
            // "\040".
            String device = MountsDeviceScanner.unescape(fields[0]);
            List<String> points = mountPoints.get(device);
            if (points == null) {
                points = new ArrayList<String>();
                mountPoints.put(device, points);
            }
            points.add(MountsDeviceScanner.unescape(fields[1]));
        }
        return mountPoints;
    }

    /** Unmounts the mount point or device. */
    public void unmount(String mountPointOrDevice) throws IOException, InterruptedException {
        Subprocess.runForOutput(String.format(UNMOUNT_COMMAND.get(), mountPointOrDevice));
    }
}
