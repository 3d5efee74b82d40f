/*
 * A list row built through the three create hooks of ListEntryContainer. createEntryRow builds the
 * column labels, createOptionsBox builds the expand button, selection box and context menu, and
 * createDetailsWidget builds the details table. setData and setDetails store the ServiceDescriptor
 * and fill these widgets, and setServiceMetrics updates the memory, CPU and version columns as
 * metrics arrive. User actions are not handled here but passed on through four observables:
 * expand, selection with the service UUID, chosen menu key, and menu opened or closed. The service
 * field must be set before any selection or menu use, since both read its UUID.
 */
package com.peldavik.ui.webconsole.client.ui.services;

import com.google.common.collect.Lists;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.services.menu.ServiceActionEnabler;
import com.peldavik.ui.webconsole.client.ui.services.menu.ServiceActionKeys;
import com.peldavik.ui.webconsole.client.ui.services.menu.ServiceActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListEntryContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.MetricContants.ServiceMetric;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;
import com.peldavik.ui.webconsole.shared.services.NetworkEndpoint;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor.ServiceGroupType;

import java.util.List;

/**
 * One service in the service list: type, UUID, server, memory, CPU use and version in the row,
 * its addresses and state in the expanded details, and a context menu with the service actions.
 * The columns line up with the header of {@link ServiceListViewImpl}.
 */
public class ServiceListEntry extends ListEntryContainer {

  /**
   * Each of these observables only forwards an event; whoever registers the observer decides what
   * to do with it.
   */
  private final Observable<Void> expandObservable = Observable.createObservable();
  private final Observable<IdAndBoolean> serviceSelectedObservable =
      Observable.createObservable();
  private final Observable<MenuKey> menuActionObservable = Observable.createObservable();
  private final Observable<Boolean> menuOpenObservable = Observable.createObservable();

  /**
   * The latest descriptor from setData or setDetails. The selection observer and the context menu
   * read its UUID, so it must be set before either of them fires.
   */
  private ServiceDescriptor service;
  private OptionsBox serviceOptionsBox;
  private Label serviceTypeLabel;
  private Label serviceUuidLabel;
  private Label serverLabel;
  private Label memoryLabel;
  private Label cpuLabel;
  private Label versionLabel;
  private FlexTableExtended detailsTable;
  /**
   * The two CPU shares are kept separately because they arrive as separate metrics, while the
   * column shows their sum.
   */
  private double userCpuUsage;
  private double systemCpuUsage;

  public ServiceListEntry(UserPrivileges userPrivileges) {
    super(userPrivileges);
  }

  public HandlerRegistration addServiceSelected(Observer<IdAndBoolean> observer) {
    return serviceSelectedObservable.registerObserver(observer);
  }

  public HandlerRegistration addExpandObserver(Observer<Void> observer) {
    return expandObservable.registerObserver(observer);
  }

  public HandlerRegistration addMenuActionObserver(Observer<MenuKey> observer) {
    return menuActionObservable.registerObserver(observer);
  }

