/*
 * Runs file queries through QueryRunner against one volume that is built once for the whole class.
 * start launches a test registry whose licence grants every feature and sets the process up as a
 * metadata service, so the query engine feature is enabled. It then creates volume vol-1 with
 * three files in its root and two directories holding one file each, and builds the runner with a
 * credential store that makes admin a super user. Each test wraps parsed query text in a
 * QueryRequest, hands it to runQuery with an RpcFuture, and reads the single output table from the
 * awaited response, while one test drives DirectoryTreeIndexLister directly.
 */
package com.peldavik.metadata.query;

import static com.peldavik.metadata.TestMetadataCluster.freePort;
import static com.peldavik.metadata.TestMetadataCluster.startClients;
import static com.peldavik.metadata.TestMetadataCluster.startPings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.common.ClusterInfo;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.CredentialStore2;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.common.license.FeatureConstants;
import com.peldavik.common.queryengine.FilesQuery;
import com.peldavik.constants.GlobalConstants;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.metadata.FileMetadata;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.MetadataConfig;
import com.peldavik.metadata.TestMetadataCluster;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.proto.AGGREGATES;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCQUERYRUNNER;
import com.peldavik.proto.RPC;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.registry.RegistryService2;
import com.peldavik.registry.TestRegistry;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RpcFuture;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A user's file query, as the management API's FilesQuery makes it, run by the metadata service's
 * QueryRunner over a volume of the volume engine (wired as MetadataService2 wires it), behind a
 * registry with the test's licence source that grants the query engine.
 */
class QueryRunnerTest {

    /** The request the management API's files query sends for a volume. */
    static class UserQuery extends FilesQuery {
        /**
         * Parses the text and selects the output columns name then size, so each result row holds
         * the name in column 0 and the size in column 1. A text that does not parse throws here,
         * before any request exists, as the last test checks.
         */
        UserQuery(String text) throws ErrorResponseException {
            super(null, null, false);
            configure(text, List.of("name", "size"), List.of());
        }

        /**
         * A batch size of 100 is far above the volume's few entries, so each test reads its whole
         * result from one response. The empty continuation cursor is the same one listTree starts
         * its paging from.
         */
        MRCQUERYRUNNER.QueryRequest request(String volumeUuid) {
            return buildRequest(volumeUuid).setVolumeUuid(volumeUuid).setBatchSize(100)
                    .setContinuationCursor(ByteString.EMPTY).build();
        }
    }

    @TempDir
    static File dir;

    private static RegistryService2 registry;
    private static RpcDispatcher pings;
    private static ChannelFactoryManager clients;
    private static TestMetadataCluster.VolumeEngine engine;
    private static QueryRunner runner;

