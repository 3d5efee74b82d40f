/*
 * Assembles a service's configuration. loadConfig starts from built-in defaults, merges the first
 * host.cfg that loads and then the first service-specific file found, and finally fills unset
 * ports, log file, UUID, host name and SSL options through applyDefaults. Both file searches walk
 * configDirs in order, so an earlier directory shadows a later one. setupLogging is a separate
 * step that reads the resulting ConfigSource to choose between file, stdout and plain logging. The
 * defaulting helpers are switches on the lower-cased service name.
 */
package com.peldavik.common;

import com.peldavik.proto.DIRTYPES;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;
import com.peldavik.bridge.Bridge;
import com.peldavik.common.config.AbstractConfig;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.util.PortAllocator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

/** Loads a service's configuration files and fills in defaults for common parameters, e.g. ports. */
public class ConfigLoader {
  /** Names the one configuration folder to read instead of the default ones. */
  static final String CONFIG_DIR_PROPERTY = "peldavik.config.dir";

  /**
   * Read once when the class is initialised, so setting the property later has no effect; the
   * array order is the search order for both host.cfg and the service file.
   */
  static String[] configDirs = System.getProperty(CONFIG_DIR_PROPERTY) != null
      ? new String[] {System.getProperty(CONFIG_DIR_PROPERTY)}
      : new String[] {".", System.getProperty("user.home") + "/.peldavik", "/etc/peldavik"};

  private static final String CONFIG_SUFFIX = ".cfg";

  private static final String HOST_CONFIG_FILE = "host.cfg";

  final String serviceName;

  private final DIRTYPES.ServiceOrDeviceType serviceType;

  private SslOptions sslOptions;

  public ConfigLoader(final String serviceName) {
    this.serviceName = serviceName;
    // The type's number is folded into the derived service UUID in applyDefaults.
    this.serviceType = ConfigSource.serviceTypeFor(serviceName);
  }

  /** Loads the host and service configuration and applies defaults. */
  public ConfigSource loadConfig() {

    Logging.logMessage(Logging.LEVEL_DEBUG, this, "Current working directory: %s",
                       System.getProperty("user.dir"));

    ConfigSource config = new ConfigSource();
    config.loadDefaults();

    ConfigSource hostConfig = null;
    // Stops at the first directory whose host.cfg loads; later directories are never consulted for
    // it.
    for (int i = 0; i < configDirs.length; i++) {
      hostConfig = loadConfigFile(new File(configDirs[i], HOST_CONFIG_FILE).toString());
      if (hostConfig != null) {
        break;
      }
    }
    if (hostConfig == null) {
      Logging.logMessage(Logging.LEVEL_WARN, this,
                         "No valid %s file specified. Service configuration might be incomplete.",
                         HOST_CONFIG_FILE);

    }
    // Merges happen in a fixed order: defaults, then host file, then service file;
    // findServiceConfig may return null just as hostConfig may be null here.
    config.merge(hostConfig);

    config.merge(findServiceConfig());

    // A false result is only logged; the partially defaulted configuration is still returned.
    if (!applyDefaults(config)) {
      Logging.logMessage(Logging.LEVEL_ERROR, this, "Error during command line options");
    }

    // Runs after applyDefaults, so the logged UUID is the configured or newly generated one.
    logServiceIdentity(config);
    return config;
  }

