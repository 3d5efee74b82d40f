/*
 * Builds and drives the console's left-hand navigation as a two-column grid. The first column
 * holds the cluster header with its health indicator, one clickable entry per module, and a bar of
 * three pop-up menus; the second column holds a sub-menu used only for the configuration module.
 * Clicks never navigate by themselves: each entry, sub-menu item and pop-up action becomes a
 * notification on one of this view's observables, and whoever registered through the add…Observer
 * methods decides what happens. State flows back in through the setters, which cover the active
 * module, counts, status indicators, privilege-based visibility, cluster name, health and
 * support-dump status. Pop-up selections pass through a SidebarMenuProcessor, whose logout,
 * password and support-dump callbacks are re-published on this view's own observables. Every
 * successful change of active module fires a LayoutChangeEvent carrying the menu's current pixel
 * width.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule;

import static com.google.gwt.dom.client.Style.Unit.PCT;
import static com.google.gwt.user.client.ui.HasVerticalAlignment.ALIGN_TOP;
import static com.peldavik.ui.webconsole.client.UserPrivileges.AccessType.FULL;
import static com.peldavik.ui.webconsole.client.UserPrivileges.AccessType.LIMITED_ACTIONS;
import static com.peldavik.ui.webconsole.client.UserPrivileges.AccessType.READONLY;
import static com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature.ALERT_RULES;
import static com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature.AUDIT_LOG;
import static com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature.CLIENTS;
import static com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature.CONFIG;
import static com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature.DASHBOARD;
import static com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature.DEVICES;
import static com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature.FEATURE_MANAGEMENT_UNPRIVILEGED_USER;
import static com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature.POLICY_RULES;
import static com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature.QUOTAS;
import static com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature.SERVICES;
import static com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature.TASKS;
import static com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature.VOLUMES;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon.ANALYTICS;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon.BELL;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon.CODE_BRANCH;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon.EXCHANGE;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon.FILE_ALT;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon.FOLDER_OPEN;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon.HDD;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon.HOUR_GLASS_START;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon.INFO_CIRCLE;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon.LIFE_RING;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon.SERVER;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon.SLIDERS_V_SQUARE;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon.TACHOMETER_FAST;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon.USER;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Icon.WRENCH;
import static com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5.Style.LIGHT;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.events.AppLayout;
import com.peldavik.ui.webconsole.client.events.LayoutChangeEvent;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.ui.alerts.AlertsCounter;
import com.peldavik.ui.webconsole.client.ui.mainpage.SystemHealthIndicator;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.sidebarmenu.SidebarMenuKeys;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.sidebarmenu.SidebarMenuProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuConstantKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.SidebarMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;
import com.peldavik.ui.webconsole.shared.GetSupportDumpStatusResponse;
import com.peldavik.ui.webconsole.shared.LinksToServices;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerStatus;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Bound as a singleton, so every injection point shares one menu widget and one set of observables
 * and registrations.
 */
@Singleton
public class ModuleMenuViewImpl extends Composite implements ModuleMenuView {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * The same instance the constructor receives; it is queried again on each visibility call, so
   * those checks reflect whatever privileges it holds at that moment.
   */
  private UserPrivileges userPrivileges;
  /**
   * Used to fire LayoutChangeEvent from setActiveModule; the constructor also registers the
   * privileges handler on it.
   */
  private EventBus eventBus;

  /**
   * Second grid column; it is emptied on every setActiveModule call and only ever receives the
   * configuration sub-menu.
   */
  private FlowPanel subMenuWidget;

  /**
   * Filled once by createMenuWidget with thirteen module keys. The setters look entries up here
   * without a null check, so passing a module that was never registered throws
   * NullPointerException.
   */
  private final Map<Module, MenuEntryWidget> entries;
  /**
   * Holds only the CONFIGS sub-menu, which setActiveModule casts back to SubMenuConfigsWidget.
   */
  private final Map<Module, SubMenuGroup> subMenuGroups;
  /**
   * Root widget handed to initWidget, and the element getMenuWidth measures.
   */
  private FlexTableExtended menuGrid;
  /**
   * Receives the key chosen in any of the three pop-up menus. It is created after the menu is
   * built, which works because the pop-up handlers read this field only when a selection actually
   * happens.
   */
  private SidebarMenuProcessor sidebarMenuActionProcessor;

