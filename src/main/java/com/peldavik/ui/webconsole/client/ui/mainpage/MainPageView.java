/*
 * Contract between the main dashboard page and whatever drives it. The setters push data into the
 * view: device usage, plot data sets, health status, alert counts and lists, top consumers and
 * encryption status. The add-observer methods let the caller subscribe to user actions such as
 * navigation, holding the list refresh, silencing alerts and key store actions, and each returns a
 * HandlerRegistration whose removeHandler unsubscribes. The nested annotation qualifies which
 * widget is injected as the main page.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.mainpage.dashboard.DeviceUsageData;
import com.peldavik.ui.webconsole.client.ui.mainpage.dashboard.TopConsumerChartEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreActionRequest;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.List;

public interface MainPageView {
  void clearContents();
  void showLoadingProgressBar(boolean show);
  /** Resets the scroll position. */
  void resetScroll();
  /**
   * Data usage takes two data sets, pool and OS, while metadata usage below takes only one.
   */
  void setDataDeviceUsageData(DeviceUsageData dataPoolUsage, DeviceUsageData osUsage);
  void setMetadataDeviceUsageData(DeviceUsageData metadataPoolUsage);
  void setSpindleMetricData(PlotDataSet spindleUsage);
  void setSystemStatisticsMetricData(PlotDataSet systemStatisticsMetric);
  void setHealthStatus(HealthManagerStatus healthManagerStatus,
      boolean isMlsAvailable, boolean isNvdimmAvailable);
  void setActionableDevices(int actionableDevices);
  void setAlerts(Collection<FiringRule> alerts);
  void setMetadataDatabaseMetricData(PlotDataSet dbSizeMetrics);
  void setMetadataPerformanceMetricData(PlotDataSet metadataPerformanceMetric);
  void setTopConsumersThroughputAndIops(
      List<TopConsumerChartEntry> throughputAndIopsTopConsumers);
  void setTopConsumersCreatesDeletesStat(
      List<TopConsumerChartEntry> createsDeletesIopsTopConsumers);
  void setEncryptionStatus(KeyStoreStatus keyStoreStat);

  HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer);
  HandlerRegistration addHoldRefreshListObserver(Observer<Boolean> observer);
  HandlerRegistration addSilenceAlertObserver(
      Observer<List<SilenceAlertRequest>> silenceAlertObserver);
  HandlerRegistration addKeyStoreActionObserver(Observer<KeyStoreActionRequest> observer);

  /**
   * A Guice binding annotation; it needs runtime retention for Guice to read it by reflection when
   * matching injection points.
   */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  public @interface MainPageWidget {}
}
