/*
 * Completes an asynchronous service list fetch for the metrics scraper. The response first stops
 * the fetch's timer and lowers the scraper's shared in-flight poll count, then hands the list to
 * the scraper. A failed fetch is logged at INFO.
 */
package com.peldavik.monitoring.metrics;

import com.google.protobuf.TextFormat;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.DIRREGISTRY.GetServicesResponse;

import java.io.IOException;

/**
 * Runs on the scraper's executor and ends an asynchronous service list refresh.
 */
class ServiceListCallback implements ResponseCallback {

    final MetricsScraper scraper;
    final MetricTimer timer;

    ServiceListCallback(MetricsScraper scraper, MetricTimer duration) {
        this.scraper = scraper;
        this.timer = duration;
    }

    @Override
    public void handleResponse(RpcControl control) {
        // Timer and counter are settled before the response is read, so they are updated even when
        // getResponse throws.
        timer.stop();
        MetricsScraper.pollsInFlight.decrement();
        try {
            // getResponse may throw either caught exception. In that case updateServiceList is not
            // called.
            scraper.updateServiceList((GetServicesResponse) control.getResponse());
        } catch (PBRPCException e) {
            // The previous list stays in use until the next refresh.
            Logging.logMessage(Logging.LEVEL_INFO, this, "Error during service list fetch for metrics scraping: %s",
                    TextFormat.shortDebugString(e.getErrorResponse()));
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Error during service list fetch for metrics scraping: %s", e);
        }
    }
}
