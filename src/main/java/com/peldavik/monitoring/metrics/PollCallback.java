/*
 * Completes one scraper poll. It releases the service's pending mark, lowers the in-flight gauge
 * and stops the timer before reading the reply, so a failed read still lets the service be polled
 * in a later round. On success the reply goes to the buffer and the poll time is stamped; an
 * IOException only counts an error, so the service stays due.
 */
package com.peldavik.monitoring.metrics;

import com.peldavik.foundation.Clock;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.MetricsDataSource.PollResponse;

import java.io.IOException;

class PollCallback implements ResponseCallback {

    final MetricsScraper scraper;
    final String serviceUuid;
    final MetricTimer timer;

    PollCallback(MetricsScraper scraper, String serviceUuid, MetricTimer duration) {
        this.scraper = scraper;
        this.serviceUuid = serviceUuid;
        this.timer = duration;
    }

    @Override
    public void handleResponse(RpcControl control) {
        scraper.pendingServices.remove(serviceUuid);
        MetricsScraper.scrapesInFlight.decrement();
        timer.stop();

        try {
            scraper.processPollResponse((PollResponse) control.getResponse());
            scraper.lastPollTimes.put(serviceUuid, Clock.currentTimeMillis());
        } catch (IOException e) {
            MetricsScraper.pollErrorsCounter.increment();
        }
    }

}
