/*
 * Shows one storage device as a row in a list, made of a summary row, an options box with expand
 * and select controls plus a context menu, and a hidden details pane. The createEntryRow,
 * createOptionsBox and createDetailsWidget hooks build the widgets. setData then fills them from a
 * DeviceDescriptor and must come after them, because it uses those widgets without null checks.
 * setData switches between a compact unformatted-device row and the full row with type icons,
 * status, usage bar, warnings and running tasks. User actions are not handled here: clicks,
 * checkbox changes, menu choices and menu open or close go out through five observables that
 * callers subscribe to with the add methods. setDetails, setLatestLog, setUsageRate and the chart
 * and metrics setters are later updates that read the stored device and the shared row widgets.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionEnabler;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionKeys;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionKeys.OperationTypeDevice;
import com.peldavik.ui.webconsole.client.ui.devices.menu.DeviceActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionKeys;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListEntryContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuConstantKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.StatusBarWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.TaskMonitorWidget;
import com.peldavik.ui.webconsole.client.utils.DeviceUtil;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Percent;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent.ContentType;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceStatus;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.LEDStatus;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptorDetails;
import com.peldavik.ui.webconsole.shared.devices.UnformattedDevice;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.tasks.MakeDeviceSettings.DeviceType;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.TaskType;
import com.peldavik.ui.webconsole.shared.tasks.TaskOnTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A list entry that represents a device.
 *
 */
public class DeviceListEntry extends ListEntryContainer {

  /**
   * CSS bundle for the row; its stylesheet is injected once, in the static block below.
   */
  public interface Resources extends ClientBundle {
      @Source("css/DeviceListEntry.css")
      Css css();
      /**
       * Class names for the panel holding the type icons, the three per-role icon cells that
       * setDeviceType fills, and the task monitor panel.
       */
      interface Css extends CssResource {
          String deviceTypePanel();
          String storageDeviceCell();
          String metaDeviceCell();
          String dirDeviceCell();
          String taskMonitorPanel();
      };
    }

  /**
   * Localized strings built by GWT.create; {n} placeholders are filled from the method arguments
   * in order. pleaseRegenerate holds markup and is appended as HTML by getAddonMessages.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Metadata device")
    @Description("Tooltip for the metadata device icon")
    String mrcIcon();

    @DefaultMessage("Data Device")
    @Description("Tooltip for the data device icon")
    String sdevIcon();

    @DefaultMessage("Registry device")
    @Description("Tooltip for the directory service device icon")
    String dirIcon();

    @DefaultMessage("Primary registry device")
    @Description("Tooltip for the primary directory service device icon")
    String dirPrimeIcon();

    /**
     * Takes a role label from the icon messages; for example sdevIcon() gives "Data Device service
     * is available".
     */
    @DefaultMessage("{0} service is available")
    @Description("Status label for a service that is available.")
    String statusAvailable(@Example("Data device")String deviceName);

    /**
     * Used for an icon tooltip when the matching DeviceContent reports itself not available.
     */
    @DefaultMessage("{0} service is unavailable, check service and machine.")
    @Description("Status label for a service that is not available (crashed, offline).")
    String statusUnavailable(@Example("Data device")String deviceName);

    @DefaultMessage("Offline")
    @Description("Status label for a service that is offline.")
    String statusOffline();

    @DefaultMessage("Drain")
    @Description("Status label for a service that is in drain mode.")
    String statusDrain();

    @DefaultMessage("Regenerate")
    @Description("Status label for a service that is in replace mode.")
    String statusRegenerate();

    @DefaultMessage("Online")
    @Description("Status label for a service that is in online mode.")
    String statusOnline();

    @DefaultMessage("Decommissioned")
    @Description("Status label for a service that is decommissioned.")
    String statusDecommissioned();

    /**
     * Shown in the usage bar instead of a percentage when the device reports itself empty; see
     * setStorageUsedBar.
     */
    @DefaultMessage("EMPTY")
    @Description("Label for the storage capacity bar when device is empty.")
    String emptyDevice();

    @DefaultMessage("NEEDS CLEANUP")
    @Description("Label for the storage capacity bar when device needs cleanup.")
    String needsCleanup();

    @DefaultMessage("unavailable")
    @Description("Message if device unavailable.")
    String unavailable();

    /**
     * setUsageRate fills {0} with a signed byte amount, so the shown text is that amount followed
     * by "/s".
     */
    @DefaultMessage("{0}/s")
    @Description("Usage rate text")
    String usageRate(String usageRate);

    /**
     * Row text for an unformatted device with no MAKE_DEVICE task running; formattingDevice is
     * used while one runs.
     */
    @DefaultMessage("unformatted device")
    @Description("Usage rate text")
    String unformattedDevice();

    @DefaultMessage("making device...")
    @Description("Usage rate text")
    String formattingDevice();

    /**
     * The three "and contains no ..." strings are appended after statusAvailable, with a space
     * between, when an available role holds no files or replicas.
     */
    @DefaultMessage("and contains no files")
    @Description("Tooltip")
    String noFiles();

    @DefaultMessage("and contains no registry replicas")
    @Description("Tooltip")
    String noRegistryReplicas();

    @DefaultMessage("and contains no volume replicas")
    @Description("Tooltip")
    String noVolumeReplicas();

    @DefaultMessage("potentially defective")
    @Description("Message")
    String defectiveDevice();

    @DefaultMessage("unmounted")
    @Description("Message")
    String unmounted();

    @DefaultMessage("data device")
    @Description("Message")
    String dataDevice();

    @DefaultMessage("metadata device")
    @Description("Message")
    String metadataDevice();

    @DefaultMessage("registry device")
    @Description("Message")
    String registryDevice();

    /**
     * Filled by generateMakeDeviceTaskMessage with the device type text, the lower-cased task
     * state name, and either "since " plus the elapsed time or an empty string.
     */
    @DefaultMessage("make {0} task is {1} {2}")
    @Description("Message")
    String makeDeviceTaskMessage(String deviceType, String taskState, String time);

    @DefaultMessage("<font color=\"red\">Not empty, please regenerate!</font>")
    @Description("Message")
    String pleaseRegenerate();

