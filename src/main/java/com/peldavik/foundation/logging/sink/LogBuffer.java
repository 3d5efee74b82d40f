package com.peldavik.foundation.logging.sink;

import com.peldavik.foundation.logging.LogMessageFormatter;

/**
 * Fixed size ring buffer for log messages.
 */
class LogBuffer {
    private final String[] slots;
    private int readIndex= 0;
    private int writeIndex= 0;
    /**
     * Counts every stored message; it is never read here.
     */
    private int writeCount= 0;
    private int droppedCount= 0;
    /**
     * Needed because readIndex == writeIndex means either empty or full; this flag tells the two
     * apart.
     */
    private boolean full= false;

    LogBuffer() {
        // Capacity is read once; later changes to the constant do not resize existing buffers.
        this.slots= new String[BufferedLogger.logBufferSize.get()];
    }

    /**
     * Appends a new element to the log buffer.
     *
     * If the buffer is full, the new element is dropped and counted as lost.
     */
    synchronized void add(String message) {
        if (full) {
            droppedCount++;
            BufferedLogger.lostMessagesMetric.increment(1.0);
        } else {
            slots[writeIndex]= message;
            // Example with 10000 slots: writeIndex 9999 wraps to 0.
            writeIndex= (writeIndex + 1) % slots.length;
            writeCount= writeCount + 1;

            // buffer is full
            if (readIndex == writeIndex) {
                full= true;
            }
        }
    }

    /**
     * Copies the buffered elements to the logger and clears the buffer.
     */
    void flushTo(LogSink logger) {
        // Draining first under the lock keeps the write loop below outside the lock.
        String[] messages= drain();
        if (messages == null) return;
        for (String msg : messages) {
            logger.logFormattedMessage(msg);
        }
        logger.flush();
    }

    /**
     * Returns a snapshot of the buffer content.
     */
    synchronized String[] snapshot() {
        String[] result= new String[slots.length];
        // Passing writeIndex as both bounds takes the wrapping path, copying the whole ring
        // starting from the oldest slot.
        copyRange(result, writeIndex, writeIndex);
        return result;
    }

    /**
     * Removes the buffer content and returns it as a String array. The elements are
     * returned from oldest to newest.
     *
     * If no elements have been added since the last drain() call, null is returned.
     *
     * If more elements have been added than the buffer holds since the last drain() call,
     * the newer elements are lost.
     */
    synchronized String[] drain() {
        if (full || readIndex != writeIndex) {
            // If messages were dropped because of a full buffer, a message with
            // their number is put in front of the returned ones.
            String[] result= new String[readIndex < writeIndex ? writeIndex - readIndex : slots.length - (readIndex - writeIndex)];
            copyRange(result, readIndex, writeIndex);
            if (droppedCount > 0) {
                String[] tmp= new String[result.length + 1];
                // Level 4 is passed straight to the formatter, with this buffer as sender.
                tmp[0]= LogMessageFormatter.formatMessage(4, this, null,
                        "The last %d messages in this log got lost because of a full logger queue.", droppedCount);
                System.arraycopy(result, 0, tmp, 1, result.length);
                result= tmp;
                droppedCount= 0;
            }

            // Slots are not cleared; old messages stay available to snapshot() until overwritten.
            readIndex= writeIndex;
            full= false;
            return result;
        } else {
            // if nothing happened, do nothing
            return null;
        }
    }

    /**
     * Given a from index and a to index, copies the elements between <code>from</code>
     * and <code>to</code> from <code>this.slots</code> to a target array. This method takes care of the fact that
     * this arrays represents a ring. If <code>from</code> is not smaller than <code>to</code> the
     * end of the array is treated as if it is right next to the beginning.
     */
    private void copyRange(String[] result, int from, int to) {
        if (from < to) {
            System.arraycopy(slots, from, result, 0, to - from);
        } else {
            System.arraycopy(slots, from, result, 0, slots.length - from);
            // When to is 0, this second copy copies nothing.
            System.arraycopy(slots, 0, result, slots.length - from, to);
        }
    }
}
