package com.peldavik.common.queryengine;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the queries handed to it one after another, on a thread of its own that ends when the
 * queue has been idle for a minute.
 */
public class QueryQueue {

    /**
     * Core size 0, max 1: at most one thread, started on demand and dropped after 60 idle seconds.
     * The unbounded queue holds the rest in submission order. Daemon threads do not keep the JVM
     * alive.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new ThreadFactoryBuilder().setNameFormat("query-queue-%d").setDaemon(true).build());

    void submit(Runnable query) {
        executor.execute(query);
    }
}
