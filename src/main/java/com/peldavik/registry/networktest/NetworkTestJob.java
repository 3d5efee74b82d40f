package com.peldavik.registry.networktest;

import com.peldavik.proto.NETWORKTESTMGMT;
import com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJob;
import com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJobResult;
import com.peldavik.proto.NETWORKTESTMGMT.ConnectionTestJobResult.HistogramBucket;

/**
 * Base class for one pending test job. It records the summary line, decides whether the run
 * continues, and chains onDone.
 */
abstract class NetworkTestJob {
    private final NETWORKTESTMGMT.ConnectionTestJob job;
    private final Runnable onDone;
    final NetworkTestManager manager;

    NetworkTestJob(NetworkTestManager manager, NETWORKTESTMGMT.ConnectionTestJob job, Runnable onDone) {
        this.manager = manager;
        this.job = job;
        this.onDone = onDone;
    }

    public void onResult(NETWORKTESTMGMT.ConnectionTestJobResult result) {
        // The summary is recorded before the acceptance check, so rejected results still show up
        // in logSummary.
        manager.summaries.add(formatResult(result));
        // A rejected result cancels the whole run. After that, no job runs its onDone, including
        // jobs that are already pending.
        if (!isAccepted(result)) {
            manager.cancelled = true;
            return;
        }
        if (!manager.cancelled) {
            onDone.run();
        }
    }

    protected abstract boolean isAccepted(NETWORKTESTMGMT.ConnectionTestJobResult result);

    protected abstract String formatResult(NETWORKTESTMGMT.ConnectionTestJobResult result);


    /**
     * @return data sent to the other end per second (ie, throughput in the sending
     *          direction)
     */
    long bytesSentPerSecond(NETWORKTESTMGMT.ConnectionTestJobResult result) {
        // A zero duration yields 0 instead of a division by zero. Example: 50,000,000 bytes over
        // 4000 ms gives 12,500,000 B/s.
        return (result.getTestDurationMillis() == 0) ? 0 :
                (result.getBytesSent() * 1000 / result.getTestDurationMillis());
    }
    /**
     * @return data received from the other end per second (ie, throughput in the receiving
     *          direction)
     */
    long bytesReceivedPerSecond(NETWORKTESTMGMT.ConnectionTestJobResult result) {
        return (result.getTestDurationMillis() == 0) ? 0 :
                (result.getBytesReceived() * 1000 / result.getTestDurationMillis());
    }

    /**
     * @return the latency bucket bound at the 99.5th percentile of the latency histogram
     */
    long latencyPercentile99(NETWORKTESTMGMT.ConnectionTestJobResult result) {
        // Returns the upper bound of the bucket that crosses 99.5% of samples.
        // This holds for the very first bucket as well.
        long totalSamples = 0;
        for (NETWORKTESTMGMT.ConnectionTestJobResult.HistogramBucket bucket
                : result.getHistogramBucketList()) {
            totalSamples += bucket.getCount();
        }
        // Example: 1000 samples give a threshold of 995. With buckets of 990 (bound 100) and 10
        // (bound 200), the second bucket crosses, so the result is 200.
        long threePer4Samples = (long) (totalSamples * 0.995);

        long sampleCount = 0;
        long lastBucketBound = result.getMaxLatencyMicros();
        for (NETWORKTESTMGMT.ConnectionTestJobResult.HistogramBucket bucket
                : result.getHistogramBucketList()) {
            if (sampleCount + bucket.getCount() > threePer4Samples) {
                return bucket.getUpperBoundMicros();
            }
            sampleCount += bucket.getCount();
            lastBucketBound = bucket.getUpperBoundMicros();
        }
        // With no buckets the total is 0 and this returns the max latency.
        return lastBucketBound;
    }
}