    @BeforeAll
    static void start() throws Exception {
        // The registry listens on this port, and both the client channels and the metadata
        // configuration point at it.
        int registryPort = freePort();
        // The all-features licence is what lets the query engine feature come out enabled below.
        registry = TestRegistry.start(dir, registryPort, freePort(), freePort(), new TestRegistry.AllFeaturesLicense());
        pings = startPings();
        clients = startClients(pings, registryPort);
        RegistryClientFactory registryClients = new RegistryClientFactory(clients.getDefaultChannelFactory());

        // The metadata service's setup: the registry hands it the licensed features.
        ConfigSource src = new ConfigSource();
        src.setProperty("hostname", "127.0.0.1");
        src.setProperty("registry", "127.0.0.1:" + registryPort);
        src.setProperty("uuid", "mrc-test");
        // Registers with the registry and takes over its licensed features; it must run before the
        // assertion that follows.
        ClusterInfo.setupService(new MetadataConfig(src), DIRTYPES.ServiceOrDeviceType.METADATA_SERVICE,
                registryClients.createRegistryClient(RetryOptions.RetryBehavior.INTERACTIVE));
        // Fails setup at once if the licence did not take effect, instead of letting each query
        // fail later.
        assertTrue(FeatureConstants.FEATURE_QUERY_ENGINE.isEnabled());

        ByteString volume = ByteString.copyFromUtf8("vol-1");
        engine = new TestMetadataCluster.VolumeEngine(dir,
                registryClients.createTenantClient(RetryOptions.RetryBehavior.INTERACTIVE), volume);
        VolumeManager manager = engine.manager;
        ByteString root = ByteString.copyFromUtf8("root");

        // Three files in the root directory, created as an open with O_CREAT creates them.
        String[] names = {"a.txt", "b.txt", "c.log"};
        // Sizes pair with names by index: a.txt 5, b.txt 7, c.log 5. The filter *.txt and size 5
        // therefore keeps only a.txt.
        long[] sizes = {5, 7, 5};
        // All seven entries are created in one session and committed together at its end; the
        // callback's null result is not used.
        manager.runTransaction(volume, session -> {
            for (int i = 0; i < names.length; i++) {
                ByteString name = ByteString.copyFromUtf8(names[i]);
                // Parent inode 1 is the one every root entry here is linked under, and the
                // directories below use it too; 0100644 is a regular file with permissions
                // rw-r--r--.
                InodeMetadata file = InodeMetadata.newFileFromLinks(session.getTenantId(),
                        session.getVolumeUuidBytes(), List.of(1L), List.of(name), session.createInodeId(),
                        1000L, root, root, 0100644, 0L, false, 0, 0, null);
                // Gives the file its listed size, which the size column reports and the size
                // filter compares.
                file.truncate(0, sizes[i]);
                FileMetadata metadata = new FileMetadata(file.getId(), MRCDATAMODEL.FileLayout.getDefaultInstance());
                // Logs the creation first, then stores the inode and its name link under parent 1.
                session.logCreateFile(file, metadata);
                session.updateFileMetadata(file, metadata, 1L, name);
            }
            // Two directories with a file each, made as mkdir and an open with O_CREAT make them.
            for (String dirName : new String[] {"d1", "d2"}) {
                // Each directory is linked under inode 1 with permission bits 0755.
                InodeMetadata dir = InodeMetadata.newDirectory(session.getTenantId(),
                        session.getVolumeUuidBytes(), 1L, ByteString.copyFromUtf8(dirName),
                        session.createInodeId(), 1000L, root, root, 0755, 0L, null);
                session.logCreateDirectory(dir);
                session.updateFileMetadata(dir, null, 1L, dir.getFileName());
                ByteString name = ByteString.copyFromUtf8(dirName + ".dat");
                // The file's only link is under the new directory's id, so a query can reach it
                // only by walking into d1 or d2.
                InodeMetadata file = InodeMetadata.newFileFromLinks(session.getTenantId(),
                        session.getVolumeUuidBytes(), List.of(dir.getId()), List.of(name),
                        session.createInodeId(), 1000L, root, root, 0100644, 0L, false, 0, 0, null);
                FileMetadata metadata = new FileMetadata(file.getId(), MRCDATAMODEL.FileLayout.getDefaultInstance());
                session.logCreateFile(file, metadata);
                session.updateFileMetadata(file, metadata, dir.getId(), name);
            }
            session.commit();
            return null;
        });

        CredentialStore2 users = new CredentialStore2();
        users.update(USERDATAMODEL.UserConfiguration.newBuilder().setId("admin")
                .addRole(USERDATAMODEL.UserRole.SUPER_USER).build());
        AccessControl access = new AccessControl();
        access.setAuthorizationManager(users);
        runner = new QueryRunner(manager, access, new ServerContext("mrc-test"));
    }

    @AfterAll
    static void stop() throws Exception {
        // Shuts down in the reverse order of start: volume engine, then client channels and pings,
        // then the registry.
        if (engine != null) {
            engine.shutdown();
        }
        if (clients != null) {
            clients.shutdown();
            pings.shutdown();
        }
        if (registry != null) {
            registry.shutdown();
        }
        // Clears global overrides so later test classes start without any.
        GlobalConstants.getInstance().setOverrideValues(Map.of());
    }

    @Test
    void filesOfAVolumeAreFilteredByNameAndSize() throws Exception {
        // An anonymous identity at a loopback address, sent with the admin username that the
        // credential store holds as super user.
        RpcFuture rpc = new RpcFuture(ClientIdentity.createAnonymousForTesting(new InetSocketAddress("127.0.0.1", 1)),
                RPC.UserCredentials.newBuilder().setUsername("admin").build());
        // runQuery answers through rpc, and awaitResponse blocks until that answer arrives. Of the
        // three root files only a.txt passes both the name pattern and size 5, and no .txt file
        // exists in d1 or d2.
        runner.runQuery(new UserQuery("name *= \"*.txt\" and size = 5").request("vol-1"), rpc);

        MRCQUERYRUNNER.QueryResponse response = (MRCQUERYRUNNER.QueryResponse) rpc.awaitResponse();
        List<String> rows = new ArrayList<>();
        for (AGGREGATES.TableRow row : response.getOutputAggregate(0).getTable().getRowList()) {
            rows.add(row.getColumn(0).toStringUtf8() + " " + row.getColumn(1).toStringUtf8());
        }
        assertEquals(List.of("a.txt 5"), rows);
    }

