package com.peldavik.metrics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The metric pools of this process.
 */
public class MetricSystem {

  private static final MetricSystem INSTANCE = new MetricSystem();

  /**
   * Holds only added pools. getPools prepends the registry, so adding the registry here would list
   * it twice.
   */
  private final List<MetricPool> pools = new CopyOnWriteArrayList<>();

  private MetricSystem() {
  }

  public static MetricSystem getInstance() {
    return INSTANCE;
  }

  public void addPool(MetricPool pool) {
    pools.add(pool);
  }

  /**
   * The default registry first, then the pools in the order they were added.
   */
  public List<MetricPool> getPools() {
    List<MetricPool> result = new java.util.ArrayList<>();
    result.add(MetricRegistry.getInstance());
    result.addAll(pools);
    return result;
  }
}
