package com.peldavik.data.capability;

import java.io.Closeable;

public class FileLockHandle implements Closeable {
  final ReplicatedFile file;
  private long lockStamp;

  /**
   * Takes a read lock on construction; close() must be called to release it.
   */
  FileLockHandle(ReplicatedFile file) {
    this.file = file;
    lockStamp = file.stateLock2.readLock();
  }

  /**
   * Clears a pending reset of the file and, if requested, tries to convert the held read lock
   * into a write lock.
   *
   * @param acquireStaticLock whether the read lock shall be converted to a write lock.
   * @return True if the read lock has been upgraded to a write lock.
   */
  public boolean upgradeToWriteLock(boolean acquireStaticLock) {
    // Unsynchronized fast check; repeated under the file monitor so only one caller clears
    // pendingReset.
    if (!file.pendingReset) {
      return false;
    }

    synchronized (file) {
      if (!file.pendingReset) {
        return false;
      }
      file.pendingReset = false;
    }

    // pendingReset is cleared even when no write lock is wanted.
    if (!acquireStaticLock) {
      return false;
    }

    long tryLock = file.stateLock2.tryConvertToWriteLock(lockStamp);
    // A zero stamp means the conversion failed; the read lock stays held under the old stamp.
    if (tryLock == 0) {
      return false;
    }
    lockStamp = tryLock;

    return true;
  }

  @Override
  public void close() {
    file.stateLock2.unlock(lockStamp);
  }
}
