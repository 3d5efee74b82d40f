/*
 * Runs cache transactions against a real registry database started in a temporary folder, with a
 * service registration query and a volume database built over its tables. Every transaction shares
 * one SystemStateCache and one ServiceIndex, and that index records the UUIDs it is told were
 * added. The test checks each commit and each close without commit in three places: the cache, the
 * registration table as the query reads it, and the index's list.
 */
package com.peldavik.systemstate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.proto.DIRDATAMODEL.UuidRecord;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.TableDefinition;
import com.peldavik.registry.database.TableRegistry2;
import com.peldavik.registry.database.TestRegistryDatabase;
import com.peldavik.registry.database.UpdateListener;
import com.peldavik.registry.database.accounting.ServiceRegistrationQuery;
import com.peldavik.registry.database.accounting.VolumeDatabase;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Transactions over the system state cache on a registry database kept in a folder: a commit
 * writes the changes and applies them to the cache, where every reader sees them; a transaction
 * closed without a commit leaves cache and database as they were.
 */
class CacheTransactionTest {

    @TempDir
    File dir;

    private DatabaseSystemApi system;
    private ServiceRegistrationQuery services;
    private VolumeDatabase volumes;
    private SystemStateCache cache;
    /**
     * UUIDs passed to onServiceAdded, in call order; after each transaction the test compares this
     * list with the expected one.
     */
    private final List<String> indexed = new CopyOnWriteArrayList<>();
    private final ServiceIndex index = new ServiceIndex() {
        @Override
        public void onServiceAdded(ServiceType serviceType, String serviceUuid) {
            indexed.add(serviceUuid);
        }

        @Override
        public void onServiceRemoved(ServiceType serviceType, String serviceUuid) { }

        @Override
        public void setServices(Map<String, ServiceType> servicesByUuid) { }
    };

    @BeforeEach
    void setUp() throws Exception {
        // Each test gets a fresh database in its own temp folder, and tearDown shuts it down, so
        // no state carries over between tests.
        system = TestRegistryDatabase.start(dir);
        // Two exclusive tables, volumes and service registrations, over a database named registry;
        // getVersion is overridden to return 1.
        TableRegistry2 tables = new TableRegistry2(new Database(system.getStore(), "registry"),
                new UpdateListener(new ReplicaStatus(Runnable::run), Runnable::run), new TableDefinition[] {
                TableDefinition.exclusive(TableHandle.VOLUME_REGISTRY, 1, UuidRecord.getDefaultInstance()),
                TableDefinition.exclusive(TableHandle.SERVICE_REGISTRY, 5,
                        NetworkServiceRegistration.getDefaultInstance())}) {
            @Override
            public int getVersion() {
                return 1;
            }
        };
        services = new ServiceRegistrationQuery(tables.getTable(TableHandle.SERVICE_REGISTRY));
        volumes = new VolumeDatabase(tables.getTable(TableHandle.VOLUME_REGISTRY), null);
        // Every collaborator is null; the test reads only services from this cache.
        cache = new SystemStateCache(null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    @AfterEach
    void tearDown() throws Exception {
        system.shutdown();
    }

    /**
     * Each call opens a new transaction over the same cache, query, volume database and index; the
     * other arguments are null.
     */
    private CacheTransaction open() {
        return new CacheTransaction(cache, services, null, volumes, null, null, null, index, null);
    }

    @Test
    void committedServiceIsSeenByReadersAndAnUncommittedChangeIsNot() throws Exception {
        CacheTransaction reader = open();
        try (CacheTransaction tx = open()) {
            tx.createService("s1").setup("host1", ServiceType.STORAGE_SERVICE, 5, 1000);
            // Before commit, the new service exists only inside the transaction.
            assertNull(cache.getService("s1"));
            tx.commit();
        }
        // A transaction opened before the commit reads the cache, so it sees the service too.
        assertEquals("host1", reader.getService("s1").getHostname());
        assertEquals(1, cache.getServicesOfType(ServiceType.STORAGE_SERVICE).size());
        assertEquals("host1", services.findService("s1").getHostname());
        // The index was told of s1 once.
        assertEquals(List.of("s1"), indexed);

        // This transaction is closed without a commit, so both the update of s1 and the new s2
        // must be dropped.
        try (CacheTransaction tx = open()) {
            tx.getService("s1").setup("host2", ServiceType.STORAGE_SERVICE, 6, 2000);
            tx.createService("s2").setup("host3", ServiceType.METADATA_SERVICE, 5, 2000);
            // Inside the transaction its own uncommitted change is visible.
            assertEquals("host2", tx.getService("s1").getHostname());
        }
        // Revision 5 comes from the first setup, not 6, so the cache kept the committed version.
        assertEquals(5, cache.getService("s1").getServiceRevision());
        assertNull(cache.getService("s2"));
        assertEquals("host1", services.findService("s1").getHostname());
        assertNull(services.findService("s2"));
        // The index got no add notice for s2.
        assertEquals(List.of("s1"), indexed);
    }
}
