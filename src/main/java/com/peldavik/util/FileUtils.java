package com.peldavik.util;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

/** File operations the JDK does not offer in one call. */
public final class FileUtils {

    /** The permission bits from owner read (0400) down to others execute (0001). */
    private static final PosixFilePermission[] PERMISSION_BITS = {
        PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
        PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_READ,
        PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_EXECUTE,
        PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE,
        PosixFilePermission.OTHERS_EXECUTE};

    private FileUtils() {}

    /** Sets the permissions given as an octal mode, e.g. 0700. */
    public static void setPermissions(Path path, int mode) throws IOException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < PERMISSION_BITS.length; i++) {
            // 0400 >> i walks the bits in PERMISSION_BITS order: i=0 is 0400 owner read and i=8 is
            // 0001 others execute. 0750 gives rwxr-x---; bits above 0777 are ignored.
            if ((mode & (0400 >> i)) != 0) {
                permissions.add(PERMISSION_BITS[i]);
            }
        }
        // Throws UnsupportedOperationException on a file system without POSIX attributes.
        Files.setPosixFilePermissions(path, permissions);
    }

    /** Copies the directory with everything in it; existing files in the target are replaced. */
    public static void copyDirectory(File source, File target) throws IOException {
        Path from = source.toPath();
        Path to = target.toPath();
        // try-with-resources closes the directory handles the walk holds open.
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields each directory before its contents, so a target directory exists
            // before files are copied into it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Going through toString() lets the path resolve against a target on another file
                // system provider.
                Path destination = to.resolve(from.relativize(path).toString());
                // A symbolic link to a directory is not entered: the walk does not follow it and
                // copy() copies the link itself.
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(destination);
                } else {
                    Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
                }
            }
        }
    }

    /**
     * Deletes the file, or the directory with everything in it (symbolic links are deleted, not
     * followed). Returns the number of bytes of the deleted files.
     */
    public static long deleteRecursively(File file) throws ErrorResponseException {
        long bytes = 0;
        // A symbolic link to a directory goes down the file branch, so only the link is deleted,
        // not its target.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            // listFiles returns null on an I/O error; deleting the directory below then fails with
            // IO_ERROR if it still has entries.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children go first because a directory can be deleted only once it is empty.
                    bytes += deleteRecursively(child);
                }
            }
        } else {
            // Length is read before deleting; after deletion it would be 0.
            bytes = file.length();
        }
        try {
            // A file that is already gone counts as deleted, not as an error.
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "cannot delete %s: %s",
                    file.getAbsolutePath(), e);
        }
        // Only file lengths are summed; directories add nothing.
        return bytes;
    }

    /**
     * The size of the file, or of everything in the directory (symbolic links are not followed).
     */
    public static long sizeOf(File file) throws ErrorResponseException {
        // Symbolic links are counted by their own entry and not followed into a directory.
        if (!file.isDirectory() || Files.isSymbolicLink(file.toPath())) {
            return file.length();
        }
        File[] children = file.listFiles();
        // Unlike deleteRecursively, a directory that cannot be listed is an error here, not
        // skipped.
        if (children == null) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "cannot list %s",
                    file.getAbsolutePath());
        }
        long bytes = 0;
        for (File child : children) {
            bytes += sizeOf(child);
        }
        return bytes;
    }
}
