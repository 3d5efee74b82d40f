/*
 * Shows the single top-activity entry on the dashboard. The top part shows the metric value with
 * its units and a title. Below it is a table with one optional row each for client, volume, user
 * and process. Each call to setMonitor clears and rebuilds both parts from one TopInfoEntry.
 * Clicking the client label, the volume label or a data-mover job id sends a Target to every
 * observer registered through addGoToTargetObserver.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.mainpage.dashboard.TopConsumerChartEntry.TopMetricType;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.TargetType;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.TopInfoUtil;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopInfo;

import java.util.Map;

public class TopOneMonitor extends Composite {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  /**
   * Every click handler created in setMonitor uses this one observable, so an observer registered
   * once receives clicks from all later renders.
   */
  private final Observable<Target> goToTargetObservable = Observable.createObservable();

  /**
   * Holds the highest value seen so far for each metric type, across setMonitor calls. A missing
   * key counts as 0.
   */
  private Map<TopMetricType, Double> maxValueMap;
  /**
   * Replaced by renderValueContainer on each non-empty setMonitor call, so it always points at the
   * label currently on screen.
   */
  private Label valueLabel;
  private FlowPanel detailsContainer;
  private VolumeResolver volumeResolver;
  private ClientRepository clientRepository;
  private FlowPanel valueContainer;

  static {
    // Injects the stylesheet once, when the class loads, so the CSS class names work before any
    // instance is built.
    CSS.ensureInjected();
  }

  /**
   * Either resolver may be null. setMonitor then shows the raw client or volume UUID instead of a
   * friendly name.
   */
  public TopOneMonitor(final VolumeResolver volumeResolver, final ClientRepository clientRepository) {
    this.volumeResolver = volumeResolver;
    this.clientRepository = clientRepository;
    this.maxValueMap = Maps.newHashMap();

    FlowPanel container = new FlowPanel();

    this.valueContainer = new FlowPanel();
    this.valueContainer.addStyleName(CSS.valueContainer());
    container.add(valueContainer);

    this.detailsContainer = new FlowPanel();
    this.detailsContainer.addStyleName(CSS.border());
    this.detailsContainer.addStyleName(APPStyle.getCss().label11_22_R());
    container.add(detailsContainer);

    initWidget(container);
  }

  /**
   * Removing the returned registration stops that observer from receiving Targets.
   */
  public HandlerRegistration addGoToTargetObserver(Observer<Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  public void setMonitor(final TopInfoEntry entry) {
    // Both containers are cleared first, so a repeated call replaces the old content instead of
    // appending to it.
    this.detailsContainer.clear();
    this.valueContainer.clear();

    // With no entry or no TopInfo, only the placeholder label is shown. The method returns before
    // valueLabel or the table is built.
    if (null == entry || null == entry.getTopInfo()) {
      Label noConsumption = new Label(MESSAGES.noConsumtion());
      noConsumption.addStyleName(CSS.noConsumption());
      noConsumption.addStyleName(APPStyle.getCss().label12_18_B());

      valueContainer.add(noConsumption);
      return;
    }

    // This must run before setText below, because it creates a new valueLabel inside the freshly
    // cleared container.
    renderValueContainer();

    final TopInfo topInfo = entry.getTopInfo();
    final double value = topInfo.getValue();
    valueLabel.setText(Tools.getTopMetricValueWithUnits(value, entry.getMetricType()));

    // Example: stored 5.0 and new value 7.5 stores 7.5; a new value of 3.0 leaves 5.0. With
    // nothing stored, the value is compared against 0, so any non-negative value is recorded.
    if (entry != null && (value >= (null == maxValueMap.get(entry.getMetricType()) ? 0 : maxValueMap.get(entry.getMetricType())))) {
      maxValueMap.put(entry.getMetricType(), value);
      topInfo.getValue();
    }

    // Rows are appended at getRowCount(), so sections that are skipped leave no empty rows. The
    // order is client, volume, user, process.
    final FlexTableExtended table = new FlexTableExtended();
    detailsContainer.add(table);

    if (!Strings.isNullOrEmpty(topInfo.getClientUuid())) {
      String hostname = null;

      if (clientRepository != null) {
        hostname = clientRepository.getHostname(topInfo.getClientUuid());
      }

      // A null or empty hostname falls back to the UUID. The click still sends the UUID, not the
      // hostname.
      String text = Strings.isNullOrEmpty(hostname) ? topInfo.getClientUuid() : hostname;
      final Label clientLabel = new Label(text);
      clientLabel.addStyleName(APPStyle.getCss().rowElementLabel());
      clientLabel.addStyleName(APPStyle.getCss().label11_22_R());
      clientLabel.addStyleName(CSS.topInfoLabel());
      clientLabel.addStyleName(APPStyle.getCss().clickableLabel());

      final int row = table.getRowCount();
      table.setWidget(row, 0,
          new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.FOLDER_OPEN)
              .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()));
      table.setWidget(row, 1, clientLabel);
      clientLabel.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent clickEvent) {
          goToTargetObservable.notifyObservers(new Target(TargetType.CLIENT, topInfo.getClientUuid()));
        }
      });

    }

    if (!Strings.isNullOrEmpty(topInfo.getVolumeUuid())) {
      // Unlike the client row, only a null name falls back to the UUID here. An empty name would
      // be shown as an empty label.
      String volumeName = volumeResolver != null ? volumeResolver.getVolumeName(topInfo.getVolumeUuid()) : null;
      final Label volumeLabel = new Label(volumeName == null ? topInfo.getVolumeUuid() : volumeName);
      volumeLabel.addStyleName(APPStyle.getCss().rowElementLabel());
      volumeLabel.addStyleName(CSS.topInfoLabel());
      volumeLabel.addStyleName(APPStyle.getCss().label11_18_R());
      volumeLabel.addStyleName(APPStyle.getCss().clickableLabel());

      final int row = table.getRowCount();
      table.setWidget(row, 0,
          new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.CODE_BRANCH)
              .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()));
      table.setWidget(row, 1, volumeLabel);

      volumeLabel.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent clickEvent) {
          goToTargetObservable.notifyObservers(new Target(TargetType.VOLUME, topInfo.getVolumeUuid()));
        }
      });

    }

    // The user row is display only and has no click handler.
    if (!Strings.isNullOrEmpty(topInfo.getUser())) {
      Label userLabel = new Label(topInfo.getUser());
      userLabel.addStyleName(APPStyle.getCss().rowElementLabel());
      userLabel.addStyleName(CSS.topInfoLabel());
      userLabel.addStyleName(APPStyle.getCss().label11_18_R());

      final int row = table.getRowCount();
      table.setWidget(row, 0, new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.USER)
          .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()));
      table.setWidget(row, 1, userLabel);
    }

    // The raw process string is parsed first. A null result means no process row is added.
    final TopInfo.Process process = TopInfo.Process.parse(topInfo.getProcess());
    if (process != null) {
      HTML processLabel = new HTML(TopInfoUtil.convertToHtmlEntry(process, true));

      // Only data-mover processes with a non-empty job id get a click target, and never in super
      // dev mode.
      if (TopInfo.Process.Type.DATAMOVER == process.getType() && !process.getJobId().isEmpty()&& !Tools.isSuperDevMode()) {
        /*
         * wait for the HTML-label to be inserted to the UI-DOM and resolve it by id.
         * Skipped in super-devmode.
         */
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
          @Override
          public void execute() {
            // The deferred command runs after the current event has finished, once the table is in
            // the page. It looks up the element whose id equals the job id. If no such element
            // exists yet, it does nothing.
            Element element = Document.get().getElementById(process.getJobId());
            if (element == null)
              return;
            // Wraps the existing DOM element so a GWT click handler can be attached to markup that
            // was produced as HTML.
            Label label = Label.wrap(element);
            label.addStyleName(APPStyle.getCss().clickableLabel());
            label.addClickHandler(new ClickHandler() {
              @Override
              public void onClick(ClickEvent clickEvent) {
                goToTargetObservable.notifyObservers(new Target(TargetType.DATA_MOVER_TASK, process.getJobId()));
              }
            });
          }
        });
      }

      processLabel.addStyleName(APPStyle.getCss().rowElementLabel());
      processLabel.addStyleName(CSS.topInfoLabel());
      processLabel.addStyleName(APPStyle.getCss().label11_18_R());

      final int row = table.getRowCount();
      table.setWidget(row, 0, new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.PLAY)
          .style(FontAwesome5.Style.LIGHT).build().toSafeHtml()));
      table.setWidget(row, 1, processLabel);
    }
  }





  /**
   * Adds the value label first and the title after it, so the title appears below the number.
   */
  private void renderValueContainer() {
    valueLabel = new Label();
    valueLabel.addStyleName(CSS.valueLabel());
    valueLabel.addStyleName(APPStyle.getCss().label14_24_M());
    valueContainer.add(valueLabel);

    Label title = new Label(MESSAGES.title());
    title.addStyleName(CSS.title());
    title.addStyleName(APPStyle.getCss().label12_18_B());

    valueContainer.add(title);
  }

  /**
   * Only title and noConsumtion are called in this class.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Top Activity")
    String title();

    @DefaultMessage("no relevant activity")
    String noConsumtion();

    @DefaultMessage("{0} creates/s")
    String createsPerSec(String creates);


    @DefaultMessage("{0} deletes/s")
    String deletesPerSec(String deletes);

    @DefaultMessage("{0} stats/s")
    String statsPerSec(String stats);

    @DefaultMessage("{0} readdirs/s")
    String readdirsPerSec(String readdirs);
  }

  /**
   * The Css methods return the generated class names from TopOneMonitor.css.
   */
  public interface Resources extends ClientBundle {

    @Source("css/TopOneMonitor.css")
    Css css();

    interface Css extends CssResource {
      String valueLabel();

      String border();

      String topInfoLabel();

      String noConsumption();

      String arrowPanel();

      String title();

      String valueContainer();
    }
  }
}
