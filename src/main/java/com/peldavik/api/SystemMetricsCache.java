package com.peldavik.api;

import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.MetricsDataSource;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The metrics of each bundle, polled from the metrics service at most once per time to live: the
 * dashboard and lists of the web console ask for many metrics of one bundle in a row. Samples are
 * filtered by qualifier by the caller, so one poll serves every qualifier.
 */
class SystemMetricsCache {

    /**
     * Example: polled at 0 ms, a call at 9 999 ms gets the cached response and one at 10 000 ms
     * polls again.
     */
    private static final TimeConstant timeToLive =
            new TimeConstant("systemMetricsCache.timeToLive", 10L, TimeUnit.SECONDS);

    private final MetricsDataSourceServiceClient metricsClient;
    private final Map<MetricContants.MetricBundle, MetricsDataSource.PollResponse> responses =
            new EnumMap<>(MetricContants.MetricBundle.class);
    private final Map<MetricContants.MetricBundle, Long> pollTimes =
            new EnumMap<>(MetricContants.MetricBundle.class);

    SystemMetricsCache(MetricsDataSourceServiceClient metricsClient) {
        this.metricsClient = metricsClient;
    }

    /** The names of the metrics of a bundle. */
    static List<String> getMetricNamesForMetricBundle(MetricContants.MetricBundle bundle) {
        // An unknown or new bundle falls to the default and yields an empty list, so its poll asks
        // for no metrics.
        List<String> names = new ArrayList<>();
        switch (bundle) {
        case DASHBOARD:
            for (MetricContants.DashboardMetric metric : MetricContants.DashboardMetric.values()) {
                names.add(metric.getValue());
            }
            break;
        case DEVICE:
            for (MetricContants.DeviceMetric metric : MetricContants.DeviceMetric.values()) {
                names.add(metric.getValue());
            }
            // The device bundle also carries the usage rate, which is not among the DeviceMetric
            // values.
            names.add(MetricContants.DeviceMetricSingleCall.USAGE_RATE.getValue());
            break;
        case SERVICE:
            for (MetricContants.ServiceMetric metric : MetricContants.ServiceMetric.values()) {
                names.add(metric.getValue());
            }
            break;
        case SERVICE_HOST:
            for (MetricContants.ServiceHostMetric metric : MetricContants.ServiceHostMetric.values()) {
                names.add(metric.getValue());
            }
            break;
        case VOLUME:
            for (MetricContants.VolumeMetric metric : MetricContants.VolumeMetric.values()) {
                names.add(metric.getValue());
            }
            break;
        case TENANT:
            for (MetricContants.TenantMetric metric : MetricContants.TenantMetric.values()) {
                names.add(metric.getValue());
            }
            break;
        case CLIENT_DETAILS_BY_QUALIFIER:
            names.addAll(MetricContants.ClientMetric.getMetricNames());
            break;
        case UNFORMATTED_DEVICE:
            names.add(MetricContants.DeviceMetricSingleCall.UNFORMATTED_DEVICES.getValue());
            break;
        default:
            break;
        }
        return names;
    }

    /**
     * The last poll of the bundle while it is younger than the time to live, else a new one. The
     * qualifiers do not narrow the poll (the metrics service has no qualifier filter).
     */
    synchronized MetricsDataSource.PollResponse getSystemMetricsForBundle(
            MetricContants.MetricBundle bundle, Set<String> qualifiers) {
        // The method is synchronized, so callers wait for a running poll instead of polling the
        // same bundle in parallel. This also serialises polls of different bundles.
        Long polledAt = pollTimes.get(bundle);
        if (polledAt != null && Clock.currentTimeMillis() - polledAt < timeToLive.getInMs()) {
            return responses.get(bundle);
        }
        MetricsDataSource.PollResponse response;
        // Polling without delegation keeps the shared cached response independent of which caller
        // triggered it.
        try (RpcControl.Scope scope = RpcControl.withNoDelegation()) {
            response = metricsClient.poll(MetricsDataSource.PollRequest.newBuilder()
                    .setSendDerivedMetrics(true)
                    .setSendDescriptions(false)
                    .addAllMetric(getMetricNamesForMetricBundle(bundle))
                    .build());
        }
        // The response is cached only after a successful poll: if poll throws, nothing is stored
        // and the next call polls again. The time is taken after the poll, so the time to live
        // counts from its end.
        responses.put(bundle, response);
        pollTimes.put(bundle, Clock.currentTimeMillis());
        return response;
    }
}
