/*
 * Shows a storage device's details as a three-column info panel above which sits a metric area of
 * charts and database statistics, and forwards navigation requests to outside observers. The
 * constructor builds every widget once through createColumn1, createColumn2 and createColumn3,
 * keeping the ones that change in fields. Each setDetails call then rewrites those widgets from a
 * DeviceDescriptorDetails and, through setupDataServiceWidget, adds or removes the four
 * data-service chart tables whose content creation assigns the graph fields. setChartData,
 * setDatabaseMetrics and setLatestLog later push plot series, database metrics and the latest
 * audit event into those widgets, skipping targets that do not exist. Go-to-target requests from
 * the database table and the audit-log cell are relayed through one shared observable.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.devices.DeviceListEntry.PlotSetName;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.CompositeSpan;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.ChartTable;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.ChartTableLegendBar;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.ChartTableLegendBar.ChartLegend;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.LatencyHistogramPlot;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.LinePlotTimeseries;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.Plot;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotData;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotData.PlotType;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotSetup;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotSetup.ValueUnit;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.FailureDomainInfoTable;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.LatestAuditLogCell;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.DeviceUtil;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptorDetails;
import com.peldavik.ui.webconsole.shared.devices.DeviceHealth;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;

import java.util.List;

/**
 * A constant details view, which can be filled with {@link DeviceDescriptorDetails} and {@link PlotDataSet}.
 */
public class DeviceDetails extends Composite {

    /**
     * GWT client bundle holding the stylesheet for this view; its two class names style the SMART
     * and statistics boxes and the chart tables.
     */
    public interface Resources extends ClientBundle {
        @Source("css/DeviceDetails.css")
        Css css();

        public interface Css extends CssResource {
            String smartPanel();

            String chartTable();
        }
    }

    /**
     * Localisable texts for this view, produced by GWT.create; placeholders such as {0} are filled
     * from the method arguments, and several texts contain HTML, so they are shown through HTML
     * widgets rather than plain labels.
     */
    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Block device utilization")
        @Description("Title for the device utilization graph.")
        public String chartSpindleUtil();

        @DefaultMessage("IOPS")
        @Description("Title for the IOPS graph.")
        public String chartIops();

        @DefaultMessage("Throughput")
        @Description("Title for the throughput graph.")
        public String chartThroughput();

        @DefaultMessage("4K I/O latency")
        @Description("Title for the 4K-Latency graph.")
        public String chartLatency4k();

        @DefaultMessage("in last 10 min")
        @Description("Title for the 4K-Latency graph.")
        public String inLast10min();

        @DefaultMessage("Last seen service name")
        @Description("Title for the 'last seen service name' cell")
        public String lastSeenServiceNameTitle();

        @DefaultMessage("Last heartbeat")
        @Description("Title for the 'last heartbeat' cell")
        public String lastHeartbeatCellTitle();

        @DefaultMessage("unknown")
        @Description("message for something unknown.")
        public String unknown();

        @DefaultMessage("Tags")
        @Description("Title label for the tags")
        public String tagsCellTitleLabel();

        @DefaultMessage("Failure domains (by failure domain type)")
        @Description("Title label for the failure domains")
        public String failureDomainsCellTitleLabel();

        @DefaultMessage("Device model")
        @Description("Name for the label showing the device model")
        public String deviceModelLabel();

        @DefaultMessage("Device serial number")
        @Description("Name for the label showing the device serial number")
        public String deviceSerialNumberLabel();

        @DefaultMessage("Local device mount")
        @Description("Name for the label showing the local mount path for the device")
        public String deviceLocalMount();

        /**
         * Takes the count as an already formatted String, so the caller decides grouping
         * separators before the text is built.
         */
        @DefaultMessage("{0} file references")
        @Description("Title Label for number of file references")
        public String fileCountLabel(String fileCount);

        /**
         * Takes a raw long, so formatting of the number is left to the message machinery, unlike
         * the String-based counters above.
         */
        @DefaultMessage("{0} volume database replicas")
        @Description("Title Label for number of volume replicas")
        public String volumeDatabaseCountLabel(long volumeDatabaseCount);

        @DefaultMessage("{0} registry database replicas")
        @Description("Title Label for number of registry replicas")
        public String registryDatabaseCountLabel(long registryDatabaseCount);

        @DefaultMessage("Unknown Content Type: {0}")
        @Description("Error message for unknown content type")
        public String unknownContentType(String contentType);

        @DefaultMessage("Unknown metric: {0}")
        @Description("Error message for unknown metric")
        public String unknownMetric(String metric);

        @DefaultMessage("Latest successful maintenance tasks")
        @Description("Label for a cell showing the last successful cleanup task time")
        public String lastSuccessfulTask();

        @DefaultMessage("Last successful fstrim at")
        @Description("Label for a cell showing the last successful fstrim time")
        public String lastSuccessfulFstrim();

        @DefaultMessage("{0} reallocated sectors (SMART 5)")
        @Description(
        "Label for a cell showing SMART attribute 5 (Reallocated Sector Ct)  (SMART 5)")
        public String reallocatedSectorCt(String count);

        @DefaultMessage("{0} reported uncorrectable errors (SMART 187)")
        @Description(
        "Label for a cell showing SMART attribute 187 (Reported Uncorrect) (SMART 187)")
        public String reportedUncorrect(String count);

        @DefaultMessage("{0} command timeouts (SMART 188)")
        @Description(
        "Label for a cell showing SMART attribute 188 (Command Timeout) (SMART 188)")
        public String commandTimeout(String count);

        @DefaultMessage("{0} current pending sectors (SMART 197)")
        @Description(
        "Label for a cell showing SMART attribute 197 (Current Pending Sector) (SMART 197)")
        public String currentPendingSector(String count);

        @DefaultMessage("{0} offline uncorrectable errors (SMART 198)")
        @Description(
        "Label for a cell showing SMART attribute 198 (Offline Uncorrectable) (SMART 198)")
        public String offlineUncorrectable(String count);

        @DefaultMessage("{0} udma crc error count (SMART 199)")
        @Description(
        "Label for a cell showing SMART attribute 199 (UltraDMA CRC Error Count) (SMART 199)")
        public String smartCrcErrors(String count);

        @DefaultMessage("{0} data integrity error count (NVMe SMART log)")
        @Description(
        "Label for a cell showing number of unrecovered data integrity errors (NVMe SMART log)")
        String mediaErrors(String count);

        @DefaultMessage("{0} unsafe shutdowns (NVMe SMART log)")
        @Description(
        "Label for a cell showing number of unsafe shutdowns (NVMe SMART log)")
        String unsafeShutdowns(String count);

        @DefaultMessage("Critical warnings: {0}")
        @Description(
        "Label for a cell showing critical warnings (NVMe SMART log)")
        String criticalWarnings(String warnings);

        @DefaultMessage("Service errors")
        @Description("Label for hardware errors")
        public String serviceErrors();

        /**
         * The result embeds a line break tag and is passed icon markup by setupSmartStats, so it
         * must be rendered as HTML.
         */
        @DefaultMessage("{0} IO errors<br> {1} CRC errors")
        @Description("Message for hardware errors")
        public String errors(String IOerrors, String CRCerrors);

        @DefaultMessage("Errors")
        @Description("Label for hardware errors")
        public String deviceErrors();

        @DefaultMessage("NVMe SMART errors")
        @Description("Label for NVMe device errors")
        public String nvmeSmartErrors();

        @DefaultMessage("{0} read, {1} written")
        @Description(
            "Label for a cell showing SMART attributes 241 and 242 (total bytes written)")
        public String totalBytesReadAndWritten(String bytesRead, String bytesWritten);

        @DefaultMessage("{0} powered on")
        @Description(
            "Label for a cell showing SMART attribute 9 (power on hour)")
        public String powerOnHours(String hours);

        /**
         * The argument may already start with a warning icon's markup, which setDetails prepends
         * when less than 20 percent of life is left.
         */
        @DefaultMessage("({0} life left)")
        @Description(
            "Label for a cell showing SMART attribute 177, 231, or 233 (wear-out indicators)")
        public String deviceLifeLeft(String value);

