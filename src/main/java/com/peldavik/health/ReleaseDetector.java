/*
 * Reports the installed and newest available versions of the peldavik-server package, whether an
 * update exists, and a hashed repository id, by running the host's package manager and reading its
 * repository files. The platform is fixed at construction from an OS description string and
 * selects which apt, zypper, yum or dnf commands and which repository directory are used. Each
 * getter first calls ensureFresh, which reruns refreshVersions once the check interval has passed,
 * so results are cached between refreshes. refreshVersions first checks for an update, then parses
 * the package manager's info output into installed and available lists and keeps the maximum of
 * each, and computes the repository id only while it is still null.
 */
package com.peldavik.health;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.util.Subprocess;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;

public class ReleaseDetector {
    /**
     * Minimum time between refreshes, 12 hours by default, read in milliseconds by ensureFresh.
     */
    final static TimeConstant CHECK_INTERVAL =
            new TimeConstant("monitoring.releaseDetector.checkInterval", 12, TimeUnit.HOURS);

    private final static String PACKAGE_NAME = "peldavik-server";
    // Identifiers of the supported platforms
    private final static String CENTOS_ID = "centos";
    /**
     * Matched as a substring of the lowercased OS string, so "Red Hat Enterprise Linux" and any
     * other text containing "red" select REDHAT.
     */
    private final static String REDHAT_ID = "red";
    private final static String DEBIAN_ID = "debian";
    private final static String UBUNTU_ID = "ubuntu";
    private final static String SUSE_ID = "suse";
    private final static String ROCKY_ID = "rocky";

    /**
     * Each format takes the package name through %s; the resulting output is parsed line by line
     * in refreshVersions.
     */
    private final static String APT_SHOW_FORMAT = "sudo apt show -a %s";
    private final static String YUM_INFO_FORMAT = "sudo yum --assumeno info %s";
    private final static String DNF_INFO_FORMAT = "sudo dnf --assumeno info %s";
    private final static String ZYPPER_INFO_FORMAT = "sudo zypper --non-interactive info %s";
    // This command outputs a list of packages which have
    // a new version available in the repository.
    private final static String YUM_CHECK_UPDATE_CMD =
            "sudo yum --assumeno -q check-update " + PACKAGE_NAME;
    private final static String DNF_CHECK_UPDATE_CMD =
            "sudo dnf --assumeno -q check-update " + PACKAGE_NAME;
    private final static String APT_LIST_UPGRADABLE_CMD = "sudo apt list --upgradable";
    private final static String ZYPPER_LIST_UPDATES_CMD = "sudo zypper --non-interactive list-updates";
    // This command refreshes the package cache. Without it, "apt show" and
    // "apt list" won't show latest versions.
    private final static String APT_UPDATE_CMD = "sudo apt --assume-no -q update";

    /**
     * Passed together with 0 as the exit codes the update check expects, because yum and dnf
     * check-update exit with 100 when an update exists.
     */
    private final static int UPDATE_EXIT_CODE = 100;

    /**
     * Default paths scanned by findInRepoFiles; each may name a single file or a directory that is
     * walked recursively.
     */
    private static final StringConstant APT_SOURCES_DIR =
            new StringConstant("releaseDetector.aptSourcesDir", "/etc/apt/");
    private static final StringConstant YUM_REPOS_DIR =
            new StringConstant("releaseDetector.yumReposDir", "/etc/yum.repos.d/");
    private static final StringConstant DNF_REPOS_DIR =
            new StringConstant("releaseDetector.dnfReposDir", "/etc/dnf.repos.d/");
    private static final StringConstant ZYPPER_REPOS_DIR =
            new StringConstant("releaseDetector.zypperReposDir", "/etc/zypp/repos.d/");

    /**
     * When false, refreshVersions returns at once and every previously stored result stays as it
     * was.
     */
    public static final BooleanConstant RELEASE_DETECTOR_ENABLED =
            new BooleanConstant("releaseDetector.enable", true);

    /**
     * Set once in the constructor; for UNKNOWN no command runs, so the update flag stays false and
     * both versions stay null.
     */
    final Platform platform;

