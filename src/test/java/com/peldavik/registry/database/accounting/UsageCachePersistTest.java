/*
 * Checks that UsageCache.persist writes the usage that an AccountingRegistry holds into the
 * VOLUME_USAGE table, both over a row that already exists and where no row exists yet. The table
 * comes from a TableRegistry2 over a Database kept in the temporary folder. The test records usage
 * for two volumes under one tenant key and stores an older row for one of them. It then persists
 * and reads both rows back.
 */
package com.peldavik.registry.database.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.proto.ACCOUNTINGDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.TableDefinition;
import com.peldavik.registry.database.TableRegistry2;
import com.peldavik.registry.database.TestRegistryDatabase;
import com.peldavik.registry.database.UpdateListener;
import com.peldavik.registry.database.usage.AccountingRegistry;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** UsageCache.persist on a registry database kept in a folder. */
class UsageCachePersistTest {

    @TempDir
    File dir;

    @Test
    void persistRewritesAStaleUsageRow() throws Exception {
        DatabaseSystemApi system = TestRegistryDatabase.start(dir);
        try {
            // The anonymous subclass overrides getVersion to return 1, and only one table
            // definition is passed in, so getTable can only return VOLUME_USAGE.
            Table2 usages = new TableRegistry2(new Database(system.getStore(), "registry"),
                    new UpdateListener(new ReplicaStatus(Runnable::run), Runnable::run), new TableDefinition[] {
                    TableDefinition.exclusive(TableHandle.VOLUME_USAGE, 30,
                            ACCOUNTINGDATAMODEL.VolumeUsage.getDefaultInstance())}) {
                @Override
                public int getVersion() {
                    return 1;
                }
            }.getTable(TableHandle.VOLUME_USAGE);
            AccountingRegistry registry = new AccountingRegistry();
            // v1's usage of 7 files and 4096 logical bytes is recorded at timestamp 1000, while
            // the row stored for v1 below carries timestamp 1.
            registry.recordMrcVolumeUsage(ByteString.copyFromUtf8("t1"), MRCMANAGEMENT.VolumeUsage.newBuilder()
                    .setVolumeUuid("v1")
                    .setTotalUsage(MRCMANAGEMENT.VolumeUsage.Usage.newBuilder().setFileCount(7).setLogicalBytes(4096))
                    .build(), 1000);
            // v2 is recorded with no usage fields set, so its cache entry holds only defaults
            // apart from what the registry itself adds.
            registry.recordMrcVolumeUsage(ByteString.copyFromUtf8("t1"), MRCMANAGEMENT.VolumeUsage.newBuilder()
                    .setVolumeUuid("v2").build(), 1000);
            // v1 has an older row; v2 has none yet
            usages.store("v1", ACCOUNTINGDATAMODEL.VolumeUsage.newBuilder().setLastUpdateTimestampMs(1).build());

            new UsageCache(usages, registry).persist();

            // After persist, v1's row must hold the recorded file count of 7 and the recording
            // timestamp of 1000 instead of the stored timestamp of 1.
            ACCOUNTINGDATAMODEL.VolumeUsage v1 = (ACCOUNTINGDATAMODEL.VolumeUsage) usages.get("v1");
            assertEquals(7, v1.getTotalUsage().getFileCount());
            assertEquals(1000, v1.getLastUpdateTimestampMs());
            // v2 had no row before persist, so its row must equal the registry's cache entry for
            // v2 converted to a proto.
            assertEquals(registry.getVolumeCache(ByteString.copyFromUtf8("v2")).toProto(), usages.get("v2"));
        } finally {
            // The shutdown runs in finally, so the database is stopped even when an assertion
            // fails.
            system.shutdown();
        }
    }
}
