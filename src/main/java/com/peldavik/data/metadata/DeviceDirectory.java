package com.peldavik.data.metadata;

import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.bridge.Bridge;
import com.peldavik.bridge.DeviceStat;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.RPC;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The file replicas of a data device. They are spread over 256 shard folders (two hex digits of
 * the file id's hash) below the device folder. A replica's data file is named after its file id
 * (URL-encoded) and the number of its persistent format, e.g. "vol%3A42.2"; its metadata file
 * (V1: the metadata, V2/V3: the object version overflow) has ".md" appended.
 */
public class DeviceDirectory {

    private static final String METADATA_SUFFIX = ".md";
    private static final String DEVICE_DATA_FILE = "device.data";

    private final DevicePaths paths;
    private final Path root;

    private DeviceDirectory(DevicePaths paths) {
        this.paths = paths;
        this.root = paths.getRoot();
    }

    public static DeviceDirectory open(DevicePaths paths) throws IOException {
        // Only the device folder is created here; shard folders are created on the first path
        // lookup of a file id that hashes to them.
        Files.createDirectories(paths.getRoot());
        return new DeviceDirectory(paths);
    }

    /** The data file of a replica; its shard folder is created if needed. */
    public String dataPath(String fileId, FILEDATAMODEL.PersistentFormat format) {
        // Calling this creates the shard folder as a side effect, even if the file is never
        // written.
        return new File(shardFolder(fileId), dataFileName(fileId, format)).getPath();
    }

    /** The metadata file of a replica; its shard folder is created if needed. */
    public String metadataPath(String fileId, FILEDATAMODEL.PersistentFormat format) {
        return new File(shardFolder(fileId), dataFileName(fileId, format) + METADATA_SUFFIX).getPath();
    }

    /**
     * Iterates the replicas of the device, beginning with the shard folder of the given entry name
     * (see {@link DirectoryEntry#getName()}); from the first shard if it is empty.
     */
    public ShardIterator iterateFrom(String entryName) {
        if (Strings.isNullOrEmpty(entryName)) {
            return new ShardIterator(root.toString());
        }
        return new ShardIterator(root.toString(), shardOf(entryName), -1L);
    }

    /** The size in bytes of a replica's data file. */
    public long lookupFileDescriptor(String fileId, FILEDATAMODEL.PersistentFormat format)
            throws ErrorResponseException {
        try {
            // A missing data file is an IOException here and becomes IO_ERROR.
            return Files.size(new File(dataPath(fileId, format)).toPath());
        } catch (IOException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                "Cannot read the size of file %s: %s", fileId, e);
        }
    }

    /** Size, free space and inode counts of the file system that holds the device folder. */
    public DeviceStat stat() throws IOException {
        return Bridge.statvfs(root.toString());
    }

    public long usedBytes(DeviceStat stat) {
        return stat.usedBytes;
    }

    /** The number of files on the file system (used inodes). */
    public long fileCount(DeviceStat stat) {
        // Counts every used inode of the file system, not only this device's replicas.
        return stat.totalInodes - stat.freeInodes;
    }

    /**
     * Keeps the device's own data (set by the service, e.g. for a test) in the file "device.data"
     * of the device folder, beside the shard folders; empty data removes the file.
     */
    public void setData(ByteString data) {
        Path file = root.resolve(DEVICE_DATA_FILE);
        try {
            if (data.isEmpty()) {
                Files.deleteIfExists(file);
            } else {
                // Files.write creates or truncates the file and replaces its content in place.
                Files.write(file, data.toByteArray());
            }
        } catch (IOException e) {
            // Rethrown unchecked with the IOException as its cause.
            throw new UncheckedIOException(e);
        }
    }

    public DevicePaths getPaths() {
        return paths;
    }

    static boolean isShardName(String name) {
        // Character.digit also accepts upper case and non-ASCII digits, so "AB" passes though
        // shard folders are created in lower case.
        return name.length() == 2 && Character.digit(name.charAt(0), 16) >= 0
            && Character.digit(name.charAt(1), 16) >= 0;
    }

    static boolean isDataFileName(String name) {
        int dot = name.lastIndexOf('.');
        // The name needs a dot with something before it and only digits after it: "vol.2" passes,
        // ".2", "vol." and "vol.x" do not.
        if (dot <= 0 || dot == name.length() - 1) {
            return false;
        }
        for (int i = dot + 1; i < name.length(); i++) {
            if (!Character.isDigit(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    static String fileIdOf(String dataFileName) {
        try {
            // The last dot is used because URLEncoder leaves dots in a file id unescaped, while
            // the format number never holds one.
            return URLDecoder.decode(dataFileName.substring(0, dataFileName.lastIndexOf('.')),
                StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this does not happen.
            throw new IllegalStateException(e);
        }
    }

    static FILEDATAMODEL.PersistentFormat formatOf(String dataFileName) {
        // forNumber returns null for an unknown number; a suffix too large for an int throws
        // NumberFormatException.
        return FILEDATAMODEL.PersistentFormat.forNumber(
            Integer.parseInt(dataFileName.substring(dataFileName.lastIndexOf('.') + 1)));
    }

    private static String dataFileName(String fileId, FILEDATAMODEL.PersistentFormat format) {
        try {
            // URLEncoder escapes path separators, so the encoded file id stays a single path
            // component.
            return URLEncoder.encode(fileId, StandardCharsets.UTF_8.name()) + "." + format.getNumber();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private File shardFolder(String fileId) {
        // hashCode() & 0xff picks one of 256 shards, e.g. a hash of 0x1234abcd gives "cd"; the
        // hash is taken on the unencoded file id.
        File shard = root.resolve(String.format("%02x", fileId.hashCode() & 0xff)).toFile();
        if (!shard.isDirectory()) {
            // A concurrent caller may have made it meanwhile; a failure shows when the file is
            // opened.
            shard.mkdirs();
        }
        return shard;
    }

    /** The shard folder of an entry name "shard/file". */
    private static String shardOf(String entryName) {
        int slash = entryName.indexOf(File.separatorChar);
        // A name without a separator is taken whole as the shard.
        return slash < 0 ? entryName : entryName.substring(0, slash);
    }
}