    @DefaultMessage("NEEDS REGENERATE")
    @Description("Message")
    String needsRegenerate();

    @DefaultMessage("It is safe to remove this drive.")
    @Description("Message")
    String safeToRemove();

    /**
     * Plural form: a count of 1 selects "{0} task", and any other count uses "{0} tasks".
     */
    @DefaultMessage("{0} tasks")
    @AlternateMessage({"=1", "{0} task"})
    @Description("Message")
    String tasks (@PluralCount int count);

    @DefaultMessage("CRC errors")
    @Description("Message")
    String crcErrors();

    @DefaultMessage("IO errors")
    @Description("Message")
    String ioErrors();

    @DefaultMessage("SMART errors")
    @Description("Message")
    String smartErrors();

    @DefaultMessage("files with errors")
    @Description("Message")
    String filesWithErrors();

    @DefaultMessage("device lifetime expires")
    @Description("Message")
    String lifetimeExpires();
  }

  /**
   * Names the chart a PlotDataSet belongs to; setChartData passes it on to the details widget
   * unchanged.
   */
  public static enum PlotSetName {
    BUSY_TIME,THROUGHPUT, IOPS, VOLUME_USAGE, FILE_COUNT, LATENCY_4K
  }

  /**
   * One message instance shared by all entries and by the static helpers.
   */
  private static final WidgetMessages MESSAGES =
      GWT.create(WidgetMessages.class);

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    // Injecting the styles once when the class loads makes the CSS class names below resolve
    // before any entry is rendered.
    CSS.ensureInjected();
  }

  /**
   * Fires the device id with the new checkbox value when the user toggles selection in the options
   * box.
   */
  private final Observable<IdAndBoolean> deviceSelectedObservable =
      Observable.<IdAndBoolean>createObservable();
  /**
   * Fires the device id with the expanded state that results after the user toggles the expand
   * button or clicks the row.
   */
  private final Observable<IdAndBoolean> deviceExpandedObservable =
        Observable.<IdAndBoolean>createObservable();
  /**
   * Relays navigation targets from the task monitor and from the details widget, so a single
   * subscription covers both.
   */
  private final Observable<Target> goToTargetObservable =
        Observable.<Target>createObservable();
  /**
   * Carries context-menu choices and the EJECT_DRIVE key from the inline eject label; both sources
   * emit the same key type, so observers handle them alike.
   */
  private final Observable<MenuKey> menuActionObservable =
      Observable.<MenuKey>createObservable();
  /**
   * Emits true when the context menu opens and false when it closes.
   */
  private final Observable<Boolean> menuOpenObservable =
      Observable.<Boolean>createObservable();

  /**
   * The widget fields below are created by the create hooks and stay null until those run; setData
   * only updates them and never recreates them.
   */
  private HorizontalPanel typeIconsPanel; // Shows the type of the device
  private Label statusTextMode; // Indicates the state of the device
  private Label uuid;
  private Label usedSpaceLabel;
  private Label capacityLabel;
  private Label currentBusyTime;
  private StatusBarWidget usageBarWidget;
  private DeviceDetails deviceDetailsWidget;
  private OptionsBox deviceOptionsBox;
  private HTML detectedDeviceTypeLabel;
  private HTML statusTextModeAddons;
  /**
   * Last descriptor given to setData; it is null before the first call and is read later by the
   * menu, the observers and getAddonMessages.
   */
  private DeviceDescriptor device;
  /**
   * Last audit event from setLatestLog; getAddonMessages shows it only for devices whose status is
   * not ONLINE.
   */
  private AuditEvent latestLogEvent;
  /**
   * Holds the row built for an unformatted device; it is cleared on every setData, so it is empty
   * while a formatted device is shown.
   */
  private FlowPanel unformattedDevicePanel;
  private UnformattedDeviceDetails unformattedDeviceDetailsWidget;
  private HTML warningLabel;
  private TaskMonitorWidget taskMonitorWidget;
  private HorizontalPanel actionsPanel;
  private VolumeResolver volumeResolver;

  /**
   * The privileges go to the base class and are read back through its userPrivileges field by the
   * access checks; the resolver is kept for the details widget.
   */
  public DeviceListEntry(UserPrivileges userPrivilege,
      VolumeResolver volumeResolver) {
    super(userPrivilege);
    this.volumeResolver = volumeResolver;
  }

  /**
   * Each add method returns the registration that removes the observer again.
   */
  public HandlerRegistration addDeviceSelected(Observer<IdAndBoolean> observer) {
    return deviceSelectedObservable.registerObserver(observer);
  }
  public HandlerRegistration addDeviceExpandedObserver(Observer<IdAndBoolean> observer) {
    return deviceExpandedObservable.registerObserver(observer);
  }
  public HandlerRegistration addGoToTargetObserver(Observer<Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  public HandlerRegistration addMenuActionObserver(Observer<MenuKey> observer) {
    return menuActionObservable.registerObserver(observer);
  }

  public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
    return menuOpenObservable.registerObserver(observer);
  }

  /**
   * Stores the device, then renders one of two layouts. For an unformatted device it builds a
   * fresh EntryRow into unformattedDevicePanel. Otherwise it updates the persistent widgets. Task
   * display, the eject action and the options box are then resynced. The device must not be null.
   */
  public void setData(DeviceDescriptor device) {
    this.device = device;
    // Clearing first stops repeated calls from stacking rows, and removes the unformatted row when
    // a device becomes formatted.
    unformattedDevicePanel.clear();

    if (device.isUnformattedDevice()) {
      EntryRow.Builder builder = new EntryRow.Builder();

      usageBarWidget.setVisible(false);
      UnformattedDevice unformattedDevice = device.getUnformattedDevice();
      // The text depends on whether a MAKE_DEVICE task is running on the device.
      Label deviceFormattingLabel = new Label(device.hasRunningTask(TaskType.MAKE_DEVICE) ?
          MESSAGES.formattingDevice():MESSAGES.unformattedDevice());
      deviceFormattingLabel.addStyleName(APPStyle.getCss().disabledMarker());
      builder.addLabel(deviceFormattingLabel, 140, 0, 72);

      HTML unformattedDeviceTypeLabel = new HTML();
      DeviceUtil.setupDeviceHardwareTypeIcon(unformattedDeviceTypeLabel, unformattedDevice.getType());
      builder.addHtml(unformattedDeviceTypeLabel, 18, 16, 4);
      Label unformattedDeviceNameLabel = new Label(unformattedDevice.getDiskName());
      unformattedDeviceNameLabel.setTitle(unformattedDevice.getDiskName());
      builder.addLabel(unformattedDeviceNameLabel, 200, 0, 16);
      Label endOfLine = new Label(
          NumberUnitFormatter.getDecimalBytesFormat().format(unformattedDevice.getSizeInBytes()));
      endOfLine.addStyleName(APPStyle.getCss().labelAlignRight());
      builder.addLabel(endOfLine, 88, 16, 16);

      unformattedDevicePanel.add(builder.build());
    } else {
      // The bar is shown again here because the unformatted branch hides it.
      usageBarWidget.setVisible(true);
      setDeviceType(device);
      setModeStatusLabel(device);
      // Addon text is recomputed from the new device and the previously stored latestLogEvent; for
      // unformatted devices it is replaced further down.
      statusTextModeAddons.setHTML(getAddonMessages());
      setStorageUsedBar(device);
      uuid.setText(device.getDeviceId());
      // Resetting icon and tooltip first makes a device that lost its warnings also lose the old
      // icon.
      warningLabel.setHTML("");
      warningLabel.setTitle("");
      // Defective takes priority: only the damage icon and the defective tooltip appear, even when
      // error flags are also set.
      if (device.isDefective()) {
        warningLabel.setHTML(SharedIcons.DAMAGE_SQUARE_ICON_FREE_SIZE);
        warningLabel.setTitle(MESSAGES.defectiveDevice());
      } else if (device.hasWarning()) {
        warningLabel.setHTML(SharedIcons.WARNING_SQUARE_ICON_FREE_SIZE);
        // The tooltip lists each active error kind, joined by ", "; for example CRC plus IO errors
        // gives "CRC errors, IO errors". If hasWarning is true but no listed flag is set, the
        // tooltip stays empty.
        List<String> warnings = new ArrayList<>();
        if (device.hasCrcError()) {
          warnings.add(MESSAGES.crcErrors());
        }
        if (device.hasIOError()) {
          warnings.add(MESSAGES.ioErrors());
        }
        if (device.hasSmartError()) {
          warnings.add(MESSAGES.smartErrors());
        }
        if (device.getFileWithErrorCount() > 0) {
          warnings.add(MESSAGES.filesWithErrors());
        }
        if (device.getLifetimeExpires()) {
          warnings.add(MESSAGES.lifetimeExpires());
        }
        warningLabel.setTitle(Joiner.on(", ").join(warnings));
      }
      // Applied on every call, whether or not an icon was set.
      warningLabel.getElement().getStyle().setFontSize(18, Unit.PX);
      usedSpaceLabel.setText(
          NumberUnitFormatter.getDecimalBytesFormat().format(device.getUsedSpaceInBytes()));

      capacityLabel.setText(
          NumberUnitFormatter.getDecimalBytesFormat().format(device.getTotalSpaceInBytes()));

      // An em dash is the default; it is replaced only when the device has a DATA_DEVICE content
      // entry.
      currentBusyTime.setText("\u2014");
      for (DeviceContent deviceContent : device.getDeviceContentList()) {
        if (deviceContent.getContentType() == ContentType.DATA_DEVICE) {
          // The utilization passes through Percent.capPercentAt100And0 and is divided by 100,
          // because the percent format multiplies by 100; a utilization of 42 becomes 0.42 and is
          // shown as 42%.
          currentBusyTime.setText(NumberFormat.getPercentFormat()
              .format(Percent.capPercentAt100And0(device.getCurrentUtilization()) / 100.d));
        }
      }

      DeviceUtil.setupDeviceHardwareTypeIcon(
          detectedDeviceTypeLabel, device.getDeviceType());
    }

    // Unformatted devices show the make-device task as text in the addon area. Formatted devices
    // feed their running tasks into the task monitor instead.
    if (device.isUnformattedDevice()) {
      statusTextModeAddons.setHTML(generateMakeDeviceTaskMessage(device.getRunningTasks()));
    } else {
      List<TaskOnTarget> runningTasks = device.getRunningTasks();
      if (runningTasks != null && !runningTasks.isEmpty()) {
        for (TaskOnTarget task : runningTasks) {
          // Each TaskOnTarget is copied into a new TaskInfo carrying only id, type and state, and
          // handed to the monitor one at a time.
          TaskInfo newTaskInfo = new TaskInfo();
          newTaskInfo.setTaskId(task.getTaskId());
          newTaskInfo.setTaskType(task.getType());
          newTaskInfo.setTaskState(task.getState());
          taskMonitorWidget.setTaskMonitor(newTaskInfo);
        }
      } else {
        // Clearing when there are no tasks removes tasks that have finished since the last update.
        taskMonitorWidget.clear();
      }
      // The right margin is added only when the monitor holds widgets, so an empty monitor takes
      // no extra space.
      taskMonitorWidget.getElement().getStyle().setMarginRight(
          taskMonitorWidget.hasWidgets()?APPStyle.getCss().marginItemAndRightLabel():0, Unit.PX);
    }

    // Rebuilt on every call, so the eject link disappears as soon as its conditions stop holding.
    actionsPanel.clear();
    // The inline eject link needs all of these: full device access, a defective and empty device,
    // and status OFFLINE, REGENERATE or DRAIN.
    if (userPrivileges.hasAccessToFeature(UiFeature.DEVICES,
        AccessType.FULL) && device.isDefective() && device.isEmpty() &&
        (device.getStatus() == DeviceStatus.OFFLINE ||
        device.getStatus() == DeviceStatus.REGENERATE ||
        device.getStatus() == DeviceStatus.DRAIN)) {
      Label ejectDrive = new Label(DeviceActionProcessor.MESSAGES.prepareDeviceEjection());
      EntryRow.decorateAsListEntryLabel(ejectDrive);
      ejectDrive.addStyleName(APPStyle.getCss().clickableLabel());
      ejectDrive.getElement().getStyle().setMarginRight(
          APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
      ejectDrive.getElement().getStyle().setLineHeight(21, Unit.PX);

      ejectDrive.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          // Stopping the event keeps the click from bubbling up to the enclosing row elements.
          event.preventDefault();
          event.stopPropagation();
          menuActionObservable.notifyObservers(
              OperationTypeDevice.EJECT_DRIVE);
        }
      });
      actionsPanel.add(ejectDrive);
    }

    // The options box exists only after createOptionsBox; its controls are resynced with the
    // inherited isSelected and isExpanded flags and current access rights.
    if (deviceOptionsBox != null) {
      deviceOptionsBox.enableSelectionBox(hasSelectionAccess());
      deviceOptionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));
      deviceOptionsBox.enableExpandButton(hasExpandAccess());
      deviceOptionsBox.setExpandButtonValue(isExpanded);
    }

    HashMap<String, DeviceDescriptor> map = Maps.newHashMap();
    map.put(device.getDeviceId(), device);
  }

  /**
   * Ignored while the entry is collapsed. setData must have stored a device, because the formatted
   * state of that device picks which widget is shown. The unformatted widget takes the stored
   * device and ignores details.
   */
  public void setDetails(DeviceDescriptorDetails details,
      com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor.DeviceGroupType deviceGroupType) {
    if (!isExpanded) {
      return;
    }
    if (device.isUnformattedDevice()) {
      unformattedDeviceDetailsWidget.setVisible(true);
      unformattedDeviceDetailsWidget.setDetails(device, deviceGroupType);
    } else {
      deviceDetailsWidget.setVisible(true);
      deviceDetailsWidget.setDetails(details, deviceGroupType);
    }
  }

  /**
   * Updates the base-class state, then mirrors it on the expand button; the options box must
   * already exist.
   */
  @Override
  public void setExpanded(boolean expand) {
    super.setExpanded(expand);

    this.deviceOptionsBox.setExpandButtonValue(expand);
  };

  /**
   * Updates the base-class state, then mirrors it on the selection checkbox; the options box must
   * already exist.
   */
  @Override
  public void setSelected(boolean selected) {
    super.setSelected(selected);
    this.deviceOptionsBox.setSelectionBoxValue(CheckboxState.parse(selected));
  };

  /**
   * The null check covers calls made before createDetailsWidget has run.
   */
  public void setChartData(PlotDataSet dataSet, PlotSetName plotSetName) {
    if (deviceDetailsWidget != null) {
      deviceDetailsWidget.setChartData(dataSet, plotSetName);
    }
  }

  /**
   * Also guarded by a null check; the two metric sets are passed through unchanged.
   */
  public void setDatabaseMetrics(DeviceServiceMetrics dataDeviceMetrics,
      DeviceServiceMetrics metadataDeviceMetrics) {
    if (deviceDetailsWidget != null) {
      deviceDetailsWidget.setDatabaseMetrics(dataDeviceMetrics, metadataDeviceMetrics);
    }
  }

  /**
   * Stores the event and rebuilds the addon text right away. For an unformatted device this
   * replaces the make-device message that setData put there, until the next setData.
   */
  public void setLatestLog(AuditEvent auditEvent) {
    this.latestLogEvent = auditEvent;
    statusTextModeAddons.setHTML(getAddonMessages());
    if (deviceDetailsWidget != null) {
      deviceDetailsWidget.setLatestLog(auditEvent);
    }
  }

  /**
   * Hiding the right-side value first keeps it hidden when the method returns early for a missing
   * or decommissioned device.
   */
  public void setUsageRate(double percentageChange) {
    usageBarWidget.setRightSideValueVisible(false);

    if (device == null || device.isDecommissioned()) {
      return;
    }
    // Shown only for a nonzero change. Because of the long cast below, a change of 0.4 is still
    // shown, formatted as 0.
    usageBarWidget.setRightSideValueVisible(percentageChange != 0.d);
    // The value is cast to long, which truncates toward zero, and formatted as bytes. Only
    // positive values get an explicit "+" prefix; negative ones keep the formatter's own sign.
    final String usageRate = MESSAGES.usageRate(percentageChange>0.d?
        "+"+NumberUnitFormatter.getDecimalBytesJoinedShortFormat("0").format((long)percentageChange):
          NumberUnitFormatter.getDecimalBytesJoinedShortFormat("0").format((long)(percentageChange)));
    usageBarWidget.setRightSideValue(usageRate);
  }

  /**
   * Requires setData to have stored a device.
   */
  public boolean isUnformattedDevice() {
    return device.isUnformattedDevice();
  }


  /**
   * Adds only the controls the user may use. Each control reports back through the observables
   * instead of acting on the device itself.
   */
  @Override
  protected Widget createOptionsBox() {
    deviceOptionsBox = new OptionsBox();
    deviceOptionsBox.addStyleName(APPStyle.getCss().rowOptionsBox());
    if (hasExpandAccess()) {
      deviceOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
        @Override
        public void update(Boolean value) {
          // Toggles the inherited isExpanded and ignores the emitted value, then reports the new
          // state with the device id.
          setExpanded(!isExpanded);
          deviceExpandedObservable.notifyObservers(
              new IdAndBoolean(device.getDeviceId(), isExpanded));
        }
      });
    }
    if (hasSelectionAccess()) {
      deviceOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
        @Override
        public void update(Boolean value) {
          // Uses the emitted value directly, so local state and observers receive the same value.
          setSelected(value);
          deviceSelectedObservable.notifyObservers(
              new IdAndBoolean(device.getDeviceId(), value));
        }
      });
    }
    // The context menu appears only with full or limited device access; its selection, open and
    // close events are relayed to observers.
    if (hasMenuAccess()) {
      BurgerContextMenu contextMenu = createContextMenu();
      contextMenu.addStyleName(APPStyle.getCss().rowContextMenu());
      contextMenu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
        @Override
        public void onValueChange(ValueChangeEvent<MenuKey> event) {
          menuActionObservable.notifyObservers(event.getValue());
        }
      });
      contextMenu.addOpenHandler(new OpenHandler<Menu>() {
        @Override
        public void onOpen(OpenEvent<Menu> event) {
          menuOpenObservable.notifyObservers(true);
        }
      });
      contextMenu.addCloseHandler(new CloseHandler<Menu>() {
        @Override
        public void onClose(CloseEvent<Menu> event) {
          menuOpenObservable.notifyObservers(false);
        }
      });
      deviceOptionsBox.setActionWidget(contextMenu);
    }
    return deviceOptionsBox;
  }

  /**
   * Builds the fixed row layout once; later setData calls only change the contents of these
   * widgets.
   */
  @Override
  protected Widget createEntryRow() {
    EntryRow.Builder builder = new EntryRow.Builder();
    // A click anywhere on the row is routed through the options box's expand button, so it takes
    // the same path as clicking the button itself.
    addPanelClickedObserver(new Observer<Void>() {
      @Override
      public void update(Void value) {
        deviceOptionsBox.fireClickExpandButton();
      }
    });

    unformattedDevicePanel = new FlowPanel();
    // The unformatted-device panel comes first in the row, ahead of the formatted-device widgets.
    builder.addWidget(unformattedDevicePanel, null, 0, 0);

    typeIconsPanel = new HorizontalPanel();
    typeIconsPanel.addStyleName(CSS.deviceTypePanel());
    builder.addWidget(typeIconsPanel, 68, 0, 16);

    uuid = new Label();
    builder.addLabel(uuid, 86, 16, 4);

    warningLabel = new HTML();
    warningLabel.addStyleName(APPStyle.getCss().labelAlignRight());
    builder.addLabel(warningLabel, 20, 0, 0);

    detectedDeviceTypeLabel = new HTML();
    builder.addHtml(detectedDeviceTypeLabel, 18, 16, 4);

    // The bar width of 200 matches the 200 factor that setStorageUsedBar uses for filler widths.
    usageBarWidget = new StatusBarWidget(200, 16);
    builder.addWidget(usageBarWidget, 200, 0, 16);

    usedSpaceLabel = new Label();
    usedSpaceLabel.addStyleName(APPStyle.getCss().labelAlignRight());
    builder.addLabel(usedSpaceLabel, 88, 16, 16);

    capacityLabel = new Label();
    capacityLabel.addStyleName(APPStyle.getCss().labelAlignRight());
    builder.addLabel(capacityLabel, 106, 16, 16);

    currentBusyTime = new Label();
    builder.addLabel(currentBusyTime, 87, 16, 4);

    statusTextMode = new Label();
    builder.addLabel(statusTextMode, 140, 16, 16);

    // Task monitor, eject action and addon text share one cell, laid out horizontally in that
    // order.
    HorizontalPanel tasksAndActionsPanel = new HorizontalPanel();
    builder.addWidget(tasksAndActionsPanel, null, 16, 16);
    HorizontalPanel tasksPanel = new HorizontalPanel();
    tasksPanel.addStyleName(CSS.taskMonitorPanel());
    taskMonitorWidget = new TaskMonitorWidget(0);
    tasksPanel.add(taskMonitorWidget);
    // Navigation requests from task entries are forwarded to this entry's goToTargetObservable.
    taskMonitorWidget.addGoToTargetObserver(new Observer<Target>() {
      @Override
      public void update(Target value) {
        goToTargetObservable.notifyObservers(value);
      }
    });

    tasksAndActionsPanel.add(tasksPanel);
    actionsPanel = new HorizontalPanel();
    tasksAndActionsPanel.add(actionsPanel);

    statusTextModeAddons = new HTML();
    EntryRow.decorateAsListEntryLabel(statusTextModeAddons);
    statusTextModeAddons.getElement().getStyle().setLineHeight(21, Unit.PX);

    tasksAndActionsPanel.add(statusTextModeAddons);
    return builder.build();
  }

  /**
   * Both detail widgets start hidden; setDetails shows the one that fits the device. If this runs
   * before setData, the details widget receives a null device id.
   */
  @Override
  protected Widget createDetailsWidget() {
    DetailsContainer detailsContainer = new DetailsContainer();
    deviceDetailsWidget = new DeviceDetails(userPrivileges, volumeResolver,
        device!=null?device.getDeviceId():null);
    deviceDetailsWidget.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
      @Override
      public void update(Target value) {
        goToTargetObservable.notifyObservers(value);
      }
    });
    deviceDetailsWidget.setVisible(false);

    unformattedDeviceDetailsWidget = new UnformattedDeviceDetails();
    unformattedDeviceDetailsWidget.setVisible(false);
    detailsContainer.add(deviceDetailsWidget);
    detailsContainer.add(unformattedDeviceDetailsWidget);
    return detailsContainer;
  }

  /**
   * Rebuilds the role icons from the device's content list, with one cell each for the data,
   * metadata and registry roles. Cells are added in that fixed order, whatever the order of the
   * list. A cell is left out when its getWidget is still null. The returned panel is the
   * typeIconsPanel field itself.
   */
  private Panel setDeviceType(DeviceDescriptor device) {
    typeIconsPanel.clear();

    SimplePanel sdevCell = new SimplePanel();
    sdevCell.setStyleName(CSS.storageDeviceCell());
    SimplePanel metaDeviceCell = new SimplePanel();
    metaDeviceCell.setStyleName(CSS.metaDeviceCell());
    SimplePanel dirCell = new SimplePanel();
    dirCell.setStyleName(CSS.dirDeviceCell());

    for (DeviceContent deviceContent : device.getDeviceContentList()) {
      switch (deviceContent.getContentType()) {
        case DATA_DEVICE:
          DeviceUtil.setupDeviceTypeIcon(sdevCell, ContentType.DATA_DEVICE, false,
              device.isRegistered(), deviceContent.getAvailable(),
              device.getFileCount()>0);
          // Available with files gives "Data Device service is available". Available without files
          // appends " and contains no files". Unavailable gives the statusUnavailable text.
          sdevCell.setTitle(deviceContent.getAvailable()?
              device.getFileCount()>0?
              MESSAGES.statusAvailable(MESSAGES.sdevIcon()):
                MESSAGES.statusAvailable(MESSAGES.sdevIcon())+" "+MESSAGES.noFiles():
                  MESSAGES.statusUnavailable(MESSAGES.sdevIcon()));
          break;
        case DIR_DEVICE:
          DeviceUtil.setupDeviceTypeIcon(dirCell, ContentType.DIR_DEVICE,
              device.isPrimaryDevice(), device.isRegistered(),
              deviceContent.getAvailable(), device.getRegistryDatabaseCount()>0);
          // Primary registry devices get their own label in both the available and unavailable
          // tooltips.
          final String deviceName = device.isPrimaryDevice()? MESSAGES.dirPrimeIcon() : MESSAGES.dirIcon();
          // Same three-way choice as for data, based on the registry database count.
          dirCell.setTitle(deviceContent.getAvailable()?
              device.getRegistryDatabaseCount()>0?
            MESSAGES.statusAvailable(deviceName):MESSAGES.statusAvailable(deviceName)+" "+
              MESSAGES.noRegistryReplicas() :
            MESSAGES.statusUnavailable(deviceName));
          break;
        case METADATA_DEVICE:
          DeviceUtil.setupDeviceTypeIcon(metaDeviceCell, ContentType.METADATA_DEVICE, false,
              device.isRegistered(), deviceContent.getAvailable(), device.getVolumeDatabaseCount()>0);
          // Same three-way choice, based on the volume database count.
          metaDeviceCell.setTitle(deviceContent.getAvailable()?
              device.getVolumeDatabaseCount()>0?
              MESSAGES.statusAvailable(MESSAGES.mrcIcon()):MESSAGES.statusAvailable(MESSAGES.mrcIcon())+" "+
                  MESSAGES.noVolumeReplicas():
                  MESSAGES.statusUnavailable(MESSAGES.mrcIcon()));
          break;
        default:
          // This should not happen
          break;
      }
    }
    if (sdevCell.getWidget() != null) {
      typeIconsPanel.add(sdevCell);
    }
    if (metaDeviceCell.getWidget() != null) {
      typeIconsPanel.add(metaDeviceCell);
    }
    if (dirCell.getWidget() != null) {
      typeIconsPanel.add(dirCell);
    }

    return typeIconsPanel;
  }

  /**
   * Sets the upper-cased status text. A status outside the five handled values throws
   * IllegalStateException, which aborts the surrounding setData.
   */
  private void setModeStatusLabel(DeviceDescriptor device) {
    // Mark offline devices with the warning style
    statusTextMode.setStyleName(APPStyle.getCss().labelWarning(),
        device.getStatus() == DeviceStatus.OFFLINE);

    switch (device.getStatus()) {
      case OFFLINE:
        statusTextMode.setText(MESSAGES.statusOffline().toUpperCase());
        break;
      case ONLINE:
        statusTextMode.setText(MESSAGES.statusOnline().toUpperCase());
        break;
      case DECOMMISSIONED:
        statusTextMode.setText(MESSAGES.statusDecommissioned().toUpperCase());
        break;
      case DRAIN:
        statusTextMode.setText(MESSAGES.statusDrain().toUpperCase());
        break;
      case REGENERATE:
        statusTextMode.setText(MESSAGES.statusRegenerate().toUpperCase());
        break;
      default:
        throw new IllegalStateException("Unknown status");
    }
  }

  /**
   * The menu's entries are generated by the override below from the current device at generation
   * time, not when the menu is built. Full device access adds the service, tag, type, mount,
   * health, eject, status and task entries. LED entries are added for every user who reaches the
   * menu.
   */
  private BurgerContextMenu createContextMenu() {
    BurgerContextMenu menu = new BurgerContextMenu(false) {
      @Override
      protected List<MenuEntry> generateMenuEntries() {
        // The enabler is asked for this device alone, by its id; each boolean passed to MenuEntry
        // comes from the matching has check.
        DeviceActionEnabler deviceActionEnabler = DeviceActionEnabler.getEnabler(
            device.getDeviceId(), device);

        List<MenuEntry> entries = Lists.newArrayList();
        if (userPrivileges.hasAccessToFeature(UiFeature.DEVICES,
            AccessType.FULL)) {

          // The go-to-service entries and their trailing separator appear only if the device runs
          // at least one service.
          if (deviceActionEnabler.hasDataService()
              || deviceActionEnabler.hasMetadataService()
              || deviceActionEnabler.hasDirService()) {
            if (deviceActionEnabler.hasDataService()) {
              entries.add(new MenuEntry(
                  DeviceActionKeys.OperationTypeDeviceService.GO_TO_DATA_SERVICE,
                  DeviceActionProcessor.MESSAGES.showDataService(), true));
            }
            if (deviceActionEnabler.hasMetadataService()) {
              entries.add(new MenuEntry(
                  DeviceActionKeys.OperationTypeDeviceService.GO_TO_METADATA_SERVICE,
                  DeviceActionProcessor.MESSAGES.showMetadataService(), true));
            }
            if (deviceActionEnabler.hasDirService()) {
              entries.add(new MenuEntry(
                  DeviceActionKeys.OperationTypeDeviceService.GO_TO_DIR_SERVICE,
                  DeviceActionProcessor.MESSAGES.showDirService(), true));
            }
            entries.add(
                new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));
          }
          entries.add(new MenuEntry(DeviceActionKeys.OperationTypeDevice.EDIT_TAG,
              DeviceActionProcessor.MESSAGES.editDeviceTags() + SharedMessages.MESSAGES.elipsis(),
              deviceActionEnabler.hasEditDeviceTagsSelection()));

          entries.add(new MenuEntry(DeviceActionKeys.OperationTypeDevice.SET_TYPE,
              DeviceActionProcessor.MESSAGES.setDeviceType() + SharedMessages.MESSAGES.elipsis(),
              deviceActionEnabler.hasSingleDeviceTypeSelection()));
          // Mount device
          MenuKey mountMenuKey;
          String mountMenuString;
          // One entry stands for both actions: MOUNT when mounting is possible, otherwise UNMOUNT.
          // Its flag is true if either mounting or unmounting is possible.
          if (deviceActionEnabler.hasMountSelection()) {
            mountMenuKey = OperationTypeDevice.MOUNT;
            mountMenuString = DeviceActionProcessor.MESSAGES.mountDevice();
          } else {
            mountMenuKey = OperationTypeDevice.UNMOUNT;
            mountMenuString = DeviceActionProcessor.MESSAGES.unmountDevice();
          }
          mountMenuString = mountMenuString + SharedMessages.MESSAGES.elipsis();

          entries.add(new MenuEntry(mountMenuKey, mountMenuString,
              deviceActionEnabler.hasMountSelection() || deviceActionEnabler.hasUnmountSelection()));
          entries.add(
              new MenuEntry(DeviceActionKeys.OperationTypeDevice.CLEAR_HEALTH,
                  DeviceActionProcessor.MESSAGES.clearDeviceHealth(),
                  deviceActionEnabler.hasDefectiveSelection()));
          entries.add(
              new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));
          entries.add(
              new MenuEntry(DeviceActionKeys.OperationTypeDevice.EJECT_DRIVE,
                  DeviceActionProcessor.MESSAGES.prepareDeviceEjection() + SharedMessages.MESSAGES.elipsis(),
                  deviceActionEnabler.hasEjectDriveSelection()));

          entries.add(
              new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));

          entries.add(new MenuEntry(DeviceActionKeys.OperationTypeDeviceStatus.ONLINE,
              Tools.convertDeviceStatusToMenuText(DeviceActionKeys.OperationTypeDeviceStatus.ONLINE)
                  + SharedMessages.MESSAGES.elipsis(),
              deviceActionEnabler.hasOnlineSelection()));
          entries.add(new MenuEntry(DeviceActionKeys.OperationTypeDeviceStatus.OFFLINE,
              Tools.convertDeviceStatusToMenuText(DeviceActionKeys.OperationTypeDeviceStatus.OFFLINE)
                  + SharedMessages.MESSAGES.elipsis(),
              deviceActionEnabler.hasOfflineSelection()));
          entries.add(new MenuEntry(DeviceActionKeys.OperationTypeDeviceStatus.DECOMMISSIONED,
              Tools.convertDeviceStatusToMenuText(DeviceActionKeys.OperationTypeDeviceStatus.DECOMMISSIONED)
                  + SharedMessages.MESSAGES.elipsis(),
              deviceActionEnabler.hasDecommissionedSelection()));

          entries.add(
              new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));

          entries.add(
              new MenuEntry(TaskActionKeys.OperationTypeTask.CLEANUP,
                  DeviceActionProcessor.MESSAGES.cleanupDevice()+SharedMessages.MESSAGES.elipsis(),
                  deviceActionEnabler.hasCleanupSelection()));
          entries.add(new MenuEntry(TaskActionKeys.OperationTypeTask.SCRUB,
              DeviceActionProcessor.MESSAGES.scrubDevice()+SharedMessages.MESSAGES.elipsis(),
              deviceActionEnabler.hasScrubSelection()));
          entries.add(new MenuEntry(TaskActionKeys.OperationTypeTask.DRAIN,
              DeviceActionProcessor.MESSAGES.drainSelection()+SharedMessages.MESSAGES.elipsis(),
              deviceActionEnabler.hasDrainSelection()));
          entries.add(new MenuEntry(TaskActionKeys.OperationTypeTask.REGENERATE,
              DeviceActionProcessor.MESSAGES.regenerateFaulty()+SharedMessages.MESSAGES.elipsis(),
              deviceActionEnabler.hasRegenerateSelection()));
          entries.add(new MenuEntry(TaskActionKeys.OperationTypeTask.MAKE_DEVICE,
              Tools.convertTaskTypeToMenuText(TaskActionKeys.OperationTypeTask.MAKE_DEVICE)
              + SharedMessages.MESSAGES.elipsis(),
              deviceActionEnabler.hasUnformattedDeviceSelection()));
          entries.add(
              new MenuEntry(MenuConstantKey.SEPARATOR, MenuConstantKey.SEPARATOR.name(), false));
        }
        // Locate
        entries.add(new MenuEntry(DeviceActionKeys.OperationTypeLEDStatus.LOCATE,
            Tools.convertLEDstatusToMenuText(DeviceDescriptor.LEDStatus.LOCATE) + SharedMessages.MESSAGES.elipsis(),
            deviceActionEnabler.hasLedSelection()));
        entries.add(new MenuEntry(DeviceActionKeys.OperationTypeLEDStatus.FAIL,
            Tools.convertLEDstatusToMenuText(DeviceDescriptor.LEDStatus.FAIL) + SharedMessages.MESSAGES.elipsis(),
            deviceActionEnabler.hasLedSelection()));
        entries.add(new MenuEntry(DeviceActionKeys.OperationTypeLEDStatus.OFF,
            Tools.convertLEDstatusToMenuText(DeviceDescriptor.LEDStatus.OFF) + SharedMessages.MESSAGES.elipsis(),
            deviceActionEnabler.hasLedSelection()));
        return entries;
      }
    };

    return menu;
  }

  /**
   * Builds the HTML after the status: an optional "unmounted" badge, then a comma-joined list of
   * messages, which may be prefixed by a regenerate or safe-to-remove notice. Returns empty HTML
   * when no device is set, for example when setLatestLog comes before setData.
   */
  private SafeHtml getAddonMessages() {
    List<String> addonMessages = Lists.newArrayList();

    if (device == null) {
      return new SafeHtmlBuilder().toSafeHtml();
    }
    SafeHtmlBuilder addonMessagesBuilder = new SafeHtmlBuilder();
    if (device.getMountState() == DeviceDescriptor.MountState.UNMOUNTED) {
      addonMessagesBuilder
          .appendHtmlConstant("<span class=\"" + APPStyle.getCss().badgeSecondary() + "\""
              + "style=\"padding-top:0px; padding-bottom:0px; margin-right:"
              + APPStyle.getCss().marginItemAndRightLabel() + "px;\">")
          .appendHtmlConstant(MESSAGES.unmounted()).appendHtmlConstant("</span>");
    }
    if (device.isDefective()) {
      addonMessages.add(MESSAGES.defectiveDevice());
    }

    // Unavailability is reported only when the content list is present.
    if (device.getDeviceContentList() != null && !device.isAvailable()) {
      addonMessages.add(MESSAGES.unavailable());
    }

    // The audit text is escaped before joining, since the joined string is later appended as an
    // HTML constant.
    if (device.getStatus() != DeviceStatus.ONLINE) {
      String auditEventText = convertEventToMessage(latestLogEvent);
      if (!Strings.isNullOrEmpty(auditEventText)) {
        // Audit event text is user-provided and is rendered as HTML below
        addonMessages.add(SafeHtmlUtils.htmlEscape(auditEventText));
      }
    }
    // A null LED status or OFF adds nothing; any other LED status adds its readable text in lower
    // case.
    if (device.getLedStatus() != null && device.getLedStatus() != LEDStatus.OFF) {
      addonMessages.add(Tools.convertLedStatusToHumanReadable(device.getLedStatus()).toLowerCase());
    }

    // For example, a defective, unavailable device gives "potentially defective, unavailable".
    String messageToDisplay = Joiner.on(", ").join(addonMessages);
    // The regenerate notice takes precedence over safe-to-remove. The remaining text is passed
    // through Tools.capitalizeFirstLetter after a space, even when it is empty.
    if (device.isDecommissionedAndNeedsRegenerate()) {
      messageToDisplay = MESSAGES.pleaseRegenerate() + " " + Tools.capitalizeFirstLetter(messageToDisplay);
    } else if (device.isEmptyAndSafeToRemove()) {
      messageToDisplay = MESSAGES.safeToRemove() + " " + Tools.capitalizeFirstLetter(messageToDisplay);
    }
    if (!Strings.isNullOrEmpty(messageToDisplay)) {
      addonMessagesBuilder.appendHtmlConstant(messageToDisplay);
    }

    return addonMessagesBuilder.toSafeHtml();
  }

  /**
   * Formats an audit event as "username: action" and, if there is a comment, adds ". comment". For
   * example, user admin, action "Set offline" and comment "disk swap" give "admin: Set offline.
   * disk swap". The ". " separator is added only when the trimmed action does not already end with
   * a period. Returns null for a null event.
   */
  private static String convertEventToMessage(AuditEvent event) {
    if (event == null) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    builder.append(event.getUsername() + ": ");
    String action = event.getAction() != null? event.getAction().trim() : "";
    if (!Strings.isNullOrEmpty(event.getComment())) {
      if (!action.endsWith(".")) {
        action = action.concat(". ");
      }
      action = action.concat(event.getComment());
    }
    builder.append(action);
    return builder.toString();
  }

  /**
   * Computes used and in-progress space as fractions of total capacity. Both stay 0 for a zero
   * total or an empty device, which avoids dividing by zero. Example: 900 used plus 50 loading out
   * of 1000 gives a filler of 180, yellow, a progress filler of 190, and text 90%.
   */
  private void setStorageUsedBar(DeviceDescriptor device) {
    double percentUsed = 0.d;
    double percentProgress = 0.d;
    if (device.getTotalSpaceInBytes() != 0 && !device.isEmpty()) {
      percentUsed = ((double) device.getUsedSpaceInBytes()) / device.getTotalSpaceInBytes();
      percentProgress = ((double) device.getCurrentObjectLoadingInBytes()) / device.getTotalSpaceInBytes();

    }
    usageBarWidget.setFillerWidth(200.f * percentUsed);
    // mark sections with higher fill level visually
    if (percentUsed >= .95d) {
      usageBarWidget.setFillerColor(APPStyle.getCss().red());
    } else if (percentUsed >= .85d) {
      usageBarWidget.setFillerColor(APPStyle.getCss().yellow());
    } else {
      usageBarWidget.setFillerColorDefault();  // reset to default color
    }
    // The progress filler starts at zero, so its width covers used plus loading space.
    usageBarWidget.setProgressFillerWidth(200.f * (percentUsed + percentProgress));
    // The empty and needs-regenerate labels replace the percentage; empty is checked first.
    if (device.isEmpty()) {
      usageBarWidget.setValueText(MESSAGES.emptyDevice());
    } else if (device.isDecommissionedAndNeedsRegenerate()) {
      usageBarWidget.setValueText(MESSAGES.needsRegenerate());
    } else {
      usageBarWidget.setValueText(NumberFormat.getPercentFormat().format(percentUsed));
    }
  }

  /**
   * Reads only the first running task as the make-device task. Returns an empty string when there
   * are no tasks or that task has no device type.
   */
  private String generateMakeDeviceTaskMessage(List<TaskOnTarget> runningTasks) {
    if (runningTasks != null && !runningTasks.isEmpty()) {
      TaskOnTarget makeDeviceTask = runningTasks.get(0);
      if (makeDeviceTask.getDeviceType() == null) {
        return "";
      }
      final String deviceType = convertDeviceTypeToMessageText(makeDeviceTask.getDeviceType());
      final String durationMessage = Tools.evaluateElapsedTime(makeDeviceTask.getBeginTimestampMs());
      String timeMessage = !Strings.isNullOrEmpty(durationMessage) ?"since "+durationMessage:"";

      return MESSAGES.makeDeviceTaskMessage(deviceType, makeDeviceTask.getState().name().toLowerCase(), timeMessage);
    }
    return "";
  }

  /**
   * Expanding is read-only, so all three access levels allow it; selection and the menu need full
   * or limited access.
   */
  private boolean hasExpandAccess() {
    // Devices can be expanded (read-only) if they have any kind of access.
    return this.userPrivileges.hasAccessToFeature(UiFeature.DEVICES, AccessType.FULL,
        AccessType.LIMITED_ACTIONS,
        AccessType.READONLY);
  }

  private boolean hasSelectionAccess() {
    return this.userPrivileges.hasAccessToFeature(UiFeature.DEVICES, AccessType.FULL,
        AccessType.LIMITED_ACTIONS);
  }

  private boolean hasMenuAccess() {
    // Full or Limited access to devices allows device to be processed by the menu
    return this.userPrivileges.hasAccessToFeature(UiFeature.DEVICES, AccessType.FULL,
        AccessType.LIMITED_ACTIONS);
  }

  /**
   * Maps the three make-device types to display text; any other value throws
   * IllegalStateException. The caller filters out null beforehand.
   */
  private static String convertDeviceTypeToMessageText(DeviceType deviceType) {
    switch(deviceType) {
      case DATA:
        return MESSAGES.dataDevice();
      case METADATA:
        return MESSAGES.metadataDevice();
      case REGISTRY:
        return MESSAGES.registryDevice();
      default:
        throw new IllegalStateException("Unknown device type: "+deviceType);
    }
  }
}
