/*
 * Holds one activity source's tags, request total and first and last times in microseconds, from
 * which ActivityLog derives a requests-per-second rate and decides expiry.
 */
package com.peldavik.health;

class ActivityEntry {
    final String[] tags;
    long amount;
    long startTime;
    long lastTime;

    public ActivityEntry(String host, String volumeUuid, String userId,
            String processId, String operation) {
        String processString = "process=/" +
                host + ":" + processId + ":" + operation + "/";
        this.tags = new String[] {
                "volume-uuid=" + volumeUuid,
                "user=" + userId,
                processString,
                "directory=",
                "file="};
    }

    /**
     * requests per second
     */
    double rate() {
        long dt = lastTime - startTime;
        if (dt == 0) {
            // no change in time since last update
            return 0.0;
        }
        // Long division before widening to double: amount 5 over dt 2,000,000 us gives 5,000,000 /
        // 2,000,000 = 2, so 2.0 and the fraction is lost.
        return amount * 1000000l / dt;
    }

    public boolean isExpired(long nowMillis) {
        // lastTime is divided by 1000 to compare in milliseconds against nowMillis minus
        // DROP_AFTER.
        return lastTime / 1000l < nowMillis - ActivityLog.DROP_AFTER.getInMs();
    }
}
