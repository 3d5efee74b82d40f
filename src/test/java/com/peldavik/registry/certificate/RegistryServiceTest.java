/*
 * Runs the registry service's getSharedSecrets procedure against a real database system in a
 * temporary folder. Each test gets a fresh database, and a table registry holding only the secrets
 * table is built over it. The service is built with every collaborator null except that table, so
 * the secret the test reads back can only come from the table. Each call goes through the
 * service's generic call entry point with the procedure id, and the reply is read from the
 * caller's future.
 */
package com.peldavik.registry.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.ByteString;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL.SharedSecrets;
import com.peldavik.proto.DIRDATAMODEL.TableHandle;
import com.peldavik.proto.DIRREGISTRY.GetSharedSecretsRequest;
import com.peldavik.proto.DIRREGISTRY.GetSharedSecretsResponse;
import com.peldavik.proto.RPC;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.TableDefinition;
import com.peldavik.registry.database.TableRegistry2;
import com.peldavik.registry.database.TestRegistryDatabase;
import com.peldavik.registry.database.UpdateListener;
import com.peldavik.rpc.RpcFuture;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The registry's RPC service on a registry database kept in a folder, called as the RPC server
 * calls it (by procedure id): the cluster's shared secret is made on first request, stored, and
 * handed out unchanged from then on, to services only.
 */
class RegistryServiceTest {

    /** Procedure id of getSharedSecrets in DIRREGISTRY. */
    private static final int GET_SHARED_SECRETS = 21;

    /**
     * JUnit makes a new empty folder for each test, so every test starts with an empty database.
     */
    @TempDir
    File dir;

    private DatabaseSystemApi system;
    private Table2 secrets;

    @BeforeEach
    void setUp() throws Exception {
        system = TestRegistryDatabase.start(dir);
        // The registry is given one exclusive table definition, for SECRETS, and its getVersion is
        // overridden to return 1.
        TableRegistry2 tables = new TableRegistry2(new Database(system.getStore(), "registry"),
                new UpdateListener(new ReplicaStatus(Runnable::run), Runnable::run), new TableDefinition[] {
                TableDefinition.exclusive(TableHandle.SECRETS, 7, SharedSecrets.getDefaultInstance())}) {
            @Override
            public int getVersion() {
                return 1;
            }
        };
        secrets = tables.getTable(TableHandle.SECRETS);
    }

    @AfterEach
    void tearDown() throws Exception {
        // system stays null when start fails in setUp, so shutdown is skipped in that case.
        if (system != null) {
            system.shutdown();
        }
    }

    /**
     * Every service built here shares the same secrets table, so two services see the same stored
     * state.
     */
    private RegistryService newService() {
        return new RegistryService(null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, secrets);
    }

    /**
     * awaitResponse returns the reply once the call finishes; for a refused call it throws
     * instead, which the EPERM check below relies on.
     */
    private ByteString askForSecret(RegistryService service, RpcFuture caller) throws Exception {
        service.call(GET_SHARED_SECRETS, caller, GetSharedSecretsRequest.getDefaultInstance(), null);
        return ((GetSharedSecretsResponse) caller.awaitResponse()).getSecrets().getSecret();
    }

    @Test
    void sharedSecretIsMadeOnceStoredAndHandedOutToServicesOnly() throws Exception {
        RegistryService registry = newService();
        ByteString secret = askForSecret(registry, RpcFuture.forDefaultService());
        // The secret made on the first request is 32 bytes long.
        assertEquals(32, secret.size());
        // The secret handed out is also the one stored in the table under the key "this".
        assertEquals(secret, ((SharedSecrets) secrets.get("this")).getSecret());

        // Asked again, and of a registry started anew on the same database: the same secret.
        assertEquals(secret, askForSecret(registry, RpcFuture.forDefaultService()));
        // A second service instance on the same table returns the same bytes, so the secret is
        // read from the table rather than kept in the service.
        assertEquals(secret, askForSecret(newService(), RpcFuture.forDefaultService()));

        // A default caller, as opposed to one made with forDefaultService, is refused with EPERM.
        ErrorResponseException denied = assertThrows(ErrorResponseException.class,
                () -> askForSecret(registry, RpcFuture.createDefault()));
        assertEquals(RPC.POSIXErrno.POSIX_ERROR_EPERM, denied.getPosixErrno());
    }
}
