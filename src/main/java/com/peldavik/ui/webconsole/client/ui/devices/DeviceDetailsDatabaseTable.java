/*
 * Shows the status of a device's metadata and registry databases, as a text line or as a
 * checkpoint view. Callers first give the device's roles with setDeviceTypes and then call setData
 * with each database's metrics. setData builds the child widgets on first use and then chooses
 * which of the no-database label, metadata table and registry table to show, and what each
 * contains. With checkpoints, metadata is shown as a checkpoint table plus write-rate labels;
 * otherwise it is one HTML line. The registry is always one HTML line. Go-to-target events from
 * the checkpoint table are passed on to observers registered through addGoToTargetObserver.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsTable;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;

/** Shows the status of the metadata and registry databases of a device. */
public class DeviceDetailsDatabaseTable extends VerticalPanel {
  /**
   * GWT generates the implementation; each {n} placeholder is filled in order from the method's
   * arguments, which callers pass already formatted as strings.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Metadata databases")
    String metadata();

    @DefaultMessage("Registry database")
    String registry();

    @DefaultMessage("Checkpoint writing")
    String checkpointBytesWriteRate();

    @DefaultMessage("{0}/s")
    String checkpointBytesWriteRateValue(String checkpointBytesWriteRate);

    @DefaultMessage("Transaction log")
    String logBytesWriteRate();

    @DefaultMessage("{0}/s and {1} writes/s")
    String logBytesWriteRateValue(String logBytesWriteRate, String logBatchesWriteRate);

    @DefaultMessage("No registry/metadata database replicas on this device")
    String noAnyDatabase();

    @DefaultMessage("No metadata database replicas on this device")
    String noMetadataDb();

    @DefaultMessage("No registry database replicas on this device")
    String noRegistryDb();

    /**
     * The six placeholders map in order to the parameters below; setRegistry fills them from the
     * first checkpoint entry and the registry write rates. The result is set with setHTML, so the
     * text is treated as markup.
     */
    @DefaultMessage("Registry database has {0} checkpoints using {1} in total (latest checkpoint:"
        + " {2}),&nbsp checkpoint writing  {3}/s,&nbsp transaction log {4}/s and {5} writes/s")
    String registryDb(
        String checkpointCount,
        String totalCheckpointSize,
        String currentCheckpointSize,
        String checkpointBytesWriteRate,
        String logBytesWriteRate,
        String logBatchesWriteRate);

    @DefaultMessage(
        "Registry database has currently no checkpoints. Current log size: {0},&nbsp transaction"
            + " log {1}/s and {2} writes/s")
    String registryDbNoCheckpoints(
        String logSize, String logBytesWriteRate, String logBatchesWriteRate);

