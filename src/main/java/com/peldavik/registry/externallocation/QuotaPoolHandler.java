package com.peldavik.registry.externallocation;

/**
 * The owner QuotaPoolCollector names. Nothing needs the collector's list: the configuration
 * service reads the quota pool table itself, where each pool is stored with its id.
 */
public class QuotaPoolHandler {
}
