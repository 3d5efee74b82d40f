/*
 * Shows the master keys as a table with four text columns: id, name, creation time and creator.
 * setData clears the table and builds one row per key descriptor. A delete control is added to
 * each row unless the table is read-only or only one key exists. Clicking delete sends that key's
 * uuid to every observer registered with addDeleteKeyObserver; the table itself removes nothing.
 */
package com.peldavik.ui.webconsole.client.ui.config.encryption;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.header.TableHeaderCellWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.Table;
import com.peldavik.ui.webconsole.shared.keystore.MasterKeystoreSlotDescriptor;

import java.util.Date;
import java.util.List;

public class MasterKeyListTable extends Table {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final MasterKeyListTable.Resources RES =
      GWT.create(MasterKeyListTable.Resources.class);
  private static final MasterKeyListTable.Resources.Css CSS = RES.css();

  static {
    // Injects the stylesheet once per class load, before any header or row uses its class names.
    CSS.ensureInjected();
  }

  /**
   * Sends the uuid of the key whose delete control was clicked. Each click sends one notification,
   * and the row stays in place until setData is called again.
   */
  private final Observable<String> deleteKeyObservable = Observable.createObservable();

  public MasterKeyListTable() {
    super(null);
  }

  public HandlerRegistration addDeleteKeyObserver(Observer<String> observer) {
    return deleteKeyObservable.registerObserver(observer);
  }

  /** Receives all data to be displayed on the table. */
  public void setData(List<MasterKeystoreSlotDescriptor> keys, boolean readOnly) {
    // Clears any previous rows, so each call replaces the contents rather than appending to them.
    reset();

    if (keys != null && !keys.isEmpty()) {
      for (MasterKeystoreSlotDescriptor key : keys) {
        // The only-key flag comes from the list size. With exactly one descriptor the row gets no
        // delete control; with two or more, every row gets one unless readOnly is set.
        super.addRow(createRow(key, keys.size() == 1, readOnly));
      }
    }
    super.updateTableElementVisibility();
  }

  @Override
  protected List<TableHeaderCellWidget> generateHeaders() {
    // Header order must match the column order used in createRow: id, name, created at, created
    // by.
    List<TableHeaderCellWidget> labels = Lists.newArrayList();
    TableHeaderCellWidget label = createHeaderCell(MESSAGES.masterKeyId(), null);
    label.addHeaderLabelStyle(CSS.keyIdEntry());
    labels.add(label);
    label = createHeaderCell(MESSAGES.nameHeaderLabel(), null);
    label.addHeaderLabelStyle(CSS.nameEntry());
    labels.add(label);
    label = createHeaderCell(MESSAGES.createdAtHeaderLabel(), null);
    label.addHeaderLabelStyle(CSS.createdAtEntry());
    labels.add(label);
    label = createHeaderCell(MESSAGES.createdByHeaderLabel(), null);
    label.addHeaderLabelStyle(CSS.createdByEntry());
    labels.add(label);
    return labels;
  }

  @Override
  protected void defineEmptyTableLabel(HTML label) {
    label.setHTML(MESSAGES.noMasterKeys());
  }

  /** Overridden because this table has no "Total" entry. */
  @Override
  protected Widget createTotalRow() {
    return null;
  }

  /**
   * Fills a row with key information.
   *
   * @param key The data corresponding to this row.
   * @param isOnlyKey Whether this is the only key defined on system
   * @param readOnly Whether keys must not be removed
   * @return The filled row.
   */
  private Widget createRow(
      final MasterKeystoreSlotDescriptor key, boolean isOnlyKey, boolean readOnly) {
    EntryRow.Builder builder = new EntryRow.Builder();

    // The three numbers after each label are passed unchanged to EntryRow.Builder. The first is
    // the same column width used on every row, for example 267 for the id column.
    builder.addTableLabel(new Label(key.getUuid()), 267, 8, 8);
    builder.addTableLabel(new Label(Strings.isNullOrEmpty(key.getName()) ? "—" : key.getName()), 218, 8, 8);
    // A timestamp of zero is shown as a dash. Any other value is treated as milliseconds and
    // formatted in the browser's medium date-time format.
    builder.addTableLabel(
        new Label(
            key.getCreatedTimestampMs() == 0
                ? "—"
                : DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM)
                    .format(new Date(key.getCreatedTimestampMs()))),
        155,
        8,
        8);
    // The last text column passes 0 as its final number, while the three earlier columns pass 8.
    builder.addTableLabel(
        new Label(
            Strings.isNullOrEmpty(key.getCreatedByUsername()) ? "—" : key.getCreatedByUsername()),
        218,
        8,
        0);

    // Do not allow removal of a key if it is the only key on the system
    if (!isOnlyKey && !readOnly) {
      DeleteLabel deleteLabel = new DeleteLabel();
      builder.addWidget(deleteLabel, 14, 0, 0);
      deleteLabel.addClickHandler(
          new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
              // The uuid comes from the descriptor captured when the row was built, so a click
              // reports that row's key even after other rows change.
              deleteKeyObservable.notifyObservers(key.getUuid());
            }
          });
    }

    return builder.build();
  }

  public interface WidgetMessages extends Messages {

    @DefaultMessage("No master keys")
    @Description("Message shown when no access keys are available.")
    String noMasterKeys();

    @DefaultMessage("Key ID")
    @Description("Header label")
    String masterKeyId();

    @DefaultMessage("Name")
    @Description("Header label")
    String nameHeaderLabel();

    @DefaultMessage("Created at")
    @Description("Header label")
    String createdAtHeaderLabel();

    @DefaultMessage("Created by")
    @Description("Header label")
    String createdByHeaderLabel();
  }

  /**
   * Supplies the per-column header classes used in generateHeaders.
   */
  public interface Resources extends ClientBundle {

    @Source("css/MasterKeyListTable.css")
    Css css();

    interface Css extends CssResource {
      String keyIdEntry();

      String nameEntry();

      String createdAtEntry();

      String deleteLabel();

      String createdByEntry();
    }
  }
}
