/*
 * Shows a volume's snapshots in a SnapshotTable, lets the user edit rows or mark them for removal,
 * and on Confirm turns the pending changes into erase and update requests for registered
 * observers. The constructor builds the whole UI at once, while the snapshot list is still null.
 * The caller supplies the list later through setData, typically after showLoading(true). Every
 * redraw goes through renderTable, which reapplies the current filter, refreshes the header and
 * recenters the dialog. updateStatusMessage then counts pending changes to drive the Confirm
 * button, the remove link and the status line. Nothing is sent before Confirm, and Cancel only
 * hides the dialog.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.snapshot;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.volumes.EraseSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.UpdateSnapshotRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

public class ManageSnapshotDialogBox extends ConfirmationDialogBoxGeneric {

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Manage Snapshots")
    @Description("Title for the dialog box to manage snapshots")
    public String title();

    @DefaultMessage("{0} snaphots from {1} available selected.")
    @AlternateMessage({"=0", "No snapshots selected from {1} available",
        "=1", "{0} snapshot selected from {1} available"})
    @Description("Selection message")
    public String selection(@PluralCount int selectedItem, int allItems);

    /**
     * Both counts are plural selectors, so each pair picks its own wording: removed=1 and
     * updates=0 uses the "=1|=0" form, while removed=2 and updates=1 matches no alternate form and
     * falls back to the default text.
     */
    @DefaultMessage("Changes to confirm: {0} removed and {1} updated snapshots")
    @AlternateMessage({"=0|=0", "No changes yet done on volume snapshots",
        "=0|=1", "Change to confirm: {1} updated snapshot",
        "=0|other", "Changes to confirm:  {1} updated snapshots",
        "=1|=0", "Change to confirm: {0} removed snapshot",
        "other|=0", "Changes to confirm: {0} removed snapshots"})
    @Description("Selection message")
    public String statusMessage(@PluralCount int removed, @PluralCount int updates);

    @DefaultMessage("Filter snapshots")
    @Description("Text")
    public String filterSnapshots();

    @DefaultMessage("Update or delete the snapshots. Use filter to narrow the number of the"
            + " selectable snapshots.")
    @Description("Dialog text")
    public String dialogMessage();

    /**
     * The boolean select picks the "Filtered list" wording when true; renderTable passes true
     * whenever a filter predicate is present.
     */
    @DefaultMessage("List of snapshots for volume \"{0}\"")
    @AlternateMessage({"true", "Filtered list of snapshots for volume \"{0}\""})
    @Description("Dialog text")
    public String snapshotsOfVolume(String volumeName, @Messages.Select boolean filtered);

    @DefaultMessage("trying to get the snapshots for volume <b>{0}</b>")
    @Description("Message")
    public String requestSnapshotsStatus(String uuidOrName);

    @DefaultMessage("Failed to retrieve snapshots for volume <b>{0}</b>."
        + " Please check the Webconsole log for more details.")
    @Description("Status message")
    public String failedGetData(String uuid);

    @DefaultMessage("Confirm")
    @Description("Button")
    public String confirm();
  }

  public interface Resources extends ClientBundle {
    @ClientBundle.Source("../../css/ManageSnapshotDialogBox.css")
    Css css();

    static interface Css extends CssResource {
    }
  }

  private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private final static Resources RES = GWT.create(Resources.class);
  private final static Resources.Css CSS = RES.css();

  static {
    // Injected once when the class loads, so the styles exist before any dialog instance is shown.
    CSS.ensureInjected();
  }

  // UI default width
  private final static int FIRST_ROW_WIDTH_PX = 120;
  private final static int FILTER_NAME_FIELD_WIDTH_PX = 269;
  private final static int FILTER_DATE_FIELD_WIDTH_PX = 100;
  private static final double STATUS_MESSAGE_LINE_WIDTH_PX = 955;

  private String volumeUuid;
  private VolumeResolver volumeResolver;
  /**
   * Stays null from construction until setData is called, and that null is what the first render
   * passes to the table.
   */
  private List<VolumeSnapshot> snapshots;

  // Observables
  private final Observable<List<EraseSnapshotRequest>> eraseSnapshotObservable =
      Observable.createObservable();
  private final Observable<List<UpdateSnapshotRequest>> updateSnapshotObservable =
      Observable.createObservable();

  // UI elements
  private Label tableHeader;
  private SnapshotTable table;
  private SnapshotFilter filterWidget;
  private HTML statusMessage;
  private AddScopeEntryLabel deleteSelectionLabel;

  public ManageSnapshotDialogBox(String volumeUuid, VolumeResolver volumeResolver) {
    this.volumeUuid = volumeUuid;
    this.volumeResolver = volumeResolver;
    super.setText(MESSAGES.title());
    super.setDialogMessage(MESSAGES.dialogMessage());
    super.getConfirmButton().setText(MESSAGES.confirm());
    // Starts disabled; updateStatusMessage enables it only once at least one row is deleted or
    // edited.
    super.getConfirmButton().setEnabled(false);
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    renderDialogBox();
  }

  public HandlerRegistration addEraseSnapshotObserver(Observer<List<EraseSnapshotRequest>> observer) {
    return this.eraseSnapshotObservable.registerObserver(observer);
  }

  public HandlerRegistration addUpdateSnapshotObserver(Observer<List<UpdateSnapshotRequest>> observer) {
    return this.updateSnapshotObservable.registerObserver(observer);
  }

  public void showLoading(boolean show) {
    // Falls back to the uuid when the resolver has no name. The text is escaped because the
    // message is appended as an HTML constant next to the spinner.
    final String name = volumeResolver.getVolumeName(volumeUuid);
    if (show) {
      super.setDialogMessage(new SafeHtmlBuilder()
            .append(SharedIcons.SPINNER)
            .appendHtmlConstant("&nbsp&nbsp")
            .appendHtmlConstant(MESSAGES.requestSnapshotsStatus(
                SafeHtmlUtils.htmlEscape(name == null ? volumeUuid : name)))
            .toSafeHtml());
    } else {
      super.setDialogMessage(MESSAGES.dialogMessage());
    }
  }

  public void setData(final String uuid, final List<VolumeSnapshot> snapshots, boolean hasFailed) {
    // Results for any other volume uuid are dropped, so the dialog only ever shows data for the
    // volume it was opened with.
    if (!volumeUuid.equals(uuid)) {
      return;
    }
    // The list is stored even on failure, and the table is reset and redrawn either way, which
    // discards any edits made to earlier rows.
    this.snapshots = snapshots;
    if (hasFailed) {
      super.setDialogMessage(new SafeHtmlBuilder()
          .append(SharedIcons.ERROR_CIRCLE)
          .appendHtmlConstant("&nbsp")
          .appendHtmlConstant(MESSAGES.failedGetData(SafeHtmlUtils.htmlEscape(uuid)))
          .toSafeHtml());
    } else {
      showLoading(false);
    }
    table.reset();
    renderTable(snapshots, filterWidget.getFilter());
  }

  @Override
  protected void processYesClick() {
    processOnConfirmation();
  }

  @Override
  protected void processNoClick() {
    hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    return false;
  }

  private void renderDialogBox() {
    final String name = volumeResolver.getVolumeName(volumeUuid);
    // The header starts with the unfiltered wording; renderTable replaces it on every redraw.
    tableHeader = addDialogHeader(MESSAGES.snapshotsOfVolume(name == null ? volumeUuid : name,
            false), true);

    // Table related
    table = new SnapshotTable();
    // A selection change alters no data, so only the counts, the remove link and the Confirm state
    // are refreshed.
    table.addSelectBoxObserver(new Observer<Void>() {
      @Override
      public void update(Void value) {
        updateStatusMessage();
      }
    });
    table.addChangeObserver(new Observer<Boolean>() {
      @Override
      public void update(@Nullable Boolean value) {
        // SnapshotEntry sends true when its delete link is clicked, so the table is redrawn to
        // reflect the removal. Comment and pinned edits send false and only need the counts
        // refreshed.
        if (value != null && value) {
          renderTable(snapshots, filterWidget.getFilter());
        } else {
          updateStatusMessage();
        }
      }
    });

    addDialogEntry(table);

    final FlexTableExtended buttonBar = new FlexTableExtended(0);
    addFooterEntry(buttonBar);

    deleteSelectionLabel = new AddScopeEntryLabel("Remove selected snapshots") {
      @Override
      protected void processClick() {
        // Only sets the deleted flag on each selected row; the erase requests are built from that
        // flag at confirmation. The redraw afterwards shows the new state.
        for (SnapshotEntry selected : table.getSelectedItems()) {
          selected.setDeleted(true);
        }
        renderTable(snapshots, filterWidget.getFilter());
      }
    };
    deleteSelectionLabel.getElement().getStyle().setMarginBottom(APPStyle.getCss().marginItemAndRightLabel(),
        Style.Unit.PX);
    buttonBar.setWidget(0, 0, deleteSelectionLabel);

    // Filter
    filterWidget = new SnapshotFilter(FILTER_NAME_FIELD_WIDTH_PX, FILTER_DATE_FIELD_WIDTH_PX);
    filterWidget.addFilterChangeObserver(new Observer<Void>() {
      @Override
      public void update(@Nullable Void value) {
        // Any previous filter error is cleared first. An invalid filter leaves the table as it was
        // instead of redrawing it.
        setErrorMessage("");
        ValidationResult filterValidate = filterWidget.validate();
        if (!filterValidate.isValid()) {
          setErrorMessage(filterValidate.getInvalidMessage());
        } else {
          renderTable(snapshots, filterWidget.getFilter());
        }
      }
    });
    buttonBar.setWidget(1, 0, new DialogBoxEntry(MESSAGES.filterSnapshots(), filterWidget,
        FIRST_ROW_WIDTH_PX));

    statusMessage = new HTML();
    statusMessage.addStyleName(APPStyle.getCss().label14_16_M());
    statusMessage.getElement()
                 .getStyle()
                 .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    // The fixed width lets the right text alignment place the status text at the right edge of the
    // footer.
    statusMessage.getElement().getStyle().setWidth(STATUS_MESSAGE_LINE_WIDTH_PX, Style.Unit.PX);
    statusMessage.getElement().getStyle().setFontWeight(Style.FontWeight.BOLD);
    statusMessage.getElement().getStyle().setTextAlign(Style.TextAlign.RIGHT);
    buttonBar.setWidget(2, 0, statusMessage);

    // At the end, when all initialization steps were done
    renderTable(snapshots, filterWidget.getFilter());
  }

  /**
   * Reads table, tableHeader, filterWidget and statusMessage, and through updateStatusMessage also
   * deleteSelectionLabel, so it may only run after renderDialogBox has created all of them.
   * showCentered runs on each call so the dialog recenters when the row count changes.
   */
  private void renderTable(List<VolumeSnapshot> data, Predicate<VolumeSnapshot> filter) {
    table.setData(data, filter);
    final String name = volumeResolver.getVolumeName(volumeUuid);
    tableHeader.setText(MESSAGES.snapshotsOfVolume(name == null ? volumeUuid : name,
        (filter != null)));
    showCentered();
    updateStatusMessage();
  }

  private void updateStatusMessage() {
    // A row that is both edited and deleted adds to both counts. For example, two deleted rows and
    // one edited row enable Confirm and show the default text "2 removed and 1 updated".
    final List<SnapshotEntry> items = table.getTableItems();

    int numChanged = 0;
    int numRemoved = 0;
    for (SnapshotEntry item : items) {
      if (item.hasUpdates()) {
        numChanged++;
      }
      if (item.isDeleted()) {
        numRemoved++;
      }
    }

    int numSelected = table.getSelectedItems().size();
    // The remove link works only while at least one row is selected.
    deleteSelectionLabel.disableClick(numSelected == 0);
    super.getConfirmButton().setEnabled(numRemoved > 0 || numChanged > 0);

    // The status line is hidden while the snapshot list is null or empty.
    if (statusMessage != null) {
      statusMessage.setVisible(snapshots != null && !snapshots.isEmpty());
      statusMessage.setText(MESSAGES.statusMessage(numRemoved, numChanged));
    }
  }

  private void processOnConfirmation() {
    ValidationResult filterValidate = filterWidget.validate();
    if (!filterValidate.isValid()) {
      setErrorMessage(filterValidate.getInvalidMessage());
    }

    final List<EraseSnapshotRequest> eraseList = new ArrayList<EraseSnapshotRequest>();
    final List<UpdateSnapshotRequest> updateList = new ArrayList<UpdateSnapshotRequest>();

    // A single row can yield both an erase and an update request, so both getters are checked for
    // every item.
    List<SnapshotEntry> items = table.getTableItems();
    for (SnapshotEntry item : items) {
      EraseSnapshotRequest request = item.getEraseSnapshotRequestOrNull();
      if (request != null) {
        eraseList.add(request);
      }
      UpdateSnapshotRequest update = item.getUpdateSnapshotRequestOrNull();
      if (update != null) {
        updateList.add(update);
      }
    }

    // Erase observers are notified before update observers. A list with nothing pending is never
    // sent, and the dialog hides after dispatch.
    if (!eraseList.isEmpty()) {
      eraseSnapshotObservable.notifyObservers(eraseList);
    }

    if (!updateList.isEmpty()) {
      updateSnapshotObservable.notifyObservers(updateList);
    }

    hide();
  }
}
