package com.peldavik.foundation;

import com.peldavik.foundation.logging.Logging;

import java.util.concurrent.CountDownLatch;

/**
 * A service thread that reports its life cycle: the subclass calls {@link #notifyStarted()} once
 * it runs, {@link #notifyStopped()} when it ends and {@link #notifyCrashed(Throwable)} on a
 * failure; others wait for start and end.
 */
public abstract class LifecycleThread extends Thread {

    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile FailureListener failureListener;

    protected LifecycleThread(String name) {
        super(name);
    }

    /** Asks the thread to stop. */
    public abstract void shutdown();

    /** Is told when the thread started, stopped and of each crash. */
    public void setFailureListener(FailureListener listener) {
        // Read at each notification, so it takes effect for later events only.
        this.failureListener = listener;
    }

    protected void notifyStarted() {
        started.countDown();
        FailureListener listener = failureListener;
        if (listener != null) {
            listener.onStartup();
        }
    }

    protected void notifyStopped() {
        // Also releases startup waiters, so waitForStartup returns even if the thread ends before
        // notifyStarted.
        started.countDown();
        stopped.countDown();
        FailureListener listener = failureListener;
        if (listener != null) {
            listener.onShutdown();
        }
    }

    /** Logs the failure and passes it to the failure listener, if any. */
    protected void notifyCrashed(Throwable failure) {
        Logging.logError(Logging.LEVEL_ERROR, this, failure);
        // Releases startup waiters only; waitForShutdown keeps waiting until notifyStopped.
        started.countDown();
        // Read once into a local, as the volatile field may change concurrently.
        FailureListener listener = failureListener;
        if (listener != null) {
            listener.onFailure(failure);
        }
    }

    /** Waits until the thread has started (or stopped or crashed before it could). */
    public void waitForStartup() {
        awaitUninterruptibly(started);
    }

    /** Waits until the thread has stopped. */
    public void waitForShutdown() {
        awaitUninterruptibly(stopped);
    }

    private static void awaitUninterruptibly(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // Restores the interrupt flag after waiting, so the caller still sees the interruption.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
