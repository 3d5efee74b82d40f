/*
 * Holds one quota reading: its resource, the amount used and the limit, all fixed at construction.
 * Only usage and limit have getters.
 */
package com.peldavik.registry.quota;

/**
 * Class for data transportation.
 */
public class QuotaUsage {
    final QuotaAlerts resource;
    private final long usage;
    private final long limit;

    public QuotaUsage(QuotaAlerts resource, long usage, long limit) {
        this.resource = resource;
        this.usage = usage;
        this.limit = limit;
    }

    public long getUsage() {
        return this.usage;
    }

    public long getLimit() {
        return this.limit;
    }

}
