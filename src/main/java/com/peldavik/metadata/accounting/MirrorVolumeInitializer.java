/*
 * Creates a new replicated volume database. initialize writes the initial layout records into a
 * batch, copies them into an array, and has the data store create the database named by the
 * factory. It passes the replica set and the layout's index comparators along with the records.
 * onComplete then reports success to the callback, if one was given.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.db.replication.setup.DatabaseInitializer;
import com.peldavik.database2.DataStore;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.database.transaction.BatchUpdate;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.volume.MetadataLayout;
import com.peldavik.metadata.volume.VolumeAccounting;

/**
 * Initializes a mirror volume.
 */
class MirrorVolumeInitializer implements DatabaseInitializer {
    final ReplicaSet replicaSet;
    final Callback completion;
    final StorageContext factory;

    MirrorVolumeInitializer(final StorageContext factory, final ReplicaSet replicaSet, Callback completion) {
        this.factory = factory;
        this.replicaSet = replicaSet;
        this.completion = completion;
    }

    @Override
    public void initialize(DataStore store) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Creating and initializing mirror volume database %s",
                store.getDeviceId(), factory.databaseName);
        BatchUpdate update = new BatchUpdate();
        VolumeAccounting.writeInitialLayout(update);
        // The array is sized to the batch, so the records keep their batch order when they are
        // passed to the store.
        IndexRecord2[] entries = update.getEntries().toArray(new IndexRecord2[update.size()]);
        store.createReplicatedDatabase(factory.databaseName, replicaSet, MetadataLayout.getIndexComparators(), entries);
    }

    @Override
    public void onComplete() {
        // A null completion is allowed; in that case nobody is notified.
        if (completion != null) {
            completion.onSuccess(null);
        }
    }
}