  /**
   * Order matters here: both maps must exist before createMenuWidget stores entries into them. The
   * observables used by the anonymous forwarders below are already assigned, because Java runs
   * field initializers before the constructor body, wherever the fields appear in the class.
   */
  @Inject
  public ModuleMenuViewImpl(
      UserPrivileges userPrivileges,
      EventBus eventBus,
      NotificationBar notificationBar) {
    this.userPrivileges = userPrivileges;
    this.eventBus = eventBus;
    entries = Maps.newHashMap();
    subMenuGroups = Maps.newHashMap();
    // createMenuWidget also assigns menuGrid, subMenuWidget, clusterNameLabel and
    // systemHealthIndicator as side effects, so every setter below depends on this call having
    // run.
    initWidget(createMenuWidget());
    sidebarMenuActionProcessor =
        new SidebarMenuProcessor(notificationBar, userPrivileges, eventBus);
    // The four processor callbacks are re-published unchanged on this view's observables, so
    // listeners register with the view and never deal with the processor directly.
    sidebarMenuActionProcessor.addLogoutObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        logoutObservable.notifyObservers(v);
      }
    });
    // The UserParameter produced by the processor is passed on as-is to change-password listeners.
    sidebarMenuActionProcessor.addChangePasswordObserver(new Observer<UserParameter>() {
      @Override
      public void update(UserParameter userParameter) {
        changePasswordObservable.notifyObservers(userParameter);
      }
    });
    // The support-dump timeout in minutes is forwarded without any check or conversion.
    sidebarMenuActionProcessor.addRequestSupportDumpObserver(new Observer<Integer>() {
      @Override
      public void update(Integer timeoutMinutes) {
        requestSupportDumpObservable.notifyObservers(timeoutMinutes);
      }
    });
    // Cancel carries no value, just like logout.
    sidebarMenuActionProcessor.addCancelSupportDumpObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        cancelSupportDumpObservable.notifyObservers(v);
      }
    });
    // Each time privileges are set, the processor receives the logged-in user. The anonymous
    // handler uses the constructor parameter, which is the same object stored in the
    // userPrivileges field.
    eventBus.addHandler(UserPrivilegesSetEvent.TYPE, new UserPrivilegesSetEvent.Handler() {
      @Override
      public void onSet(UserPrivilegesSetEvent event) {
        sidebarMenuActionProcessor.setProcessor(userPrivileges.getLoggedInUser());
      }
    });
  }

  /**
   * Clears every highlight and empties the sub-menu panel, then highlights the requested entry. A
   * null or unregistered module finds no entry, so nothing is highlighted and no layout event
   * fires. Only CONFIGS shows the sub-menu panel and fills it; for every other module the panel is
   * just left empty.
   */
  @Override
  public void setActiveModule(@Nullable Module activeModule, @Nullable SubModule subModule) {
    // Every entry is reset first, so at most one entry stays active after this call.
    for (MenuEntryWidget entry : entries.values()) {
      entry.setActive(false);
    }
    subMenuWidget.clear();

    // HashMap accepts a null key, so a null activeModule simply yields null here rather than
    // throwing.
    MenuEntryWidget activeEntry = entries.get(activeModule);
    if (activeEntry != null) {
      activeEntry.setActive(true);
      // The sub-menu panel is made visible only on this path; no other branch changes its
      // visibility.
      if (activeModule == Module.CONFIGS) {
        subMenuWidget.setVisible(true);
        final SubMenuConfigsWidget subMenuConfigsWidget =
            (SubMenuConfigsWidget) subMenuGroups.get(activeModule);
        // The same SubMenuConfigsWidget instance is re-added on each activation; the clear() call
        // above removed it from the panel first.
        subMenuWidget.add(subMenuConfigsWidget);
        subMenuConfigsWidget.setActive(subModule, true);
      }
      // The width is measured only after the sub-menu has been added, so the content offset covers
      // both columns. For example, a grid left of 0 and an offset width of 264 gives contentLeft
      // 264.
      AppLayout appLayout = new AppLayout();
      appLayout.setContentLeftInPx(getMenuWidth());
      eventBus.fireEvent(new LayoutChangeEvent(appLayout));
    }
  }

  /**
   * Receives the module of whichever main entry was clicked; both the cluster header and the
   * Dashboard entry send START_PAGE.
   */
  private final Observable<Module> menuEntryObservable = Observable.createObservable();

  private final Observable<Module> menuConfigObservable = Observable.createObservable();

  /**
   * Fed only by the processor's logout callback wired in the constructor.
   */
  private final Observable<Void> logoutObservable = Observable.createObservable();

  /**
   * Receives the SubModule clicked in the configuration sub-menu.
   */
  private final Observable<SubModule> subMenuEntryObservable = Observable.createObservable();

  /**
   * Fed by the processor's change-password callback.
   */
  private final Observable<UserParameter> changePasswordObservable = Observable.createObservable();

  /**
   * Fed by the processor's support-dump request callback, with the timeout in minutes.
   */
  private final Observable<Integer> requestSupportDumpObservable = Observable.createObservable();

  /**
   * Fed by the processor's support-dump cancel callback.
   */
  private final Observable<Void> cancelSupportDumpObservable = Observable.createObservable();

  /**
   * Each add method returns the HandlerRegistration produced by the matching observable;
   * unregistering is left to the caller.
   */
  @Override
  public HandlerRegistration addEntryClickObserver(Observer<Module> entryObserver) {
    return menuEntryObservable.registerObserver(entryObserver);
  }

  @Override
  public HandlerRegistration addSubMenuEntryClickObserver(Observer<SubModule> entryObserver) {
    return subMenuEntryObservable.registerObserver(entryObserver);
  }

  @Override
  public HandlerRegistration addConfigClickObserver(Observer<Module> entryObserver) {
    return menuConfigObservable.registerObserver(entryObserver);
  }

  @Override
  public HandlerRegistration addLogoutObserver(Observer<Void> vObserver) {
    return logoutObservable.registerObserver(vObserver);
  }

  @Override
  public HandlerRegistration addChangePasswordObserver(Observer<UserParameter> userParameterObserver) {
    return changePasswordObservable.registerObserver(userParameterObserver);
  }

  @Override
  public HandlerRegistration addRequestSupportDumpObserver(Observer<Integer> timeoutObserver) {
    return requestSupportDumpObservable.registerObserver(timeoutObserver);
  }

  @Override
  public HandlerRegistration addCancelSupportDumpObserver(Observer<Void> vObserver) {
    return cancelSupportDumpObservable.registerObserver(vObserver);
  }

  /**
   * A module missing from entries throws NullPointerException here. The builder passes an empty
   * string as the initial count for most entries.
   */
  @Override
  public void setCount(Module module, String count) {
    entries.get(module).setCount(count);
  }

  /**
   * Same lookup rule as setCount: the module must be one that createMenuWidget registered.
   */
  @Override
  public void setStatusIndicator(final Module module, Status status) {
    entries.get(module).setStatusIndicator(status);
  }

  /**
   * Any non-zero value, negative included, selects the unavailable text with the number placed in
   * {0}; for example, 3 gives "3 devices unavailable". Only exactly 0 selects the all-available
   * text.
   */
  @Override
  public void setDeviceStatusTooltip(int unavailableDevices) {
    if (unavailableDevices != 0) {
      entries.get(Module.DEVICES).setStatusTooltip(MESSAGES.deviceUnavailableStatusTooltip(unavailableDevices));
    } else {
      entries.get(Module.DEVICES).setStatusTooltip(MESSAGES.deviceAvailableStatusTooltip());
    }
  }

  /**
   * Recomputes visibility for every registered module key from the current privileges, so it needs
   * to run again whenever privileges change. Most entries accept FULL or READONLY on their
   * matching feature, while QUOTAS, DEVICES and DATA_MOVER also list LIMITED_ACTIONS.
   */
  @Override
  public void setModuleMenuVisibility() {
    // The second put in createMenuWidget made START_PAGE point to the Dashboard entry, so only
    // that entry is shown or hidden here. The cluster header is not affected.
    entries.get(Module.START_PAGE).setVisible(
        userPrivileges.hasAccessToFeature(DASHBOARD, FULL, READONLY));
    entries.get(Module.VOLUMES).setVisible(
        userPrivileges.hasAccessToFeature(VOLUMES, FULL, READONLY));
    entries.get(Module.POLICY_RULES).setVisible(
        userPrivileges.hasAccessToFeature(POLICY_RULES, FULL, READONLY));
    entries.get(Module.QUOTAS).setVisible(
        userPrivileges.hasAccessToFeature(QUOTAS, FULL, READONLY, LIMITED_ACTIONS));
    entries.get(Module.CLIENTS).setVisible(userPrivileges.hasAccessToFeature(
        CLIENTS, FULL, READONLY));
    // DATA_MOVER and TASKS are both checked against the TASKS feature, but only DATA_MOVER passes
    // LIMITED_ACTIONS as an accepted level.
    entries.get(Module.DATA_MOVER).setVisible(
        userPrivileges.hasAccessToFeature(TASKS, FULL, LIMITED_ACTIONS, READONLY));
    entries.get(Module.TASKS).setVisible(
        userPrivileges.hasAccessToFeature(TASKS, FULL, READONLY));
    // The Alerts entry is checked against the ALERT_RULES feature.
    entries.get(Module.ALERTS).setVisible(userPrivileges.hasAccessToFeature(ALERT_RULES, FULL,
        READONLY));
    entries.get(Module.SERVICES).setVisible(
        userPrivileges.hasAccessToFeature(SERVICES, FULL, READONLY));
    entries.get(Module.DEVICES).setVisible(userPrivileges.hasAccessToFeature(DEVICES, FULL,
        READONLY, LIMITED_ACTIONS));
    entries.get(Module.AUDIT_LOG).setVisible(
        userPrivileges.hasAccessToFeature(AUDIT_LOG, FULL, READONLY));
    // CONFIGS controls only the main entry; the sub-menu appears only through setActiveModule.
    entries.get(Module.CONFIGS).setVisible(
        userPrivileges.hasAccessToFeature(CONFIG, FULL, READONLY));
    // MY_PELDAVIK is hidden for the default user even when the feature access would allow it.
    entries.get(Module.MY_PELDAVIK).setVisible(
        userPrivileges.hasAccessToFeature(FEATURE_MANAGEMENT_UNPRIVILEGED_USER, FULL, READONLY)
        && !userPrivileges.isDefaultPeldavikUser());
  }

  /**
   * Passes the links to the processor's LinksToServices overload of setProcessor; the privileges
   * handler in the constructor uses a different overload, taking the logged-in user.
   */
  @Override
  public void setLinksToServices(LinksToServices linksToServices) {
    sidebarMenuActionProcessor.setProcessor(linksToServices);
  }

  /**
   * Pure pass-through: the three nullable values are forwarded unchanged, so the processor decides
   * what a missing name or chunk counter means.
   */
  @Override
  public void setSupportDumpStatus(
      GetSupportDumpStatusResponse.Status status,
      @Nullable String name,
      @Nullable Integer chunkIndex,
      @Nullable Integer chunkCount) {
    sidebarMenuActionProcessor.setSupportDumpStatus(status, name, chunkIndex, chunkCount);
  }

  /**
   * A null or empty name shows the fixed text "Unnamed cluster". Both branches make the label
   * visible.
   */
  @Override
  public void setClusterName(String clusterName) {
    if (Strings.isNullOrEmpty(clusterName)) {
      clusterNameLabel.setText("Unnamed cluster");
      clusterNameLabel.setVisible(true);
    } else {
      clusterNameLabel.setText(clusterName);
      clusterNameLabel.setVisible(true);
    }
  }

  /**
   * The indicator starts hidden and becomes visible only here, for users with FULL or READONLY
   * dashboard access. The check runs on every call, so a privilege change takes effect the next
   * time a health status arrives.
   */
  @Override
  public void setHealthStatus(HealthManagerStatus healthStatus, boolean testMode) {
    systemHealthIndicator.setVisible(userPrivileges.hasAccessToFeature(DASHBOARD, FULL, READONLY));
    systemHealthIndicator.setHealthStatus(healthStatus, testMode);
  }

  /**
   * Forwarded even while the indicator is hidden, so its figures are already current when it
   * appears.
   */
  @Override
  public void setActionableDevices(int actionableDevices) {
    systemHealthIndicator.setActionableDevices(actionableDevices);
  }

  @Override
  public void setAlerts(AlertsCounter alerts) {
    // Forwarded the same way, whether or not the indicator is visible.
    systemHealthIndicator.setAlerts(alerts);
  }

  /**
   * Right edge of the whole grid in pixels: its left offset as computed by Tools.getLeft plus its
   * rendered width, which includes the sub-menu column while that is shown. In the DOM,
   * offsetWidth of an element that is not rendered is 0, so before attachment only the left part
   * contributes.
   */
  @Override
  public int getMenuWidth() {
    return Tools.getLeft(menuGrid.getElement()) + menuGrid.getElement().getOffsetWidth();
  }

  /**
   * Both are created in createMenuWidget, which the constructor calls, so they are non-null
   * whenever a public setter runs.
   */
  private Label clusterNameLabel;
  private SystemHealthIndicator systemHealthIndicator;

  /**
   * Builds the grid, registers each module entry in entries and the configuration sub-menu in
   * subMenuGroups, and returns the grid for initWidget. The order in which entries are added to
   * buttonsPanel is their on-screen order. Each click observer does nothing but publish its Module
   * on menuEntryObservable.
   */
  private FlexTableExtended createMenuWidget() {
    // The grid is set to 100% height.
    menuGrid = new FlexTableExtended(0);
    menuGrid.getElement().getStyle().setHeight(100, PCT);

    // Main column, which holds the header, the module buttons and the pop-up bar, in that order.
    FlowPanel menuWidget = new FlowPanel();
    menuWidget.addStyleName(APPStyle.getCss().menuWidget());

    subMenuWidget = new FlowPanel();
    subMenuWidget.addStyleName(APPStyle.getCss().subMenuWidget());

    // Column 0 is the main menu and column 1 the sub-menu. Both are top-aligned, because table
    // cells otherwise centre their content vertically next to a taller neighbour.
    menuGrid.setWidget(0, 0, menuWidget);
    menuGrid.getCellFormatter().setVerticalAlignment(0, 0, ALIGN_TOP);
    menuGrid.setWidget(0, 1, subMenuWidget);
    menuGrid.getCellFormatter().setVerticalAlignment(0, 1, ALIGN_TOP);

    // Header block: the logo, then a one-row grid with the cluster name in cell 0 and the health
    // indicator in cell 1.
    final FlowPanel clusterIndicator = new FlowPanel();
    final SimplePanel logo = new SimplePanel();
    clusterIndicator.add(logo);
    logo.addStyleName(APPStyle.getCss().logo());

    final FlexTableExtended clusterIndicatorGrid = new FlexTableExtended(0);
    clusterIndicatorGrid.addStyleName(APPStyle.getCss().clusterIndicatorGrid());
    clusterIndicator.add(clusterIndicatorGrid);

    // Text is filled by setClusterName; until that call the label is empty.
    clusterNameLabel = new Label();
    clusterNameLabel.addStyleName(APPStyle.getCss().label14_21_M());
    clusterNameLabel.addStyleName(APPStyle.getCss().clusterName());
    clusterIndicatorGrid.setWidget(0, 0, clusterNameLabel);

    systemHealthIndicator = new SystemHealthIndicator();
    // Hidden until setHealthStatus decides, from dashboard access, whether to show it.
    systemHealthIndicator.setVisible(false);
    systemHealthIndicator.addStyleName(APPStyle.getCss().systemHealthIndicator());
    clusterIndicatorGrid.setWidget(0, 1, systemHealthIndicator);


    // The header is itself a clickable entry that publishes START_PAGE. Its map slot is
    // overwritten a few lines later by the Dashboard entry, so after construction the setters and
    // setActiveModule reach only the Dashboard widget for START_PAGE.
    final MenuEntryWidget clusterView = new MenuEntryWidget(clusterIndicator);
    clusterView.setCount("");
    entries.put(Module.START_PAGE, clusterView);
    menuWidget.add(clusterView);
    clusterView.addClickObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        menuEntryObservable.notifyObservers(Module.START_PAGE);
      }
    });

    // Container for the module entries, placed directly under the header.
    FlowPanel buttonsPanel = new FlowPanel();
    buttonsPanel.addStyleName(APPStyle.getCss().menuButtonsContainer());
    menuWidget.add(buttonsPanel);

    // Each module entry gets two copies of the same Font Awesome icon: the first built with LIGHT
    // style, the second with the builder's default style. MenuIconContainer holds both.
    MenuEntryWidget dashboardWidget = new MenuEntryWidget(MESSAGES.titleDashboard(),
        new MenuIconContainer(
            new HTML(
                new FontAwesome5.Builder()
                    .icon(TACHOMETER_FAST)
                    .style(LIGHT)
                    .build()
                    .toSafeHtml()),
            new HTML(
                new FontAwesome5.Builder()
                    .icon(TACHOMETER_FAST)
                    .build()
                    .toSafeHtml())
            ),
        false);
    dashboardWidget.setCount("");
    // Second put for START_PAGE. It replaces the header mapping, so highlighting, counts and
    // visibility for START_PAGE act on this entry from now on.
    entries.put(Module.START_PAGE, dashboardWidget);
    dashboardWidget.addClickObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        menuEntryObservable.notifyObservers(Module.START_PAGE);
      }
    });
    buttonsPanel.add(dashboardWidget);

    // My Peldavik is always built and added; setModuleMenuVisibility later decides whether it is
    // shown.
    MenuEntryWidget myPeldavikWidget = new MenuEntryWidget(MESSAGES.titleMyPeldavik(),
        new MenuIconContainer(
            new HTML(
                new FontAwesome5.Builder()
                    .icon(USER)
                    .style(LIGHT)
                    .build()
                    .toSafeHtml()),
            new HTML(
                new FontAwesome5.Builder()
                    .icon(USER)
                    .build()
                    .toSafeHtml())
        ),
        false);
    myPeldavikWidget.setCount("");

    entries.put(Module.MY_PELDAVIK, myPeldavikWidget);
    buttonsPanel.add(myPeldavikWidget);
    myPeldavikWidget.addClickObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        menuEntryObservable.notifyObservers(Module.MY_PELDAVIK);
      }
    });
    MenuEntryWidget volumesWidget = new MenuEntryWidget(MESSAGES.titleVolumes(),
        new MenuIconContainer(
            new HTML(
                new FontAwesome5.Builder()
                    .icon(CODE_BRANCH)
                    .style(LIGHT)
                    .build()
                    .toSafeHtml()),
            new HTML(
                new FontAwesome5.Builder()
                    .icon(CODE_BRANCH)
                    .build()
                    .toSafeHtml())
            ),
        false);
    volumesWidget.setCount("");

    entries.put(Module.VOLUMES, volumesWidget);
    buttonsPanel.add(volumesWidget);
    volumesWidget.addClickObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        menuEntryObservable.notifyObservers(Module.VOLUMES);
      }
    });

    MenuEntryWidget quotasWidget = new MenuEntryWidget(MESSAGES.titleQuotas(),
        new MenuIconContainer(
            new HTML(
                new FontAwesome5.Builder()
                    .icon(ANALYTICS)
                    .style(LIGHT)
                    .build()
                    .toSafeHtml()),
            new HTML(
                new FontAwesome5.Builder()
                    .icon(ANALYTICS)
                    .build()
                    .toSafeHtml())
            ),
        false);
    entries.put(Module.QUOTAS, quotasWidget);
    buttonsPanel.add(quotasWidget);
    quotasWidget.addClickObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        menuEntryObservable.notifyObservers(Module.QUOTAS);
      }
    });

    MenuEntryWidget policyRulesWidget = new MenuEntryWidget(MESSAGES.titlePolicies(),
        new MenuIconContainer(
            new HTML(
                new FontAwesome5.Builder()
                    .icon(SLIDERS_V_SQUARE)
                    .style(LIGHT)
                    .build()
                    .toSafeHtml()),
            new HTML(
                new FontAwesome5.Builder()
                    .icon(SLIDERS_V_SQUARE)
                    .build()
                    .toSafeHtml())
            ),
        false);
    entries.put(Module.POLICY_RULES, policyRulesWidget);
    buttonsPanel.add(policyRulesWidget);
    policyRulesWidget.addClickObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        menuEntryObservable.notifyObservers(Module.POLICY_RULES);
      }
    });

    // Data Mover and Tasks are separate entries, even though setModuleMenuVisibility checks both
    // against the TASKS feature.
    MenuEntryWidget dataMoverWidget = new MenuEntryWidget(MESSAGES.titleDataMover(),
        new MenuIconContainer(
            new HTML(
                new FontAwesome5.Builder()
                    .icon(EXCHANGE)
                    .style(LIGHT)
                    .build()
                    .toSafeHtml()),
            new HTML(
                new FontAwesome5.Builder()
                    .icon(EXCHANGE)
                    .build()
                    .toSafeHtml())
        ),
        false);
    dataMoverWidget.setCount("");
    entries.put(Module.DATA_MOVER, dataMoverWidget);
    buttonsPanel.add(dataMoverWidget);
    dataMoverWidget.addClickObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        menuEntryObservable.notifyObservers(Module.DATA_MOVER);
      }
    });

    MenuEntryWidget tasksWidget = new MenuEntryWidget(MESSAGES.titleTasks(),
        new MenuIconContainer(
            new HTML(
                new FontAwesome5.Builder()
                    .icon(HOUR_GLASS_START)
                    .style(LIGHT)
                    .build()
                    .toSafeHtml()),
            new HTML(
                new FontAwesome5.Builder()
                    .icon(HOUR_GLASS_START)
                    .build()
                    .toSafeHtml())
        ),
        false);
    tasksWidget.setCount("");
    entries.put(Module.TASKS, tasksWidget);
    buttonsPanel.add(tasksWidget);
    tasksWidget.addClickObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        menuEntryObservable.notifyObservers(Module.TASKS);
      }
    });

    MenuEntryWidget alertsWidget = new MenuEntryWidget(MESSAGES.titleAlerts(),
        new MenuIconContainer(
            new HTML(
                new FontAwesome5.Builder()
                    .icon(BELL)
                    .style(LIGHT)
                    .build()
                    .toSafeHtml()),
            new HTML(
                new FontAwesome5.Builder()
                    .icon(BELL)
                    .build()
                    .toSafeHtml())
            ),
        false);
    entries.put(Module.ALERTS, alertsWidget);
    buttonsPanel.add(alertsWidget);
    alertsWidget.addClickObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        menuEntryObservable.notifyObservers(Module.ALERTS);
      }
    });

    MenuEntryWidget clientsWidget = new MenuEntryWidget(MESSAGES.titleClients(),
        new MenuIconContainer(
            new HTML(
                new FontAwesome5.Builder()
                    .icon(FOLDER_OPEN)
                    .style(LIGHT)
                    .build()
                    .toSafeHtml()),
            new HTML(
                new FontAwesome5.Builder()
                    .icon(FOLDER_OPEN)
                    .build()
                    .toSafeHtml())
            ),
        false);
    entries.put(Module.CLIENTS, clientsWidget);
    buttonsPanel.add(clientsWidget);
    clientsWidget.addClickObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        menuEntryObservable.notifyObservers(Module.CLIENTS);
      }
    });

    MenuEntryWidget servicesWidget = new MenuEntryWidget(MESSAGES.titleServices(),
        new MenuIconContainer(
            new HTML(
                new FontAwesome5.Builder()
                    .icon(SERVER)
                    .style(LIGHT)
                    .build()
                    .toSafeHtml()),
            new HTML(
                new FontAwesome5.Builder()
                    .icon(SERVER)
                    .build()
                    .toSafeHtml())
            ),
        false);
    entries.put(Module.SERVICES, servicesWidget);
    buttonsPanel.add(servicesWidget);
    servicesWidget.addClickObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        menuEntryObservable.notifyObservers(Module.SERVICES);
      }
    });

    // This is the entry that setDeviceStatusTooltip updates.
    MenuEntryWidget devicesWidget = new MenuEntryWidget(MESSAGES.titleDevices(),
        new MenuIconContainer(
            new HTML(
                new FontAwesome5.Builder()
                    .icon(HDD)
                    .style(LIGHT)
                    .build()
                    .toSafeHtml()),
            new HTML(
                new FontAwesome5.Builder()
                    .icon(HDD)
                    .build()
                    .toSafeHtml())
        ),
        false);
    devicesWidget.setCount("");
    entries.put(Module.DEVICES, devicesWidget);
    buttonsPanel.add(devicesWidget);
    devicesWidget.addClickObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        menuEntryObservable.notifyObservers(Module.DEVICES);
      }
    });

    MenuEntryWidget auditLogWidget = new MenuEntryWidget(MESSAGES.titleAuditLog(),
        new MenuIconContainer(
            new HTML(
                new FontAwesome5.Builder()
                    .icon(FILE_ALT)
                    .style(LIGHT)
                    .build()
                    .toSafeHtml()),
            new HTML(
                new FontAwesome5.Builder()
                    .icon(FILE_ALT)
                    .build()
                    .toSafeHtml())
            ),
        false);
    auditLogWidget.setCount("");
    entries.put(Module.AUDIT_LOG, auditLogWidget);
    buttonsPanel.add(auditLogWidget);
    auditLogWidget.addClickObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        menuEntryObservable.notifyObservers(Module.AUDIT_LOG);
      }
    });

    // Clicking Configuration only publishes CONFIGS; the sub-menu appears once setActiveModule is
    // called with that module.
    MenuEntryWidget configWidget = new MenuEntryWidget(MESSAGES.titleConfig(),
        new MenuIconContainer(
            new HTML(
                new FontAwesome5.Builder()
                    .icon(WRENCH)
                    .style(LIGHT)
                    .build()
                    .toSafeHtml()),
            new HTML(
                new FontAwesome5.Builder()
                    .icon(WRENCH)
                    .build()
                    .toSafeHtml())
            ),
        false);
    configWidget.setCount("");
    entries.put(Module.CONFIGS, configWidget);
    buttonsPanel.add(configWidget);
    configWidget.addClickObserver(new Observer<Void>() {
      @Override
      public void update(Void v) {
        menuEntryObservable.notifyObservers(Module.CONFIGS);
      }
    });

    // The pop-up bar is appended after all module entries.
    menuWidget.add(createSidebarMenus());

    // Built once and kept in subMenuGroups. It is not placed into the grid here; setActiveModule
    // does that when CONFIGS becomes active.
    final SubMenuConfigsWidget subMenuConfigsWidget =
        new SubMenuConfigsWidget(userPrivileges, eventBus);
    subMenuConfigsWidget.addSubmenuClickedObserver(new Observer<SubModule>() {
      @Override
      public void update(SubModule subMenuEntry) {
        subMenuEntryObservable.notifyObservers(subMenuEntry);
      }
    });
    subMenuGroups.put(Module.CONFIGS, subMenuConfigsWidget);

    return menuGrid;
  }

  /**
   * Builds a one-row bar with the user, info and support pop-up menus. Each SidebarMenu subclass
   * supplies its items through generateMenuEntries, and every selection sends its MenuKey to
   * sidebarMenuActionProcessor.processAction.
   */
  private Widget createSidebarMenus() {
    final FlexTableExtended sidebarGrid = new FlexTableExtended(0);
    // Absolute placement 24px from the left and bottom edges of the nearest positioned ancestor,
    // with 24px of top padding and a white background.
    sidebarGrid.getElement().getStyle().setPosition(Style.Position.ABSOLUTE);
    sidebarGrid.getElement().getStyle().setBackgroundColor("white");
    sidebarGrid.getElement().getStyle().setPaddingTop(24, Style.Unit.PX);
    sidebarGrid.getElement().getStyle().setLeft(24, Style.Unit.PX);
    sidebarGrid.getElement().getStyle().setBottom(24, Style.Unit.PX);

    final SidebarMenu userMenu = new SidebarMenu(
        new HTML(
            new FontAwesome5.Builder()
                .icon(USER)
                .style(LIGHT)
                .build()
                .toSafeHtml()),
        new HTML(
            new FontAwesome5.Builder()
                .icon(USER)
                .build()
                .toSafeHtml())
    ) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        List<MenuEntry> userMenuItems = Lists.newArrayList();
        userMenuItems.add(
            new MenuEntry(
                SidebarMenuKeys.UserMenuKeys.CHANGE_PASSWORD,
                SidebarMenuProcessor.MESSAGES.changePassword() + SharedMessages.MESSAGES.elipsis(),
                !userPrivileges.isDefaultPeldavikUser() && userPrivileges.isBuiltinDbUser()));
        userMenuItems.add(new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(),
            false));
        userMenuItems.add(
            new MenuEntry(
                SidebarMenuKeys.UserMenuKeys.LOGOUT,
                SidebarMenuProcessor.MESSAGES.logout(),
                true));
        return userMenuItems;
      }
    };
    // Only the chosen key is forwarded. The processor may in turn trigger the logout or
    // change-password callbacks wired in the constructor.
    userMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
      @Override
      public void onValueChange(ValueChangeEvent<MenuKey> event) {
        sidebarMenuActionProcessor.processAction(event.getValue());
      }
    });
    sidebarGrid.setWidget(0, 0, userMenu);
    // Cells 0 and 1 get right padding to space out the three menus; cell 2 is last and gets none.
    sidebarGrid.getCellFormatter().getElement(0, 0).getStyle().setPaddingRight(
        APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);

    final SidebarMenu infoMenu = new SidebarMenu(
        new HTML(
            new FontAwesome5.Builder()
                .icon(INFO_CIRCLE)
                .style(LIGHT)
                .build()
                .toSafeHtml()),
        new HTML(
            new FontAwesome5.Builder()
                .icon(INFO_CIRCLE)
                .build()
                .toSafeHtml())
    ) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        List<MenuEntry> menuItems = Lists.newArrayList();
        menuItems.add(
            new MenuEntry(
                SidebarMenuKeys.InfoMenuKeys.NOTIFICATIONS,
                SidebarMenuProcessor.MESSAGES.messages() + SharedMessages.MESSAGES.elipsis(),
                true));
        menuItems.add(
            new MenuEntry(
                MenuConstantKey.SEPARATOR,
                MenuConstantKey.SEPARATOR.name(),
                false));
        menuItems.add(
            new MenuEntry(
                SidebarMenuKeys.InfoMenuKeys.CLI_AND_API,
                SidebarMenuProcessor.MESSAGES.cliUndApi() + SharedMessages.MESSAGES.elipsis(),
                true));
        return menuItems;
      }
    };
    // Same routing as the user menu: every key goes to the shared processor.
    infoMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
      @Override
      public void onValueChange(ValueChangeEvent<MenuKey> event) {
        sidebarMenuActionProcessor.processAction(event.getValue());
      }
    });
    sidebarGrid.setWidget(0, 1, infoMenu);
    sidebarGrid.getCellFormatter().getElement(0, 1).getStyle().setPaddingRight(
        APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);


    final SidebarMenu supportMenu = new SidebarMenu(
        new HTML(
            new FontAwesome5.Builder()
                .icon(LIFE_RING)
                .style(LIGHT)
                .build()
                .toSafeHtml()),
        new HTML(
            new FontAwesome5.Builder()
                .icon(LIFE_RING)
                .build()
                .toSafeHtml())
    ) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        List<MenuEntry> menuItems = Lists.newArrayList();
        menuItems.add(
            new MenuEntry(
                SidebarMenuKeys.SupportMenuKeys.GET_STARTED,
                SidebarMenuProcessor.MESSAGES.getStarted(),
                true));
        menuItems.add(
            new MenuEntry(
                SidebarMenuKeys.SupportMenuKeys.DOCUMENTATION,
                SidebarMenuProcessor.MESSAGES.documentation(),
                true));
        menuItems.add(
            new MenuEntry(
                SidebarMenuKeys.SupportMenuKeys.SUPPORT_DUMP,
                SidebarMenuProcessor.MESSAGES.support() + SharedMessages.MESSAGES.elipsis(),
                userPrivileges.hasAccessToFeature(
                    UserPrivileges.UiFeature.SUPPORT_DUMP)));
        return menuItems;
      }
    };
    // A support-dump selection reaches the processor here; the processor's request or cancel
    // callbacks then surface on this view's observables.
    supportMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
      @Override
      public void onValueChange(ValueChangeEvent<MenuKey> event) {
        sidebarMenuActionProcessor.processAction(event.getValue());
      }
    });
    // Third and last cell of the bar.
    sidebarGrid.setWidget(0, 2, supportMenu);

    return sidebarGrid;
  }

  public interface WidgetMessages extends Messages {

    @DefaultMessage("Dashboard")
    @Description("Title for a menu entry that shows a dashboard.")
    String titleDashboard();

    @DefaultMessage("Devices")
    @Description("Title for a menu entry that shows a list of all servers.")
    String titleDevices();

    @DefaultMessage("Volumes")
    @Description("Title for a menu entry that shows a list of all volumes.")
    String titleVolumes();

    @DefaultMessage("Data Mover")
    @Description("Title for a menu entry that shows running and scheduled tasks.")
    String titleDataMover();

    @DefaultMessage("Tasks")
    @Description("Title for a menu entry that shows running and scheduled tasks.")
    String titleTasks();

    @DefaultMessage("Services")
    @Description("Title for a menu entry that shows all services.")
    String titleServices();

    @DefaultMessage("Clients")
    @Description("Title for a menu entry that shows all server logs.")
    String titleClients();

    @DefaultMessage("Alerts")
    @Description("Title for a menu entry that shows automation config.")
    String titleAlerts();

    @DefaultMessage("Quotas")
    @Description("Title for a menu entry that shows quota config.")
    String titleQuotas();

    @DefaultMessage("Tenants")
    @Description("Title for a menu entry that shows quota config.")
    String titleTenants();

    @DefaultMessage("Audit Log")
    @Description("Title for a menu entry that audit log.")
    String titleAuditLog();


    @DefaultMessage("Volume Configs")
    @Description("Title for a menu entry volume configurations.")
    String titleVolumeConfig();

    @DefaultMessage("Policy Rules")
    @Description("Title for a menu entry volume configurations.")
    String titlePolicies();

    @DefaultMessage("Configuration")
    @Description("Title for a menu entry configurations.")
    String titleConfig();

    @DefaultMessage("My Peldavik")
    @Description("Title for a menu entry configurations.")
    String titleMyPeldavik();

    /**
     * With the default text, an argument of 2 renders as "2 devices unavailable";
     * setDeviceStatusTooltip never passes 0 here.
     */
    @DefaultMessage("{0} devices unavailable")
    @Description("Tooltip for 'unavailable' device status indicator")
    String deviceUnavailableStatusTooltip(int unavailableDevices);

    /**
     * Used only when setDeviceStatusTooltip receives exactly 0.
     */
    @DefaultMessage("all devices are available")
    @Description("Tooltip for 'all available' device status indicator")
    String deviceAvailableStatusTooltip();
  }
}
