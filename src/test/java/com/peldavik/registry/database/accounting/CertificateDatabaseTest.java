/*
 * Stores certificate signing requests in the certificate tables of a registry database in a
 * temporary folder, then reads them back. The directory tables are built over a fresh "registry"
 * database, and the certificate database takes three of them. Ids come from nextCsrId and are
 * stored with storeCsr. The test takes two ids before storing either, so nextCsrId must not hand
 * out the same id twice just because nothing was stored in between.
 */
package com.peldavik.registry.database.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.TestRegistryDatabase;
import com.peldavik.registry.database.UpdateListener;
import com.peldavik.registry.database.definition.DirectoryTables;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The registry's certificate tables on a registry database kept in a folder: signing requests are
 * stored under the ids the tables hand out.
 */
class CertificateDatabaseTest {

    @TempDir
    File dir;

    private DatabaseSystemApi system;
    private CertificateDatabase certificates;

    @BeforeEach
    void setUp() throws Exception {
        system = TestRegistryDatabase.start(dir);
        // DirectoryTables builds the full set of registry tables, so no table definitions are
        // listed here.
        DirectoryTables tables = new DirectoryTables(new Database(system.getStore(), "registry"),
                new UpdateListener(new ReplicaStatus(Runnable::run), Runnable::run));
        // The certificate database is handed three tables: authorities, certificates and signing
        // requests.
        certificates = new CertificateDatabase(tables.getTable(TableHandle.CERTIFICATE_AUTHORITIES),
                tables.getTable(TableHandle.CERTIFICATES), tables.getTable(TableHandle.CERTIFICATE_SIGNING_REQUESTS));
    }

    @AfterEach
    void tearDown() throws Exception {
        // system stays null when start fails in setUp, so shutdown is skipped in that case.
        if (system != null) {
            system.shutdown();
        }
    }

    /**
     * The csrId inside the stored request is set to the same id it is stored under.
     */
    private void storeCsr(long id, String subject) {
        certificates.storeCsr(id, CERTIFICATE.CertificateSigningRequest.newBuilder().setCsrId(id)
                .setSubject(subject).build());
    }

    @Test
    void twoSigningRequestsAddedSideBySideAreBothKept() throws Exception {
        storeCsr(certificates.nextCsrId(), "first");

        // two requests take their ids before either is stored
        long second = certificates.nextCsrId();
        // Both ids are taken before either request is stored; if they were equal, the third
        // request would overwrite the second.
        long third = certificates.nextCsrId();
        storeCsr(second, "second");
        storeCsr(third, "third");

        // First, second and third all survive: three entries.
        assertEquals(3, certificates.listCsrs().size());
        assertEquals("second", certificates.getCsr(second).getSubject());
        assertEquals("third", certificates.getCsr(third).getSubject());
    }
}