        @DefaultMessage("({0} life used)")
        @Description(
            "Label for a cell showing the percentage used (wear-out indicators for NVMe)")
        public String deviceLifeUsed(String value);

        @DefaultMessage("device is up to date")
        @Description("Label for uptodate")
        public String uptodate();

        @DefaultMessage("Device is up to date up to {0}")
        @Description("Label for uptodate")
        public String uptodateUntil(String value);

        @DefaultMessage("unknown bytes")
        @Description("Default message")
        public String unknownBytes();

        @DefaultMessage("unknown time")
        @Description("Default message")
        public String unknownTime();

        @DefaultMessage("SMART stats")
        @Description("Default message")
        public String smartStats();

        @DefaultMessage("Service stats")
        @Description("Default message")
        public String serviceStats();

        @DefaultMessage("Latest audit log message")
        @Description("Default message")
        public String latestLogEvent();

        @DefaultMessage("Device health status")
        @Description("Title")
        public String deviceHealth();

        @DefaultMessage("Firmware version")
        @Description("Title")
        public String deviceFirmwareVersionLabel();

        @DefaultMessage("Location")
        @Description("Title")
        public String serverName();

        @DefaultMessage("{0} DWPD")
        @Description("Label")
        public String driveWritesPerDay(String value);

        @DefaultMessage("Actual Drive Writes Per Day")
        @Description("Title")
        public String driveWritesPerDayTitle();

        @DefaultMessage("Trim device method")
        @Description("Title")
        public String trimMethod();

        @DefaultMessage("File system check before mount")
        @Description("Title")
        public String fileCheck();

        /**
         * The boolean select picks one of the two alternate sentences; for example passing true
         * yields the text saying a fsck runs before mounting.
         */
        @DefaultMessage("Mounted")
        @AlternateMessage({
            "true", "A fsck will be performed before mounting the Peldavik device.",
            "false", "Device will be mounted without a preceding fsck (default)."
        })
        @Description("Title")
        public String mounted(@Select boolean fc);

        /**
         * Same selection as mounted, for devices whose mount state is known and not MOUNTED; the
         * alternates contain a line break tag.
         */
        @DefaultMessage("Currently not mounted")
        @AlternateMessage({
            "true", "Currently unmounted; by the next mount fsck will be<br>performed before mounting the Peldavik device.",
            "false", "Currently unmounted; by the next mount no fsck will be<br>performed before mounting the Peldavik device (default)."
        })
        @Description("Title")
        public String unmounted(@Select boolean fc);

        /**
         * Selects by trim method; a value without an alternate falls back to the empty default, so
         * nothing is appended. The doubled single quotes are MessageFormat escaping and render as
         * one quote each.
         */
        @DefaultMessage("")
        @AlternateMessage({
            "NONE", "<br>Device will not be TRIMed",
            "DISCARD_MOUNT_OPTION", "<br>Device is mounted with the ''discard'' option.",
            "FSTRIM_TASK", "<br>Device TRIM is performed by the Health Manager through Fstrim<br> Maintenance Tasks. Make sure the Fstrim policy is enabled."
        })
        @Description("Title")
        public String trim(@Select DeviceDescriptor.TrimDeviceMethod fc);

        @DefaultMessage("Device mount")
        @Description("Title")
        public String deviceMountOptions();