  public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
    return menuOpenObservable.registerObserver(observer);
  }

  /**
   * Fills the row; a null service leaves it as it was.
   */
  public void setData(ServiceDescriptor service, boolean expanded) {
    // Also relies on the labels built by createEntryRow.
    if (service == null) {
      return;
    }
    this.service = service;
    // A null service type shows an empty type column.
    serviceTypeLabel.setText(service.getServiceType() == null
        ? "" : service.getServiceType().getName());
    serviceUuidLabel.setText(service.getServiceUuid());
    serverLabel.setText(Tools.getNonEmptyStringOrPlaceholder(service.getServiceName()));
    // Adds the disabled style to an unavailable service and removes it from an available one, so
    // repeated calls follow the current state.
    setStyleName(APPStyle.getCss().disabledLabel(), !service.isAvailable());
    setExpanded(expanded);
  }

  /**
   * Fills the details of an expanded entry.
   */
  public void setDetails(ServiceDescriptor service) {
    if (service == null) {
      return;
    }
    this.service = service;
    // Cleared first because addDetail appends after the last row; without this, each call would
    // add all the rows again.
    detailsTable.removeAllRows();
    addDetail("Service UUID", service.getServiceUuid());
    addDetail("Server", Tools.getNonEmptyStringOrPlaceholder(service.getServiceName()));
    addDetail("Available", service.isAvailable() ? "yes" : "no");
    addDetail("Primary", service.isPrimary() ? "yes" : "no");
    addDetail("Last seen", Tools.evaluateServiceLastSeenTime(service.getLastSeenTimestampMs()));
    addDetail("RDMA", service.isRdmaEnabled() ? "enabled" : "disabled");
    // One Address row per endpoint, formatted as the IP address followed by the protocol in
    // parentheses.
    if (service.getNetworkAddresses() != null) {
      for (NetworkEndpoint endpoint : service.getNetworkAddresses()) {
        addDetail("Address", endpoint.getIpAddress() + " (" + endpoint.getProtocol() + ")");
      }
    }
  }

  /**
   * Shows a metric of the service in its column.
   */
  public void setServiceMetrics(SystemMetric metric, ServiceMetric serviceMetric) {
    switch (serviceMetric) {
      case HEAP_MEMORY_MAX:
        // Only the first value of the metric is shown. An empty list leaves the previous text,
        // which starts as an em dash.
        if (!metric.getValuesList().isEmpty()) {
          memoryLabel.setText(NumberUnitFormatter.getBinaryBytesFormat()
              .format(metric.getValuesList().get(0)));
        }
        break;
      case USER_CPU_USAGE:
      case SYSTEM_CPU_USAGE:
        if (!metric.getValuesList().isEmpty()) {
          if (serviceMetric == ServiceMetric.USER_CPU_USAGE) {
            userCpuUsage = metric.getValuesList().get(0);
          } else {
            systemCpuUsage = metric.getValuesList().get(0);
          }
          // Shown as a percentage of the summed fractions: user 0.123 and system 0.05 give
          // round(17.3), so 17 %. Until the other metric arrives, its share counts as 0.
          cpuLabel.setText(Math.round((userCpuUsage + systemCpuUsage) * 100) + " %");
        }
        break;
      case RELEASE_VERSION:
        if (!metric.getTextValuesList().isEmpty()) {
          versionLabel.setText(metric.getTextValuesList().get(0));
        }
        break;
      default:
        break;
    }
  }

  /**
   * Hides the server column when the list is grouped by server, whose groups name it already.
   */
  public void setVisibilitiesByGroupType(ServiceGroupType groupType) {
    serverLabel.setVisible(groupType != ServiceGroupType.SERVER);
  }

  @Override
  public void setExpanded(boolean isExpanded) {
    super.setExpanded(isExpanded);
    // Keeps the options box's expand button in step with the expanded state of the container.
    serviceOptionsBox.setExpandButtonValue(isExpanded);
  }

  @Override
  public void setSelected(boolean isSelected) {
    super.setSelected(isSelected);
    // Mirrors the selection into the checkbox, so selection set by code and the checkbox agree.
    serviceOptionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));
  }

  @Override
  protected Widget createOptionsBox() {
    serviceOptionsBox = new OptionsBox();
    serviceOptionsBox.addStyleName(APPStyle.getCss().rowOptionsBox());
    serviceOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
      @Override
      public void update(Boolean isExpand) {
        // Toggles from the container's current state rather than from the button's value, then
        // tells observers that the entry was expanded or collapsed.
        setExpanded(!isExpanded);
        expandObservable.notifyObservers(null);
      }
    });
    // Without full access to services no selection observer is registered, so checking the box
    // changes nothing and is not reported.
    if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SERVICES,
        UserPrivileges.AccessType.FULL)) {
      serviceOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
        @Override
        public void update(Boolean isChecked) {
          setSelected(isChecked);
          serviceSelectedObservable.notifyObservers(
              new IdAndBoolean(service.getServiceUuid(), isChecked));
        }
      });
    }
    // Menu choices, and the menu opening and closing, are forwarded unchanged through the matching
    // observables.
    BurgerContextMenu menu = createContextMenu();
    menu.addStyleName(APPStyle.getCss().rowContextMenu());
    menu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
      @Override
      public void onValueChange(ValueChangeEvent<MenuKey> event) {
        menuActionObservable.notifyObservers(event.getValue());
      }
    });
    menu.addOpenHandler(new OpenHandler<Menu>() {
      @Override
      public void onOpen(OpenEvent<Menu> event) {
        menuOpenObservable.notifyObservers(true);
      }
    });
    menu.addCloseHandler(new CloseHandler<Menu>() {
      @Override
      public void onClose(CloseEvent<Menu> event) {
        menuOpenObservable.notifyObservers(false);
      }
    });
    serviceOptionsBox.setActionWidget(menu);
    return serviceOptionsBox;
  }

  @Override
  protected Widget createEntryRow() {
    // A click on the row panel goes through the expand button, so it follows the same
    // toggle-and-notify path as a click on the button itself.
    addPanelClickedObserver(new Observer<Void>() {
      @Override
      public void update(Void aVoid) {
        serviceOptionsBox.fireClickExpandButton();
      }
    });
    EntryRow.Builder rowBuilder = new EntryRow.Builder();
    serviceTypeLabel = new Label();
    rowBuilder.addLabel(serviceTypeLabel, 60, 16, 8);
    serviceUuidLabel = new Label();
    rowBuilder.addLabel(serviceUuidLabel, 434, 16, 8);
    serverLabel = new Label();
    rowBuilder.addLabel(serverLabel, 232, 16, 8);
    // The em dash placeholders stay until the matching metric arrives through setServiceMetrics.
    memoryLabel = new Label("\u2014");
    rowBuilder.addLabel(memoryLabel, 110, 16, 8);
    cpuLabel = new Label("\u2014");
    rowBuilder.addLabel(cpuLabel, 120, 16, 8);
    versionLabel = new Label("\u2014");
    rowBuilder.addLabel(versionLabel, null, 16, 16);
    return rowBuilder.build();
  }

  @Override
  protected Widget createDetailsWidget() {
    DetailsContainer container = new DetailsContainer();
    detailsTable = new FlexTableExtended(0);
    container.add(detailsTable);
    return container;
  }

  private void addDetail(String name, String value) {
    // Appends a two-cell row at the current row count: the styled name in column 0 and the value
    // in column 1.
    int row = detailsTable.getRowCount();
    Label nameLabel = new Label(name);
    nameLabel.addStyleName(APPStyle.getCss().label14_16_M());
    detailsTable.setWidget(row, 0, nameLabel);
    detailsTable.setWidget(row, 1, new Label(value));
  }

  private BurgerContextMenu createContextMenu() {
    return new BurgerContextMenu(false) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        // Entries are generated from the stored service, so the menu reflects the service given in
        // the last setData or setDetails.
        ServiceActionEnabler enabler =
            ServiceActionEnabler.getEnabler(service.getServiceUuid(), service);
        List<MenuEntry> menuEntries = Lists.newArrayList();
        menuEntries.add(new MenuEntry(ServiceActionKeys.OperationTypeService.GO_TO_STATUS_SERVER,
            ServiceActionProcessor.MESSAGES.openStatusPage(), enabler.hasSingleSelection()));
        menuEntries.add(new MenuEntry(ServiceActionKeys.OperationTypeService.GO_TO_LOG,
            ServiceActionProcessor.MESSAGES.showLogFile(), enabler.hasSingleSelection()));
        // Upload dump and deregister are added only with full access. Deregister is enabled by
        // hasDeletableSelection, and every other entry by hasSingleSelection.
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SERVICES,
            UserPrivileges.AccessType.FULL)) {
          menuEntries.add(new MenuEntry(ServiceActionKeys.OperationTypeService.UPLOAD_DUMP,
              ServiceActionProcessor.MESSAGES.uploadServiceDump()
                  + SharedMessages.MESSAGES.elipsis(), enabler.hasSingleSelection()));
          menuEntries.add(new MenuEntry(ServiceActionKeys.OperationTypeService.DEREGISTER,
              ServiceActionProcessor.MESSAGES.deregisterService()
                  + SharedMessages.MESSAGES.elipsis(), enabler.hasDeletableSelection()));
        }
        return menuEntries;
      }
    };
  }
}
