package com.peldavik.foundation.pbrpc.message;

import com.peldavik.foundation.logging.Logging;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Manages buffers and their pending sources for non-blocking writes on a channel.
 */
public class PendingBuffers {

    // Buffers that are being worked on.
    private ByteBuffer[] buffers = new ByteBuffer[0];

    // Pending sources that have at least one buffer in this object.
    private BufferSource[] sources = newSourceArray(0);

    // Store the number of pending sources.
    private int count;

    // Which buffer will be worked on next.
    int position = 0;

    private boolean hasMore;

    /**
     * Unsent buffers from position onwards are moved to the front of a new array and new sources
     * appended, so the returned array can be passed directly to a gathering write.
     */
    public ByteBuffer[] gather(final Collection newSources) {
        int len = 0;
        // Determine the required new size of the array.
        for (BufferSource source : (Collection<BufferSource>) newSources) {
            len += source.getBufferCount();
            if (Logging.isDebug()) {
                source.checkBuffers();
            }
        }
        // Example: 5 buffers with position 3 leave 2 unsent; adding sources with 4 buffers gives a
        // new array of 6.
        int currentSize = buffers.length - position;
        int newSize = currentSize + len;
        // Copy the relevant buffer references from the old to the new array.
        ByteBuffer[] newBuffers = new ByteBuffer[newSize];
        BufferSource[] newSourceArray = newSourceArray(newSize);
        System.arraycopy(buffers, position, newBuffers, 0, currentSize);
        System.arraycopy(sources, position, newSourceArray, 0, currentSize);
        position = 0;
        // Append the new sources.
        int i = currentSize;
        for (BufferSource source : (Collection<BufferSource>) newSources) {
            // Copy the buffers of the source to the new array.
            ByteBuffer[] e = source.getByteBuffers();
            System.arraycopy(e, 0, newBuffers, i, e.length);
            // Register the source at its last buffer.
            newSourceArray[i + e.length - 1] = source;
            count++;
            i += e.length;
        }
        // Use the new array as a replacement.
        sources = newSourceArray;
        buffers = newBuffers;
        hasMore = true;
        return newBuffers;
    }

    /**
     * n is only checked in an assertion; completion is taken from the buffers' remaining bytes,
     * scanning from the start.
     */
    public List drainCompleted(final long n) {
        assert n >= 0;
        List executables = new ArrayList<>();
        for (position = 0; position < buffers.length; ++position) {
            // Writes go in order, so the first buffer with remaining bytes ends the completed
            // prefix.
            if (buffers[position].hasRemaining()) {
                break;
            }
            if (sources[position] != null) {
                if (Logging.isDebug()) {
                    sources[position].checkBuffers();
                }
                executables.add(sources[position]);
                sources[position] = null;
                count--;
            }
        }
        // position now marks the first unfinished buffer, which the next gather and getPending
        // start from.
        hasMore = position < buffers.length;
        return executables;
    }

    /**
     * Collects all pending operations in this buffer collection.
     *
     * @return A collection of all pending operations.
     */
    public Collection getPending() {
        List l = new ArrayList<>();
        for (int i = position; i < sources.length; ++i) {
            if (sources[i] != null) {
                l.add(sources[i]);
            }
        }
        return l;
    }

    public boolean hasBuffers() {
        return hasMore;
    }

    /**
     * Only valid on a fresh instance; these buffers have no sources, so completing them yields
     * nothing to run.
     */
    public void setBuffers(final ByteBuffer[] newBuffers) {
        assert buffers.length == 0;
        assert sources.length == 0;
        buffers = newBuffers;
        sources = newSourceArray(buffers.length);
        hasMore = true;
    }

    public int size() {
        // Counts pending sources, not buffers.
        return count;
    }

    @Override
    public String toString() {
        return buffers.length + " buffers";
    }

    private static BufferSource[] newSourceArray(final int size) {
        return new BufferSource[size];
    }

}
