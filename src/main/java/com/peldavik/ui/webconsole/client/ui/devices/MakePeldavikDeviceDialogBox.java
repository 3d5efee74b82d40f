/*
 * Builds a confirmation dialog that lists unformatted devices grouped by host, with a device-type
 * and a file-system list box on each row, and footer controls to apply one choice to every row,
 * reveal manual file-system selection and add device tags. createDialogBox sorts the devices,
 * makes one MakeDeviceEntry per device keyed by device id, records the smallest SSD per host and
 * collects repeated serial/model pairs for a warning. updatePreselectionByMetaDataServices later
 * uses that SSD record to switch rows to METADATA. On confirmation the tags are validated and
 * copied into every entry, and a MAKE_DEVICE CreateTaskRequest with one settings item per entry
 * goes to the registered observers before the dialog hides.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.ui.fileplacement.tag.EntryType;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.header.TableHeaderCellWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.SuggestionBoxWidgetRemovable;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.Table;
import com.peldavik.ui.webconsole.client.utils.DeviceUtil;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.UnformattedDevice;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;
import com.peldavik.ui.webconsole.shared.tasks.MakeDeviceSettings;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * DialogBox for setting up unformatted devices as Peldavik devices: formats them, mounts them automatically and
 * optionally adds device tags to all of them.
 */
public class MakePeldavikDeviceDialogBox extends ConfirmationDialogBoxGeneric {

  /**
   * Localized texts created through GWT.create; the annotated default messages are the texts used
   * when no translation overrides them.
   */
  static public interface WidgetMessages extends Messages {
    @Description("Title of dialog box for ")
    @DefaultMessage("Make Peldavik Device")
    String titleMakeDeviceDialog();

    @Description("Item label")
    @DefaultMessage("Selection of unformatted devices")
    String header();

    @Description("Button label")
    @DefaultMessage("Start task")
    String confirmButton();

    @Description("Info message")
    @DefaultMessage("Formats the listed devices as Peldavik devices and automatically mounts them.")
    String info();

    /**
     * The {0} argument is HTML assembled in createDialogBox, where the model and the disk@host
     * parts are escaped before being placed in it.
     */
    @Description("Warning message")
    @DefaultMessage("Some devices announce the same model and serial number:<p>"
        + "{0}</p>"
        + "This might be due to a multi-path setup or other platform problems. "
        + "While multi-path setups can be made work, they are discouraged and not supported. "
        + "DO NOT MAKE ALL OF SUCH DEVICES A PELDAVIK DEVICE.")
    String warning(String devices);

    @Description("Title")
    @DefaultMessage("Host")
    String hostnameTitle();

    @Description("Title")
    @DefaultMessage("Device")
    String device();

    @Description("Title")
    @DefaultMessage("Device type")
    String deviceType();

    @Description("Title")
    @DefaultMessage("File system")
    String fielSystem();

    @Description("Item label")
    @DefaultMessage("Apply settings to all")
    String applyToAll();

    @Description("Clickable label")
    @DefaultMessage("Add device tag to all")
    String addTag();

    @Description("Checkbox label")
    @DefaultMessage("Manually select on-disk file system (advanced)")
    String manualFsTypeCheckBox();
  }

  public static interface Resources extends ClientBundle {
    @Source("css/MakePeldavikDeviceDialogBox.css")
    Css css();

    static interface Css extends CssResource {
      String hostnameTitle();

      String devicePath();

      String deviceType();

      String fielSystem();

      String oddGroup();
    }
  }

  /**
   * Wraps all rows of one host. Passing null for oddGroup leaves the group without a top border or
   * stripe style. Any non-null value adds a gray top border and sets the stripe style from the
   * flag.
   */
  public static class ServerGroup extends Composite {

    private String hostname;

    private FlowPanel container;

    public ServerGroup(String hostname, @Nullable Boolean oddGroup) {
      this.hostname = hostname;

      container = new FlowPanel();
      if (oddGroup != null) {
        container.getElement().getStyle().setProperty("borderTop", "1px solid " + APPStyle.getCss().gray2());
        setOddGroup(oddGroup);
      }

      initWidget(container);
    }

    public void addRow(Widget widget) {
      container.add(widget);
    }

    public String getHostname() {
      return hostname;
    }

    /**
     * Adds or removes the oddGroup CSS class, so a group built with null can still be striped
     * later.
     */
    public void setOddGroup(boolean odd) {
      container.setStyleName(CSS.oddGroup(), odd);
    }
  }