  ConfigSource findServiceConfig() {
    for (int i = 0; i < configDirs.length; i++) {
      String candidateDirectory = configDirs[i];
      // An unreadable directory only warns; its candidate files are still tried below.
      if (!Files.isReadable(Paths.get(candidateDirectory))) {
        Logging.logMessage(Logging.LEVEL_WARN, this,
                           "Configuration directory %s is not readable for user '%s', please check permissions",
                           candidateDirectory, System.getProperty("user.name"));
      }

      List<String> candidateFileNames = Lists.newArrayList();
      // Candidates per directory are the lower-cased service name plus .cfg, then the alternative
      // base name, e.g. service "Data" tries data.cfg and then osd.cfg.
      candidateFileNames.add(new File(candidateDirectory,
                                      serviceName.toLowerCase() + CONFIG_SUFFIX).toString());
      // Also try the alternative base name of the service (dir, mrc or osd).
      String baseName = defaultConfigBaseName(serviceName);
      if (!baseName.isEmpty()) {
        candidateFileNames.add(new File(candidateDirectory,
                                        baseName.toLowerCase() + CONFIG_SUFFIX).toString());
      }
      for (String name : candidateFileNames) {
        if (!Files.isReadable(Paths.get(name))) {
          if (Files.exists(Paths.get(name))) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                               "Configuration file %s is not readable for user '%s', please check permissions",
                               name, System.getProperty("user.name"));
          } else {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Configuration file %s not found, skipping", name);
          }
          continue; // either not found or not readable, try next file
        }

        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Trying to load service-specific config from %s.", name);
        try {
          ConfigSource residual = new ConfigSource(name);
          Logging.logMessage(Logging.LEVEL_INFO, this, "Loaded service configuration from %s.",
                             name);
          // The first file that parses wins across all directories and names; a file that fails to
          // load is logged and the search continues.
          return residual;
        } catch (FileNotFoundException e) {
          Logging.logMessage(Logging.LEVEL_DEBUG, this, "Service configuration file %s does not exist.",
                             name);
        } catch (IOException e) {
          Logging.logMessage(Logging.LEVEL_WARN, this,
                             "Unable to load service configuration from %s. Reason: %s", name,
                             e.getMessage());
        }
      }
    }
    Logging.logMessage(Logging.LEVEL_INFO, this, "No service specific configuration file found");
    // Null means only the defaults and the host file apply.
    return null;
  }

  private void logServiceIdentity(ConfigSource config) {
    AbstractConfig abstractConfig = new AbstractConfig(config);
    final String serviceList = String.join(" ",
                                           abstractConfig.getRegistryServices());
    Logging.logMessage(Logging.LEVEL_INFO, this,
                       "This service has uuid %s and uses Registry Service endpoints %s",
                       abstractConfig.getUUID(), serviceList);
  }

  /** Starts the logging subsystem according to the given configuration. */
  public void setupLogging(final ConfigSource config, final String appName) throws IOException {
    // Without a configuration, Logging.start() is called with no service settings.
    if (config == null) {
      Logging.start();
      return;
    }
    AbstractConfig abstractConfig = new AbstractConfig(config);

    String logFile = abstractConfig.getLogFileName();
    String uuid =
        (abstractConfig.getUUID() != null) ? abstractConfig.getUUID().toString()
                                           : "unknown";
    String fallbackInfo = null;
    // The fallback message is kept and logged only at the end, because logging is not running
    // until one of the start calls below.
    if (!Bridge.isSystemdActive() && (logFile == null || logFile.isEmpty())) {
      logFile = defaultLogFile(serviceName);
      fallbackInfo =
          "Systemd is not active, and no log file configured, setting up logging to log to "
          + logFile;
    }

    // "/dev/null" counts as no log file; the four branches cover file with stdout, file only,
    // stdout only and neither.
    if (logFile != null && !logFile.equals("/dev/null") && abstractConfig.getLogStdout()) {
      Logging.startWithLogFileAndStdout(appName, uuid, logFile,
                                        abstractConfig.getDebugLevel());
    } else if (logFile != null && !logFile.equals("/dev/null")) {
      // Holds because the branch above already took every case where stdout logging is on.
      assert !abstractConfig.getLogStdout() : abstractConfig;
      Logging.startWithLogFile(appName, uuid, logFile, abstractConfig.getDebugLevel());
    } else if (abstractConfig.getLogStdout()) {
      Logging.startLoggingToStdout(appName, uuid, abstractConfig.getDebugLevel());
    } else {
      Logging.start(appName, uuid, abstractConfig.getDebugLevel());
    }
    if (fallbackInfo != null) {
      Logging.logMessage(Logging.LEVEL_INFO, this, fallbackInfo);
    }
  }

  private ConfigSource loadConfigFile(String f) {
    ConfigSource residual = null;
    try {
      // getCanonicalPath may itself throw an IOException, which lands in the generic handler
      // below; FileNotFoundException has to be caught first because it is a subclass of
      // IOException.
      String confFile = new File(f).getCanonicalPath().toString();
      Logging.logMessage(Logging.LEVEL_DEBUG, this, "Trying to load configuration from %s.", confFile);
      residual = new ConfigSource(confFile);
      Logging.logMessage(Logging.LEVEL_INFO, this, "Loaded service configuration from %s", confFile);
    } catch (FileNotFoundException e) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "Service configuration file %s does not exist.", f);
    } catch (IOException e) {
      Logging.logMessage(Logging.LEVEL_WARN, this,
                         "Unable to load service configuration from %s because %s", f, e);
    }
    // Null when the file is absent or unreadable, which makes loadConfig try the next directory.
    return residual;
  }

  /**
   * Provide defaults for values which have not been set.
   *
   * @return true if no fatal error occurred.
   */
  boolean applyDefaults(final ConfigSource config) {
    AbstractConfig abstractConfig = new AbstractConfig(config);

    // A port below 1 counts as unset. The well-known default is tried first, and because
    // defaultRpcPort gives 0 for unknown names, the check further down then asks PortAllocator for
    // a free port. E.g. service "foo" ends with an allocated port, and "metadata" with 7862.
    if (abstractConfig.getRpcPort() < 1) {
      abstractConfig.setListenPort(defaultRpcPort(serviceName));
    }
    if (abstractConfig.getHttpPort() < 1) {
      abstractConfig.setHttpPort(defaultHttpPort(serviceName));
    }
    // A log file is only defaulted without systemd, and only when none is set or when it is empty
    // and stdout logging is off; for unknown services the default itself is an empty string.
    if (!Bridge.isSystemdActive() && (abstractConfig.getLogFileName() == null
                                      || (abstractConfig.getLogFileName().isEmpty()
                                          && !abstractConfig.getLogStdout()))) {
      abstractConfig.setLogFileName(defaultLogFile(serviceName));
    }
    // Ports are settled before the UUID below because the derived UUID includes the RPC port.
    if (abstractConfig.getRpcPort() < 1) {
      abstractConfig.setListenPort(PortAllocator.getInstance().findFreePort());
    }
    if (abstractConfig.getHttpPort() < 1) {
      abstractConfig.setHttpPort(PortAllocator.getInstance().findFreePort());
    }

    if (!abstractConfig.isUuidSet()) {
      if (Bridge.isSystemdActive() && !Bridge.getMachineUuid().isEmpty()) {
        // Derive the UUID from the machine id, the RPC port and the service type
        String machineIdStr = Bridge.getMachineUuid()
                              + String.valueOf(abstractConfig.getRpcPort()) + serviceType.getNumber();
        // The machine id, RPC port and type number are concatenated, e.g. machine id m, port 7862
        // and type number 2 give "m78622". Its SHA-1 digest is fed to nameUUIDFromBytes, which
        // yields a name-based UUID, so the same machine, port and type give the same UUID on every
        // start, while two services differing in port or type get different ones.
        UUID uuid = UUID.nameUUIDFromBytes(Hashing.sha1()
                                               .hashBytes(machineIdStr.getBytes())
                                               .asBytes());
        abstractConfig.setUuid(new ServerContext(uuid.toString()));

        Logging.logMessage(
                           Logging.LEVEL_INFO, this,
                           "No service UUID is found in the configuration, auto generated service UUID %s",
                           uuid);
      } else {
        // A random UUID changes on every start of a service that has none configured.
        UUID uuid = UUID.randomUUID();
        abstractConfig.setUuid(new ServerContext(uuid.toString()));
        Logging.logMessage(Logging.LEVEL_WARN, this,
                           "Unable to get machine-id. Generating a random UUID for the service UUID.");
      }
    }

    // Only an empty configured host name triggers the lookup.
    if (abstractConfig.getHostName().isEmpty()) {
      // Fall back to the local hostname.
      String lh = com.peldavik.net.NetworkUtils
          .getLocalHostname(com.peldavik.net.Resolver.getInstance());
      if (Strings.isNullOrEmpty(lh)) {
        Logging.logMessage(Logging.LEVEL_ERROR, this,
                           "Unable to determine local hostname, and no hostname is configured. Please fix your host setup.");
        // Returning here skips the SSL setup below.
        return false;
      } else {
        // A name of "localhost" is logged as an error but is still stored, and the method goes on.
        if (lh.equalsIgnoreCase("localhost")) {
          Logging.logMessage(Logging.LEVEL_ERROR,
                             this,
                             "Local host's name resolved to 'localhost'. Please fix your host setup.");

        }
        abstractConfig.setHostName(lh);
      }
    }

    if (abstractConfig.isUsingSSL()) {
      try {
        // The options are kept in the sslOptions field; an exception while building them makes
        // applyDefaults report failure.
        sslOptions = abstractConfig.createSslOptions();
      } catch (RuntimeException ex) {
        Logging.logMessage(Logging.LEVEL_ERROR, this, "Unable to determine ssl options: %s",
                           ex.toString());
        return false;
      }
    }

    return true;
  }

  /** Returns the default RPC port of the given service, or 0 if it has none. */
  public static int defaultRpcPort(String serviceName) {
    // Matching is case-insensitive; each service's HTTP port in defaultHttpPort is its RPC port
    // plus 10, e.g. registry 7861 and 7871.
    switch (serviceName.toLowerCase()) {
    case "registry":
      return 7861;
    case "metadata":
      return 7862;
    case "data":
      return 7863;
    case "s3":
      return 7864;
    case "api":
      return 7865;
    case "webconsole":
      return 7866;
    default:
      return 0;
    }
  }

  /**
   * Returns 0 for unknown names, which applyDefaults treats as unset and replaces with a free
   * port.
   */
  public static int defaultHttpPort(String serviceName) {
    switch (serviceName.toLowerCase()) {
    case "registry":
      return 7871;
    case "metadata":
      return 7872;
    case "data":
      return 7873;
    case "s3":
      return 7874;
    case "api":
      return 7875;
    case "webconsole":
      return 7876;
    default:
      return 0;
    }
  }

  /**
   * The empty string for unknown names makes applyDefaults store an empty log file name.
   */
  private static String defaultLogFile(String serviceName) {
    switch (serviceName.toLowerCase()) {
    case "registry":
      return "/var/log/peldavik/registry.log";
    case "metadata":
      return "/var/log/peldavik/metadata.log";
    case "data":
      return "/var/log/peldavik/data.log";
    case "api":
      return "/var/log/peldavik/api.log";
    case "webconsole":
      return "/var/log/peldavik/webconsole.log";
    case "s3":
      return "/var/log/peldavik/s3.log";
    default:
      return "";
    }
  }

  /**
   * An empty result tells findServiceConfig there is no second candidate file; only registry,
   * metadata and data have one.
   */
  private static String defaultConfigBaseName(String serviceName) {
    switch (serviceName.toLowerCase()) {
    case "registry":
      return "dir";
    case "metadata":
      return "mrc";
    case "data":
      return "osd";

    default:
      return "";
    }
  }
}
