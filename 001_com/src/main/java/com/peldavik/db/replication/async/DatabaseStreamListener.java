package com.peldavik.db.replication.async;

import com.peldavik.foundation.concurrent.Callback;

import java.util.List;

/**
 * A stream of changes for one database is started towards the listed target devices, with the
 * outcome reported through the callback.
 */
public interface DatabaseStreamListener {
    public void subscribe(String databaseName, List targetDeviceIds, Callback callback);
}
