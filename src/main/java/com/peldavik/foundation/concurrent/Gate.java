package com.peldavik.foundation.concurrent;

/** A gate at which threads can wait. While the gate is raised, all
 * threads pass. Otherwise a single waiting thread can be permitted
 * to pass, after which the gate is closed again.
 */
public class Gate {
    private final Object monitor = new Object();

    private boolean permitted;
    /**
     * Volatile so await can read it without the monitor for its fast path.
     */
    private volatile boolean raised;

    /** Open the gate and return immediately */
    public void raise() {
        synchronized (monitor) {
            assert !raised;
            raised = true;
            // Wakes every waiter, since a raised gate lets all threads pass.
            monitor.notifyAll();
        }
    }

    /** Close the gate. The gate must be raised. */
    public void lower() {
        synchronized (monitor) {
            assert raised;
            // Lowering wakes no one; threads already past keep going and later callers block in
            // await.
            raised = false;
        }
    }

    /** If the gate is open, return immediately. Otherwise, wait until
     * the gate opens or a thread is permitted to pass, and consume
     * the permit.<br/>
     */
    public void await()
    throws InterruptedException {
        // A racing lower may be missed here, so a thread can pass just after the gate closed.
        if (raised) {
            // Optimistic check
            return;
        }
        synchronized (monitor) {
            while (!permitted && !raised) {
                monitor.wait();
            }
            // Consumes the permit even when the thread left because the gate was raised.
            permitted = false;
            // Wakes all threads blocked in awaitNotPermitted, and other awaiters if the gate is
            // raised.
            monitor.notifyAll();
        }
    }

    /** Wait until a granted permit has been consumed or the gate is raised. */
    public void awaitNotPermitted() throws InterruptedException {
        synchronized (monitor) {
            while (permitted && !raised) {
                monitor.wait();
            }
        }
    }

    /** Permit one waiting thread to pass the gate. */
    public void permit() {
        synchronized (monitor) {
            assert !raised;
            assert !permitted; // A previous permit must have been consumed.
            permitted = true;
            // Wakes all waiters: a single notify may wake a thread in awaitNotPermitted instead
            // of one in await.
            monitor.notifyAll();
        }
    }
}
