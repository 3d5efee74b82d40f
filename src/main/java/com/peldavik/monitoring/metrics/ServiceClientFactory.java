package com.peldavik.monitoring.metrics;

import com.google.common.collect.Lists;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.TargetType;

import java.util.function.Function;

/**
 * Creates the metrics client of a service uuid, with its RPC channel set not to retry: a failed
 * poll is simply repeated in a later round.
 */
class ServiceClientFactory implements Function<String, MetricsDataSourceServiceClient> {

    final MetricsScraper scraper;
    final ChannelFactory channelFactory;

    ServiceClientFactory(MetricsScraper scraper, ChannelFactory channelFactory) {
        this.scraper = scraper;
        this.channelFactory = channelFactory;
    }

    @Override
    public MetricsDataSourceServiceClient apply(String serviceUuid) {
        return new MetricsDataSourceServiceClient(channelFactory.createChannel(
                Lists.newArrayList(RpcTargets.getTargetPrefix(TargetType.SERVICE) + serviceUuid),
                RetryOptions.RetryBehavior.NEVER));
    }
}
