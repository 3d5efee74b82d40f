package com.peldavik.metrics;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.peldavik.proto.MetricsDataSource;
import com.peldavik.proto.MetricsDataSourceServiceSkeleton;
import com.peldavik.proto.Metrics;
import com.peldavik.rpc.RpcContext;

/**
 * The metrics of this process as a data source: polled over RPC by scrapers (MetricsDataSource
 * poll) and exported on the status server. Its labels (e.g. "service-uuid=..", "hostname=..")
 * name the origin of the metrics.
 */
public class MetricsSource extends MetricsDataSourceServiceSkeleton {

  private final ImmutableList<String> labels;

  public MetricsSource(String... labels) {
    // Copied, so later changes to the caller's array do not alter the labels.
    this.labels = ImmutableList.copyOf(labels);
  }

  /**
   * The labels that name this source, added to every exported sample.
   */
  public ImmutableList<String> getConfig() {
    return labels;
  }

  @Override
  public void poll(MetricsDataSource.PollRequest request, RpcContext ctx) {
    ctx.sendResponse(poll(request), null);
  }

  /**
   * Answers a poll: the source's labels as qualifiers, then the streams of the requested metrics
   * (all if none are named) of every pool, derived pools only when asked for, and their
   * descriptions when asked for.
   */
  public MetricsDataSource.PollResponse poll(MetricsDataSource.PollRequest request) {
    // An empty list selects every metric, both for streams and for descriptions.
    ImmutableSet<String> metricNames = ImmutableSet.copyOf(request.getMetricList());
    MetricsDataSource.PollResponse.Builder response =
        MetricsDataSource.PollResponse.newBuilder().addAllQualifier(labels);
    // The registry comes first, then the added pools in order, so their streams appear in that
    // order.
    for (MetricPool pool : MetricSystem.getInstance().getPools()) {
      if (pool.isDerived() && !request.getSendDerivedMetrics()) {
        continue;
      }
      // Pools are always asked to refresh before their values are read.
      for (Metrics.MetricStream stream : pool.fetchMetrics(metricNames, true)) {
        response.addStream(stream);
      }
      if (request.getSendDescriptions()) {
        for (Metrics.MetricDescription description : pool.getDescriptors()) {
          // Filtered here because getDescriptors returns every metric of a pool.
          if (metricNames.isEmpty() || metricNames.contains(description.getName())) {
            response.addDescription(description);
          }
        }
      }
    }
    return response.build();
  }
}
