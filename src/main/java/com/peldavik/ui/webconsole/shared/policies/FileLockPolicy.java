package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Locking behaviour covering the scope of exclusion, the reaction to losing a lock quorum and
 * implicit locking around file operations.
 */
public class FileLockPolicy implements Serializable {

    public static enum LockScope {
        /**
         * Exclusion is enforced across all clients accessing the files.
         */
        GLOBAL,

        /**
         * Exclusion is enforced across all threads on the local client.
         */
        CLIENT

    }

    /**
     * Applies only once a quorum of acquired locks is lost. The options range from an IO error, to
     * blocking IO, to an IO error plus terminating the application.
     */
    public static enum LostLockBehavior {
        /**
         * When quorum of locks is lost, locking fails with IO error.
         */
        LOST_LOCK_IO_ERROR,

        /**
         * When quorum of locks is lost, IO is blocked without raising an error
         * or killing the application.
         */
        LOST_LOCK_BLOCK_IO,

        /**
         * When quorum of locks is lost, locking fails with IO error and the
         * client application is terminated.
         */
        LOST_LOCK_KILL_APPLICATION

    }

    /**
     * The blocking variants wait until the lock is acquired. The non-blocking variants only try.
     * FILE locks the whole file, while IO locks only for the duration of the read or write.
     */
    public static enum ImplicitLockingMode {
        /**
         * No locking is performed
         */
        NO_LOCKING,

        /**
         * Implicit file locking is enabled, tries to lock the entire file
         * without blocking.
         */
        FILE_NON_BLOCKING,

        /**
         * Implicit file locking is enabled, tries to lock the entire file and
         * blocks until the lock is acquired.
         */
        FILE_BLOCKING,

        /**
         * Implicit IO locking is enabled, tries to lock for the duration of the
         * read/write operations without blocking.
         */
        IO_NON_BLOCKING,

        /**
         * Implicit IO locking is enabled, tries to lock for the duration of the
         * read/write operations and blocks until the lock is acquired.
         */
        IO_BLOCKING

    }

    public static class Builder {

        /**
         * All three settings are independent and may be null, meaning unset.
         */
        private LockScope lockScope;
        private LostLockBehavior lostLockBehavior;
        private ImplicitLockingMode implicitLockingMode;

        /**
         * @param lockScope
         *            Global or client, that is cluster-wide or client-local
         *            exclusion.
         */
        public Builder lockScope(LockScope lockScope) {
            this.lockScope = lockScope;
            return this;
        }

        /**
         * @param lostLockBehavior
         *            Behavior applied when a quorum of acquired locks is lost.
         */
        public Builder lostLockBehavior(LostLockBehavior lostLockBehavior) {
            this.lostLockBehavior = lostLockBehavior;
            return this;
        }

        /**
         * @param implicitLockingMode
         *            Put a lock around file operations (open(), read(),
         *            write(), close()).
         */
        public Builder implicitLockingMode(ImplicitLockingMode implicitLockingMode) {
            this.implicitLockingMode = implicitLockingMode;
            return this;
        }

        public FileLockPolicy build() {
            return new FileLockPolicy(this);
        }

    }

    private static final long serialVersionUID = 1L;

    private LockScope lockScope;
    private LostLockBehavior lostLockBehavior;
    private ImplicitLockingMode implicitLockingMode;

    public FileLockPolicy() {
    }

    /**
     * The values are copied as given. No combination of settings is checked for consistency.
     */
    public FileLockPolicy(Builder builder) {
        lockScope = builder.lockScope;
        lostLockBehavior = builder.lostLockBehavior;
        implicitLockingMode = builder.implicitLockingMode;
    }

    public LockScope getLockScope() {
        return lockScope;
    }

    public LostLockBehavior getLostLockBehavior() {
        return lostLockBehavior;
    }

    public ImplicitLockingMode getImplicitLockingMode() {
        return implicitLockingMode;
    }

}