    @DefaultMessage(
        "Metadata database has currently no checkpoints. Current log size: {0},&nbsp transaction"
            + " log {1}/s and {2} writes/s")
    String noMetadataDbNoCheckpoints(
        String logSize, String logBytesWriteRate, String logBatchesWriteRate);
  }

  public interface Resources extends ClientBundle {
    @Source("css/DeviceDetailsDatabaseTable.css")
    Css css();

    public interface Css extends CssResource {
      String metadataContent();

      String metadataLine();
    }
  }

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    CSS.ensureInjected();
  }

  /**
   * Relays target events raised inside the checkpoint table to observers of this widget.
   */
  private final Observable<GoToTargetObserver.Target> goToTargetObservable =
      Observable.createObservable();

  private VolumeResolver volumeResolver;
  private String deviceId;

  /**
   * Both role flags are written only by setDeviceTypes and read by setData, so setDeviceTypes must
   * be called first; until then both are false and setData shows nothing.
   */
  private boolean isMetadataDevice;
  private boolean isRegistryDevice;
  private Label checkpointBytesWriteRateLabel;
  private Label logBytesWriteRateLabel;
  private MetadataCheckpointsTable checkpointTable;
  private Label noDatabasesMessageLabel;
  private HTML registryLine;
  private HTML metadataLine;
  private FlexTableExtended metadataGrid;
  private DetailsTable registryTable;
  private DetailsTable metadataTable;

  public DeviceDetailsDatabaseTable(VolumeResolver volumeResolver, String deviceId) {
    this.volumeResolver = volumeResolver;
    this.deviceId = deviceId;
  }

  public HandlerRegistration addGoToTargetObserver(
      Observer<GoToTargetObserver.Target> targetObserver) {
    return goToTargetObservable.registerObserver(targetObserver);
  }

  public void setDeviceTypes(boolean isMetadataDevice, boolean isRegistryDevice) {
    this.isMetadataDevice = isMetadataDevice;
    this.isRegistryDevice = isRegistryDevice;

    // Clearing leaves the panel with zero widgets. If roles are set again later, setData therefore
    // calls createWidget and builds fresh children, reassigning every widget field.
    if (!isMetadataDevice && !isRegistryDevice) {
      super.clear();
    }
  }

  public void setData(
      DeviceServiceMetrics metadataMetrics,
      DeviceServiceMetrics registryMetrics) {
    if (!isMetadataDevice && !isRegistryDevice) {
      return;
    }
    // A widget count of zero means either the first call or a call after setDeviceTypes cleared
    // the panel.
    if (super.getWidgetCount() == 0) {
      createWidget();
    }
    // A database counts as present only when its metrics carry a non-empty log size list;
    // checkpoints are not needed for this.
    boolean hasMetadataLog =
        metadataMetrics != null
            && (metadataMetrics.getLogSizeList() != null
                && !metadataMetrics.getLogSizeList().isEmpty());
    boolean hasRegistryLog =
        registryMetrics != null
            && (registryMetrics.getLogSizeList() != null
                && !registryMetrics.getLogSizeList().isEmpty());
    // A device with both roles but no log for either gets one combined message, and both tables
    // are hidden. With only one role and no log, the else branch runs instead and shows that table
    // with its own "no replicas" line. For example, a metadata-only device with an empty log list
    // hides the registry table and shows the noMetadataDb text.
    if (isRegistryDevice && isMetadataDevice && !hasMetadataLog && !hasRegistryLog) {
      noDatabasesMessageLabel.setVisible(true);
      setMetadata(metadataMetrics, false);
      setRegistry(registryMetrics, false);
    } else {
      noDatabasesMessageLabel.setVisible(false);
      setRegistry(registryMetrics, isRegistryDevice);
      setMetadata(metadataMetrics, isMetadataDevice);
    }

    // Checked after both setters have run, so it sees the updated visibility. The gap is added
    // only when both tables are stacked; otherwise the margin is reset so a lone registry table
    // sits flush.
    if (metadataTable.isVisible() && registryTable.isVisible()) {
      registryTable
          .getElement()
          .getStyle()
          .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
    } else {
      registryTable.getElement().getStyle().setMarginTop(0, Style.Unit.PX);
    }
  }

  /**
   * The order of super.add calls fixes the vertical layout: message label, then metadata table,
   * then registry table.
   */
  private void createWidget() {
    noDatabasesMessageLabel = new Label(MESSAGES.noAnyDatabase());
    noDatabasesMessageLabel.addStyleName(APPStyle.getCss().label12_16_M());
    noDatabasesMessageLabel.setVisible(false);
    super.add(noDatabasesMessageLabel);

    metadataTable =
        new DetailsTable.Builder()
            .title(MESSAGES.metadata())
            .contentCssStyle(CSS.metadataContent())
            .build();
    metadataTable.setWidth(TABLE_WIDTH);
    metadataTable.setVisible(false);
    super.add(metadataTable);
    metadataLine = new HTML();
    metadataLine.setVisible(false);
    metadataTable.setWidget(metadataLine);
    metadataLine.addStyleName(APPStyle.getCss().label12_16_M());
    metadataLine.addStyleName(CSS.metadataLine());
    metadataGrid = new FlexTableExtended(0);
    metadataGrid.setVisible(false);
    metadataTable.setWidget(metadataGrid);

    checkpointTable = new MetadataCheckpointsTable(volumeResolver, deviceId);
    // Forwards each target from the checkpoint table unchanged to this widget's own observers.
    checkpointTable.addGoToTargetObserver(
        new Observer<GoToTargetObserver.Target>() {
          @Override
          public void update(GoToTargetObserver.Target target) {
            goToTargetObservable.notifyObservers(target);
          }
        });
    // The checkpoint table starts with null data; setMetadata passes real metrics only in the
    // branch where checkpoints exist.
    checkpointTable.setData(null);
    // Row 0 of the metadata grid has the checkpoint table in column 0 and the write-rate grid in
    // column 1, both aligned to the top.
    metadataGrid.setWidget(0, 0, checkpointTable);
    metadataGrid
        .getCellFormatter()
        .setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_TOP);
    // right side for the write rates
    FlexTableExtended rightSideGrid = new FlexTableExtended(0);
    rightSideGrid.getElement().getStyle().setPaddingLeft(APPStyle.getCss().marginSize7(), Style.Unit.PX);
    rightSideGrid.getElement().getStyle().setPaddingTop(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
    rightSideGrid.setCellPaddingRightPx(APPStyle.getCss().marginItemAndRightLabel());
    metadataGrid.setWidget(0, 1, rightSideGrid);
    metadataGrid
        .getCellFormatter()
        .setVerticalAlignment(0, 1, HasVerticalAlignment.ALIGN_TOP);

    checkpointBytesWriteRateLabel = new Label();
    checkpointBytesWriteRateLabel.addStyleName(APPStyle.getCss().label12_16_M());
    DetailsCell checkpointWriteSpeedCell =
        new DetailsCell(
            DetailsCell.CellStyle.PLAIN,
            MESSAGES.checkpointBytesWriteRate(),
            checkpointBytesWriteRateLabel,
            200);
    // Using getRowCount as the row index appends a new row: the checkpoint cell goes to row 0 and
    // the log cell to row 1.
    rightSideGrid.setWidget(rightSideGrid.getRowCount(), 0, checkpointWriteSpeedCell);
    logBytesWriteRateLabel = new Label();
    DetailsCell logWriteSpeedCell =
        new DetailsCell(
            DetailsCell.CellStyle.PLAIN, MESSAGES.logBytesWriteRate(), logBytesWriteRateLabel, 200);
    rightSideGrid.setWidget(rightSideGrid.getRowCount(), 0, logWriteSpeedCell);

    registryTable = new DetailsTable.Builder().title(MESSAGES.registry()).build();
    registryTable.setWidth(TABLE_WIDTH);
    registryTable.setVisible(false);
    registryLine = new HTML();
    registryLine.addStyleName(APPStyle.getCss().label12_16_M());
    registryTable.setWidget(registryLine);
    super.add(registryTable);
  }

  /**
   * Three cases, chosen in order: no log gives the noRegistryDb text; a log but no checkpoints
   * gives the log size and rates; otherwise the first checkpoint entry's figures are shown. The
   * registryLine check returns without change if the widgets have not been built.
   */
  private void setRegistry(
      DeviceServiceMetrics registryMetrics, boolean hasDb) {
    if (registryLine == null) {
      return;
    }
    if (!hasDb) {
      registryTable.setVisible(false);
      return;
    }
    registryTable.setVisible(true);
    if (registryMetrics == null || registryMetrics.getLogSizeList() == null
        || registryMetrics.getLogSizeList().isEmpty()) {
      registryLine.setHTML(MESSAGES.noRegistryDb());
    } else if (registryMetrics.getCheckpointMetrics() == null || registryMetrics.getCheckpointMetrics().isEmpty()) {
      // Only the first log entry is shown. Its value must be a Double, or the cast throws
      // ClassCastException.
      IdAndValue log = registryMetrics.getLogSizeList().iterator().next();
      registryLine.setHTML(
          MESSAGES.registryDbNoCheckpoints(
              NumberUnitFormatter.getDecimalBytesFormat("#").format((Double)log.getValue()),
              NumberUnitFormatter.getDecimalBytesFormat("#").format(registryMetrics.getLogBytesWriteRate()),
              NumberUnitFormatter.getNumberJoinedFormat("#").format(registryMetrics.getLogBatchesWriteRate())));
    } else {
      // Only the first checkpoint entry is used, even when the collection holds several.
      DeviceServiceMetrics.CheckpointMetrics checkpoint =
          registryMetrics.getCheckpointMetrics().iterator().next();
      registryLine.setHTML(
          MESSAGES.registryDb(
              NumberUnitFormatter.getNumberJoinedFormat("#")
                  .format(checkpoint.getCheckpointCount()),
              NumberUnitFormatter.getDecimalBytesFormat("#")
                  .format(checkpoint.getTotalCheckpointSize()),
              NumberUnitFormatter.getDecimalBytesFormat("#")
                  .format(checkpoint.getCurrentCheckpointSize()),
              NumberUnitFormatter.getDecimalBytesFormat("#")
                  .format(registryMetrics.getCheckpointBytesWriteRate()),
              NumberUnitFormatter.getDecimalBytesFormat("#")
                  .format(registryMetrics.getLogBytesWriteRate()),
              NumberUnitFormatter.getNumberJoinedFormat("#")
                  .format(registryMetrics.getLogBatchesWriteRate())));
    }
  }

  /**
   * Mirrors setRegistry's three cases. In addition, it switches between the single HTML line and
   * the grid, so exactly one of them is visible whenever the table is shown.
   */
  private void setMetadata(
      DeviceServiceMetrics metadataMetrics, boolean hasDb) {
    if (metadataTable == null || metadataLine == null || metadataGrid == null) {
      return;
    }
    // Hides the line and the grid as well as the table, so no stale content is left visible if the
    // table is later shown again.
    if (!hasDb) {
      metadataTable.setVisible(false);
      metadataLine.setVisible(false);
      metadataGrid.setVisible(false);
      return;
    }

    metadataTable.setVisible(true);
    if (metadataMetrics == null || metadataMetrics.getLogSizeList() == null
        || metadataMetrics.getLogSizeList().isEmpty()) {
      metadataLine.setVisible(true);
      metadataGrid.setVisible(false);
      metadataLine.setHTML(MESSAGES.noMetadataDb());
    } else if (metadataMetrics.getCheckpointMetrics() == null || metadataMetrics.getCheckpointMetrics().isEmpty()) {
      metadataLine.setVisible(true);
      metadataGrid.setVisible(false);
      IdAndValue log = metadataMetrics.getLogSizeList().iterator().next();
      metadataLine.setHTML(
          MESSAGES.noMetadataDbNoCheckpoints(
              NumberUnitFormatter.getDecimalBytesFormat("#").format((Double)log.getValue()),
              NumberUnitFormatter.getDecimalBytesFormat("#").format(metadataMetrics.getLogBytesWriteRate()),
              NumberUnitFormatter.getNumberJoinedFormat("#").format(metadataMetrics.getLogBatchesWriteRate())));
    } else {
      metadataLine.setVisible(false);
      metadataGrid.setVisible(true);
      // The checkpoint table receives the whole metrics object and reads its own figures from it.
      checkpointTable.setData(metadataMetrics);
      // The "/s" suffix is appended here directly, rather than through the
      // checkpointBytesWriteRateValue message.
      checkpointBytesWriteRateLabel.setText(
          NumberUnitFormatter.getDecimalBytesFormat("#")
              .format(metadataMetrics.getCheckpointBytesWriteRate())
              + "/s");
      // Log batches use the XssuiConstants number format here, while the HTML lines above use
      // getNumberJoinedFormat.
      logBytesWriteRateLabel.setText(
          MESSAGES.logBytesWriteRateValue(
              NumberUnitFormatter.getDecimalBytesFormat("#")
                  .format(metadataMetrics.getLogBytesWriteRate()),
              XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(
                  metadataMetrics.getLogBatchesWriteRate())));
    }
  }
  
  /**
   * Applied to both tables in createWidget so they have the same width; as a static constant it is
   * set before any instance is built.
   */
  private static final String TABLE_WIDTH = "1098px";
}
