package com.peldavik.foundation.concurrent;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Gauge2;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.Metrics;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A two-level hashed timer wheel.
 */
public class TimerWheel {
    private static final Gauge2 clockBackwardsMetric = new Gauge2(
                    "/timer/clock_not_monotonic",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of times clock went backwards");

    static final IntegerConstant timerBatchSizeLimit =
        new IntegerConstant("foundation.timerProcessingBatchSizeLimit", 100);

    private static final LatencyHistogramMetric latenessMetric = new LatencyHistogramMetric(
            "/timer_wheel/timer_lateness",
            "Lateness of executed timers",
            LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    final Wheel nearWheel;
    final Wheel overflowWheel;
    private long lastExecTime;

    public TimerWheel(int slotDuration, int slotCount, int overflowSlotCount) {
        this.nearWheel = new Wheel(slotDuration, slotCount);
        // Each overflow slot spans a full near-wheel revolution, e.g. 10 ms * 8 = 80 ms.
        this.overflowWheel = new Wheel(slotDuration*slotCount, overflowSlotCount);
        this.lastExecTime = -1;
    }

    /**
     * Makes sure the timer is fired after at least <code>delay</code> ms.
     * @throws IllegalArgumentException if the delay exceeds the range of both wheels
     */
    public synchronized void schedule(int delay, Timer2 timer) {
        if (nearWheel.insert(delay, timer)) {
            return;
        }

        // The delay is too big for the near wheel: put the timer into the
        // overflow wheel, relative to the end of the near wheel's current
        // revolution. It is moved to the near wheel when the near wheel
        // wraps around.
        int nearWheelMaxDelay = (nearWheel.slotCount() - nearWheel.pointer) * nearWheel.slotDuration;
        assert delay >= nearWheelMaxDelay;
        // E.g. delay 130 with 50 ms left: overflowDelay = 81, which lands one overflow slot ahead
        // with remaining 1.
        int overflowDelay = delay - nearWheelMaxDelay + 1;
        if (!overflowWheel.insert(overflowDelay, timer)) {
            throw new IllegalArgumentException("Timer outside of acceptable timeout range");
        }
    }

    /**
     * Runs expired timers. Returns the time until the next slot in the
     * near wheel after the slot being processed, or 0 if the batch size
     * limit was reached and the current slot still holds timers.
     *
     * After the currently processed slot in the near wheel has been
     * processed, the near wheel pointer is advanced to the next slot.
     *
     * The return value allows an event loop to do other work, and
     * then come back just in time before the next slot in the near
     * wheel must be run.
     * @param now Current time in ms
     */
    public long tick(long now) {
        List toRun = new LinkedList();
        long timeUntilNextSlot;
        synchronized (this) {
            // The first tick only sets the reference time, so no slots are counted as elapsed.
            if (lastExecTime == -1) {
                lastExecTime = now;
            }

            if (now < lastExecTime) {
                clockBackwardsMetric.increment();
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Not executing timers, we're travelling back in time" +
                                " (last execution was at %d, current time is %d)",
                        lastExecTime, now);
                // Returns without firing or advancing; ticks resume once now catches up with
                // lastExecTime.
                return nearWheel.slotDuration;
            }

            long elapsed = now - lastExecTime;
            if (elapsed < nearWheel.slotDuration) {
                // Less than one slot has passed; the return value is the wait until the next slot
                // is due.
                return nearWheel.slotDuration - elapsed;
            }
            // Whole slots elapsed; e.g. 35 ms elapsed with 10 ms slots gives 3, and the extra 5 ms
            // carries over.
            int numSlots = (int) elapsed / nearWheel.slotDuration;

            int numTimers = timerBatchSizeLimit.get();
            int i = 0;
            for (; i < numSlots; ++i) {
                // The batch budget is shared by all slots processed in this tick.
                numTimers -= nearWheel.drain(toRun, numTimers);
                if (nearWheel.hasCurrentEntries()) {
                    // batch size limit reached, the rest of this slot is run next time
                    assert numTimers == 0 : numTimers;
                    // Only the slots fully processed so far are counted, so the next tick resumes
                    // at the unfinished slot.
                    lastExecTime += i * nearWheel.slotDuration;
                    break;
                }
                nearWheel.advancePointer();
                if (nearWheel.isPointerAtZero()) {
                    // wrap around: move the timers of the overflow wheel's current slot
                    // into the near wheel
                    Iterator overflowTimers = overflowWheel.currentSlot().iterator();
                    while (overflowTimers.hasNext()) {
                        Timer2 timer = (Timer2) overflowTimers.next();
                        overflowTimers.remove();
                        // Overflow timers are reinserted using their remaining delay relative to
                        // the near-wheel start.
                        boolean inserted = nearWheel.insert(timer.getRemaining(), timer);
                        if (!inserted) {
                            // the remaining delay does not fit into the near wheel
                            throw new IllegalStateException("Timer from overflow cannot " +
                                    "be inserted into wheel: " + timer.getRemaining());
                        }
                    }
                    overflowWheel.advancePointer();
                }
            }
            if (i >= numSlots) {
                if (!toRun.isEmpty()) {
                    // Records lateness as the slots beyond the first, in ms converted to
                    // microseconds, with no labels.
                    latenessMetric.record((numSlots - 1)*nearWheel.slotDuration * 1000L, new String[0]);
                }
                // Advances by whole slots only, e.g. 3 * 10 = 30 ms of 35, keeping the remainder
                // for the next tick.
                lastExecTime += (numSlots)*nearWheel.slotDuration;
                timeUntilNextSlot = nearWheel.slotDuration;
            } else {
                // Zero tells the caller to tick again at once to finish the slot cut off by the
                // batch limit.
                timeUntilNextSlot = 0;
            }
        }

        // execute timers only outside of the lock, so other threads can
        // already schedule new timers.
        for (Object timer : toRun) {
            try {
                ((Timer2) timer).fire(now);
            } catch (Throwable e) {
                // An exception from one timer goes to the fatal error handler instead of skipping
                // the remaining timers.
                FatalErrorHandler.handle(e);
            }
        }
        return timeUntilNextSlot;
    }

    @Override
    public synchronized String toString() {
        return "TimerWheel { lastExec=" + lastExecTime
            + " wheel=" + nearWheel
            + " overflowWheel=" + overflowWheel
            + "}";
    }

    boolean isEmpty() {
        return nearWheel.isEmpty() && overflowWheel.isEmpty();
    }
}
