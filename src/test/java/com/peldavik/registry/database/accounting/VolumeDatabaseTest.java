/*
 * Each test starts a registry database in the temporary folder and registers the volume table
 * together with a secondary name index derived from it. It then builds a VolumeDatabase on both.
 * setUp attaches a listener that collects the handle of every changed table into a list, and
 * tearDown shuts the system down. The store helper writes records straight through the primary
 * table. The tests then read them only through VolumeDatabase, so every lookup depends on the
 * index being derived from those writes.
 */
package com.peldavik.registry.database.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.proto.DIRDATAMODEL.FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.proto.DIRDATAMODEL.UuidRecord;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.TableDefinition;
import com.peldavik.registry.database.TableRegistry2;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.TestRegistryDatabase;
import com.peldavik.registry.database.UpdateListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The volume registry on a registry database kept in a folder: volumes are stored through the
 * registry's tables, resolved by tenant and name through the name index, and each commit is routed
 * to the listeners of the changed table.
 */
class VolumeDatabaseTest {

    @TempDir
    File dir;

    private DatabaseSystemApi system;
    private Table2 table;
    private VolumeDatabase volumes;
    /**
     * Receives one table handle per VOLUME_REGISTRY change the router reports, and the first test
     * compares it with one entry per store call.
     */
    private final List<TableHandle> changedTables = new CopyOnWriteArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        system = TestRegistryDatabase.start(dir);
        Database database = new Database(system.getStore(), "registry");

        // Both the replica status and the router get Runnable::run as executor, which runs each
        // submitted task on the submitting thread.
        UpdateListener router = new UpdateListener(new ReplicaStatus(Runnable::run), Runnable::run);
        router.addListener(TableHandle.VOLUME_REGISTRY, changedTables::add);
        // The secondary definition builds its keys from VOLUME_REGISTRY records through
        // VolumeDatabase.volumeNameKey, under the prefix "2vn:". getVersion is overridden to
        // return 1.
        TableRegistry2 tables = new TableRegistry2(database, router, new TableDefinition[] {
                TableDefinition.exclusive(TableHandle.VOLUME_REGISTRY, 1, UuidRecord.getDefaultInstance()),
                TableDefinition.secondary(TableHandle.VOLUME_NAME_INDEX, 10, "2vn:",
                        TableHandle.VOLUME_REGISTRY, VolumeDatabase.volumeNameKey)}) {
            @Override
            public int getVersion() {
                return 1;
            }
        };
        table = tables.getTable(TableHandle.VOLUME_REGISTRY);
        volumes = new VolumeDatabase(table, tables.getSecondaryTable(TableHandle.VOLUME_NAME_INDEX));
    }

    @AfterEach
    void tearDown() throws Exception {
        // system stays null when start threw in setUp, and the null check then skips the shutdown.
        if (system != null) {
            system.shutdown();
        }
    }

    /**
     * Writes a UuidRecord that wraps a FilesystemVolume under its uuid, directly into the primary
     * table. The name index can therefore only follow from the table's secondary definition.
     */
    private void store(String uuid, String name, String tenantId, boolean deleted) {
        table.store(uuid, UuidRecord.newBuilder().setVolume(FilesystemVolume.newBuilder()
                .setUuid(uuid).setName(name).setTenantId(tenantId).setDeleted(deleted)).build());
    }

    @Test
    void storedVolumeIsFoundByTenantAndNameAndItsTableListenersAreTold() throws Exception {
        store("u1", "data", "t1", false);
        store("u2", "data", "t2", false);

        // Two volumes share the name "data" under different tenants, and the lookup for tenant t1
        // must return u1 alone.
        List<FilesystemVolume> found = volumes.findVolumesByName("data", "t1", null);
        assertEquals(1, found.size());
        assertEquals("u1", found.get(0).getUuid());
        assertTrue(volumes.findVolumesByName("logs", "t1", null).isEmpty());
        // listVolumes is not limited by tenant, so both live volumes count.
        assertEquals(2, volumes.listVolumes().size());
        // There are two stores and two notifications, each naming VOLUME_REGISTRY. The index table
        // has no listener, so it adds no entries.
        assertEquals(List.of(TableHandle.VOLUME_REGISTRY, TableHandle.VOLUME_REGISTRY), changedTables);
    }

    @Test
    void deletedVolumeLeavesTheNameIndexAndTheLiveListButKeepsItsRecord() throws Exception {
        store("u1", "data", "t1", false);
        // The second store rewrites u1 under the same key with deleted set to true.
        store("u1", "data", "t1", true);

        // The deleted volume drops out of the name lookup and out of listVolumes. getAllVolumes
        // still counts it, and getVolume still returns it with the flag set.
        assertTrue(volumes.findVolumesByName("data", "t1", null).isEmpty());
        assertTrue(volumes.listVolumes().isEmpty());
        assertEquals(1, volumes.getAllVolumes().size());
        assertNotNull(volumes.getVolume("u1"));
        assertTrue(volumes.getVolume("u1").getDeleted());
    }
}
