/*
 * Starts numThreads threads, each running one runnable from the list inside a PinnedRunnable that
 * first runs a hook from the CpuSet. The two start methods differ only in the hook,
 * pinnedThreadHook or threadHook. Both synchronize on the one shared instance, so concurrent
 * callers start their batches one at a time.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.CpuSet;
import com.peldavik.foundation.FatalErrorHandler;

import java.util.ArrayList;
import java.util.List;

public class ThreadStarter {
    private static final ThreadStarter INSTANCE = new ThreadStarter();

    public static ThreadStarter getInstance() {
        return INSTANCE;
    }

    /**
     * Start pinned threads.
     * @param prefix prefix for thread name
     * @param numThreads number of threads
     * @param cpuSet cpu set used to configure the threads
     * @param runnables runnables executed by the threads
     * @return threads started
     */
    public synchronized List startPinnedThreads(String prefix, int numThreads, CpuSet cpuSet, List runnables) {
        List threads = new ArrayList<>();

        int currentThread = 0;
        while (currentThread < numThreads) {
            // The list needs at least numThreads entries; entry i runs on the thread named
            // prefix-i.
            Thread thread = new Thread(new PinnedRunnable((Runnable) runnables.get(currentThread),
                            cpuSet.pinnedThreadHook()));
            // Any uncaught exception in a started thread goes to FatalErrorHandler.
            thread.setUncaughtExceptionHandler(FatalErrorHandler.getHandler());
            threads.add(thread);
            String name = prefix + "-" + currentThread;
            // Set before start, so PinnedRunnable copies this name to the native thread.
            thread.setName(name);
            thread.start();
            ++currentThread;
        }
        return threads;
    }

    public synchronized List startThreads(String prefix, int numThreads, CpuSet cpuSet, List runnables) {
        List threads = new ArrayList<>();

        int currentThread = 0;
        while (currentThread < numThreads) {
            Thread thread = new Thread(new PinnedRunnable((Runnable) runnables.get(currentThread),
                            cpuSet.threadHook()));
            thread.setUncaughtExceptionHandler(FatalErrorHandler.getHandler());
            threads.add(thread);
            String name = prefix + "-" + currentThread;
            thread.setName(name);
            thread.start();
            ++currentThread;
        }
        return threads;
    }
}
