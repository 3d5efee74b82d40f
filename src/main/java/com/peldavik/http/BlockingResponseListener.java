/*
 * Passes response chunks one at a time from the Jetty thread to a reading thread through one
 * pending slot guarded by one lock. pushContent fills the slot, signals available and waits on
 * drained. nextBuffer takes the slot, and signals drained when it comes back to an empty slot.
 * onFinished sets finished and wakes both sides, so a reader waiting on an empty slot gets null.
 */
package com.peldavik.http;

import com.peldavik.foundation.ErrorResponseException;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A blocking implementation of AbstractResponseListener that hands the
 * response content buffer by buffer from the Jetty thread to a reading thread.
 */
public class BlockingResponseListener extends AbstractResponseListener {

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition drained = lock.newCondition();
    private final Condition available = lock.newCondition();
    private ByteBuffer pending;
    /**
     * Set before the lock is taken; the waiting loop in nextBuffer reads it under the lock.
     */
    private volatile boolean finished;

    public BlockingResponseListener(ErrorMapper errorMapper) {
        super(errorMapper);
    }

    @Override
    protected void onFinished() {
        finished = true;
        try {
            lock.lockInterruptibly();
            available.signal();
            drained.signal();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    @Override
    public void pushContent(ByteBuffer content) {
        try {
            lock.lockInterruptibly();
            // An empty chunk is not handed over, so the Jetty thread returns without waiting.
            if (content.hasRemaining()) {
                pending = content;
            } else {
                return;
            }
            available.signal();
            // The Jetty thread waits until the reader asks for the next chunk, so this chunk stays
            // in use until then.
            drained.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            fail(e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    @Override
    public ByteBuffer nextBuffer() throws ErrorResponseException {
        try {
            lock.lockInterruptibly();
            // A chunk already waiting is returned at once without waiting.
            if (pending != null) {
                return pending;
            }
            // An empty slot means the previous chunk was taken, so the waiting pusher is released.
            drained.signal();
            while (pending == null && !finished) {
                available.await();
            }

            return pending;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            fail(e);
        } finally {
            // Runs after the return value has been captured, so the slot is cleared for the next
            // chunk while the caller keeps the buffer.
            pending = null;
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
            // Rethrows any stored failure, including one set by fail(e) on interrupt.
            throwIfFailed();
        }
        return pending;
    }

}
