/*
 * Assembles the main dashboard page from a system health board and a metric board, and acts as the
 * single surface a presenter talks to. Each data setter is forwarded one to one to the board that
 * draws that data, while events raised inside the boards are relayed onto four observables owned
 * by this view. A status panel with a loading image sits above the boards, and
 * showLoadingProgressBar and clearContents control its visibility. Both boards are created in the
 * constructor, so every setter can be called as soon as the view exists.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage;

import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.mainpage.dashboard.DeviceUsageData;
import com.peldavik.ui.webconsole.client.ui.mainpage.dashboard.MetricBoard;
import com.peldavik.ui.webconsole.client.ui.mainpage.dashboard.SystemHealthBoard;
import com.peldavik.ui.webconsole.client.ui.mainpage.dashboard.TopConsumerChartEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreActionRequest;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * Shows a graphical overview of the system health status and loading status.
 */
public class MainPageViewImpl extends Composite implements MainPageView {


  /**
   * Client bundle for the page stylesheet and the animated loader image; GWT generates its
   * implementation through GWT.create.
   */
  public interface Resources extends ClientBundle {

    public interface Css extends CssResource {

      String statusPanel();

      String inlineLoader();
    }

    @Source("css/MainPageWidget.css")
    Css css();

    @Source("images/inline_loader.gif")
    ImageResource inlineLoader();
  }

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    // Injecting in a static block puts the style rules into the document once, before any instance
    // applies the class names below.
    CSS.ensureInjected();
  }

  /**
   * Relays the health board's menu-open flag unchanged, so listeners see both true and false
   * values under the hold-refresh name.
   */
  private final Observable<Boolean> holdRefreshListObservable = Observable.createObservable();
  /**
   * Fed by both boards, so a listener gets one stream of navigation targets whichever board raised
   * them.
   */
  private final Observable<GoToTargetObserver.Target> goToTargetObservable =
      Observable.createObservable();
  private final Observable<List<SilenceAlertRequest>> silenceAlertObservable =
      Observable.createObservable();
  private final Observable<KeyStoreActionRequest> keyStoreActionObservable =
      Observable.createObservable();

  private FlowPanel statusPanel;
  private Image inlineLoader;
  private MetricBoard metricBoard;
  private SystemHealthBoard systemHealthBoard;
 
  /**
   * Builds the page as a vertical stack: status panel on top, then system health board, then
   * metric board. Child
   * events are re-published on this view's own observables, so presenters register here and never
   * see the boards.
   */
  @Inject
  public MainPageViewImpl(UserPrivileges userPrivileges, VolumeResolver volumeResolver,
      TenantResolver tenantResolver, ClientRepository clientRepository,
      ServiceRepository serviceRepository, ExternalStorageResolver externalStorageResolver) {
    super();

    VerticalPanel formPanel = new VerticalPanel();
    statusPanel = new FlowPanel();
    statusPanel.setStyleName(CSS.statusPanel());
    inlineLoader = new Image(RES.inlineLoader());
    inlineLoader.setStyleName(CSS.inlineLoader());
    statusPanel.add(inlineLoader);
    formPanel.add(statusPanel);
    // The loader starts hidden; only showLoadingProgressBar(true) or clearContents make it
    // visible.
    inlineLoader.setVisible(false); 

    // The health board receives all six injected dependencies, whereas the metric board below
    // needs only the volume resolver and client repository.
    systemHealthBoard = new SystemHealthBoard(userPrivileges, volumeResolver, tenantResolver,
        clientRepository, serviceRepository, externalStorageResolver);
    systemHealthBoard.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
      @Override
      public void update(GoToTargetObserver.Target target) {
        goToTargetObservable.notifyObservers(target);
      }
    });
    systemHealthBoard.addMenuOpenObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean value) {
        holdRefreshListObservable.notifyObservers(value);
      }
    });
    systemHealthBoard.addSilenceAlertObserver(new Observer<List<SilenceAlertRequest>>() {
      @Override
      public void update(List<SilenceAlertRequest> requests) {
        silenceAlertObservable.notifyObservers(requests);
      }

    });
    systemHealthBoard.addKeyStoreActionObserver(new Observer<KeyStoreActionRequest>() {
      @Override
      public void update(KeyStoreActionRequest request) {
        keyStoreActionObservable.notifyObservers(request);
      }
    });
    formPanel.add(systemHealthBoard);

    metricBoard = new MetricBoard(volumeResolver, clientRepository);
    metricBoard.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
      @Override
      public void update(GoToTargetObserver.Target target) {
        goToTargetObservable.notifyObservers(target);
      }
    });
    formPanel.add(metricBoard);
    // Composite needs its wrapped widget set before it can be attached, so initWidget comes last,
    // after both boards are built and added to the stack.
    initWidget(formPanel);
  }

  @Override
  public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
    // Observers registered here receive targets from either board, because both boards publish
    // into this one observable.
    return goToTargetObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addHoldRefreshListObserver(Observer<Boolean> observer) {
    return holdRefreshListObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addSilenceAlertObserver(Observer<List<SilenceAlertRequest>> observer) {
    return silenceAlertObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addKeyStoreActionObserver(Observer<KeyStoreActionRequest> observer) {
    return keyStoreActionObservable.registerObserver(observer);
  }

  @Override
  public void resetScroll() {
    // Scrolls the browser window itself, not a panel inside this view, back to its top-left
    // corner.
    Window.scrollTo(0, 0);
  }

  @Override
  public void showLoadingProgressBar(boolean show) {
    inlineLoader.setVisible(show);
  }

  @Override
  public void setHealthStatus(HealthManagerStatus status, boolean isLimitedView,
      boolean requestInProgress) {
    systemHealthBoard.setHealthStatus(status, isLimitedView, requestInProgress);
  }

  @Override
  public void setActionableDevices(int count) {
    systemHealthBoard.setActionableDevices(count);
  }

  @Override
  public void setEncryptionStatus(KeyStoreStatus keyStoreStatus) {
    systemHealthBoard.setEncryptionStatus(keyStoreStatus);
  }

  @Override
  public void setAlerts(Collection<FiringRule> alerts) {
    // Copies the collection into a new ArrayList, so the board receives a List of its own rather
    // than the caller's collection.
    systemHealthBoard.setAlerts(Lists.newArrayList(alerts));
  }

  @Override
  public void setDataDeviceUsageData(DeviceUsageData dataDeviceData,
      DeviceUsageData archiveDeviceData) {
    // Data and archive device usage reach the metric board together in one call.
    metricBoard.setDataDeviceUsageData(dataDeviceData, archiveDeviceData);
  }

  @Override
  public void setMetadataDeviceUsageData(DeviceUsageData deviceUsageData) {
    metricBoard.setMetadataDeviceUsageData(deviceUsageData);
  }

  @Override
  public void setSpindleMetricData(PlotDataSet spindleUtilization) {
    // Names differ between the layers: the view's spindle metric data becomes the board's spindle
    // utilization.
    metricBoard.setSpindleUtilization(spindleUtilization);
  }

  @Override
  public void setSystemStatisticsMetricData(PlotDataSet systemStatistics) {
    metricBoard.setSystemStatistics(systemStatistics);
  }

  @Override
  public void setMetadataDatabaseMetricData(PlotDataSet metadataDbUsageData) {
    metricBoard.setMetadataDatabaseMetricData(metadataDbUsageData);
  }

  @Override
  public void setMetadataPerformanceMetricData(PlotDataSet metadataPerformanceData) {
    metricBoard.setMetadataPerformanceMetricData(metadataPerformanceData);
  }

  @Override
  public void setTopConsumersThroughputAndIops(List<TopConsumerChartEntry> latestTopTenEntries) {
    metricBoard.setTopConsumersThroughputAndIops(latestTopTenEntries);
  }

  @Override
  public void setTopConsumersCreatesDeletesStat(List<TopConsumerChartEntry> accumulatedTopTen) {
    metricBoard.setTopConsumersCreatesDeletesStat(accumulatedTopTen);
  }

  @Override
  public void clearContents() {
    // Setting the style name replaces any extra style names on the status panel with only the base
    // one. The loader then stays visible until showLoadingProgressBar(false) hides it.
    statusPanel.setStyleName(CSS.statusPanel());
    inlineLoader.setVisible(true);
  }
}