    @Test
    void aQueryWalksEveryDirectory() throws Exception {
        RpcFuture rpc = new RpcFuture(ClientIdentity.createAnonymousForTesting(new InetSocketAddress("127.0.0.1", 1)),
                RPC.UserCredentials.newBuilder().setUsername("admin").build());
        // No root entry ends in .dat and both matches sit one level down, so the runner must
        // descend into d1 and d2. The expected list also fixes that order.
        runner.runQuery(new UserQuery("name *= \"*.dat\"").request("vol-1"), rpc);

        MRCQUERYRUNNER.QueryResponse response = (MRCQUERYRUNNER.QueryResponse) rpc.awaitResponse();
        List<String> rows = new ArrayList<>();
        for (AGGREGATES.TableRow row : response.getOutputAggregate(0).getTable().getRowList()) {
            rows.add(row.getColumn(0).toStringUtf8());
        }
        assertEquals(List.of("d1.dat", "d2.dat"), rows);
    }

    @Test
    void aQueryForOneDirectoryListsItsEntries() throws Exception {
        RpcFuture rpc = new RpcFuture(ClientIdentity.createAnonymousForTesting(new InetSocketAddress("127.0.0.1", 1)),
                RPC.UserCredentials.newBuilder().setUsername("admin").build());
        // Limits the query to the entries of /d1, which holds only d1.dat.
        runner.runQuery(new UserQuery("directory_in_volume = \"/d1\"").request("vol-1"), rpc);

        MRCQUERYRUNNER.QueryResponse response = (MRCQUERYRUNNER.QueryResponse) rpc.awaitResponse();
        List<String> rows = new ArrayList<>();
        for (AGGREGATES.TableRow row : response.getOutputAggregate(0).getTable().getRowList()) {
            rows.add(row.getColumn(0).toStringUtf8());
        }
        assertEquals(List.of("d1.dat"), rows);
    }

    @Test
    void aTreeListingInPagesVisitsEachEntryOnce() {
        // One page of 100 holds the whole tree, and more than three names means pages of 2 split
        // it at least once. Equal lists in equal order mean no entry is lost or repeated at a page
        // boundary.
        List<String> all = listTree(100);
        assertTrue(all.size() > 3, all.toString());
        assertEquals(all, listTree(2));
    }

    /** The names the directory tree index lister hands over, page after page of batchSize. */
    private static List<String> listTree(int batchSize) {
        List<String> names = new ArrayList<>();
        // Collects each entry's name in visit order. ArrayList.add always returns true, so accept
        // always answers true, and writeTo adds nothing since only names are compared.
        EntryVisitor visitor = new EntryVisitor() {
            public boolean accept(FileView file, com.peldavik.metadata.volume.AccessSession session) {
                return names.add(file.getInodeMetadata().getFileName().toStringUtf8());
            }
            public void writeTo(MRCQUERYRUNNER.QueryResponse.Builder result) {
            }
            public int getProcessedCount() {
                return names.size();
            }
        };
        EntryFilter all = new EntryFilter(MRCQUERYRUNNER.QueryFilter.getDefaultInstance(),
                new PropertyResolver(new PathResolver()));
        DirectoryTreeIndexLister lister = new DirectoryTreeIndexLister(engine.manager);
        ByteString cursor = ByteString.EMPTY;
        // Each call resumes from the cursor the previous one returned, starting from the empty
        // cursor; a null cursor ends the listing.
        while (cursor != null) {
            cursor = lister.listEntries(visitor, all, ByteString.copyFromUtf8("vol-1"), batchSize, cursor)
                    .continuationCursor;
        }
        return names;
    }

    @Test
    void aQueryThatDoesNotParseIsRefused() {
        ErrorResponseException refused = assertThrows(ErrorResponseException.class,
                () -> new UserQuery("name = \"a.txt"));
        assertEquals(RPC.ErrorType.INVALID_ARGUMENTS, refused.getErrorType());
    }
}
