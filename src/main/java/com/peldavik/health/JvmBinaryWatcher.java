/*
 * Detects when the executable of the running JVM is replaced and then ends the process with exit
 * status 0. The constructor finds the binary path: an absolute first argument from
 * /proc/self/cmdline, otherwise the /proc/self/exe link target, or the default path if /proc
 * cannot be read. It then stores a SHA-256 baseline. Each restartIfUpdated call rehashes the file
 * and compares the result with the hash from the previous call.
 */
package com.peldavik.health;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteSource;
import com.peldavik.foundation.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Monitors the Java binary of the current JVM and terminates the process once the binary has changed. */
class JvmBinaryWatcher {

  private static final String defaultJavaPath = "/usr/bin/java";

  private final ByteSource binarySource;
  private final File binaryFile;
  private HashCode binaryHash;

  JvmBinaryWatcher() {
    String binaryPath = defaultJavaPath;
    try {
      // cmdline holds the NUL-separated arguments, the first one is the path of the binary
      String cmdline = Files.readString(Paths.get("/proc/self/cmdline"), Charsets.UTF_8);
      // The first NUL character ends the first argument. If there is none (for example an empty
      // cmdline), indexOf gives -1 and the default path is kept.
      int endOfPath = cmdline.indexOf(0);
      if (endOfPath != -1) {
        String firstArgument = cmdline.substring(0, endOfPath);
        binaryPath = Paths.get(firstArgument).isAbsolute()
            ? firstArgument
            : Files.readSymbolicLink(Paths.get("/proc/self/exe")).toString();
      }
    } catch (IOException e) {
      Logging.logMessage(Logging.LEVEL_ERROR, this, "Could not read /proc/self/cmdline: %s", e.getMessage());
    }
    binaryFile = new File(binaryPath);
    binarySource = com.google.common.io.Files.asByteSource(binaryFile);
    recomputeChecksum();
  }

  void restartIfUpdated() {
    if (hasBinaryChanged()) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "JVM has been updated, restarting service");
      System.exit(0);
    }
  }

  private boolean hasBinaryChanged() {
    HashCode previousHash = binaryHash;
    recomputeChecksum();
    // A failed hash leaves binaryHash unchanged, so a read error never counts as a change. A null
    // previous hash means no baseline was ever taken, so nothing is compared.
    return previousHash != null && !previousHash.equals(binaryHash);
  }

  private void recomputeChecksum() {
    try {
      binaryHash = binarySource.hash(Hashing.sha256());
    } catch (IOException e) {
      Logging.logMessage(Logging.LEVEL_WARN, this, "Could not calculate checksum of %s: %s", binaryFile, e.getMessage());
    }
  }
}
