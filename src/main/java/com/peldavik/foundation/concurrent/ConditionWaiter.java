package com.peldavik.foundation.concurrent;

/**
 * Simple signal-wait abstraction to reuse the condition-wait logic with and
 * without timeout.
 * 
 * Usage pattern:
 * 
 * <pre>
 * // Waiter side:
 * ConditionWaiter c = new ConditionWaiter() {
 *   protected boolean isSatisfied() {
 *     return done;
 *   }
 * };
 * c.awaitTimeout(1000);
 * ...
 * // Signaler side:
 * c.signal(); // only once the condition holds, this is guarded by assert isSatisfied()
 * </pre>
 */
public abstract class ConditionWaiter {

  /**
   * Returns whether the awaited condition holds. Called while holding this
   * object's monitor.
   */
  protected abstract boolean isSatisfied();

  /**
   * Signal that condition is ready. Only valid when {@link #isSatisfied()} now
   * returns true.
   */
  public synchronized void signal() {
    assert isSatisfied();
    notifyAll();
  }

  /**
   * Wait until {@link #isSatisfied()} returns true or the timeout has passed.
   * 
   * @param timeoutMs maximum amount of time in milliseconds to wait (a timeout of
   *                  0 means to wait forever).
   *
   * @throws InterruptedException on thread interrupt without satisfying the
   *                              condition.
   */
  public synchronized void awaitTimeout(long timeoutMs) throws InterruptedException {
    assert (timeoutMs >= 0) : "Invalid timout " + timeoutMs;
    // Zero and any negative value that slips past the assert both mean wait with no limit.
    if (timeoutMs <= 0) {
      // No timeout, wait forever
      await();
      return;
    }

    // nanoTime is monotonic, so changes to the wall clock do not stretch or shorten the wait.
    long startTimeNs = System.nanoTime();
    // Loops because wait may return early on spurious wakeups or on notifyAll before the condition
    // holds.
    while (!isSatisfied()) {
      // Elapsed time is truncated to whole milliseconds; with timeoutMs 1000 and 999.6 ms spent, 1
      // ms still remains.
      long spentMs = (System.nanoTime() - startTimeNs) / 1_000_000;
      long remainingMs = timeoutMs - spentMs;
      if (remainingMs > 0) {
        // wait(0) would block forever, which is why only a positive remainder is passed.
        wait(remainingMs);
      } else {
        assert (timeoutMs <= spentMs);
        // On timeout the method returns normally, so callers must check isSatisfied themselves.
        break;
      }
    }
  }

  /**
   * Wait until {@link #isSatisfied()} returns true.
   *
   * @throws InterruptedException on thread interrupt without satisfying the
   *                              condition.
   */
  public synchronized void await() throws InterruptedException {
    while (!isSatisfied()) {
      // Releases the monitor while blocked, so signal can enter and notify.
      wait();
    }
  }
}
