/*
 * Starts the storage data service. It checks the process open-files limit, parses arguments, loads
 * configuration and logging, and validates the config. It then sets up the buffer pool, using an
 * RDMA allocator when RDMA is enabled and initializes. Finally it installs a crash handler,
 * applies constant overrides, and builds and starts the service. Every Throwable from these steps
 * lands in one catch: if the service object already exists, the catch shuts it and the buffer
 * bridge down, then passes the error to FatalErrorHandler. readMaxOpenFiles feeds
 * checkOpenFilesLimit, which can stop startup by throwing.
 */
package com.peldavik.data;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.peldavik.bridge.CpuPinning;
import com.peldavik.common.ConfigLoader;
import com.peldavik.common.PrometheusCrashHandler;
import com.peldavik.common.ServiceTypeSetup;
import com.peldavik.common.cli.CommandLineParser;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.BucketedBufferPool;
import com.peldavik.foundation.heapdump.ServiceLauncher;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.rdma.RdmaBufferAllocator;
import com.peldavik.rdma.RdmaState;
import com.peldavik.rdma.RdmaSupport;
import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class DataService {
  private static final String SERVICE_NAME = "DATA";

  /**
   * Hard floor for the soft open-files limit; a lower limit makes checkOpenFilesLimit throw and
   * startup fail.
   */
  private static final IntegerConstant MIN_OPEN_FILES =
      new IntegerConstant("osd.storage.numMinimalOpenFilesLimit", 10000);

  /**
   * Level below which startup continues but a warning is logged, so values between the two
   * constants are tolerated.
   */
  private static final IntegerConstant EXPECTED_OPEN_FILES =
      new IntegerConstant("osd.storage.numExpectedOpenFilesLimit", 100000);

  public static void main(String[] args) {
      Thread.currentThread().setName(SERVICE_NAME);
      CpuPinning.setNativeThreadName(SERVICE_NAME);
      // Declared outside the try so the catch can tell whether construction got far enough to need
      // shutdown; it stays null when anything fails before the service is constructed.
      DataService2 service = null;
      try {
          // Runs before arguments, configuration and logging are processed, so a too-low limit
          // stops startup before anything else is initialized.
          checkOpenFilesLimit();
          CommandLineParser parser = new CommandLineParser();
          ConfigLoader loader = new ConfigLoader(SERVICE_NAME);
          parser.parse(args);
          ConfigSource configSource = loader.loadConfig();
          loader.setupLogging(configSource, SERVICE_NAME);

          ServiceTypeSetup.initialize(DIRTYPES.ServiceOrDeviceType.STORAGE_SERVICE);

          DataServiceConfig config = new DataServiceConfig(configSource);
          // System.exit here ends the JVM, so nothing after this check runs with an invalid
          // configuration.
          if (!config.checkConfig()) {
              Logging.logMessage(Logging.LEVEL_ERROR, DataService.class, "Invalid or incomplete configuration");
              System.exit(1);
          }

          // The bridge is initialized from the RDMA config whether or not RDMA is enabled, and
          // before either configure call below.
          BufferPool.initializeBridge(config.getRdmaConfig());
          // Becomes true only when RDMA is enabled in config and RdmaSupport.initialize returns
          // true. The single check after this block then makes sure BufferPool.configure runs
          // exactly once, with either the RDMA allocator or the defaults.
          boolean enableRdma = false;
          if (config.getRdmaEnabled()) {
                enableRdma = RdmaSupport.initialize();
                // The log level differs depending on whether RdmaSupport reports INITIALIZED, and
                // the status message is logged in both cases.
                Logging.logMessage(RdmaSupport.getState() == RdmaState.INITIALIZED ?
                        0x6 : 0x4, DataService.class, "%s", RdmaSupport.getStatusMessage());
                if (enableRdma) {
                    BufferPool.configure(
                            BucketedBufferPool.defaultBucketSizes,
                            BucketedBufferPool.defaultBucketCounts,
                            new RdmaBufferAllocator());
                }
          }
          if (!enableRdma) {
                BufferPool.configure();
          }
          // Crash reports are tagged with the service UUID and host name taken from the validated
          // config.
          FatalErrorHandler.install(new PrometheusCrashHandler(
                  ImmutableList.of(
                          "service-uuid=" + config.getUUID().toString(),
                          "hostname=" + config.getHostName())));      
          // Overrides are applied before the service is constructed and started; the open-files
          // check above ran earlier, before this call.
          GlobalConstants.getInstance().setOverrideValues(config.getConstantOverrides());
          ServiceLauncher.launch(SERVICE_NAME);
          service = new DataService2(config);
          service.start();
          // The hook is registered only after start returns; if start throws, cleanup happens in
          // the catch instead.
          Runtime.getRuntime()
                  .addShutdownHook(new ShutdownHook(service));
      } catch (Throwable t) {
          if (service != null) {
              // A failure during cleanup is only printed and does not replace the original
              // Throwable, which still goes to FatalErrorHandler.
              try {
                  service.shutdown();
                  BufferPool.shutdownBridge();
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
          FatalErrorHandler.handle(t);
      }
  }

  /**
   * SneakyThrows lets the checked Exception escape without a throws clause; main's catch routes it
   * to FatalErrorHandler. With the defaults, 5000 throws, 50000 passes with a warning, 200000
   * passes silently, and an unknown limit (-1) only logs a warning.
   */
  @SneakyThrows
  private static void checkOpenFilesLimit() {
    int currentMax = readMaxOpenFiles();
    if(currentMax == -1) {
      Logging.logMessage(
          Logging.LEVEL_WARN, DataService.class,
          "Failed to find out the set limit for the maximum number of open files.");
      return;
    }
    if (currentMax < MIN_OPEN_FILES.get()) {
      throw new Exception(
          "Maximum number of open files is too low: " + currentMax
              + " It has to be at least: " + MIN_OPEN_FILES.get()
              + " or the Storage server won't start. Make sure there're no conflicting entries in /etc/security/limits.conf which prevent the init.d script from increasing the limit.");
    }
    if (currentMax < EXPECTED_OPEN_FILES.get()) {
      Logging.logMessage(
          Logging.LEVEL_WARN, DataService.class,
          "The maximum number of files was not successfully increased (expected: %d, actual: %d). Make sure there're no conflicting entries in /etc/security/limits.conf which prevent the init.d script from increasing the limit.",
          EXPECTED_OPEN_FILES.get(), currentMax);
    }
  }

  /**
   * Reads the soft limit from /proc/self/limits, whose row looks like "Max open files 1024 4096
   * files". Splitting on whitespace gives Max, open, files, 1024, 4096, files, so index 3 is the
   * soft value 1024. Returns Integer.MAX_VALUE for "unlimited", and -1 if the file can't be read,
   * no row matches, or the value won't parse.
   */
  static int readMaxOpenFiles() {
    int retVal = -1;
    try {
      Path limitsFile = Paths.get("/proc/self/limits");
      List<String> lines = Files.readAllLines(limitsFile, Charsets.UTF_8);

      for (String line : lines) {
        if (!line.startsWith("Max open files")) {
          continue;
        }
        String[] segments = line.split("\\s+");
        if (segments[3].equals("unlimited")) {
          return Integer.MAX_VALUE;
        }
        try {
          retVal = Integer.parseInt(segments[3]);
        } catch (NumberFormatException e) {
          Logging.logMessage(
              Logging.LEVEL_WARN, DataService.class,
              "Failed to parse the following line to determine the set maximum of open files allowed: %s",
              line);
        }
        // Only the first matching row is used, whether or not it parsed.
        break;
      }
    } catch (IOException e) {
      // limits file not readable; the limit stays unknown
    }
    return retVal;
  }
}