  /**
   * Header-only table with host, device, device type and file-system columns; the file-system
   * header starts hidden to match the hidden file-system column on every row.
   */
  static public class SetupDeviceTable extends Table {

    private TableHeaderCellWidget fsTypeCell;

    public SetupDeviceTable() {
      super(null);
    }

    /**
     * Shows / hides the file system type header cell.
     */
    public void setFsTypeHeaderVisibility(boolean visible) {
      // fsTypeCell stays null until generateHeaders has run, so calls made before that do nothing.
      if (fsTypeCell != null) {
        fsTypeCell.setVisible(visible);
      }
    }

    @Override
    protected void addRow(Widget w, boolean withSpacer) {
      super.addRow(w, withSpacer);
    }

    @Override
    protected void defineEmptyTableLabel(HTML label) {
    }

    @Override
    protected Widget createTotalRow() {
      return null;
    }

    @Override
    protected List<TableHeaderCellWidget> generateHeaders() {
      List<TableHeaderCellWidget> headers = new ArrayList<>();

      TableHeaderCellWidget cellHost = createHeaderCell(MESSAGES.hostnameTitle(), null);
      cellHost.addHeaderLabelStyle(CSS.hostnameTitle());
      headers.add(cellHost);

      TableHeaderCellWidget cellDevice = createHeaderCell(MESSAGES.device(), null);
      cellDevice.addHeaderLabelStyle(CSS.devicePath());
      headers.add(cellDevice);

      TableHeaderCellWidget cellDeviceTypes = createHeaderCell(MESSAGES.deviceType(), null);
      cellDeviceTypes.addHeaderLabelStyle(CSS.deviceType());
      headers.add(cellDeviceTypes);

      fsTypeCell = createHeaderCell(MESSAGES.fielSystem(), null);
      fsTypeCell.addHeaderLabelStyle(CSS.fielSystem());
      headers.add(fsTypeCell);
      fsTypeCell.setVisible(false);

      return headers;
    }
  }

  /**
   * One row per unformatted device. It is an inner class so it can read the dialog's constants;
   * the tags it sends are only those set through setInitialDeviceTags.
   */
  public class MakeDeviceEntry extends Composite {

    private ListBoxExtended deviceTypeListBox;

    private ListBoxExtended fsTypeListBox;

    private UnformattedDevice cleanDevice;

    private EntryRow row;

    private int fsTypeColumn;

    public MakeDeviceEntry(UnformattedDevice cleanDevice) {
      this.cleanDevice = cleanDevice;

      EntryRow.Builder rowBuilder = new EntryRow.Builder();

      Label hostnameLabel = new Label(cleanDevice.getHostname());
      hostnameLabel.setTitle(cleanDevice.getHostname());
      rowBuilder.addTableLabel(hostnameLabel, 157, 8, 8);

      HTML iconHtml = new HTML();
      DeviceUtil.setupDeviceHardwareTypeIcon(iconHtml, cleanDevice.getType());
      rowBuilder.addHtml(iconHtml, 20, 8, 0);

      Label deviceNameLabel = new Label(cleanDevice.getDiskName());
      deviceNameLabel.setTitle(cleanDevice.getDiskName());
      rowBuilder.addTableLabel(deviceNameLabel, 160, 4, 8);


      deviceTypeListBox = new ListBoxExtended();
      deviceTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());

      for (MakeDeviceSettings.DeviceType deviceType : MakeDeviceSettings.DeviceType.values()) {
        // Each item shows the lowercased enum name but stores the exact name as its value, e.g.
        // label "metadata" with value "METADATA", which lets getMakeDeviceSettings call valueOf on
        // it.
        deviceTypeListBox.addItem(deviceType.name().toLowerCase(), deviceType.name());
      }

      rowBuilder.addWidget(deviceTypeListBox, LIST_BOX_WIDTH_PX, 8, 8);

      // Read just before the file-system box is added, so it holds the index of that box's column,
      // which setFsTypeVisible uses to show or hide it.
      fsTypeColumn = rowBuilder.getColumnCount();
      fsTypeListBox = new ListBoxExtended();
      fsTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());

      for (MakeDeviceSettings.FsType fsType : MakeDeviceSettings.FsType.values()) {
        fsTypeListBox.addItem(fsType.name().toLowerCase(), fsType.name());
      }

