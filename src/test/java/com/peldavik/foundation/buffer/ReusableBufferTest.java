/*
 * Each test allocates from a fresh testing pool, and tearDown fails the test if any buffer is
 * still held, so every reference a test takes, including views and the stream's buffers, must be
 * freed. The tests cover reference counting on free, views that share and keep alive their
 * parent's memory, refusal to use a freed buffer, and an output stream whose first write is larger
 * than its buffer.
 */
package com.peldavik.foundation.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReusableBufferTest {

    private TestingBufferPool pool;

    @BeforeEach
    void setUp() {
        pool = new TestingBufferPool();
    }

    @AfterEach
    void tearDown() {
        assertTrue(pool.areAllBuffersFreed(), pool.toString());
    }

    @Test
    void memoryGoesBackToThePoolWithTheLastReference() {
        ReusableBuffer buffer = pool.allocate(64);
        assertEquals(64, buffer.capacity());
        // retain adds a second reference, so two frees are needed before the memory goes back.
        buffer.retain();
        buffer.freeBuffer();
        assertFalse(pool.areAllBuffersFreed());
        buffer.freeBuffer();
        assertTrue(pool.areAllBuffersFreed());
        assertTrue(buffer.isFreed());
        // Once the last reference is gone, both checking and freeing again throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, buffer::checkBufferNotFreed);
        assertThrows(IllegalStateException.class, buffer::freeBuffer);
    }

    @Test
    void viewKeepsItsBufferAliveAndSharesItsBytes() {
        ReusableBuffer buffer = pool.allocate(16);
        // Absolute writes at offsets 0 and 4; putInt returns the buffer, so the calls chain.
        buffer.putInt(0, 0x01020304).putInt(4, 42);
        ReusableBuffer whole = buffer.createViewBuffer();
        // The view covers bytes 4 to 7 of the parent, so its offset 0 reads the 42 written at
        // offset 4.
        ReusableBuffer tail = buffer.createViewBuffer(4, 8);
        assertEquals(16, whole.capacity());
        assertEquals(0x01020304, whole.getInt(0));
        assertEquals(4, tail.capacity());
        assertEquals(42, tail.getInt(0));

        // Freeing the parent and the whole view leaves tail as the last holder of the memory.
        buffer.freeBuffer();
        whole.freeBuffer();
        assertFalse(pool.areAllBuffersFreed(), "a view still holds the memory");
        // The view stays writable after its parent was freed, since it still holds the memory.
        tail.putInt(0, 7);
        tail.freeBuffer();
        assertTrue(pool.areAllBuffersFreed());
    }

    @Test
    void viewOfAFreedBufferIsRefused() {
        ReusableBuffer buffer = pool.allocate(8);
        buffer.freeBuffer();
        assertThrows(IllegalStateException.class, buffer::createViewBuffer);
    }

    @Test
    void outputStreamKeepsAFirstWriteLargerThanItsBuffer() {
        // The stream starts with a 4-byte buffer, but a first write of six bytes must still come
        // out whole.
        ReusableBufferOutputStream out = new ReusableBufferOutputStream(4);
        out.write(new byte[] {1, 2, 3, 4, 5, 6});
        assertEquals(ByteString.copyFrom(new byte[] {1, 2, 3, 4, 5, 6}), out.toByteString());
        // Returns the stream's buffers to the pool so tearDown finds nothing held.
        out.releaseAll();
    }
}
