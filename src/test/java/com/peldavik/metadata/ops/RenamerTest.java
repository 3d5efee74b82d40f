/*
 * Two tests rename directories through Renamer on a volume of a volume engine shared by the class.
 * mkdir builds each directory in its own committed transaction, and each rename runs in a later
 * one as admin. The first test moves a directory below its own child and expects EINVAL; the
 * second moves a subdirectory to the root under a new name and looks it up again in a separate
 * transaction.
 */
package com.peldavik.metadata.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.TestMetadataCluster;
import com.peldavik.metadata.access.AccessOrigin;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.RPC;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A rename of a directory, as MetadataLowLevelService.rename hands it to the Renamer, on a volume
 * of the volume engine.
 */
class RenamerTest {

    @TempDir
    static File dir;

    private static TestMetadataCluster.VolumeEngine engine;
    private static final ByteString volume = ByteString.copyFromUtf8(UUID.randomUUID().toString());
    /**
     * The same "root" bytes serve as owner, group and the principal in admin.
     */
    private static final ByteString root = ByteString.copyFromUtf8("root");

    @BeforeAll
    static void start() throws Exception {
        engine = TestMetadataCluster.VolumeEngine.onRegistry(dir, volume);
    }

    @AfterAll
    static void stop() throws Exception {
        if (engine != null) {
            engine.shutdown();
        }
    }

    /** Directory parentId/name, made as mkdir makes it; returns its id. */
    private static long mkdir(long parentId, String name) {
        // The directory gets a fresh inode ID, owner and group root, and octal mode 0755.
        return engine.manager.runTransaction(volume, session -> {
            InodeMetadata created = InodeMetadata.newDirectory(session.getTenantId(),
                    session.getVolumeUuidBytes(), parentId, ByteString.copyFromUtf8(name),
                    session.createInodeId(), 1000L, root, root, 0755, 0L, null);
            // The creation is logged first, then its metadata is written under the parent's ID and
            // name, then committed so that later transactions see it.
            session.logCreateDirectory(created);
            session.updateFileMetadata(created, null, parentId, created.getFileName());
            session.commit();
            return created.getId();
        });
    }

    /**
     * Builds an AuthContext for principal root with the session's tenant, a null fourth argument,
     * true, and API origin.
     */
    private static AuthContext admin(AccessSession session) {
        return new AuthContext(root, List.of(root), List.of(session.getTenantId()), null, true,
                AccessOrigin.API);
    }

    @Test
    void aDirectoryCannotMoveIntoItsOwnSubdirectory() {
        // Here "a" is a child of the root (ID 1) and "b" a child of "a".
        long a = mkdir(1L, "a");
        long b = mkdir(a, "b");

        ErrorResponseException refused = assertThrows(ErrorResponseException.class,
                () -> engine.manager.runTransaction(volume, session -> {
                    // Moves "a" from the root into "b" as "x", which would put a directory inside
                    // its own subtree.
                    new Renamer().rename(session, admin(session), session.getFile(a), session.getFile(1L),
                            ByteString.copyFromUtf8("a"), session.getFile(b), ByteString.copyFromUtf8("x"), 1L, true,
                            false);
                    session.commit();
                    return null;
                }));
        // The exception's text is the failure message.
        assertEquals(RPC.POSIXErrno.POSIX_ERROR_EINVAL, refused.getPosixErrno(), refused.toString());
    }

    @Test
    void aSubdirectoryMovesUpToTheRoot() {
        long c = mkdir(1L, "c");
        long d = mkdir(c, "d");

        engine.manager.runTransaction(volume, session -> {
            InodeMetadata moved = session.getFile(d);
            // Moves "d" from "c" to the root and renames it "e".
            new Renamer().rename(session, admin(session), moved, session.getFile(c),
                    ByteString.copyFromUtf8("d"), session.getFile(1L), ByteString.copyFromUtf8("e"), 2L, true, false);
            // The moved inode's changed metadata is written before the commit.
            session.updateMetadata(moved);
            session.commit();
            return null;
        });
        // A separate transaction looks up "e" under the root at the current snapshot version, and
        // its ID must equal that of the moved directory "d".
        assertEquals(d, (long) engine.manager.runTransaction(volume, session -> {
            InodeMetadata found = session.getChildFile(1L, ByteString.copyFromUtf8("e"), session.getCurrentSnapshotVersion(), null);
            session.commit();
            return found.getId();
        }));
    }
}