    /**
     * Group 1 is the text after the colon including its leading whitespace, e.g. "Version:
     * 7.3.2-1" gives " 7.3.2-1", which the Version constructor trims.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("[\\s]*[Vv]ersion[\\s]*:(.*)");
    private static final Pattern STATUS_PATTERN = Pattern.compile("[\\s]*[Ss]tatus[\\s]*:(.*)");
    private static final Pattern APT_MANUAL_PATTERN = Pattern.compile("[\\s]*APT-Manual-Installed[\\s]*:(.*)");
    /**
     * Finds the installed version inside a zypper status value, e.g. "out-of-date (version 7.2.0
     * installed)" gives "7.2.0".
     */
    private static final Pattern INSTALLED_VERSION_PATTERN = Pattern.compile("\\(version (.*) installed\\)");
    // Since 'zypper', 'yum' and 'dnf' are rpm-based, they share the same format of a repository entry.
    private static final Pattern RPM_REPO_ID_PATTERN =
                Pattern.compile("baseurl=https://packages\\.vendor\\.example/repo/[0-9]+/([0-9a-zA-Z]*)/rpm/");
    /**
     * Group 1 captures the alphanumeric path segment after the numeric one; that text is what
     * md5Hex hashes into repositoryId.
     */
    private static final Pattern APT_REPO_ID_PATTERN =
            Pattern.compile("deb https://packages\\.vendor\\.example/repo/[0-9]+/([0-9a-zA-Z]*)/apt");

    /**
     * Null means no version was found or parsed on the last refresh; the getters turn null into ""
     * or -1.
     */
    private Version installedVersion;
    private Version availableVersion;
    private boolean updateAvailable;
    private String repositoryId;
    /**
     * Starts at 0, so the first getter call always triggers a refresh.
     */
    private long lastCheckTime;
    /**
     * Every package command goes through this runner; refreshVersions reads the captured text with
     * getOutput after each startAndWait.
     */
    private Subprocess commandRunner;

    /**
     * systemVersion must not be null because detectPlatform lowercases it; no command runs until
     * the first getter call.
     */
    public ReleaseDetector(String systemVersion) {
        this.platform = detectPlatform(systemVersion);
        this.installedVersion = null;
        this.availableVersion = null;
        this.commandRunner = new Subprocess();
    }

    /**
     * Replaces the runner for every later refresh; results already stored are kept.
     */
    void setCommandRunner(Subprocess commandRunner) {
        this.commandRunner = commandRunner;
    }

    /**
     * Refreshes when more than the interval has passed since lastCheckTime, e.g. with a 12-hour
     * interval a call 12h01m after the last refresh reruns the package commands.
     */
    private void ensureFresh() {
        final long now = Clock.currentTimeMillis();
        if (now - lastCheckTime > CHECK_INTERVAL.getInMs()) {
            refreshVersions();
            // lastCheckTime is pushed up to ten minutes past now, so with now = T and a random
            // 300000 ms the next refresh happens only after T + 300000 + 43200000 ms.
            lastCheckTime = now + new Random().nextInt(10 * 60 * 1000);
        }
    }

    /**
     * toString yields only major.minor, so "7.3.2-1" is reported as "7.3".
     */
    String getAvailableVersion() {
        ensureFresh();
        if (availableVersion == null) {
            return "";
        }

        return availableVersion.toString();
    }

    String getInstalledVersion() {
        ensureFresh();
        if (installedVersion == null) {
            return "";
        }

        return installedVersion.toString();
    }

    /**
     * toNumber parses the major.minor string, so version 7.3 gives 7.3.
     */
    double getInstalledVersionNumber() {
        ensureFresh();
        if (installedVersion == null) {
            // If no installed version is found, return -1.
            return -1;
        }

        return installedVersion.toNumber();
    }

    boolean isUpdateAvailable() {
        ensureFresh();
        return updateAvailable;
    }

    /**
     * Holds the MD5 hex of the id found in the repository files, or "" when none was found or
     * reading failed.
     */
    String getRepositoryId() {
        ensureFresh();
        if (repositoryId == null) {
            return "";
        }
        return repositoryId;
    }

