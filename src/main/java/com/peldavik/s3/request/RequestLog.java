package com.peldavik.s3.request;

import com.google.common.collect.Lists;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.logging.Logging;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Collects RequestRecord objects of recent requests, up to a configurable limit.
 */
public class RequestLog {

    static final IntegerConstant collectionLimit = new IntegerConstant("s3.request.collectionLimit",
        100);

    /**
     * Bounded to the collection limit read at construction; changing the constant later does not
     * resize an existing log.
     */
    final BlockingQueue records;

    private volatile boolean enabled = false;
    /**
     * Read directly by RequestRecord when a response is recorded.
     */
    volatile boolean removeCompleted;

    /**
     * Creates a log bounded by the configured collection limit.
     */
    public RequestLog() {
        records = new LinkedBlockingQueue(collectionLimit.get());
    }

    /**
     * Configures collection of requests.
     *
     * @param enabled whether requests are collected; disabling drops all collected records
     * @param removeCompleted whether to remove already completed requests from the collection
     */
    public void configure(boolean enabled, boolean removeCompleted) {
        this.enabled = enabled;
        this.removeCompleted = removeCompleted;
        // Disabling drops what was collected so a later re-enable starts empty.
        if (!enabled) {
            records.clear();
        }
    }

    /**
     * Creates and stores a new record of the request if collection is enabled, otherwise returns null.
     *
     * @param requestId given ID
     * @param request incoming HttpServletRequest
     */
    public RequestRecord startRecord(final String requestId, final HttpServletRequest request) {
        if (!enabled) {
            return null;
        }

        final RequestRecord rec = new RequestRecord(this, requestId, request);
        // When full, the oldest records are dropped until the new one fits; another thread may
        // refill the queue between poll and offer, so this can loop more than once.
        while (!records.offer(rec)) {
            // rotate
            records.poll();
        }
        return rec;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRemoveCompleted() {
        return removeCompleted;
    }

    /**
     * Iterates weakly-consistently over the live queue, so records added or removed concurrently
     * may or may not appear.
     */
    public List describeAll() {
        final List result = Lists.newArrayList();
        Iterator i = records.iterator();

        while (i.hasNext()) {
            // A failing toString on one record is logged and replaced by a placeholder so the rest
            // of the listing is still returned.
            try {
                String s = i.next().toString();

                result.add(s);
            } catch (Throwable t) {
                Logging.logError(Logging.LEVEL_ERROR,
                    this,
                    t);
                result.add("Exception while converting request, " +
                    "please check service log file: " + t);
            }
        }

        return result;
    }
}
