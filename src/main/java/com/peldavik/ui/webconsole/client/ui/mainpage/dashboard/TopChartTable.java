/*
 * Builds a read-only table of top consumers with one row per TopInfoEntry and columns for IO
 * value, user, process, volume and client. The constructor stores the zoom flag and the two
 * lookups, then calls createTable, which reads those fields, so they must be assigned first. The
 * zoom flag switches between compact fixed-size cells for the dashboard and wider padded cells for
 * the popup view. Volume and client cells show names looked up through VolumeResolver and
 * ClientRepository, not raw UUIDs.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.TopInfoUtil;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopInfo;

import java.util.List;

/**
 * Takes a list of {@link TopInfoEntry} and displays them in a table.
 */
public class TopChartTable extends Composite {
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Localized header captions; each DefaultMessage value is used when no translation replaces it.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("IO")
    String ioTitle();

    @DefaultMessage("User")
    String userTitle();

    @DefaultMessage("Volume")
    String volumeTitle();

    @DefaultMessage("Client")
    String clientTitle();

    @DefaultMessage("Process")
    String processTitle();
  }

  public interface Resources extends ClientBundle {
    @Source("css/TopChartTable.css") Css css();

    public interface Css extends CssResource {
      String fixedSize();
      String tableContainer();
      String tableHeader();
      String cell();
      String firstCell();
    }
  }

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    // Injects the stylesheet once, when the class loads, so the class names returned by CSS exist
    // in the page before any widget uses them.
    CSS.ensureInjected();
  }

  /**
   * The column indices are fixed, so the order in which the header labels are set does not matter;
   * the columns appear as IO, User, Process, Volume, Client.
   */
  private static final int IO_COLUMN = 0;
  private static final int USER_COLUMN = 1;
  private static final int PROCESS_COLUMN = 2;
  private static final int VOLUME_COLUMN = 3;
  private static final int CLIENT_COLUMN = 4;

  /**
   * True for the popup copy and false for the dashboard copy; read by createTable to choose
   * padding and cell classes.
   */
  private boolean zoomed;
  private VolumeResolver volumeResolver;
  private ClientRepository clientRepository;

  public TopChartTable(List<TopInfoEntry> topInfoEntries, boolean zoomed,
      VolumeResolver volumeResolver, ClientRepository clientRepository) {
    this.zoomed = zoomed;
    this.volumeResolver = volumeResolver;
    this.clientRepository = clientRepository;

    FlowPanel topPanel = new FlowPanel();
    topPanel.addStyleName(CSS.tableContainer());

    // A null table, from null or empty input, leaves the container empty rather than showing a
    // header with no rows.
    FlexTableExtended table = createTable(topInfoEntries);
    if (table != null) {
      topPanel.add(table);
    }

    initWidget(topPanel);
  }

  private FlexTableExtended createTable(List<TopInfoEntry> topInfoEntries) {
    // Returns null for a null or empty list; the constructor checks for this before adding the
    // table.
    if (topInfoEntries == null || topInfoEntries.isEmpty()) {
      return null;
    }

    FlexTableExtended table = new FlexTableExtended(0);
    // Right padding is 24 px in the zoomed view and 2 px in the compact view.
    table.setCellPaddingRightPx(zoomed ? 24.0 : 2.0);
    table.setWidget(0, IO_COLUMN, new Label(MESSAGES.ioTitle()));
    table.setWidget(0, USER_COLUMN, new Label(MESSAGES.userTitle()));
    table.setWidget(0, VOLUME_COLUMN, new Label(MESSAGES.volumeTitle()));
    table.setWidget(0, CLIENT_COLUMN, new Label(MESSAGES.clientTitle()));
    table.setWidget(0, PROCESS_COLUMN, new Label(MESSAGES.processTitle()));

    table.getRowFormatter().addStyleName(0, CSS.tableHeader());

    table.getCellFormatter().addStyleName(0, IO_COLUMN,
        APPStyle.getCss().label11_18_M());
    table.getCellFormatter().addStyleName(0, USER_COLUMN,
        APPStyle.getCss().label11_18_M());
    table.getCellFormatter().addStyleName(0, VOLUME_COLUMN,
        APPStyle.getCss().label11_18_M());
    table.getCellFormatter().addStyleName(0, CLIENT_COLUMN,
        APPStyle.getCss().label11_18_M());
    table.getCellFormatter().addStyleName(0, PROCESS_COLUMN,
          APPStyle.getCss().label11_18_M());

    table.getCellFormatter().addStyleName(0, IO_COLUMN, CSS.tableHeader());
    table.getCellFormatter().addStyleName(0, USER_COLUMN, CSS.tableHeader());
    table.getCellFormatter().addStyleName(0, VOLUME_COLUMN, CSS.tableHeader());
    table.getCellFormatter().addStyleName(0, CLIENT_COLUMN, CSS.tableHeader());
    table.getCellFormatter().addStyleName(0, PROCESS_COLUMN, CSS.tableHeader());
    // In compact mode the header cells also get fixedSize, the same class the data labels get when
    // not zoomed.
    if (!zoomed) {
      table.getCellFormatter().addStyleName(0, IO_COLUMN, CSS.fixedSize());
      table.getCellFormatter().addStyleName(0, USER_COLUMN, CSS.fixedSize());
      table.getCellFormatter().addStyleName(0, VOLUME_COLUMN, CSS.fixedSize());
      table.getCellFormatter().addStyleName(0, CLIENT_COLUMN,
          CSS.fixedSize());
      table.getCellFormatter().addStyleName(0, PROCESS_COLUMN,
          CSS.fixedSize());
    }

    for (TopInfoEntry topInfoEntry : topInfoEntries) {
      // Null entries and entries without a TopInfo are skipped and take no row.
      if (topInfoEntry == null || topInfoEntry.getTopInfo() == null) {
        continue;
      }
      // Row 0 is the header, so the first data row is 1; because the row comes from getRowCount,
      // skipped entries leave no gaps.
      int row = table.getRowCount();
      TopInfo topInfo = topInfoEntry.getTopInfo();

      // io
      Label ioValueLabel = new Label(Tools.getTopMetricValueWithUnitsFormattedForDetils(topInfo.getValue(),
          topInfoEntry.getMetricType()));
      // The IO value is formatted with the entry's metric type, so the same number gets different
      // units for, say, THROUGHPUT and IOPS.
      ioValueLabel.addStyleName(APPStyle.getCss().label11_18_R());

      // setStyleName(name, flag) adds the class when flag is true and removes it otherwise;
      // firstCell marks only row 1, and fixedSize and cell are chosen by the zoom state.
      ioValueLabel.setStyleName(CSS.firstCell(), row == 1);
      ioValueLabel.setStyleName(CSS.fixedSize(), !zoomed);
      ioValueLabel.setStyleName(CSS.cell(), zoomed);
      table.setWidget(row, IO_COLUMN, ioValueLabel);

      // user
      if (!Strings.isNullOrEmpty(topInfo.getUser())) {
        // Surrounding whitespace is trimmed; a null or empty user leaves the cell without a
        // widget.
        Label userLabel = new Label(topInfo.getUser().trim());
        userLabel.addStyleName(APPStyle.getCss().label11_18_R());
        userLabel.setStyleName(CSS.firstCell(), row == 1);
        userLabel.setStyleName(CSS.fixedSize(), !zoomed);
        userLabel.setStyleName(CSS.cell(), zoomed);
        table.setWidget(row, USER_COLUMN, userLabel);
      }

      // process
      TopInfo.Process process = TopInfo.Process.parse(topInfo.getProcess());
      // When parse returns null, the process cell stays empty.
      if (process != null) {
        HTML processLabel;
        // The compact view shows only the namespace of the process type; the zoomed view, or a
        // process without a type, shows the full rendering from TopInfoUtil as HTML.
        if (process.getType() != null && !zoomed) {
          processLabel = new HTML(process.getType().getNamespaceHumanReadable());
        } else {
          processLabel = new HTML(TopInfoUtil.convertToHtmlEntry(process, false));
        }
        processLabel.addStyleName(
            APPStyle.getCss().label11_18_R());
        processLabel.setStyleName(CSS.firstCell(), row == 1);
        processLabel.setStyleName(CSS.fixedSize(), !zoomed);
        table.setWidget(row, PROCESS_COLUMN, processLabel);
      }

      // volume
      if (!Strings.isNullOrEmpty(topInfo.getVolumeUuid())
          && this.volumeResolver != null) {
        // The volume cell is filled only when there is a UUID, a resolver and a non-empty resolved
        // name; otherwise it stays blank.
        String volumeName = this.volumeResolver.getVolumeName(topInfo
            .getVolumeUuid());
        if (!Strings.isNullOrEmpty(volumeName)) {
          Label volumeNameLabel = new Label(volumeName);
          volumeNameLabel.addStyleName(
              APPStyle.getCss().label11_18_R());
          volumeNameLabel.setStyleName(CSS.firstCell(), row == 1);
          volumeNameLabel.setStyleName(CSS.fixedSize(), !zoomed);
          volumeNameLabel.setStyleName(CSS.cell(), zoomed);
          table.setWidget(row, VOLUME_COLUMN, volumeNameLabel);
        }
      }

      // client
      if (!Strings.isNullOrEmpty(topInfo.getClientUuid())
          && this.clientRepository != null) {
        // The client cell is filled only when there is a UUID, a repository and a non-empty
        // hostname.
        String clientName = this.clientRepository.getHostname(topInfo
            .getClientUuid());
        if (!Strings.isNullOrEmpty(clientName)) {
          Label clientNameLabel = new Label(clientName);
          clientNameLabel.addStyleName(APPStyle.getCss().label11_18_R());
          clientNameLabel.setStyleName(CSS.firstCell(), row == 1);
          clientNameLabel.setStyleName(CSS.fixedSize(), !zoomed);
          clientNameLabel.setStyleName(CSS.cell(), zoomed);
          table.setWidget(row, CLIENT_COLUMN, clientNameLabel);
        }
      }

      // Cells of different heights in the same row line up at the top.
      table.getRowFormatter().setVerticalAlign(row,
          HasVerticalAlignment.ALIGN_TOP);
    }

    return table;
  }

}