        @DefaultMessage("{0} files with errors")
        @Description("Title")
        public String fileErrors(String count);

    }

    /**
     * Shared message instance used by both instance and static helpers such as validate and
     * evaluateLastSeenTime.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    /**
     * CSS accessor taken once from the bundle; its class names are used by the column builders and
     * chart tables.
     */
    private static final Resources.Css CSS = RES.css();
    /**
     * Formats with at most one fractional digit and no trailing zero, so 3.0 renders as "3" and
     * 2.47 as "2.5".
     */
    private static final NumberFormat ONE_DIGIT_PRECISION = NumberFormat.getFormat("0.#");

    /**
     * Pixel widths handed to DetailsCell and the failure-domain table so each column keeps a fixed
     * width across updates.
     */
    private static final int FIRST_COLUMN_WIDGET_WIDTH = 420;
    private static final int SECOND_COLUMN_WIDGET_WIDTH = 380;
    private static final int THIRD_COLUMN_WIDGET_WIDTH = 400;

    static {
        // Injects the stylesheet once when the class loads, so the smartPanel and chartTable
        // classes apply before any instance is built.
        CSS.ensureInjected();
    }

    /**
     * Relays go-to-target requests from the database table and the audit-log cell to observers
     * registered through addGoToTargetObserver.
     */
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();

    // Charts
    private LinePlotTimeseries busyTimeGraph;
    /**
     * The graph fields are assigned only inside createContent of the chart tables built in
     * setupDataServiceWidget; until then they stay null and setChartData ignores data for them.
     */
    private LinePlotTimeseries iopsGraph;
    private LinePlotTimeseries throughputGraph;
    private LatencyHistogramPlot latency4kGraph;

    // Details:
    private Label deviceModelLabel;
    private Label deviceSerialNumberLabel;
    /**
     * HTML widget filled either with the current mount path for registered devices or with the
     * last seen mount path for unregistered ones.
     */
    private HTML deviceLocalMount;

    private Label tags;
    private Label volumeDatabaseCountLabel;
    private Label registryDatabaseCountLabel;
    private HTML detectedHardwareTypeLabel;
    private FailureDomainInfoTable failureDomainInfoTable;
    /**
     * Receives the error summary lines rebuilt by setupSmartStats on each setDetails call.
     */
    private FlowPanel smartPanel;
    /**
     * Holds the last-seen service name and heartbeat cells, filled only for devices that are not
     * registered.
     */
    private FlowPanel lastSeenAttributesPanel;
    private HTML totalBytesReadAndWritten;
    private Label powerOnHoursAndDriveWritesPerDay;
    private Label upToDateUntilMsLabel;
    /**
     * Stays null when the user lacks the latest-audit-log feature, which is why setDetails and
     * setLatestLog check it before use.
     */
    private LatestAuditLogCell latestLogEvent;
    private HTML deviceHealth;
    private Label deviceFirmwareVersionLabel;
    /**
     * Read by createColumn2 during construction, so it must be assigned before the columns are
     * built.
     */
    private UserPrivileges userPrivileges;
    /**
     * Cleared and refilled on each setDetails; it gets a location cell only when the grouping is
     * not by server.
     */
    private FlowPanel groupingSpecificPanel;
    private HTML deviceMountOptions;
    /**
     * Lists the last cleanup and fstrim times, or a "No tasks yet" line when neither applies.
     */
    private FlowPanel lastTaskPanel;

    // service containers/data service stats container
    private DeviceDetailsDataService dataServiceDetails;
    // database stats container
    private DeviceDetailsDatabaseTable deviceDatabaseDetails;

    /**
     * Container for the data-service charts and the database table; hidden by setDetails when both
     * of them are hidden.
     */
    private VerticalPanel metricPanel;
    /**
     * Holds one CompositeSpan with file counts and, when files have errors, a download link;
     * replaced on each setDetails.
     */
    private SimplePanel fileCountsPanel;

    /**
     * Builds the whole widget tree once; setDetails and the other setters only change contents and
     * visibility afterwards.
     */
    public DeviceDetails(UserPrivileges userPrivileges, VolumeResolver volumeResolver, String deviceId) {
        this.userPrivileges = userPrivileges;

        // creating widgets
        VerticalPanel contentPanel = new VerticalPanel();
        contentPanel.setWidth("100%");

        // The metric area sits above the info table inside contentPanel.
        metricPanel = new VerticalPanel();
        metricPanel.addStyleName(APPStyle.getCss().detailsChartContainer());

        contentPanel.add(metricPanel);

        // Both metric sections start hidden and are shown by setDetails only when the device has
        // matching content.
        dataServiceDetails = new DeviceDetailsDataService();
        dataServiceDetails.setVisible(false);
        metricPanel.add(dataServiceDetails);

        deviceDatabaseDetails = new DeviceDetailsDatabaseTable(volumeResolver, deviceId);
        deviceDatabaseDetails.setVisible(false);
        // Forwards the database table's navigation targets unchanged to this view's own observers.
        deviceDatabaseDetails.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
            @Override
            public void update(GoToTargetObserver.Target t) {
                goToTargetObservable.notifyObservers(t);
            }
        });
        metricPanel.add(deviceDatabaseDetails);

        FlexTableExtended contentTable = new FlexTableExtended(0);
        contentPanel.add(contentTable);

        FlexTableExtended infoPanel = new FlexTableExtended(0);
        // The three columns live in one row of infoPanel, each aligned to the top so differing
        // heights do not center shorter columns.
        contentTable.setWidget(1, 0, infoPanel);

        // Column 1
        infoPanel.setWidget(0, 0, createColumn1());
        infoPanel.getCellFormatter().setVerticalAlignment(0, 0, HasAlignment.ALIGN_TOP);

        // Column 2
        infoPanel.setWidget(0, 1, createColumn2());
        infoPanel.getCellFormatter().setVerticalAlignment(0, 1, HasAlignment.ALIGN_TOP);

        // Column 3
        infoPanel.setWidget(0, 2, createColumn3());
        infoPanel.getCellFormatter().setVerticalAlignment(0, 2, HasAlignment.ALIGN_TOP);

        // Makes contentPanel the root of this composite; the column fields are already assigned at
        // this point.
        initWidget(contentPanel);
    }

    /**
     * Registers an observer for navigation targets coming from child widgets; the returned
     * registration removes it.
     */
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    /**
     * Refreshes every detail widget from one device record; groupType decides whether a location
     * cell is shown. Must run after construction, since it writes into the fields created by the
     * column builders.
     */
    public void setDetails(final DeviceDescriptorDetails details, DeviceDescriptor.DeviceGroupType groupType) {
        // A null record leaves all widgets showing their previous contents.
        if (details == null) {
            return;
        }

        boolean hasData = false;
        boolean hasMetadata = false;
        boolean hasDir = false;

        // A device counts as registered unless its hostname equals the "not registered" marker;
        // the content flags stay false otherwise, which hides the database table below.
        if (deviceIsRegistered(details)) {
            for (final DeviceContent content : details.getDeviceContentList()) {
                switch (content.getContentType()) {
                case DATA_DEVICE:
                    hasData = true;
                    break;
                case METADATA_DEVICE:
                    hasMetadata = true;
                    break;
                case DIR_DEVICE:
                    hasDir = true;
                    break;
                default:
                    // Any content type other than data, metadata or directory stops the update
                    // with an IllegalStateException carrying the type name.
                    throw new IllegalStateException(
                            MESSAGES.unknownContentType(content.getContentType().name()));
                }
            }
            // Adds the four chart tables when data content exists, or removes them when it does
            // not.
            setupDataServiceWidget(hasData);
            deviceLocalMount.setText(details.getCurrentMountPath());
            // Builds the mount-options HTML: the mounted or unmounted sentence chosen by the fsck
            // setting, followed for mounted devices by the trim sentence when one applies.
            String v = "";
            // A null mount state is treated like MOUNTED, so it takes the else branch and may show
            // trim information.
            if (details.getMountState() != null &&
                details.getMountState() != DeviceDescriptor.MountState.MOUNTED) {
                v += MESSAGES.unmounted(details.getFileSystemCheckBeforeMount() ==
                                        DeviceDescriptor.FileSystemCheckBeforeMount.ENABLED);
            } else {
                v += MESSAGES.mounted(details.getFileSystemCheckBeforeMount() ==
                                      DeviceDescriptor.FileSystemCheckBeforeMount.ENABLED);
                // The trim sentence is added only when a trim method is set and the detected type
                // is none of rotating disk, shingled disk or unknown.
                if (details.getTrimDeviceMethod() != null &&
                        details.getDetectedDeviceType() != DeviceDescriptor.DeviceHardwareType.ROTATING_DISK &&
                        details.getDetectedDeviceType() != DeviceDescriptor.DeviceHardwareType.SHINGLED_DISK &&
                        details.getDetectedDeviceType() != DeviceDescriptor.DeviceHardwareType.UNKNOWN) {
                    v += MESSAGES.trim(details.getTrimDeviceMethod());
                }
            }
            deviceMountOptions.setHTML(v);
        } else {
            // Unregistered devices get no chart tables; the last-seen cells take the place of live
            // mount information.
            dataServiceDetails.getChartsContainer().clear();
            // show last heartbeat time and last seen service name
            setupLastSeenAttributesContainer(details);
        }

        // The data-service section is shown only when its chart container holds entries, which
        // after setupDataServiceWidget means data content was found.
        dataServiceDetails.setVisible(dataServiceDetails.hasEntries());
        // The database table is shown for metadata or directory content, and told which of the two
        // kinds are present.
        deviceDatabaseDetails.setVisible(hasMetadata || hasDir);
        deviceDatabaseDetails.setDeviceTypes(hasMetadata, hasDir);
        // The top margin separates the database table from the data-service section only when that
        // section is visible above it.
        if(dataServiceDetails.isVisible()) {
            // add spacing to the previous data service panel.
            deviceDatabaseDetails.getElement().getStyle().setMarginTop(APPStyle.getCss()
                    .marginBetweenConfigEntryColumns(), Unit.PX);
        } else {
            // if no previous panel do not add padding on top.
            deviceDatabaseDetails.getElement().getStyle().setMarginTop(0, Unit.PX);
        }
        // Hides the whole metric area when neither section has anything to show.
        metricPanel.setVisible(dataServiceDetails.isVisible() || deviceDatabaseDetails.isVisible());

        // Cleared first so repeated calls do not stack location cells.
        groupingSpecificPanel.clear();
        // The location cell is omitted when devices are grouped by server, since the server is
        // then already the grouping; an empty hostname shows the unknown text via validate.
        if(groupType != DeviceDescriptor.DeviceGroupType.SERVER) {
            groupingSpecificPanel.add(new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.serverName(),
                    new Label(validate(details.getHostname())), SECOND_COLUMN_WIDGET_WIDTH));
        }

        // Tags are updated for every device; a missing tag list clears the text.
        if (details.getDeviceTagList() != null) {
            tags.setText(Joiner.on(", ").join(details.getDeviceTagList()));
        } else {
            tags.setText("");
        }

        // Failure-domain rows are replaced on every update from the record's list.
        failureDomainInfoTable.setTable(details.getFailureDomainInfoList());

        // Shows read and written bytes only when at least one of them is positive; both use a
        // decimal byte format with pattern "#".
        if (details.getTotalBytesWritten() > 0 || details.getTotalBytesRead() > 0) {
            SafeHtmlBuilder totalBytesReadAndWrittenBuilder = new SafeHtmlBuilder();
            totalBytesReadAndWrittenBuilder.appendHtmlConstant(
                        MESSAGES.totalBytesReadAndWritten(
                              NumberUnitFormatter.getDecimalBytesFormat("#")
                                      .format(details.getTotalBytesRead()),
                              NumberUnitFormatter.getDecimalBytesFormat("#")
                                      .format(details.getTotalBytesWritten())));
            // Life left takes precedence over percentage used; for example a value of 15 is below
            // 20, so the text becomes the icon, a space and "15%" inside "(... life left)".
            if (details.hasDeviceLifeLeft()) {
              totalBytesReadAndWrittenBuilder.appendHtmlConstant("&nbsp");
              totalBytesReadAndWrittenBuilder.appendHtmlConstant(
                           MESSAGES.deviceLifeLeft((details.getDeviceLifeLeft() < 20 ?
                                                    SharedIcons.WARNING_SQUARE_ICON.asString() + " " : "" ) +
                                                   String.valueOf(details.getDeviceLifeLeft()) + "%"));
            } else if (details.hasPercentageUsed()) {
              totalBytesReadAndWrittenBuilder.appendHtmlConstant(
                           MESSAGES.deviceLifeUsed(String.valueOf(details.getPercentageUsed()) + "%"));
            }
            totalBytesReadAndWritten.setHTML(totalBytesReadAndWrittenBuilder.toSafeHtml());
        } else {
            // Shown when both byte totals are zero or negative.
            totalBytesReadAndWritten.setHTML("No usage data available from SMART");
        }

        // Collects up to three parts, power-on time, drive writes per day and temperature, joined
        // by ", "; absent parts are skipped, so the label can end up empty.
        List<String> powerOnHoursAndDriveWritesPerDayComponents = Lists.newArrayList();
        if(details.getPowerOnHours() > 0) {
            powerOnHoursAndDriveWritesPerDayComponents.add(MESSAGES.powerOnHours(
                    Tools.formatHours(details.getPowerOnHours())));
        }
        // Values below 0.1 show as "< 0.1 DWPD"; otherwise the one-digit format applies, so 2.47
        // shows as "2.5 DWPD".
        if(details.getDriveWritesPerDay() != null) {
            powerOnHoursAndDriveWritesPerDayComponents.add(details.getDriveWritesPerDay() < 0.1 ?
                    MESSAGES.driveWritesPerDay("< 0.1") :
                    MESSAGES.driveWritesPerDay(ONE_DIGIT_PRECISION.format(details.getDriveWritesPerDay())));
        }
        // Temperature appears only within 10 to 90 degrees Celsius inclusive; for example 45 adds
        // "45°C", while 0 or 120 adds nothing.
        if (details.getDeviceTemperatureInC() >= 10L &&
                details.getDeviceTemperatureInC() <= 90L) {
            powerOnHoursAndDriveWritesPerDayComponents.add(details.getDeviceTemperatureInC()
                    + "\u00B0C");
        }
        powerOnHoursAndDriveWritesPerDay.setText(Joiner.on(", ")
                .join(powerOnHoursAndDriveWritesPerDayComponents));
        // The tooltip explains DWPD only when a DWPD value is present, and is cleared otherwise.
        powerOnHoursAndDriveWritesPerDay.setTitle(details.getDriveWritesPerDay() != null ?
                MESSAGES.driveWritesPerDayTitle() : "");

        // The panel is emptied before the new span is added so counts from a previous device do
        // not remain.
        fileCountsPanel.clear();
        CompositeSpan.Builder builder = new CompositeSpan.Builder();
        builder.appendTextEntryAsSpan(MESSAGES
                .fileCountLabel(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                        .format(details.getFileCount())) + ", &nbsp");
        // With error files, the line shows the formatted count, a warning icon and a clickable
        // "download" in parentheses; otherwise it says there are no files with errors.
        if(details.getFileWithErrorCount() > 0) {
            builder.appendTextEntryAsSpan(MESSAGES
                    .fileErrors(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                    .format(details.getFileWithErrorCount())) + "&nbsp"
                 + SharedIcons.WARNING_SQUARE_ICON.asString() + "&nbsp (");
            // The click handler captures details, so the download always targets the device shown
            // when this span was built.
            builder.appendClickableTextEntry(Tools.decorateAsClickableHtml("download"),
                     new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    // Suppresses the default action of the clicked element before the page
                    // navigates to the error-list download URL.
                    event.preventDefault();
                    Window.Location.replace(
                            DeviceUtil.generateDeviceFilesErrorListDownloadUrl(
                                    details.getDeviceId()));
                }
            });
            builder.appendTextEntryAsSpan(")");
        } else {
            builder.appendTextEntryAsSpan("no files with errors");
        }
        fileCountsPanel.add(builder.build());

        // Database replica counts are rewritten on each update, including zero values.
        volumeDatabaseCountLabel.setText(MESSAGES.volumeDatabaseCountLabel(details.getVolumeDatabaseCount()));
        registryDatabaseCountLabel.setText(MESSAGES.registryDatabaseCountLabel(details.getRegistryDatabaseCount()));
        deviceModelLabel.setText(details.getDeviceModel());
        deviceSerialNumberLabel.setText(details.getDeviceSerialNumber());
        // A null or empty firmware version displays the localised unknown text.
        deviceFirmwareVersionLabel.setText(Strings.isNullOrEmpty(details.getFirmwareVersion()) ?
                MESSAGES.unknown() : details.getFirmwareVersion());
        // Rebuilds the error box; this reads the detected device type to choose between NVMe and
        // classic SMART counters.
        setupSmartStats(details);

        // Requires both audit-log access and an existing audit cell, which exists only with
        // latest-audit-log access granted at construction.
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.AUDIT_LOG, UserPrivileges.AccessType.FULL,
                UserPrivileges.AccessType.READONLY) &&
                latestLogEvent != null) {
            latestLogEvent.setLatestLogEventTitleHtml(AuditEvent.SubjectType.DEVICE,
                    details.getDeviceId());
        }
        // A defective device shows a damage icon followed by its error report passed through
        // SimpleHtmlSanitizer; otherwise the HEALTHY constant name is shown.
        deviceHealth.setHTML(details.isDefective() ?
                new SafeHtmlBuilder().append(SharedIcons.DAMAGE_SQUARE_ICON)
                    .appendHtmlConstant("&nbsp").append(SimpleHtmlSanitizer.sanitizeHtml(
                            details.getDeviceHealth().getErrorReport()))
                    .toSafeHtml().asString() : DeviceHealth.DeviceHealthStatus.HEALTHY.name());

        // Cleared and refilled each time; a cleanup time of zero or less means no cleanup is
        // listed.
        lastTaskPanel.clear();
        if (details.getLastCleanupMs() > 0L) {
          lastTaskPanel.add(new HTML("CLEANUP at " + Tools.formatToDateMedium(
              details.getLastCleanupMs())));
        }
        // Fstrim times are listed only for SATA or NVMe solid-state disks with a positive last
        // fstrim time.
        if (details.getDetectedDeviceType() != null &&
            (details.getDetectedDeviceType() == DeviceDescriptor.DeviceHardwareType.SOLID_STATE_DISK ||
            details.getDetectedDeviceType() == DeviceDescriptor.DeviceHardwareType.SOLID_STATE_DISK_NVME) &&
            details.getLastFstrimMs() > 0L) {
          lastTaskPanel.add(new HTML("FSTRIM at " + Tools.formatToDateMedium(
              details.getLastFstrimMs())));
        }
        // Ensures the task box never renders empty.
        if(lastTaskPanel.getWidgetCount() == 0) {
          lastTaskPanel.add(new HTML("No tasks yet"));
        }

        // Puts the icon for the detected hardware type next to the device model.
        DeviceUtil.setupDeviceHardwareTypeIcon(detectedHardwareTypeLabel, details.getDetectedDeviceType());

        // Starts from the plain up-to-date text and replaces it only when the first content entry
        // carries a non-zero timestamp.
        upToDateUntilMsLabel.setText(MESSAGES.uptodate());
        if (details.getDeviceContentList() != null && !details.getDeviceContentList().isEmpty()) {
            // Only the first content entry is consulted, even when the device holds several
            // content types.
            long upToDateUntilMs = details.getDeviceContentList().get(0).getUpToDateUntilMs();
            if(upToDateUntilMs != 0) {
                upToDateUntilMsLabel.setText(MESSAGES.uptodateUntil(Tools.formatToDateMedium(upToDateUntilMs)));
            }
        }
    }

    /**
     * Routes one plot set to its graph, reshaping series where needed; data for a graph whose
     * chart table has not created it yet is dropped.
     */
    public void setChartData(final PlotDataSet plotDataSet, PlotSetName plotSetName) {
        switch (plotSetName) {
        case BUSY_TIME:
            if (busyTimeGraph != null) {
                // A null input stays null when handed to the graph; otherwise a fresh set is
                // filled with the reshaped series.
                final PlotDataSet displayedDataSet = plotDataSet == null ? null : new PlotDataSet();
                if (plotDataSet != null) {
                    // Works on the result of copy() rather than the series returned by
                    // getPlotData.
                    PlotData plotData = plotDataSet.getPlotData(SharedMessages.MESSAGES.busyTime()).copy();
                    if (plotData != null) {
                        plotData.setBottomCapY(0.0);
                        plotData.setTopCapY(100.0);
                        // Caps the y range to 0..100 and scales values by one tenth, so a raw
                        // value of 650 is displayed as 65 on the percent axis.
                        plotData.multiplyByFactor(0.1);
                        displayedDataSet.addPlotData(SharedMessages.MESSAGES.busyTime(), plotData);
                    }
                }
                busyTimeGraph.setPlotData(displayedDataSet);
            }
            break;
        case IOPS:
            if (iopsGraph != null) {
                // Unlike the busy-time and throughput cases, these series are used as returned by
                // getPlotData, without copy().
                final PlotDataSet displayedDataSet = plotDataSet == null ? null : new PlotDataSet();
                if (plotDataSet != null) {
                    PlotData readPlotData = plotDataSet.getPlotData(SharedMessages.MESSAGES.read());
                    readPlotData.setPlotType(PlotType.AREA);
                    PlotData writePlotData = plotDataSet.getPlotData(SharedMessages.MESSAGES.write());
                    writePlotData.setPlotType(PlotType.AREA);
                    PlotData deletePlotData = plotDataSet.getPlotData(SharedMessages.MESSAGES.delete());
                    deletePlotData.setPlotType(PlotType.AREA);
                    // Stacking runs bottom-up: delete is the base, write stacks on delete, then
                    // read on write, which puts read at the top.
                    writePlotData.stackOn(deletePlotData);
                    readPlotData.stackOn(writePlotData);
                    displayedDataSet.addPlotData(SharedMessages.MESSAGES.read(), readPlotData);
                    displayedDataSet.addPlotData(SharedMessages.MESSAGES.write(), writePlotData);
                    displayedDataSet.addPlotData(SharedMessages.MESSAGES.delete(), deletePlotData);
                }
                iopsGraph.setPlotData(displayedDataSet);
            }
            break;
        case THROUGHPUT:
            if (throughputGraph != null) {
                final PlotDataSet displayedDataSet = plotDataSet == null ? null : new PlotDataSet();
                if (plotDataSet != null) {
                    // Splits throughput into four areas: scrub reads are taken out of total reads
                    // and object-loader writes out of total writes, so each portion is drawn once.
                    PlotData dataReadScrub = plotDataSet
                          .getPlotData(SharedMessages.MESSAGES.dataReadScrub()).copy();
                    dataReadScrub.setPlotType(PlotType.AREA);
                    PlotData readThroughput = plotDataSet
                          .getPlotData(SharedMessages.MESSAGES.readThroughput()).copy();
                    readThroughput.setPlotType(PlotType.AREA);
                    // For example a read throughput of 100 with scrub reads of 30 leaves 70; with
                    // reads 20 and scrub 25 the result of -5 is clamped to 0.
                    readThroughput.subtract(dataReadScrub);
                    readThroughput.convertNegativeYsToZero();
                    PlotData writeObjectLoader = plotDataSet
                          .getPlotData(SharedMessages.MESSAGES.writeObjectLoader()).copy();
                    writeObjectLoader.setPlotType(PlotType.AREA);
                    PlotData writeThroughput = plotDataSet
                          .getPlotData(SharedMessages.MESSAGES.writeThroughput()).copy();
                    writeThroughput.setPlotType(PlotType.AREA);
                    writeThroughput.subtract(writeObjectLoader);
                    writeThroughput.convertNegativeYsToZero();
                    // Bottom-up stacking order is object loader, write, scrub, then read; each
                    // series is stacked after the one beneath it is already stacked.
                    writeThroughput.stackOn(writeObjectLoader);
                    dataReadScrub.stackOn(writeThroughput);
                    readThroughput.stackOn(dataReadScrub);
                    // The read and write series are stored under the generic read and write names,
                    // the other two under their own names.
                    displayedDataSet.addPlotData(SharedMessages.MESSAGES.read(), readThroughput);
                    displayedDataSet.addPlotData(SharedMessages.MESSAGES.dataReadScrub(), dataReadScrub);
                    displayedDataSet.addPlotData(SharedMessages.MESSAGES.write(), writeThroughput);
                    displayedDataSet.addPlotData(SharedMessages.MESSAGES.writeObjectLoader(), writeObjectLoader);
                }
                throughputGraph.setPlotData(displayedDataSet);
                // The unit header is read from the graph after its data is set; a null or empty
                // unit gives an empty header, otherwise a unit u appears as "(u)".
                ChartTable chartTable = dataServiceDetails.getChartsContainer().
                        getChartTable(PlotSetName.THROUGHPUT);
                if(chartTable != null) {
                    chartTable.setUnitHeader(Strings.isNullOrEmpty(throughputGraph.getYaxisUnit()) ? "" : "(" +
                            throughputGraph.getYaxisUnit() + ")");
                }
            }
            break;
        case LATENCY_4K:
            if (latency4kGraph != null) {
                // Latency data is passed through without reshaping.
                latency4kGraph.setPlotData(plotDataSet);
            }
            break;
        // These plot sets are not shown in this view and are ignored on purpose.
        case FILE_COUNT: //fall-through
        case VOLUME_USAGE:
            //no handling required
            break;
        default:
            // Any other plot set name stops with an IllegalStateException naming the metric.
            throw new IllegalStateException(MESSAGES.unknownMetric(plotSetName.name()));
        }
    }

    /**
     * Hands both metric sets to the database table, which shows them when setDetails has made it
     * visible.
     */
    public void setDatabaseMetrics(DeviceServiceMetrics volumeDatabaseMetrics,
            DeviceServiceMetrics registryDatabaseMetrics) {
        deviceDatabaseDetails.setData(volumeDatabaseMetrics, registryDatabaseMetrics);
    }

    /**
     * Does nothing when no event is given or the audit cell was not created for lack of
     * privileges.
     */
    public void setLatestLog(AuditEvent auditLog) {
        if (auditLog == null || latestLogEvent == null) {
            return;
        }
        // Prefixes the comment with the action and a period when an action exists, so action
        // "Restart" and comment "done" become "Restart. done".
        String event = (Strings.isNullOrEmpty(auditLog.getAction()) ?
                "" : auditLog.getAction() + ". ").concat(auditLog.getComment());
        latestLogEvent.setLatestLogEvent(event);
    }

    /**
     * Builds the left column top to bottom: grouping-specific location, mount path, service
     * statistics, model with hardware icon, serial number and firmware version.
     */
    private Widget createColumn1() {
        FlexTableExtended columnPanel = new FlexTableExtended(0);
        // Each block is placed at the current row count, so it always lands on the next free row.
        int row = columnPanel.getRowCount();

        // Left empty here and filled by setDetails depending on the grouping type.
        groupingSpecificPanel = new FlowPanel();
        columnPanel.setWidget(row, 0, groupingSpecificPanel);

        row = columnPanel.getRowCount();
        deviceLocalMount = new HTML();
        columnPanel.setWidget(row, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN,
                MESSAGES.deviceLocalMount(),
                deviceLocalMount, FIRST_COLUMN_WIDGET_WIDTH));

        row = columnPanel.getRowCount();
        // The service statistics box stacks the file counts, volume database count and registry
        // database count inside one flow panel.
        FlexTableExtended serviceStatsPanel = new FlexTableExtended(0);
        serviceStatsPanel.addStyleName(CSS.smartPanel());
        Label label = new Label(MESSAGES.serviceStats());
        label.addStyleName(APPStyle.getCss().label12_16_R_g());
        label.getElement().getStyle().setPaddingBottom(3, Unit.PX);
        serviceStatsPanel.setWidget(0, 0, label);
        FlowPanel statLinePanel = new FlowPanel();
        statLinePanel.addStyleName(APPStyle.getCss().label12_16_M());
        serviceStatsPanel.setWidget(1, 0, statLinePanel);
        fileCountsPanel = new SimplePanel();
        fileCountsPanel.addStyleName(APPStyle.getCss().label12_16_M());
        statLinePanel.add(fileCountsPanel);
        volumeDatabaseCountLabel = new Label();
        volumeDatabaseCountLabel.addStyleName(APPStyle.getCss().label12_16_M());
        statLinePanel.add(volumeDatabaseCountLabel);
        registryDatabaseCountLabel = new Label();
        registryDatabaseCountLabel.addStyleName(APPStyle.getCss().label12_16_M());
        statLinePanel.add(registryDatabaseCountLabel);
        // The statistics panel is wrapped in a titled cell using the third-column width.
        columnPanel.setWidget(row, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN,
                MESSAGES.serviceStats(),
                statLinePanel, THIRD_COLUMN_WIDGET_WIDTH, 90, 0));

        row = columnPanel.getRowCount();
        // Model text and hardware-type icon share a horizontal row, with a left margin separating
        // the icon.
        HorizontalPanel deviceModel = new HorizontalPanel();
        detectedHardwareTypeLabel = new HTML();
        detectedHardwareTypeLabel.addStyleName(APPStyle.getCss().label12_16_M());
        detectedHardwareTypeLabel.getElement().getStyle().setMarginLeft(
                APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
        deviceModelLabel = new Label();
        deviceModelLabel.addStyleName(APPStyle.getCss().label12_16_M());
        deviceModel.add(deviceModelLabel);
        deviceModel.add(detectedHardwareTypeLabel);
        columnPanel.setWidget(row, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN,
                MESSAGES.deviceModelLabel(),
                deviceModel, FIRST_COLUMN_WIDGET_WIDTH));

        row = columnPanel.getRowCount();
        deviceSerialNumberLabel = new Label();
        columnPanel.setWidget(row, 0,
                              new DetailsCell(DetailsCell.CellStyle.PLAIN,
                                              MESSAGES.deviceSerialNumberLabel(),
                                              deviceSerialNumberLabel,
                                              FIRST_COLUMN_WIDGET_WIDTH));

        row = columnPanel.getRowCount();

        deviceFirmwareVersionLabel = new Label();
        columnPanel.setWidget(row, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN,
                MESSAGES.deviceFirmwareVersionLabel(), deviceFirmwareVersionLabel,
                FIRST_COLUMN_WIDGET_WIDTH));

        return columnPanel;
    }

    /**
     * Builds the middle column: health, usage totals, SMART errors, last-seen cells, maintenance
     * tasks, the up-to-date line and, with the right privilege, the latest audit event.
     */
    private Widget createColumn2() {
        FlexTableExtended columnPanel = new FlexTableExtended(0);
        int row = columnPanel.getRowCount();
        deviceHealth = new HTML();
        columnPanel.setWidget(row, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN,
                MESSAGES.deviceHealth(),
                deviceHealth, SECOND_COLUMN_WIDGET_WIDTH));

        // The usage table holds byte totals in its first row and power-on time, DWPD and
        // temperature in its second.
        row = columnPanel.getRowCount();
        FlexTableExtended usageStatsTable = new FlexTableExtended(0);
        usageStatsTable.addStyleName(CSS.smartPanel());
        totalBytesReadAndWritten = new HTML();
        totalBytesReadAndWritten.addStyleName(APPStyle.getCss().label12_16_M());
        usageStatsTable.setWidget(0, 0, totalBytesReadAndWritten);
        powerOnHoursAndDriveWritesPerDay = new Label();
        powerOnHoursAndDriveWritesPerDay.addStyleName(APPStyle.getCss().label12_16_M());
        usageStatsTable.setWidget(1, 0, powerOnHoursAndDriveWritesPerDay);

        columnPanel.setWidget(row, 0, usageStatsTable);

        row = columnPanel.getRowCount();
        FlexTableExtended smartStatsPanel = new FlexTableExtended(0);
        smartStatsPanel.addStyleName(CSS.smartPanel());
        Label lb = new Label(MESSAGES.deviceErrors());
        lb.addStyleName(APPStyle.getCss().label12_16_R_g());
        lb.getElement().getStyle().setPaddingBottom(3, Unit.PX);
        smartStatsPanel.setWidget(0, 0, lb);
        smartPanel = new FlowPanel();
        smartPanel.addStyleName(APPStyle.getCss().label12_16_M());
        smartStatsPanel.setWidget(1, 0, smartPanel);
        columnPanel.setWidget(row, 0, smartStatsPanel);

        row = columnPanel.getRowCount();
        // Stays empty for registered devices; setupLastSeenAttributesContainer fills it otherwise.
        lastSeenAttributesPanel = new FlowPanel();
        columnPanel.setWidget(row, 0, lastSeenAttributesPanel);

        row = columnPanel.getRowCount();
        FlexTableExtended cleanupAndTrimStatsPanel = new FlexTableExtended(0);
        cleanupAndTrimStatsPanel.addStyleName(CSS.smartPanel());
        Label label = new Label(MESSAGES.lastSuccessfulTask());
        label.addStyleName(APPStyle.getCss().label12_16_R_g());
        label.getElement().getStyle().setPaddingBottom(3, Unit.PX);
        cleanupAndTrimStatsPanel.setWidget(0, 0, label);
        lastTaskPanel = new FlowPanel();
        lastTaskPanel.addStyleName(APPStyle.getCss().label12_16_M());
        cleanupAndTrimStatsPanel.setWidget(1, 0, lastTaskPanel);
        columnPanel.setWidget(row, 0, cleanupAndTrimStatsPanel);

        row = columnPanel.getRowCount();
        upToDateUntilMsLabel = new Label();
        // A blank title keeps the cell layout while the label itself carries the up-to-date text.
        DetailsCell upToDateCell = new DetailsCell(DetailsCell.CellStyle.PLAIN, "  ",
                upToDateUntilMsLabel, SECOND_COLUMN_WIDGET_WIDTH, 40, 0);
        columnPanel.setWidget(row, 0, upToDateCell);

        // The audit cell is created only for users with latest-audit-log access, leaving
        // latestLogEvent null otherwise.
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.LATEST_AUDIT_LOG,
                UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
            row = columnPanel.getRowCount();
            latestLogEvent = new LatestAuditLogCell(userPrivileges, 400);
            latestLogEvent.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
                @Override
                public void update(GoToTargetObserver.Target t) {
                    goToTargetObservable.notifyObservers(t);
                }
            });
            columnPanel.setWidget(row, 0, latestLogEvent);
        }
        return columnPanel;
    }

    /**
     * Builds the right column: tags, the vertical failure-domain table and the mount options text.
     */
    private Widget createColumn3() {
        FlexTableExtended columnPanel = new FlexTableExtended(0);

        tags = new Label();
        // Row zero is set directly because the table is still empty; later rows use the current
        // row count.
        int row = 0;
        columnPanel.setWidget(row, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN,
                MESSAGES.tagsCellTitleLabel(),
                tags, THIRD_COLUMN_WIDGET_WIDTH));

        row = columnPanel.getRowCount();
        failureDomainInfoTable = new FailureDomainInfoTable(FailureDomainInfoTable.Alignment.VERTICAL,
                THIRD_COLUMN_WIDGET_WIDTH);
        columnPanel.setWidget(row, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN,
                MESSAGES.failureDomainsCellTitleLabel(),
                failureDomainInfoTable, THIRD_COLUMN_WIDGET_WIDTH, 140, 0));

        row = columnPanel.getRowCount();
        deviceMountOptions = new HTML();
        columnPanel.setWidget(row, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN,
                MESSAGES.deviceMountOptions(),
                deviceMountOptions, THIRD_COLUMN_WIDGET_WIDTH, 60, 0));

        return columnPanel;
    }

    /**
     * Keeps the chart container in step with whether the device holds data content; tables are
     * created only when missing, so repeated calls do not duplicate them.
     */
    private void setupDataServiceWidget(final boolean hasData) {
        // Without data content the four chart tables are removed and no new ones are built.
        if (!hasData) {
            // clean up.
            dataServiceDetails.getChartsContainer().removeChartTable(PlotSetName.BUSY_TIME);
            dataServiceDetails.getChartsContainer().removeChartTable(PlotSetName.IOPS);
            dataServiceDetails.getChartsContainer().removeChartTable(PlotSetName.THROUGHPUT);
            dataServiceDetails.getChartsContainer().removeChartTable(PlotSetName.LATENCY_4K);

            return;
        }
        // The anonymous table supplies its own legend and graph; the graph field is assigned when
        // the table creates its content.
        if (dataServiceDetails.getChartsContainer().getChartTable(PlotSetName.BUSY_TIME) == null) {
            ChartTable chartTable = new ChartTable(DeviceDetails.MESSAGES.chartSpindleUtil(),
                                                   CSS.chartTable()) {
                @Override
                protected Widget createFooter() {
                    ChartLegend spindle = new ChartLegend(MESSAGES.chartSpindleUtil().toLowerCase(),
                            APPStyle.getCss().graphBlue1());
                    return new ChartTableLegendBar.Builder().addLegend(spindle).build();
                }

                @Override
                protected Widget createContent() {
                    // Percent graph with one line, zoom enabled and axis units hidden, because the
                    // table header shows the unit instead.
                    busyTimeGraph = new LinePlotTimeseries(
                            new PlotSetup.Builder(ValueUnit.PERCENT, 1)
                                    .title(MESSAGES.chartSpindleUtil())
                                    .zoomEnabled(true)
                                    .legendsEnabled(false)
                                    .hideUnitOfY(true)
                                    .hideUnitOfX(true)
                                    .build());
                    return busyTimeGraph;
                }
            };
            // The busy-time header is fixed to percent, unlike throughput whose header depends on
            // the graph's unit.
            chartTable.setUnitHeader("(%)");
            dataServiceDetails.getChartsContainer().putChartTable(PlotSetName.BUSY_TIME, chartTable);
        }

        if (dataServiceDetails.getChartsContainer().getChartTable(PlotSetName.IOPS) == null) {
            ChartTable chartTable = new ChartTable(DeviceDetails.MESSAGES.chartIops(), CSS.chartTable()) {
                @Override
                protected Widget createFooter() {
                    final ChartLegend read = new ChartLegend(SharedMessages.MESSAGES.read().toLowerCase(),
                            APPStyle.getCss().graphBlue1());
                    final ChartLegend write = new ChartLegend(SharedMessages.MESSAGES.write().toLowerCase(),
                            APPStyle.getCss().graphBlue2());
                    final ChartLegend delete = new ChartLegend(SharedMessages.MESSAGES.delete().toLowerCase(),
                            APPStyle.getCss().graph4());
                    return new ChartTableLegendBar.Builder().addLegend(read).addLegend(write)
                            .addLegend(delete).build();
                }

                @Override
                protected Widget createContent() {
                    // Count graph whose third line uses its own style, matching the delete legend
                    // colour.
                    iopsGraph = new LinePlotTimeseries(
                            new PlotSetup.Builder(ValueUnit.COUNT, 1)
                                    .title(MESSAGES.chartIops()).zoomEnabled(true)
                                    .legendsEnabled(false).hideUnitOfY(true).hideUnitOfX(true)
                                    .styleLine3(APPStyle.getCss().line4())
                                    .build());
                    return iopsGraph;
                }
            };
            dataServiceDetails.getChartsContainer().putChartTable(PlotSetName.IOPS, chartTable);
        }

        if (dataServiceDetails.getChartsContainer().getChartTable(PlotSetName.THROUGHPUT) == null) {
            ChartTable chartTable = new ChartTable(DeviceDetails.MESSAGES.chartThroughput(), CSS.chartTable()) {
                @Override
                protected Widget createFooter() {
                    ChartLegend readLegend =
                            new ChartLegend(SharedMessages.MESSAGES.read().toLowerCase(),
                                    APPStyle.getCss().graphBlue1());
                    ChartLegend dataReadScrubLegend = new ChartLegend(
                            SharedMessages.MESSAGES.dataReadScrub().toLowerCase(),
                            APPStyle.getCss().graphYellow2());
                    ChartLegend writeLegend =
                            new ChartLegend(SharedMessages.MESSAGES.write().toLowerCase(),
                                    APPStyle.getCss().graphBlue2());
                    ChartLegend loaderLegend = new ChartLegend(
                            SharedMessages.MESSAGES.writeObjectLoader().toLowerCase(),
                            APPStyle.getCss().graph4());
                    return new ChartTableLegendBar.Builder()
                            .addLegend(readLegend)
                            .addLegend(dataReadScrubLegend)
                            .addLegend(writeLegend)
                            .addLegend(loaderLegend)
                            .build();
                }

                @Override
                protected Widget createContent() {
                    // Capacity-unit graph with four line styles, one per stacked throughput area.
                    throughputGraph = new LinePlotTimeseries(
                            new PlotSetup.Builder(ValueUnit.STORAGE_CAPACITY, 1)
                                    .title(MESSAGES.chartThroughput()).zoomEnabled(true)
                                    .legendsEnabled(false).hideUnitOfY(true)
                                    .hideUnitOfX(true)
                                    .styleLine1(APPStyle.getCss().line1())
                                    .styleLine2(APPStyle.getCss().line3())
                                    .styleLine3(APPStyle.getCss().line2())
                                    .styleLine4(APPStyle.getCss().line4())
                                    .build());
                    return throughputGraph;
                }
            };
            dataServiceDetails.getChartsContainer().putChartTable(PlotSetName.THROUGHPUT, chartTable);
        }

        if (dataServiceDetails.getChartsContainer().getChartTable(PlotSetName.LATENCY_4K) == null) {
            ChartTable chartTable = new ChartTable(DeviceDetails.MESSAGES.chartLatency4k(), CSS.chartTable()) {
                @Override
                protected Widget createFooter() {
                    final ChartLegend read = new ChartLegend(SharedMessages.MESSAGES.read().toLowerCase(),
                            APPStyle.getCss().graphBlue1());
                    final ChartLegend write = new ChartLegend(SharedMessages.MESSAGES.write().toLowerCase(),
                            APPStyle.getCss().graphBlue2());
                    return new ChartTableLegendBar.Builder().addLegend(read).addLegend(write).build();
                }

                @Override
                protected Widget createContent() {
                    // Two-series stacked histogram with an ordinal x scale and linear y scale for
                    // read and write latency buckets.
                    latency4kGraph = new LatencyHistogramPlot(
                            new PlotSetup.Builder(ValueUnit.COUNT, 2)
                                    .zoomEnabled(true).legendsEnabled(false)
                                    .hideUnitOfY(true).hideUnitOfX(true)
                                    .multipleGraphDisplay(Plot.MultipleGraphDisplay.STACKED)
                                    .xScaleType(Plot.ScaleType.ORDINAL)
                                    .yScaleType(Plot.ScaleType.LINEAR)
                                    .build());
                    return latency4kGraph;
                }
            };

            // The header states the time window rather than a unit.
            chartTable.setUnitHeader(MESSAGES.inLast10min());
            dataServiceDetails.getChartsContainer().putChartTable(PlotSetName.LATENCY_4K, chartTable);
        }
    }

    /**
     * Fills the last-seen cells and mount path for an unregistered device from its first content
     * entry, using empty defaults when there is none.
     */
    private void setupLastSeenAttributesContainer(DeviceDescriptorDetails details) {
        lastSeenAttributesPanel.clear();

        long lastSeenTimestampInMs = 0;
        String lastSeenServiceName ="";
        String lastSeenMountPath = "";

        // An absent or empty content list keeps the defaults, which then display as unknown.
        if (details.getDeviceContentList() != null && !details.getDeviceContentList().isEmpty()) {
            lastSeenTimestampInMs = details.getDeviceContentList().get(0).getLastSeenTimestamp();
            lastSeenServiceName = details.getDeviceContentList().get(0)
                    .getLastSeenServiceName();
            lastSeenMountPath = details.getDeviceContentList().get(0).getLastSeenMountPath();
        }

        // The panel was just cleared, so both cells are added on every call.
        if (lastSeenAttributesPanel.getWidgetCount() == 0) {
            lastSeenAttributesPanel.add(new DetailsCell(DetailsCell.CellStyle.PLAIN,
                    MESSAGES.lastSeenServiceNameTitle(),
                    new Label(validate(lastSeenServiceName)), SECOND_COLUMN_WIDGET_WIDTH));
            lastSeenAttributesPanel.add(new DetailsCell(DetailsCell.CellStyle.PLAIN,
                    MESSAGES.lastHeartbeatCellTitle(),
                    new Label(evaluateLastSeenTime(lastSeenTimestampInMs)), SECOND_COLUMN_WIDGET_WIDTH));
        }
        // Overwrites the mount cell with the last seen path, or the unknown text when it is empty.
        deviceLocalMount.setText(validate(lastSeenMountPath));
    }

    /**
     * Rebuilds the error box: I/O and CRC service errors first, then either NVMe log counters or
     * classic SMART counters depending on the detected device type.
     */
    private void setupSmartStats(DeviceDescriptorDetails details) {
        smartPanel.clear();

        // Service errors appear when either count is positive; each positive count gets a warning
        // icon, a zero count is shown as plain "0".
        if (details.getIoErrorCount() > 0 || details.getCrcErrorCount() > 0) {
            smartPanel.add(new HTML(
                        MESSAGES.errors(
                                details.getIoErrorCount() > 0 ?
                                new SafeHtmlBuilder().append(SharedIcons.WARNING_SQUARE_ICON)
                                   .appendHtmlConstant("&nbsp")
                                   .append(details.getIoErrorCount())
                                   .toSafeHtml().asString() :
                                Long.toString(details.getIoErrorCount()),
                                details.getCrcErrorCount() > 0 ?
                                new SafeHtmlBuilder().append(SharedIcons.WARNING_SQUARE_ICON)
                                   .appendHtmlConstant("&nbsp")
                                   .append(details.getCrcErrorCount())
                                   .toSafeHtml().asString() :
                                Long.toString(details.getCrcErrorCount())
                                )));
        }

        // NVMe disks use the NVMe log counters; every other type, including disks without SMART
        // wear data, falls to the classic SMART attributes.
        switch (details.getDetectedDeviceType()) {
        case SOLID_STATE_DISK_NVME:
            long nmUnsafeShutdownCount = details.getUnsafeShutdowns();
            long nmMediaErrors = details.getMediaErrors();
            long nmCriticalWarningIndicator = details.getCriticalWarningIndicator();
            // The summary and detail lines appear only when the three values add up to more than
            // zero.
            if (nmUnsafeShutdownCount + nmMediaErrors + nmCriticalWarningIndicator > 0) {
                FlowPanel panelNvme = new FlowPanel();
                if (nmUnsafeShutdownCount > 0) {
                    panelNvme.add(new HTML("&nbsp&nbsp" +
                            MESSAGES.unsafeShutdowns(Long.toString(nmUnsafeShutdownCount))));
                }
                if (nmMediaErrors > 0) {
                    panelNvme.add(new HTML("&nbsp&nbsp" +
                            MESSAGES.mediaErrors(Long.toString(nmMediaErrors))));
                }
                if (nmCriticalWarningIndicator > 0) {
                    panelNvme.add(new HTML("&nbsp&nbsp" +
                            MESSAGES.criticalWarnings(
                                    getCriticalWarnings(nmCriticalWarningIndicator))));
                }
                // The header count is the plain sum of the three values; for example 1 unsafe
                // shutdown and nothing else gives the singular "1 NVMe SMART error:".
                long count=nmUnsafeShutdownCount + nmMediaErrors + nmCriticalWarningIndicator;
                smartPanel.add(new HTML(new SafeHtmlBuilder().append(SharedIcons.WARNING_SQUARE_ICON)
                      .appendHtmlConstant("&nbsp")
                      .appendHtmlConstant(count + (count == 1 ? " NVMe SMART error:" : " NVMe SMART errors:"))
                      .toSafeHtml()));
                smartPanel.add(panelNvme);
            }
            break;
        default:
            long smartReallocatedSectorCt = details.getReallocatedSectorCt();
            long smartReportedUncorrectCount = details.getReportedUncorrect();
            long smartCommandTimeout = details.getCommandTimeout();
            long smartCurrentPendingSector = details.getCurrentPendingSector();
            long smartOfflineUncorrectable = details.getOfflineUncorrectable();
            long smartUDMACrcErrorCount = details.getSmartCrcErrorCount();
            // Sums the six SMART counters; for example 3 reallocated sectors and 2 pending sectors
            // give 5, so the header reads "5 SMART errors:" followed by two detail lines.
            long sum = smartReallocatedSectorCt + smartReportedUncorrectCount +
                smartCommandTimeout + smartCurrentPendingSector + smartOfflineUncorrectable
                + smartUDMACrcErrorCount;

            if (sum > 0) {
                FlowPanel panelSmart = new FlowPanel();
                if (smartReallocatedSectorCt > 0) {
                  panelSmart.add(new HTML("&nbsp&nbsp" +
                                          MESSAGES.reallocatedSectorCt(Long.toString(
                                                  smartReallocatedSectorCt))));
                }
                if (smartReportedUncorrectCount > 0) {
                  panelSmart.add(new HTML("&nbsp&nbsp" +
                                          MESSAGES.reportedUncorrect(Long.toString(
                                                  smartReportedUncorrectCount))));
                }
                if (smartCommandTimeout > 0) {
                  panelSmart.add(new HTML("&nbsp&nbsp" +
                          MESSAGES.commandTimeout(Long.toString(smartCommandTimeout))));
                }
                if (smartCurrentPendingSector > 0) {
                  panelSmart.add(new HTML("&nbsp&nbsp" +
                          MESSAGES.currentPendingSector(Long.toString(smartCurrentPendingSector))));
                }
                if (smartOfflineUncorrectable > 0) {
                  panelSmart.add(new HTML("&nbsp&nbsp" +
                          MESSAGES.offlineUncorrectable(Long.toString(smartOfflineUncorrectable))));
                }
                if (smartUDMACrcErrorCount > 0) {
                  panelSmart.add(new HTML("&nbsp&nbsp" +
                          MESSAGES.smartCrcErrors(Long.toString(smartUDMACrcErrorCount))));
                }
                // The header line with icon and total is added before the indented detail lines.
                smartPanel.add(new HTML(new SafeHtmlBuilder().append(SharedIcons.WARNING_SQUARE_ICON)
                      .appendHtmlConstant("&nbsp")
                      .appendHtmlConstant(sum + (sum == 1 ? " SMART error:" : " SMART errors:"))
                      .toSafeHtml()));
                smartPanel.add(panelSmart);
            }
            break;
        }

        // When no error line was added in any branch, a plain "no errors" label is shown.
        if (smartPanel.getWidgetCount() == 0) {
          smartPanel.add(new Label("no errors"));
        }
    }

    /**
     * Treats the exact hostname text "not registered" as the unregistered marker; the hostname
     * must be non-null since equals is called on it.
     */
    private static final boolean deviceIsRegistered(DeviceDescriptorDetails deviceDescriptorDetails) {
        return !deviceDescriptorDetails.getHostname().equals("not registered");
    }

    /**
     * Maps null or empty strings to the localised unknown text and returns other values unchanged.
     */
    private static final String validate(String value) {
        return (value == null || value.isEmpty()) ?  MESSAGES.unknown() : value;
    }

    /**
     * Converts a heartbeat timestamp into elapsed whole seconds before now; for example a
     * timestamp 90,500 ms ago gives 90 seconds. Zero means no heartbeat and yields the unknown
     * text.
     */
    private static final String evaluateLastSeenTime(long timeStamp) {
        if (timeStamp != 0) {
            long lastHbSeconds = (System.currentTimeMillis() - timeStamp) / 1000;
            return Tools.formatSeconds(lastHbSeconds, true);
        } else {
            return MESSAGES.unknown();
        }
    }

    /**
     * Turns the low five bits of the critical-warning value into a list of messages, one per set
     * bit, each followed by "; ".
     */
    private static final String getCriticalWarnings(long nmCriticalWarningIndicator) {
        long flag = 0x01;
        StringBuilder strBuilder = new StringBuilder();
        String[] msgs = new String[] {
                "available spare capacity has fallen below the threshold",
                "temperature is above max threshold or below min threshold",
                "subsystem reliability has been degraded due to media related errors or any internal error",
                "media is placed in read only mode",
                "volatile memory backup device has failed" };

        // Bit i selects msgs[i]; for example a value of 5 has bits 0 and 2 set, giving the
        // spare-capacity and reliability messages in that order. Higher bits are ignored.
        for (int i = 0; i < 5; ++i) {
            if ((nmCriticalWarningIndicator & flag << i) == 1 << i) {
                String message = msgs[i];
                strBuilder.append(message).append("; ");
            }
        }

        // Returns an empty string when none of the five bits is set.
        return strBuilder.toString();
    }
}
