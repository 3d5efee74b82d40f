package com.peldavik.flease;

import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Utility class for ensuring that a newly started instance behaves correctly with respect to
 * their previous state. If there is no lock file, the instance will create one on startup
 * and be functional immediately. If the lock file is present, the acceptor will ignore all
 * messages for the total timeout before it can continue.
 *
 * However, if "shutdown" is called, the lock file is deleted and the next instance can function
 * normally at once.
 */
class LockFile {
    private static final String lockFilePrefix = "flease_lock.";
    private final String lockFilePath;
    private final long recoveryEndTime;

    /**
     * @param config for flease.
     * @param lockDir directory where the file is stored.
     */
    LockFile(FleaseConfig config, String lockDir) throws IOException {
        // The file name uses the name's hashCode, so two names with the same hash share one lock
        // file.
        lockFilePath = lockDir + "/" + lockFilePrefix + config.getName().hashCode();
        File lockFile = new File(lockFilePath);

        // If the lock file exists, the previous instance was not shut down cleanly and the
        // acceptor ignores all messages until (current time + total_timeout).
        if (lockFile.exists()) {
            // The lock file was left behind by an unclean stop; the acceptor stays quiet for the
            // total timeout so it cannot contradict promises made before the crash.
            recoveryEndTime = Clock.currentTimeMillis() + config.getTotalTimeoutMs();
            Logging.logMessage(Logging.LEVEL_INFO, this, "restarted after crash (lock file %s exists). "
                    + "acceptor will ignore all messages for %d ms (recovery period until %s)",
                    lockFilePath, config.getTotalTimeoutMs(), new Date(recoveryEndTime));
        } else {
            recoveryEndTime = 0;
            // Creation can still fail if another instance makes the file between the check above
            // and this call.
            if (!lockFile.createNewFile()) {
                throw new IOException("Lock file exists!");
            }
        }
    }

    long getRecoveryEnd() {
        return recoveryEndTime;
    }

    /**
     * Deletes the lock file, letting the system know that the shutdown
     * was intended and no recovery period is required.
     */
    void release() {
        File lockFile = new File(lockFilePath);
        // A failed delete is only logged; the next start will then go through a recovery period.
        if (!lockFile.delete()) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Cannot delete flease lock file: %s", lockFile);
        }
    }
}
