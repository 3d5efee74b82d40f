/*
 * Applies S3 ACL policies to file-system entries and writes object content. ACL changes go to the
 * object itself, then up the chain of parent directories from deepest to shallowest, stopping
 * where a level needs no update, and on to the root and the top-level bucket context. Content
 * writes create the file, copy every stream from a ContentStreamSource into it, and only then set
 * the metadata attributes.
 */
package com.peldavik.s3.multipart;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterators;
import com.peldavik.client.ChunkedWriter;
import com.peldavik.client.ClientConfig;
import com.peldavik.client.ClientContext;
import com.peldavik.client.FileInfo;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;
import com.peldavik.s3.acl2.AclPolicy;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.s3.acl.MetadataMaps;
import com.peldavik.s3.acl.ResourceType;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.util.Map;

/**
 * Helpers for setting ACLs on objects and their parents and for writing object content.
 */
public abstract class ObjectUtil {
    /**
     * Size of the scratch array used for each read in copyStream; copyStream reads the same
     * setting again to size the pooled buffer.
     */
    private static final int BUFFER_SIZE = ClientConfig.MAX_WRITE_SIZE.get();
    /**
     * Name of the snapshots directory.
     */
    public static final String SNAPSHOT_DIR_NAME = ".snapshots";

    private ObjectUtil() {
    }

    /**
     * Sets the ACL directly on requestedName, then walks the parent chain of fallbackName; the
     * assertion requires the two names to differ.
     */
    public static void setAclOnBoth(ClientContext client, String requestedName, String fallbackName,
            AclPolicy acl, ResourceType type) throws S3Exception {
        assert !requestedName.equals(fallbackName);

        setObjectAcl(client, requestedName, acl, type);
        setAclOnPath(client, fallbackName, acl);
    }

