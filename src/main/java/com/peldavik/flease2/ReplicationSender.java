/*
 * Runs this device's lease protocol thread and tracks the databases it is contending to be primary
 * for. The constructor builds a FleaseConfig from the timeout constants and registers the thread
 * with the watchdog. start attaches the failure listener, starts the thread and blocks until it is
 * up, and shutdown stops it and waits. The synchronized methods update the pendingDatabases set
 * and enqueue matching work on the thread, keyed by the database name with a "db-" prefix.
 */
package com.peldavik.flease2;

import com.google.protobuf.ByteString;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.flease.FleaseConfig;
import com.peldavik.flease.MessageSender;
import com.peldavik.flease.FleaseThread;
import com.peldavik.flease.WatchdogRegistry;
import com.peldavik.foundation.FailureListener;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.NoOpCallback;
import com.peldavik.foundation.concurrent.SyncFuture;
import com.peldavik.foundation.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ReplicationSender {
    public static final TimeConstant dmaxTimeout =
            new TimeConstant("db.replication.flease.dmax", 1, TimeUnit.SECONDS);

    private static final TimeConstant leaseTimeout =
            new TimeConstant("db.replication.flease.lease_timeout", 15, TimeUnit.SECONDS);

    private static final TimeConstant messageTimeout =
            new TimeConstant("db.replication.flease.message_timeout", 800, TimeUnit.MILLISECONDS);

    private static final IntegerConstant maxRetries =
            new IntegerConstant("db.replication.flease.max_retries", 4);

    private static final TimeConstant shutdownWaitTimeout =
            new TimeConstant("db.waitForLeaseReturnOnShutdown", 5, TimeUnit.SECONDS);

    private static final ByteString dbKeyPrefix = ByteString.copyFromUtf8("db-");

    /**
     * Holds the names passed to becomePrimary that relinquishPrimary or releaseAll have not yet
     * removed. Every access outside the constructor is in a synchronized method.
     */
    private final Set<String> pendingDatabases;

    private final DeviceId deviceId;

    private final FleaseThread flease;

    private final LeaseService fleaseState;

    public ReplicationSender(DeviceId deviceId, ReplicaFactory factory,
        String fleaseDir, ReplicaSetController stateModule, MessageSender cellListener,
        String readTimerPrefix, WatchdogRegistry watchdogRegistry) throws IOException {

        this.deviceId = deviceId;
        this.pendingDatabases = new HashSet<String>();

        File dir = new File(fleaseDir);
        // mkdirs returns false when the directory already exists, so the assertion also accepts an
        // existing directory.
        boolean dirCreated = dir.mkdirs();
        assert dirCreated || dir.exists() : "Flease directory could not be created.";

        // Timeouts are passed as int milliseconds. With the default values that is 15000 for the
        // lease, 1000 for dmax and 800 per message, with up to 4 retries.
        FleaseConfig config = new FleaseConfig((int) leaseTimeout.getInMs(),
            (int) dmaxTimeout.getInMs(), (int) messageTimeout.getInMs(), deviceId,
            deviceId.toString(), maxRetries.get(), true, 0, readTimerPrefix);

        flease = new FleaseThread(config, fleaseDir, cellListener, false, stateModule,
            stateModule);
        flease.setPriority(Thread.MAX_PRIORITY);

        watchdogRegistry.register(deviceId.getDeviceId(), flease);

        fleaseState = new LeaseService(deviceId, factory, flease);
    }

    public void start(FailureListener storageManager) throws InterruptedException {
        flease.setFailureListener(storageManager);
        flease.start();
        flease.waitForStartup();
    }

    public void shutdown() {
        flease.shutdown();
        flease.waitForShutdown();
    }

    public LeaseService getFleaseState() {
        return fleaseState;
    }

    public synchronized void becomePrimary(String dbName, ReplicaSet replicaSet) {
        // Set.add returns false for a name that is already pending, so repeated calls enqueue only
        // one lease request until the name is removed.
        if (pendingDatabases.add(dbName)) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Trying to become primary for %s among peers %s",
                deviceId, dbName, replicaSet);
            flease.enqueueLeaseList(toDatabaseKey(dbName), replicaSet.getReplicas());
        }
    }

    /**
     *
     * @param dbName Database identifier.
     * @return true if lease was released, false if there is no lease for given database.
     */
    public synchronized boolean relinquishPrimary(final String dbName, final Callback callback) {
        // A setting is enqueued only for a pending database. A given callback is wrapped in a
        // LeaseCallback so that the flease thread's result completes it.
        if (pendingDatabases.remove(dbName)) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) No longer trying to become primary for %s", deviceId,
                dbName);
            flease.enqueueSetting(toDatabaseKey(dbName), true,
                callback != null ? new LeaseCallback(this, callback) : NoOpCallback.instance());
            return true;
        }

        // With nothing pending, a supplied callback still completes at once, with success.
        if (callback != null) {
            callback.onSuccess(null);
        }

        return false;
    }

    public synchronized void releaseAll() {
        final SyncFuture<Void> done = SyncFuture.create();
        // Waits at most the shutdown timeout, 5 seconds by default. An interrupt is re-asserted on
        // the thread, any other throwable falls through, and the pending set is cleared in every
        // case.
        flease.enqueueToggle(true, done);
        try {
            done.getWithTimeout((int) shutdownWaitTimeout.getInMs());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable ignored) {
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) No longer trying to become primary for %d databases",
            deviceId, pendingDatabases.size());
        pendingDatabases.clear();
    }

    /**
     * Returns true from becomePrimary until the name is removed, whether or not a lease was
     * granted.
     */
    synchronized boolean isPrimaryFor(String dbName) {
        return pendingDatabases.contains(dbName);
    }

    public synchronized void updatePeers(String dbName, ReplicaSet replicaSet) {
        if (pendingDatabases.contains(dbName)) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Updating lease peers for %s to %s", deviceId, dbName,
                replicaSet);
            flease.enqueueLeaseRemoval(toDatabaseKey(dbName), replicaSet.getReplicas());
        }
    }

    public FleaseThread getFlease() {
        return flease;
    }

    static ByteString toDatabaseKey(String dbName) {
        return dbKeyPrefix.concat(ByteString.copyFromUtf8(dbName));
    }

    /**
     * Drops as many leading bytes as the prefix has, without checking them, so "db-orders" yields
     * "orders".
     */
    static String fromDatabaseKey(ByteString bdKey) {
        return bdKey.substring(dbKeyPrefix.size()).toStringUtf8();
    }
}