    /**
     * Runs three independent stages: the update check, the version query and the one-time
     * repository id lookup; a failure in one stage does not stop the later ones.
     */
    private void refreshVersions() {

        if (!RELEASE_DETECTOR_ENABLED.get()) {
            return;
        }

        // Declared outside the try so the catch block can name the command that failed.
        String updateCmd = null;
        try {
            // First refresh the cache (for "apt"). Must be completed before running
            // any other apt command because apt commands assume that the cache is refreshed.
            if (platform == Platform.DEBIAN) {
                // A failure of the cache refresh jumps straight to the catch below and skips the
                // update check.
                commandRunner.startAndWait(APT_UPDATE_CMD);
            }

            // UNKNOWN matches no case and leaves updateCmd null, which makes the flag false below.
            switch (platform) {
                case DEBIAN:
                    updateCmd = APT_LIST_UPGRADABLE_CMD;
                    break;
                case SUSE:
                    updateCmd = ZYPPER_LIST_UPDATES_CMD;
                    break;
                case REDHAT:
                    updateCmd = YUM_CHECK_UPDATE_CMD;
                    break;
                case ROCKY:
                    updateCmd = DNF_CHECK_UPDATE_CMD;
                    break;
            }

            if (updateCmd != null) {
                // apt and zypper print every upgradable package, so the flag is set if the package
                // name appears anywhere in the output.
                commandRunner.startAndWait(updateCmd, ImmutableList.of(0, UPDATE_EXIT_CODE));
                // If the update is available, the package name will be in the output.
                if (commandRunner.getOutput().contains(PACKAGE_NAME)) {
                    updateAvailable = true;
                } else {
                    updateAvailable = false;
                }
            } else {
                updateAvailable = false;
            }

        } catch (Exception e) {
            // Any exception, including one from the apt cache refresh, clears the flag; the
            // version query below still runs.
            updateAvailable = false;
            Logging.logMessage(Logging.LEVEL_INFO, this, "Error while checking for available update with %s: %s", updateCmd, e.getMessage());
        }

        // These stay null for UNKNOWN, which later clears both stored versions.
        List<Version> installedVersions = null;
        List<Version> availableVersions = null;

        String repoQueryCmd = null;
        switch (platform) {
            case DEBIAN:
                repoQueryCmd = String.format(APT_SHOW_FORMAT, PACKAGE_NAME);
                break;
            case SUSE:
                repoQueryCmd = String.format(ZYPPER_INFO_FORMAT, PACKAGE_NAME);
                break;
            case REDHAT:
                repoQueryCmd = String.format(YUM_INFO_FORMAT, PACKAGE_NAME);
                break;
            case ROCKY:
                repoQueryCmd = String.format(DNF_INFO_FORMAT, PACKAGE_NAME);
                break;
        }

        if (!Strings.isNullOrEmpty(repoQueryCmd)) {
            installedVersions = Lists.newArrayList();
            availableVersions = Lists.newArrayList();

            try {
                commandRunner.startAndWait(repoQueryCmd);

                // latest is the most recent parsed Version line; the zypper Status and apt
                // APT-Manual-Installed lines refer to the version printed above them.
                Version latest = null;
                // Track which yum/dnf section the current line belongs to; Version lines before
                // either header are ignored.
                boolean parseInstalled = false;
                boolean parseAvailable = false;

                BufferedReader reader = new BufferedReader(new StringReader(commandRunner.getOutput()));
                String line;
                readLines:
                while ((line = reader.readLine()) != null) {
                    // debian requires some parsing those lines are dependent
                    String versionStr = firstMatchGroup(line, VERSION_PATTERN);
                    Version version = null;
                    // A Version line that fails to parse is logged and skipped, so latest keeps
                    // the version from an earlier line.
                    if (versionStr != null) {
                        try {
                            version = new Version(versionStr);
                            latest = version;
                        } catch (ErrorResponseException e) {
                            Logging.logMessage(Logging.LEVEL_INFO, this, "Can't parse version string '%s' of line '%s' (from %s): %s", versionStr, line, repoQueryCmd, e);
                        }
                    }

                    switch (platform) {
                        case SUSE: {
                            final String value = firstMatchGroup(line, STATUS_PATTERN);
                            if (!Strings.isNullOrEmpty(value)) {
                                // "up-to-date" means the version shown is the installed one and
                                // nothing newer exists in the repository.
                                if (value.contains("up-to-date") && latest != null) {
                                    installedVersions.add(latest);
                                } else if (value.contains("out-of-date")) {
                                    if (latest != null) {
                                        availableVersions.add(latest);
                                    }
                                    final String versionValue = firstMatchGroup(line, INSTALLED_VERSION_PATTERN);
                                    if (!Strings.isNullOrEmpty(versionValue)) {
                                        // A parse failure here throws past the inner catch to the
                                        // outer one, which ends reading with the lists collected
                                        // so far.
                                        version = new Version(versionValue);
                                        if (version != null) {
                                            installedVersions.add(version);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // apt show -a prints one block per candidate version; each Version line is
                        // counted as available until a block marked APT-Manual-Installed: yes
                        // shows it is the installed one.
                        case DEBIAN: {
                            if (version != null) {
                                availableVersions.add(version);
                            }
                            final String installed = firstMatchGroup(line, APT_MANUAL_PATTERN);
                            if (latest != null && !Strings.isNullOrEmpty(installed) && installed.contains("yes")) {
                                installedVersions.add(latest);
                                // Version does not override equals, so remove matches this exact
                                // instance, which is the object added from the same block's
                                // Version line.
                                availableVersions.remove(latest);
                                // Parsing ends with the installed entry.
                                break readLines;
                            }
                            break;
                        }
                        case ROCKY:
                        case REDHAT: {
                            // Section headers switch the mode, e.g. a Version line after
                            // "Available Packages" goes into availableVersions.
                            if (line.contains("Installed Packages")) {
                                parseInstalled = true;
                                parseAvailable = false;
                            } else if (line.contains("Available Packages")) {
                                parseInstalled = false;
                                parseAvailable = true;
                            }
                            if (version != null) {
                                if (parseInstalled) {
                                    installedVersions.add(version);
                                } else if (parseAvailable) {
                                    availableVersions.add(version);
                                }
                            }
                        }
                    }
                    // else not applicable
                }
            } catch (Exception e) {
                // Whatever was added before the failure is still used below.
                Logging.logMessage(Logging.LEVEL_INFO, this, "Error while updating release version metrics: %s",
                        e.getMessage());
            } finally {
                // Runs whether parsing finished, broke out early or threw.
                commandRunner.kill();
            }
        }

        // A null list (UNKNOWN) or an empty one clears the stored version, so a failed query
        // erases the previous result.
        if (installedVersions != null && !installedVersions.isEmpty()) {
            // Take the latest if there is more than one installed version available.
            installedVersion = Collections.max(installedVersions);
        } else {
            // Else nothing installed? Or we couldn't parse the version
            // correctly.
            installedVersion = null;
        }

        if (availableVersions != null && !availableVersions.isEmpty()) {
            // Take the latest if there is more than one available version.
            availableVersion = Collections.max(availableVersions);
        } else {
            availableVersion = null;
        }

        // Computed only while null; both a found id and the "" set on failure are kept, so the
        // files are read at most once per instance.
        if (repositoryId == null) {
            try {
                String repoId = readRepoIdFromFiles();
                // An id found in the files becomes 32 lowercase hex characters; no match gives "".
                repositoryId = Strings.isNullOrEmpty(repoId) ? "" : md5Hex(repoId);
            } catch (IOException | NoSuchAlgorithmException e) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Error while retrieving repository id: %s", e);
                repositoryId = "";
            }
        }
    }

    /**
     * Called by {@code refreshVersions} to read the repository
     * id from installed repository files.
     */
    String readRepoIdFromFiles() throws IOException {
        // Stays null for UNKNOWN or when no file line matches the platform's pattern.
        String repoId = null;
        switch (platform) {
            case DEBIAN:
                repoId = findInRepoFiles(APT_SOURCES_DIR.get(), APT_REPO_ID_PATTERN);
                break;
            case SUSE:
                repoId = findInRepoFiles(ZYPPER_REPOS_DIR.get(), RPM_REPO_ID_PATTERN);
                break;
            case REDHAT:
                repoId = findInRepoFiles(YUM_REPOS_DIR.get(), RPM_REPO_ID_PATTERN);
                break;
            case ROCKY:
                repoId = findInRepoFiles(DNF_REPOS_DIR.get(), RPM_REPO_ID_PATTERN);
                break;
        }
        return repoId;
    }

    /**
     * Runtime.exec with a single string splits the command on whitespace, with no shell quoting.
     */
    Process runCommand(String command) throws IOException {
        return Runtime.getRuntime().exec(command);
    }

    /**
     * Hashes the UTF-8 bytes of source into a 16-byte digest and encodes it as 32 lowercase hex
     * characters.
     */
    static String md5Hex(String source) throws NoSuchAlgorithmException {
        final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        final byte[] digest = messageDigest.digest(source.getBytes(StandardCharsets.UTF_8));
        final char[] hexDigest = Hex.encodeHex(digest);
        return new String(hexDigest);
    }

    /**
     * Checks run in this order, so "CentOS Linux 7" gives REDHAT, "Ubuntu 22.04" gives DEBIAN,
     * "openSUSE Leap" gives SUSE and "Rocky Linux 9" gives ROCKY; a null argument throws
     * NullPointerException.
     */
    public static Platform detectPlatform(String osVersion) {
        String lowerOsVersion = osVersion.toLowerCase();
        if (lowerOsVersion.contains(CENTOS_ID) || lowerOsVersion.contains(REDHAT_ID)) {
            return Platform.REDHAT;
        } else if (lowerOsVersion.contains(DEBIAN_ID) || lowerOsVersion.contains(UBUNTU_ID)) {
            return Platform.DEBIAN;
        } else if (lowerOsVersion.contains(SUSE_ID)) {
            return Platform.SUSE;
        } else if (lowerOsVersion.contains(ROCKY_ID)) {
            return Platform.ROCKY;
        } else {
            Logging.logMessage(Logging.LEVEL_WARN, ReleaseDetector.class, "Unknown distribution type for %s", osVersion);
            return Platform.UNKNOWN;
        }
    }

    /**
     * Uses find, so the pattern may match anywhere in the line; returns group 1, which can be
     * empty, or null when nothing matches.
     */
    private static String firstMatchGroup(String line, Pattern regex) {
        if (regex == null) {
            return null;
        }

        Matcher matcher = regex.matcher(line);
        if (matcher.find() && matcher.groupCount() > 0) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * Returns the first non-empty group 1 found, descending depth-first into directories;
     * listFiles gives no set order, so with several matching files the winner depends on that
     * order.
     */
    private static String findInRepoFiles(String path, Pattern regex) throws IOException {
        String id = null;
        Path repoPath = Paths.get(path);
        if (repoPath.toFile().exists()) {
            if (repoPath.toFile().isFile()) {
                try {
                    for (String line : Files.readAllLines(repoPath)) {
                        // id is reassigned on every line, so if no line matches it ends as null.
                        if (!Strings.isNullOrEmpty(id = firstMatchGroup(line, regex))) {
                            break;
                        }
                    }
                } catch (MalformedInputException e) {
                    // readAllLines decodes as UTF-8, so a file with invalid bytes is logged and
                    // skipped with id left null.
                    Logging.logMessage(Logging.LEVEL_DEBUG, Thread.currentThread(), "Could not read file %s: %s", repoPath, e);
                }
            } else if (repoPath.toFile().isDirectory()) {
                // listFiles returns null for a directory it cannot read, which is then skipped.
                File[] files = repoPath.toFile().listFiles();
                if (files != null) {
                    for (File file : files) {
                        id = findInRepoFiles(file.getAbsolutePath(), regex);
                        if (!Strings.isNullOrEmpty(id)) {
                            break;
                        }
                    }
                }
            }
        }
        return id;
    }
}
