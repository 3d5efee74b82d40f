package com.peldavik.bridge;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the native library's direct-I/O file (see {@link Bridge}): an ordinary file read
 * and written through a FileChannel at explicit offsets. The open flags are the Linux open(2)
 * flags the callers pass (O_RDONLY 0, O_RDWR 2, O_CREAT 64); the page-cache advice calls have no
 * Java counterpart and do nothing. Failed calls raise {@link PlatformException} with an errno.
 */
public class DirectIoFile implements AutoCloseable {

    private static final int O_ACCMODE = 3;
    private static final int O_WRONLY = 1;
    private static final int O_RDWR = 2;
    private static final int O_CREAT = 64;

    private final String path;
    private FileChannel channel;

    public DirectIoFile(String path) {
        this.path = path;
    }

    /** Opens the file with the given open(2) flags; a missing file without O_CREAT is reported. */
    public static DirectIoFile open(String path, int flags) throws FileNotFoundException {
        DirectIoFile file = new DirectIoFile(path);
        file.openChannel(flags);
        return file;
    }

    public void open(int flags) {
        try {
            openChannel(flags);
        } catch (FileNotFoundException e) {
            throw PlatformException.of("open " + path, e);
        }
    }

    private void openChannel(int flags) throws FileNotFoundException {
        Set<OpenOption> options = new HashSet<>();
        int access = flags & O_ACCMODE;
        // Other open(2) flags, such as O_TRUNC, O_EXCL or O_APPEND, are ignored here, though
        // open(2) acts on them.
        if (access != O_WRONLY) {
            options.add(StandardOpenOption.READ);
        }
        if (access == O_WRONLY || access == O_RDWR) {
            options.add(StandardOpenOption.WRITE);
        }
        if ((flags & O_CREAT) != 0) {
            options.add(StandardOpenOption.CREATE);
        }
        try {
            channel = FileChannel.open(Paths.get(path), options);
        } catch (NoSuchFileException e) {
            throw (FileNotFoundException) new FileNotFoundException(path).initCause(e);
        } catch (IOException e) {
            throw PlatformException.of("open " + path, e);
        }
    }

    public boolean isOpen() {
        return channel != null && channel.isOpen();
    }

    public boolean exists() {
        return Files.exists(Paths.get(path));
    }

    /** Reads into the buffer's remaining space from the file offset; returns the bytes read. */
    public int read(ByteBuffer dst, long offset) {
        try {
            int total = 0;
            while (dst.hasRemaining()) {
                int read = channel.read(dst, offset + total);
                if (read <= 0) {
                    break;
                }
                total += read;
            }
            return total;
        } catch (IOException e) {
            throw PlatformException.of("read " + path, e);
        }
    }

    /** Writes the buffer's remaining bytes at the file offset; returns the bytes written. */
    public int write(ByteBuffer src, long offset) {
        try {
            int total = 0;
            while (src.hasRemaining()) {
                // Writing a read-only file throws NonWritableChannelException here, not the EBADF
                // that pwrite(2) gives.
                total += channel.write(src, offset + total);
            }
            return total;
        } catch (IOException e) {
            throw PlatformException.of("write " + path, e);
        }
    }

    public long size() {
        try {
            return channel != null ? channel.size() : Files.size(Paths.get(path));
        } catch (IOException e) {
            throw PlatformException.of("fstat " + path, e);
        }
    }

    public void truncate(long newSize) {
        try {
            if (newSize < channel.size()) {
                channel.truncate(newSize);
            } else if (newSize > channel.size()) {
                channel.write(ByteBuffer.allocate(1), newSize - 1);
            }
        } catch (IOException e) {
            throw PlatformException.of("ftruncate " + path, e);
        }
    }

    /** fstat of the file: { size in bytes }. */
    public long[] stat() {
        try {
            // Unlike fstat(2), this reads the size by path, not through the open file, so a
            // renamed or deleted file fails.
            return new long[] { Files.size(Paths.get(path)) };
        } catch (IOException e) {
            throw PlatformException.of("fstat " + path, e);
        }
    }

    /** fsync (metadata too) or fdatasync (data only). */
    public void flush(boolean dataOnly) {
        try {
            channel.force(!dataOnly);
        } catch (IOException e) {
            throw PlatformException.of("fsync " + path, e);
        }
    }

    /** posix_fadvise on a range of the file: page-cache advice, nothing to do in Java. */
    public void advise(long offset, long length, int advice) throws IOException {
        if (!isOpen()) {
            throw new IOException("posix_fadvise on closed file " + path);
        }
    }

    /** posix_madvise on a range of a buffer: page-cache advice, nothing to do in Java. */
    public static void posixMadvise(ByteBuffer buffer, int offset, int length, int advice) throws IOException {
        if (offset < 0 || length < 0 || offset + length > buffer.capacity()) {
            throw new IOException("posix_madvise range " + offset + "+" + length + " outside the buffer");
        }
    }

    @Override
    public void close() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                throw PlatformException.of("close " + path, e);
            }
        }
    }

    @Override
    public String toString() {
        return path;
    }
}
