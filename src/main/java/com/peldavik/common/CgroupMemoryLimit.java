package com.peldavik.common;

import com.peldavik.foundation.logging.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class CgroupMemoryLimit {
  private static final String CGROUP_FS_DIR = "/sys/fs/cgroup";
  private static final String SELF_CGROUP_FILE = "/proc/self/cgroup";
  public static final long UNLIMITED = -1L;

  /**
   * Reads the memory limit for the current cgroup context.
   *
   * @return The memory limit in bytes, or -1 if unlimited or if it could not be determined.
   */
  public static Long readMemoryLimit() {
    try {
      String myCgroup = readCurrentSlice();

      // Try cgroup v1 first
      Long limit = readLimitV1(myCgroup);
      if (limit != null) {
        return limit;
      }

      // If not v1, try v2
      limit = readLimitV2(myCgroup);
      if (limit != null) {
        return limit;
      }

      // If neither limit file exists, assume unlimited.
      return CgroupMemoryLimit.UNLIMITED;
    } catch (IOException e) {
      Logging.logMessage(Logging.LEVEL_WARN, CgroupMemoryLimit.class,
                         "Error while retrieving cgroup limit: %s", e);
      return CgroupMemoryLimit.UNLIMITED;
    }
  }

  private static String readCurrentSlice() throws IOException {
    File file = new File(SELF_CGROUP_FILE);
    if (!file.exists() || !file.canRead()) {
      throw new IOException("No cgroup file found" + SELF_CGROUP_FILE);
    }
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      String line = reader.readLine();
      // The line of the memory controller is used, else the first line; its fields are
      // separated by ':' and the third field holds the cgroup path (the slice).
      String firstLine = line;
      while (line != null && !isMemoryLine(line)) {
        line = reader.readLine();
      }
      if (line == null) {
        line = firstLine;
      }

      if (line == null) {
        throw new IOException("No data in cgroup file" + SELF_CGROUP_FILE);
      }
      // 3rd part of line contains current slice name
      String[] cgroupEntries = line.split(":");
      // Fewer than three fields or an empty path means the format is unknown; readMemoryLimit
      // turns this into UNLIMITED rather than failing.
      if (cgroupEntries.length < 3 || cgroupEntries[2].isEmpty()) {
        throw new IOException("Unexpected cgroup file format: " + line);
      }
      Logging.logMessage(Logging.LEVEL_INFO, CgroupMemoryLimit.class, "Running in slice %s", cgroupEntries[2]);
      return cgroupEntries[2];
    }
  }

  private static boolean isMemoryLine(String line) {
    String[] fields = line.split(":");
    return fields.length >= 2 && Arrays.asList(fields[1].split(",")).contains("memory");
  }

  private static Long readLimitV1(String slice) throws IOException {
    // The leading '/' is stripped so the slice nests under the base directory, e.g. "/user.slice"
    // gives /sys/fs/cgroup/memory/user.slice/memory.limit_in_bytes.
    Path limitFile = Paths.get(CGROUP_FS_DIR, "memory", slice.startsWith("/") ? slice.substring(1) : slice,
                               "memory.limit_in_bytes");

    return readLimitFile(limitFile);
  }

  private static Long readLimitV2(String slice) throws IOException {
    Path limitFile = Paths.get(CGROUP_FS_DIR, slice.startsWith("/") ? slice.substring(1) : slice,
                               "memory.max");

    return readLimitFile(limitFile);
  }

  private static Long readLimitFile(Path limitFile) throws IOException {
    // A missing file returns null so the caller can try the other cgroup version; a present but
    // unparsable file throws instead.
    if (!Files.exists(limitFile)) {
      return null;
    }
    String content = Files.readString(limitFile).trim();

    try {
      // 9223372036854775807 = unlimited
      if (content.equalsIgnoreCase("max") || content.equals("-1")
          || content.equals(Long.toString(Long.MAX_VALUE))) {
        return CgroupMemoryLimit.UNLIMITED;
      } else {
        return Long.parseLong(content);
      }
    } catch (NumberFormatException e) {
      throw new IOException("Unexpected value '" + content + "' in cgroup memory file"
                            + limitFile);
    }
  }
}
