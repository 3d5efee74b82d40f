/*
 * Writes a heap dump of the running JVM to a .hprof file whose name joins the application name, a
 * caller prefix and the process id. create reads the target directory and the live-objects flag
 * from settings. run creates the directory if missing and passes the path and flag to
 * HeapDumpWriter, adding the path to any IOException message.
 */
package com.peldavik.foundation.heapdump;

import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.StringConstant;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

public class HeapDumper {
  private static final StringConstant heapDumpDirectory = new StringConstant(
      "foundation.heapDump.directoryPath", "/var/lib/acmestore/heapdumps");

  private static final BooleanConstant onlyLiveObjectsSetting = new BooleanConstant(
      "foundation.heapDump.onlyLiveObjects", false);

  private static final String appName = "acmestore";
  private static final String unknownPidLabel = "unknown_pid";

  private final File directory;

  private final String dumpFilePath;

  private final boolean onlyLiveObjects;

  private static String withTrailingSlash(String path) {
    return path.endsWith("/") ? path : path + "/";
  }

  public HeapDumper(File directory, String dumpName, boolean onlyLiveObjects) {
    this.directory = directory;
    dumpFilePath = withTrailingSlash(directory.getAbsolutePath()) + dumpName
        + ".hprof";
    this.onlyLiveObjects = onlyLiveObjects;
  }

  private static String processId() {
    // The runtime bean's name commonly has the form pid@host, so the part before the first '@' is
    // taken as the process id.
    String pidAndDomain = ManagementFactory.getRuntimeMXBean().getName();
    String[] pidAndDomainSplit = pidAndDomain.split("@");
    if (pidAndDomainSplit.length > 0) {
      return pidAndDomainSplit[0];
    } else {
      return unknownPidLabel;
    }
  }

  /**
   * For example, prefix oom and pid 1234 give the application name followed by .oom.1234.
   */
  private static String buildDumpName(String prefix) {
    StringBuilder sb = new StringBuilder();

    sb.append(appName);
    sb.append('.');
    sb.append(prefix);
    sb.append('.');
    sb.append(processId());

    return sb.toString();
  }

  public static HeapDumper create(String prefix) {
    return new HeapDumper(new File(heapDumpDirectory.get()),
        buildDumpName(prefix), onlyLiveObjectsSetting.get());
  }

  public void run() throws IOException {
    if (!directory.exists()) {
      directory.mkdirs();
    }

    try {
      HeapDumpWriter.write(dumpFilePath, onlyLiveObjects);
    } catch (IOException e) {
      // The new exception keeps only the original message, not its cause or stack trace.
      throw new IOException("Failed to generate heap dump file " + dumpFilePath
          + ": " + e.getMessage());
    }
  }
}