      rowBuilder.addWidget(fsTypeListBox, LIST_BOX_WIDTH_PX, 8, 8);

      row = rowBuilder.build();
      row.getElement().getStyle().setMarginBottom(APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);

      initWidget(row);
    }

    public MakeDeviceSettings getMakeDeviceSettings() {
      MakeDeviceSettings.Builder builder = new MakeDeviceSettings.Builder();

      builder.serviceUuid(cleanDevice.getServiceUuid());
      builder.devicePath(cleanDevice.getDiskName());
      // valueOf succeeds because every item value is an enum name; the row's boxes are only
      // changed through setDeviceType and setFsType, which pass enum names.
      builder.deviceType(MakeDeviceSettings.DeviceType.valueOf(deviceTypeListBox.getSelectedValueAsString()));
      builder.fsType(MakeDeviceSettings.FsType.valueOf(fsTypeListBox.getSelectedValueAsString()));
      // initialDeviceTags is null until setInitialDeviceTags runs; processYesClick always sets it
      // right before calling this method.
      builder.addAllInitialDeviceTags(initialDeviceTags);

      return builder.build();
    }

    public void setDeviceType(String deviceType) {
      deviceTypeListBox.setSelectedValue(deviceType);
    }

    public void setFsType(String fsType) {
      fsTypeListBox.setSelectedValue(fsType);
    }

    public void setDeviceTypeEnabled(boolean enabled) {
      deviceTypeListBox.setEnabled(enabled);
    }

    public void setFsTypeEnabled(boolean enabled) {
      fsTypeListBox.setEnabled(enabled);
    }

    private List<String> initialDeviceTags;

    public void setInitialDeviceTags(List<String> initialDeviceTags) {
      this.initialDeviceTags = initialDeviceTags;
    }

    /**
     * Hides only the file-system column of this row, leaving the other cells in place.
     */
    public void setFsTypeVisible(boolean visible) {
      row.setVisible(fsTypeColumn, visible);
    }

  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private static final Resources RES = GWT.create(Resources.class);

  private static final Resources.Css CSS = RES.css();

  static {
    CSS.ensureInjected();
  }

  /**
   * Joins serial and model into one key for finding duplicates; the warning splits on it and shows
   * part [1], the model. It has no regex metacharacters, so split treats it literally.
   */
  private final static String KEY_SEPARATOR = "%%%";

  /**
   * Preselected in the footer box and written back to the footer and every row when manual
   * file-system selection is switched off.
   */
  private final static MakeDeviceSettings.FsType DEFAULT_FS_TYPE = MakeDeviceSettings.FsType.XFS;

  private static final int LIST_BOX_WIDTH_PX = 110;

  /**
   * Width of each tag suggestion box.
   */
  private static final int WIDGET_WIDTH_PX = 386;

  /**
   * Receives the finished request in processYesClick; callers subscribe through
   * addCreateTaskObserver.
   */
  private Observable<CreateTaskRequest> createTaskRequestObservable = Observable.createObservable();

  /**
   * Keyed by UnformattedDevice id; a repeated id keeps only the last entry, and only entries in
   * this map go into the request.
   */
  private Map<String, MakeDeviceEntry> unformattedDeviceEntryMap;

  /** HostNames with smallest SSD Device. */
  private Map<String, IdAndValue<Long>> smallestSsdDeviceByHostnameMap;

  /** It takes the metadata-services hostnames to preselect the smallest ssd device as metadata device. */
  private Set<String> hostsWithoutMetadataDevices;

  /**
   * Suggestions offered by every tag entry box.
   */
  private Set<String> predefinedTagSet;

  private SwitchEntry applyToAllSwitch;

  private ListBox deviceTypeListBox;

  private ListBoxExtended fsTypeListBox;

  private SetupDeviceTable table;

  private ScopesContainer<EntryType, RemovableScopeWidget> addTagsContainer;

  /**
   * The fields are assigned and the maps created before createDialogBox runs, because the row loop
   * and the footer builders read them.
   */
  public MakePeldavikDeviceDialogBox(List<UnformattedDevice> unformattedDeviceList,
      Set<String> hostsWithoutMetadataDevices, Set<String> predefinedTagSet) {
    this.hostsWithoutMetadataDevices = hostsWithoutMetadataDevices;
    this.predefinedTagSet = predefinedTagSet;
    unformattedDeviceEntryMap = Maps.newHashMap();
    smallestSsdDeviceByHostnameMap = Maps.newHashMap();

    super.setText(MESSAGES.titleMakeDeviceDialog());
    // Plain info text; createDialogBox may replace it with a warning version when duplicate
    // serial/model pairs are found.
    super.setDialogMessage(MESSAGES.info());
    super.setDialogBoxMaxWidthInPx(470);
    super.getConfirmButton().setText(MESSAGES.confirmButton());
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());

    createDialogBox(unformattedDeviceList);
  }

  public HandlerRegistration addCreateTaskObserver(Observer<CreateTaskRequest> observer) {
    return createTaskRequestObservable.registerObserver(observer);
  }

  /**
   * For each host that is named in hostsWithoutMetadataDevices and runs a registered
   * METADATA_SERVICE, sets that host's smallest SSD row to METADATA. Example: for host h1 with
   * SSDs of 240 GB and 480 GB, only the 240 GB row changes. A null list changes nothing.
   */
  public void updatePreselectionByMetaDataServices(List<ServiceDescriptor> serviceDescriptorList) {
    if (serviceDescriptorList == null) {
      return;
    }

    // Collect the registered metadata service hosts that have no metadata device yet.
    Set<String> availableHostsWithoutMetaDataDevice = Sets.newHashSet();
    for (ServiceDescriptor sd : serviceDescriptorList) {
      // The service name is what gets matched against the hostnames in hostsWithoutMetadataDevices
      // and used as the key into the SSD map.
      if (!sd.isRegistered() || !hostsWithoutMetadataDevices.contains(sd.getServiceName())
          || sd.getServiceType() != ServiceDescriptor.ServiceType.METADATA_SERVICE) {
        continue;
      }

      // Only change the preselection for hosts which participate.
      availableHostsWithoutMetaDataDevice.add(sd.getServiceName());
    }

    for (String hostname : availableHostsWithoutMetaDataDevice) {
      IdAndValue<Long> idAndValue = smallestSsdDeviceByHostnameMap.get(hostname);
      // Hosts without any SSD among the listed devices have no entry and keep their current
      // selection.
      if (idAndValue == null) {
        continue;
      }
      // The id came from device.getId(), the same key used for unformattedDeviceEntryMap, so the
      // lookup finds the row built for that SSD.
      unformattedDeviceEntryMap.get(idAndValue.getId()).setDeviceType(MakeDeviceSettings.DeviceType.METADATA.name());
    }
  }

  /**
   * Fills the table and dialog message from the device list, then adds the footer panels. For a
   * null or empty list the table gets no rows and the info message set in the constructor remains.
   */
  private void createDialogBox(List<UnformattedDevice> unformattedDeviceList) {

    super.addDialogHeader(MESSAGES.header(), true);

    table = new SetupDeviceTable();

    super.addDialogEntry(table);

    if (unformattedDeviceList != null && !unformattedDeviceList.isEmpty()) {
      // Sorts the caller's list in place by hostname followed by disk name, with null parts read
      // as empty strings. The grouping loop below starts a new group whenever the hostname differs
      // from the previous row, so it relies on this order.
      Collections.sort(unformattedDeviceList, new Comparator<UnformattedDevice>() {

        @Override
        public int compare(UnformattedDevice left, UnformattedDevice right) {
          String leftString = (left.getHostname() == null ? "" : left.getHostname())
              + (left.getDiskName() == null ? "" : left.getDiskName());
          String rightString = (right.getHostname() == null ? "" : right.getHostname())
              + (right.getDiskName() == null ? "" : right.getDiskName());
          return leftString.compareTo(rightString);
        }
      });


      // Warn about duplicate Model + Serial.
      Map<String, List<String>> deviceIdToHostname = new HashMap<>();

      // Group the sorted devices by hostname.
      ServerGroup serverGroup = null;
      Boolean oddGroup = null;
      for (UnformattedDevice device : unformattedDeviceList) {
        // Only SSD and NVMe SSD devices with a hostname are candidates for the smallest-SSD
        // record.
        if (!Strings.isNullOrEmpty(device.getHostname())
            && device.getType() != null
            && (device.getType() == DeviceDescriptor.DeviceHardwareType.SOLID_STATE_DISK
            || device.getType() == DeviceDescriptor.DeviceHardwareType.SOLID_STATE_DISK_NVME)) {

          IdAndValue<Long> currentIdAndValue = new IdAndValue<>(device.getId(), device.getSizeInBytes());
          IdAndValue<Long> idAndValue = smallestSsdDeviceByHostnameMap.get(device.getHostname());

          // Only a strictly smaller size replaces the stored one, so on equal sizes the first
          // device in sorted order stays. Example: 480 GB then 240 GB on one host leaves the 240
          // GB device.
          if (idAndValue == null || idAndValue.getValue() > device.getSizeInBytes()) {
            smallestSsdDeviceByHostnameMap.put(device.getHostname(), currentIdAndValue);
          }
        }
        // Devices lacking a serial or a model are left out of the duplicate check. Others add
        // "disk@host" under the key serial%%%model, e.g. "sdb@h1".
        if (!Strings.isNullOrEmpty(device.getSerial()) && !Strings.isNullOrEmpty(device.getModel())) {
          String modelSerialWithType = device.getSerial() + KEY_SEPARATOR + device.getModel();
          List<String> hostnames = deviceIdToHostname.get(modelSerialWithType);
          if (hostnames == null) {
            hostnames = new ArrayList<>();
            deviceIdToHostname.put(modelSerialWithType, hostnames);
          }
          hostnames.add(device.getDiskName() + "@" + device.getHostname());
        }

        MakeDeviceEntry mde = new MakeDeviceEntry(device);
        mde.getElement().getStyle().setMarginTop(APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);
        // Rows start with the file-system column hidden, matching the hidden header cell and the
        // unchecked manual checkbox.
        mde.setFsTypeVisible(false);
        unformattedDeviceEntryMap.put(device.getId(), mde);

        // The first group is built with null: no border and no stripe yet. When the second host
        // appears, the first group is marked odd retroactively and the new one gets false, then
        // true, then false, so stripes alternate and every group but the first has a top border.
        if (serverGroup == null) {
          serverGroup = new ServerGroup(device.getHostname(), null);
          table.addRow(serverGroup, false);
        } else if (!serverGroup.getHostname().equals(device.getHostname())) {
          if (oddGroup == null) {
            // oddGroup has to be set to the first serverGroup, so the next one can alter
            serverGroup.setOddGroup(true);
          }
          oddGroup = oddGroup == null ? false : !oddGroup;
          serverGroup = new ServerGroup(device.getHostname(), oddGroup);
          table.addRow(serverGroup, false);
        }
        serverGroup.addRow(mde);
      }

      StringBuilder modelSerialMappings = new StringBuilder();

      for (Map.Entry<String, List<String>> entry : deviceIdToHostname.entrySet()) {
        // Only keys shared by two or more devices are reported.
        if (entry.getValue().size() <= 1) {
          continue;
        }
        // Both parts are HTML-escaped because the text is inserted as HTML; a line reads like
        // "<b>ModelX: </b>sdb@h1, sdc@h2<br>".
        modelSerialMappings.append("<b>" + SafeHtmlUtils.htmlEscape(entry.getKey().split(KEY_SEPARATOR)[1]) + ": </b>");
        modelSerialMappings.append(SafeHtmlUtils.htmlEscape(Joiner.on(", ").join(entry.getValue())));
        modelSerialMappings.append("<br>");
      }

      String warningDevices = modelSerialMappings.toString();
      // An empty builder means no duplicates, so the plain info text is kept.
      if (!warningDevices.isEmpty()) {
        super.setDialogMessage(
            DialogBoxGeneric.createWarningMessage(MESSAGES.info(), MESSAGES.warning(warningDevices), null));
      } else {
        super.setDialogMessage(MESSAGES.info());
      }
    }

    // The footer is built after the rows because createApplyToAllPanel checks how many entries
    // exist, and the manual checkbox handler uses the fsTypeListBox that createApplyToAllPanel
    // creates.
    Widget applyToAllPanel = createApplyToAllPanel();
    super.addFooterEntry(applyToAllPanel);

    Widget manualFsTypeCheckBox = createManualFsTypeCeckBox();
    super.addFooterEntry(manualFsTypeCheckBox);

    Widget addTagWidget = createTagPanel();
    super.addFooterEntry(addTagWidget);
  }

  /**
   * Builds the footer row. A device-type change always runs applyToAll, a file-system change runs
   * it only while the switch is on, and toggling the switch runs it to copy the footer values and
   * lock the rows, or to unlock them.
   */
  private Widget createApplyToAllPanel() {
    EntryRow.Builder rowBuilder = new EntryRow.Builder();

    deviceTypeListBox = new ListBox();
    deviceTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());

    for (MakeDeviceSettings.DeviceType deviceType : MakeDeviceSettings.DeviceType.values()) {
      deviceTypeListBox.addItem(deviceType.name().toLowerCase(), deviceType.name());
    }

    deviceTypeListBox.addChangeHandler(new ChangeHandler() {

      @Override
      public void onChange(ChangeEvent event) {
        applyToAll();
      }
    });

    rowBuilder.addWidget(deviceTypeListBox, LIST_BOX_WIDTH_PX, 0, 8);


    fsTypeListBox = new ListBoxExtended();
    fsTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());

    for (MakeDeviceSettings.FsType fsType : MakeDeviceSettings.FsType.values()) {
      fsTypeListBox.addItem(fsType.name().toLowerCase(), fsType.name());
    }

    fsTypeListBox.addChangeHandler(new ChangeHandler() {

      @Override
      public void onChange(ChangeEvent event) {
        if (applyToAllSwitch.getValue()) {
          applyToAll();
        }
      }
    });

    // The footer file-system box starts on the default and stays hidden until the manual checkbox
    // is ticked.
    fsTypeListBox.setSelectedValue(DEFAULT_FS_TYPE.name());
    fsTypeListBox.setVisible(false);

    rowBuilder.addWidget(fsTypeListBox, LIST_BOX_WIDTH_PX, 8, 8);


    applyToAllSwitch = new SwitchEntry(MESSAGES.applyToAll());
    applyToAllSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {

      @Override
      public void update(Boolean value) {
        applyToAll();
      }
    });

    rowBuilder.addWidget(applyToAllSwitch, 180, 8, 8);

    EntryRow row = rowBuilder.build();

    // With zero or one device there is nothing to apply to all rows, so the row is hidden; this
    // relies on unformattedDeviceEntryMap already being filled.
    if (unformattedDeviceEntryMap.size() <= 1) {
      row.setVisible(false);
    }

    return row;
  }

  /**
   * Builds the checkbox that reveals file-system selection for the footer box, the header cell and
   * every row.
   */
  private Widget createManualFsTypeCeckBox() {
    EntryRow.Builder rowBuilder = new EntryRow.Builder();

    FlexTableExtended ft = new FlexTableExtended(0);
    ft.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
    ft.getElement().getStyle().setMarginLeft(-8.0, Unit.PX);

    CheckBox checkBox = new CheckBox();
    checkBox.getElement().getStyle().setMarginRight(APPStyle.getCss().marginItemAndTopLabel(), Unit.PX);
    ft.setWidget(0, 0, checkBox);

    ft.setWidget(0, 1, new Label(MESSAGES.manualFsTypeCheckBox()));
    ft.getCellFormatter().addStyleName(0, 1, APPStyle.getCss().label14_16_R());

    checkBox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {

      @Override
      public void onValueChange(ValueChangeEvent<Boolean> event) {
        fsTypeListBox.setVisible(event.getValue());
        // Unticking resets the footer box and every row to the default, so a hidden box never
        // carries a non-default file system into the request.
        if (!event.getValue()) {
          fsTypeListBox.setSelectedValue(DEFAULT_FS_TYPE.name());
        }

        for (MakeDeviceEntry mde : unformattedDeviceEntryMap.values()) {
          mde.setFsTypeVisible(event.getValue());
          if (!event.getValue()) {
            mde.setFsType(DEFAULT_FS_TYPE.name());
          }
        }

        table.setFsTypeHeaderVisibility(event.getValue());

        // Called after the file-system column is shown or hidden, since that changes the dialog's
        // size.
        showCentered();
      }
    });

    rowBuilder.addWidget(ft, 350, 8, 8);

    return rowBuilder.build();
  }

  /**
   * Reads the footer selections. With the switch on, every row takes those values and its boxes
   * are disabled; with it off, the rows are enabled again and keep the values they already have.
   */
  private void applyToAll() {
    String deviceType = deviceTypeListBox.getValue(deviceTypeListBox.getSelectedIndex());
    String fsType = fsTypeListBox.getValue(fsTypeListBox.getSelectedIndex());

    for (MakeDeviceEntry mde : unformattedDeviceEntryMap.values()) {
      if (applyToAllSwitch.getValue()) {
        mde.setDeviceType(deviceType);
        mde.setFsType(fsType);
      }
      mde.setDeviceTypeEnabled(!applyToAllSwitch.getValue());
      mde.setFsTypeEnabled(!applyToAllSwitch.getValue());
    }
  }

  /**
   * Builds one TAG scope cell plus a clickable label that appends an empty suggestion box to it.
   * Adding or removing an entry calls showCentered because the dialog grows or shrinks.
   */
  private Widget createTagPanel() {
    FlowPanel container = new FlowPanel();

    addTagsContainer = new ScopesContainer<EntryType, RemovableScopeWidget>(false);
    addTagsContainer.addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<EntryType, RemovableScopeWidget>>() {

      @Override
      public void update(EnumKeyAndValue<EntryType, RemovableScopeWidget> enumKeyAndValue) {
        showCentered();
      }
    });
    addTagsContainer.addScopeCell(EntryType.TAG);
    addTagsContainer.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
    container.add(addTagsContainer);

    AddScopeEntryLabel addTagLabel = new AddScopeEntryLabel(MESSAGES.addTag()) {

      @Override
      protected void processClick() {
        SuggestionBoxWidgetRemovable suggestionBoxWidgetRemovable = createTagEntryWidget(
            null, predefinedTagSet, true);
        addTagsContainer.addScopeCellEntry(EntryType.TAG, suggestionBoxWidgetRemovable);
        // The flash style and focus point the user to the box that was just added.
        suggestionBoxWidgetRemovable.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
        suggestionBoxWidgetRemovable.setFocus(true);

        showCentered();
      }
    };
    addTagLabel.getElement().getStyle().setPaddingTop(
        APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
    container.add(addTagLabel);

    return container;
  }

  /**
   * A null text creates an empty box; predefinedTags supply the suggestions.
   */
  private SuggestionBoxWidgetRemovable createTagEntryWidget(String text, Set<String> predefinedTags, boolean enabled) {
    SuggestionBoxWidgetRemovable sbwr = new SuggestionBoxWidgetRemovable();
    sbwr.setBoxEnabled(enabled);
    sbwr.getBoxElement().getStyle().setWidth(WIDGET_WIDTH_PX, Unit.PX);

    sbwr.setData(text, predefinedTags);
    return sbwr;
  }

  /**
   * Collects the non-blank tags, and a HashSet drops repeats. The first invalid tag shows an
   * error, focuses its box and returns without notifying observers or hiding the dialog. Otherwise
   * every entry gets the tags and adds its settings to a MAKE_DEVICE request.
   */
  @Override
  protected void processYesClick() {
    // Clears any earlier validation message before checking again.
    setInfoMessage("", false);

    Set<String> deviceTags = new HashSet<>();

    for (RemovableScopeWidget widget : addTagsContainer.getCellEntries(EntryType.TAG)) {
      SuggestionBoxWidgetRemovable sbwr = (SuggestionBoxWidgetRemovable) widget;
      String tag = sbwr.getText();
      if (Strings.isNullOrEmpty(tag)) {
        continue; // ignore
      }

      if (!XssuiConstants.VALID_DEVICE_TAG_REGEX.test(tag)) {
        // The second argument is the allowed character set shown to the user in the error text.
        setInfoMessage(SharedMessages.MESSAGES.invalidDeviceTag(tag, "[A-Za-z0-9_-]"), true);
        sbwr.setFocus(true);
        return;
      }
      deviceTags.add(tag);
    }

    CreateTaskRequest.Builder builder = new CreateTaskRequest.Builder()
        .taskType(TaskInfo.TaskType.MAKE_DEVICE);

    for (MakeDeviceEntry entry : unformattedDeviceEntryMap.values()) {
      // Each entry gets its own copy of the tags, so no list object is shared between the settings
      // items.
      entry.setInitialDeviceTags(new ArrayList<>(deviceTags));
      builder.addMakeDeviceSettings(entry.getMakeDeviceSettings());
    }

    // Observers get the request before the dialog hides; the request holds one settings item per
    // entry in the map.
    createTaskRequestObservable.notifyObservers(builder.build());
    this.hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    return false;
  }

  /**
   * Hides the dialog without notifying observers, so no task request is sent.
   */
  @Override
  protected void processNoClick() {
    this.hide();
  }
}