    public static void setObjectAcl(ClientContext client, String objectName, AclPolicy acl, ResourceType type)
            throws S3Exception {
        try {
            client.setAcl(objectName, acl.toAcl(client.getUserId(), type));
        } catch (AccessDeniedException | NoSuchFileException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (IOException | IllegalStateException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    public static void setAclOnPath(ClientContext client, String objectName, AclPolicy acl)
            throws S3Exception {
        try {
            applyAclToParents(client, ClientContext.splitPath(objectName), acl);
        } catch (NoSuchFileException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        }
    }

    /**
     * For parts a, b, c it tries a/b/c, then a/b, then a, each joined with File.separator. When a
     * level needs no update the walk returns at once and leaves the root untouched, and null or
     * empty parts go straight to the root. NoSuchFileException is rethrown unchanged for the
     * caller to map, while other errors become S3Exceptions.
     */
    @SneakyThrows
    public static void applyAclToParents(ClientContext client, String[] parts, AclPolicy acl)
            throws NoSuchFileException {
        try {
            if (parts != null && parts.length > 0) {

                for (int i = parts.length - 1; i >= 0; i--) {
                    String path = Joiner.on(File.separator).join(
                            Iterators.limit(Iterators.forArray(parts), i + 1));

                    if (!setAclIfPresent(client, path, acl)) {
                        return;
                    }
                }
            }
            // set on root
            if (setAclIfPresent(client, null, acl)) {
                setBucketAcl(client, acl);
            }
        } catch (final AccessDeniedException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (NoSuchFileException e) {
            throw e;
        } catch (PosixErrorException e) {
            throw S3Exception.fromPosixError(e);
        } catch (IllegalStateException | IllegalArgumentException | IOException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    public static boolean setAclIfPresent(ClientContext client, String objectPath, AclPolicy acl)
            throws IOException {
        return setAclFromStat(client, client.stat(objectPath, false, true), objectPath, acl);
    }

    /**
     * A null grant list from filterAcl leaves the entry unchanged and returns false, which ends
     * the parent walk in applyAclToParents.
     */
    public static boolean setAclFromStat(ClientContext client, FileInfo stat, String objectPath,
            AclPolicy acl) throws IOException {
        GlobalTypes.AccessControlList grantList = acl.filterAcl(client.getUserId(),
                stat.getAccessMode(), stat.getAcl());
        if (grantList == null)
            return false;
        client.setAcl(objectPath, grantList);
        return true;
    }

    /**
     * Works only when the client has a top-level context; otherwise the bucket ACL is left as it
     * is. The root of that context is stat'ed and updated only when filterAcl yields a grant list.
     */
    public static void setBucketAcl(ClientContext client, AclPolicy acl) throws S3Exception {
        if (!client.hasTopLevelContext()) {
            return;
        }

        try {
            ClientContext clientTopLevel = client.getTopLevelContext();
            FileInfo stat = clientTopLevel.stat(null, false, true);
            GlobalTypes.AccessControlList grantList = acl.filterAcl(clientTopLevel.getUserId(),
                    stat.getAccessMode(), stat.getAcl());
            if (grantList != null) {
                clientTopLevel.setAcl(null, grantList);
            }
        } catch (AccessDeniedException | NoSuchFileException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (PosixErrorException e) {
            throw S3Exception.fromPosixError(e);
        } catch (IllegalStateException | IllegalArgumentException | IOException e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /**
     * The output is closed by try-with-resources after every source is drained and the metadata is
     * written, so metadata is never set when a copy throws part way through.
     */
    static void writeContent(ClientContext client, ContentStreamSource sources, String objectName,
            Map<String, String> metadata, long objectSize) throws S3Exception, IOException {
        try (ChunkedWriter output = client.createFile(objectName,
                MetadataMaps.FILE_MODE.get(), 0, 0xC0, objectSize)) {
            while (sources.hasNext()) {
                try (InputStream input = sources.openStream()) {
                    copyStream(input, output, objectSize);
                }
            }
            client.setXattrs(objectName, metadata);
        } catch (AccessDeniedException | NoSuchFileException e) {
            throw new S3Exception(S3ErrorCode.AccessDenied, e);
        } catch (final PosixErrorException e) {
            // EEXIST is rethrown as the raw PosixErrorException, so callers can tell an existing
            // file apart from other failures.
            if (e.getPosixError() == RPC.POSIXErrno.POSIX_ERROR_EEXIST) {
                throw e;
            }
            throw S3Exception.fromPosixError(e);
        }
    }

    /**
     * size only bounds the pooled buffer, and each input is read to its end regardless. For size
     * 100 with a larger MAX_WRITE_SIZE the buffer holds 100 bytes, and the stream is copied in
     * chunks of up to 100 until read returns -1.
     */
    private static void copyStream(final InputStream in, final ChunkedWriter output,
            final long size) throws IOException {
        // A zero size returns before any buffer is allocated, so nothing is read from the input.
        if (size == 0) {
            /* nothing to write */
            return;
        }
        int capacity = (int) Math.min(size, ClientConfig.MAX_WRITE_SIZE.get());
        ReusableBuffer buffer = BufferPool.allocate(capacity);
        try {
            byte[] carrier = new byte[BUFFER_SIZE];
            int bytesRead = 0;
            while (bytesRead >= 0) {
                int bytesSum = 0;
                // Fills the buffer until its capacity is reached or the stream ends; each read is
                // capped at the remaining space, so put never overflows the buffer.
                while ((capacity - bytesSum > 0 &&
                        (bytesRead = in.read(carrier, 0, Math.min(carrier.length, capacity - bytesSum))) >= 0)) {
                    buffer.put(carrier, 0, bytesRead);
                    bytesSum += bytesRead;
                }
                // A final partial chunk is still written, and flip and clear reset the buffer for
                // the next round.
                if (bytesSum > 0) {
                    buffer.flip();
                    output.write(buffer);
                    buffer.clear();
                }
            }
        } finally {
            // The pooled buffer is returned even when a read or write throws.
            BufferPool.free(buffer);
        }
    }
}
