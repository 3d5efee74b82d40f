/*
 * Runs a task when runIfDue is polled past its due time; it schedules nothing itself, and all
 * times are Clock milliseconds.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.Clock;

import java.util.concurrent.TimeUnit;

public class PeriodicTask {
    private final String name;
    private final long period;
    private final Runnable task;
    private long nextRunTime;

    public PeriodicTask(String fileName, Runnable task, long initialDelay, long period, TimeUnit timeUnit) {
        this.name = fileName;
        this.period = timeUnit.toMillis(period);
        this.task = task;
        this.nextRunTime = Clock.currentTimeMillis() + timeUnit.toMillis(initialDelay);
    }

    public void runIfDue() {
        long now = Clock.currentTimeMillis();
        if (nextRunTime < now) {
            task.run();
            // Counted from this poll, not the old due time: period 100, due 1000, polled at 1050
            // gives next due 1150.
            nextRunTime = now + period;
        }
    }
}
