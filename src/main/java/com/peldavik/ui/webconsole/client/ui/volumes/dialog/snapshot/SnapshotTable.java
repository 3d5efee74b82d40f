/*
 * Shows volume snapshots as rows under a select-all checkbox header, keeping one SnapshotEntry per
 * snapshot name in a cache that survives repeated setData calls. setData rebuilds the visible rows
 * from a list and an optional filter, reusing cached entries so their selection and deleted state
 * carry over, and skipping entries marked deleted. Selection is held both in a ListSelection and
 * on each entry; a row checkbox updates the ListSelection and the header's state, and both the
 * header and the rows notify selection observers. Entry change events are forwarded unchanged to
 * change observers. Only reset empties the cache.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.snapshot;

import com.google.common.collect.ImmutableMap;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.SelectionCheckBox;
import com.peldavik.ui.webconsole.client.ui.widgets.header.TableHeaderCellWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.Table;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.ListSelection;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

public class SnapshotTable extends Table {

  public interface Resources extends ClientBundle {

    @Source("../../css/SnapshotTable.css")
    Css css();

    interface Css extends CssResource {
      String commentLabel();

      String nameLabel();

      String pinnedLabel();

      String selectAll();

      String versionLabel();

      String timeLabel();

      String deleteLabel();
    }
  }

  /**
   * The static block injects the stylesheet once when the class loads, before any header or row
   * uses its class names.
   */
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    CSS.ensureInjected();
  }

  public interface WidgetMessages extends Messages {

    @DefaultMessage("Snapshot name")
    @Description("Header")
    String nameHeader();

    @DefaultMessage("Version")
    @Description("Header")
    String versionHeader();

    @DefaultMessage("Creation time")
    @Description("Header")
    String timeHeader();

    @DefaultMessage("Comment")
    @Description("Header")
    String commentHeader();

    @DefaultMessage("Pinned")
    @Description("Header")
    String pinnedHeader();

    @DefaultMessage("No snapshots matched your filter criteria")
    @Description("Message")
    String noSnapshotsFiltered();

    @DefaultMessage("No snapshots available")
    @Description("Message")
    String noSnapshots();
  }

  private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Notified with null whenever the selection changes from the header, from a row, or through
   * reset.
   */
  private final Observable<Void> selectionObservable = Observable.createObservable();
  private final Observable<Boolean> changeObservable = Observable.createObservable();

  private ListSelection snapshotSelection;
  private SelectionCheckBox selectAllCheckBox;
  /**
   * Entries currently shown, in list order. entryCacheMap instead holds every entry created since
   * the last reset, keyed by snapshot name, including filtered-out and deleted ones.
   */
  private List<SnapshotEntry> tableSnapshotEntries;
  private Map<String, SnapshotEntry> entryCacheMap;

  /**
   * selectAllCheckBox is only created in generateHeaders, so setData, reset and setAllSelected
   * depend on the headers having been generated before they run.
   */
  public SnapshotTable() {
    super(null);

    super.setWidgetContainerPadding(4, 4);

    tableSnapshotEntries = new ArrayList<>();
    entryCacheMap = new HashMap<>();
    snapshotSelection = new ListSelection();
  }

  public HandlerRegistration addSelectBoxObserver(Observer<Void> observer) {
    return selectionObservable.registerObserver(observer);
  }

  public HandlerRegistration addChangeObserver(Observer<Boolean> observer) {
    return changeObservable.registerObserver(observer);
  }

  /**
   * Unlike setData, this also empties the cache, so selection and deleted flags are lost.
   * setAllSelected then runs over an empty cache and only clears the ListSelection and the header
   * checkbox.
   */
  @Override
  public void reset() {
    super.reset();

    entryCacheMap.clear();
    tableSnapshotEntries.clear();
    setAllSelected(false);
    selectionObservable.notifyObservers(null);
  }

  /**
   * A null filter shows every snapshot. Two passes are needed: the first gives the ListSelection
   * the names of all matching snapshots that are not cached as deleted, so the header state can be
   * computed; the second builds the rows and sets each entry's checkbox from the ListSelection.
   */
  public void setData(List<VolumeSnapshot> snapshots, Predicate<VolumeSnapshot> filter) {
    super.reset();

    tableSnapshotEntries.clear();

    if (snapshots != null && !snapshots.isEmpty()) {
      Set<String> selectedIds = new HashSet<>();

      // Evaluate global selection state
      for (VolumeSnapshot snapshot : snapshots) {
        if (filter == null || (filter != null && filter.test(snapshot))) {
          // Names are the cache keys, so snapshots that share a name share one entry. A snapshot
          // not yet cached counts here, and its entry is created in the next pass.
          SnapshotEntry entry = entryCacheMap.get(snapshot.getName());

          if (entry != null && entry.isDeleted()) {
            continue;
          }

          selectedIds.add(snapshot.getName());
        }
      }

      snapshotSelection.setData(ImmutableMap.of("snapshots", selectedIds));
      selectAllCheckBox.setValue(snapshotSelection.getAllState());

      // Generate the rows for the table
      for (final VolumeSnapshot snapshot : snapshots) {
        if (filter == null || (filter != null && filter.test(snapshot))) {
          SnapshotEntry entry = entryCacheMap.get(snapshot.getName());
          if (entry == null) {
            // Created only on first sight, so later calls keep this entry's selection and deleted
            // state.
            entry = createRow(snapshot);
            entryCacheMap.put(snapshot.getName(), entry);
          }

          if (entry.isDeleted()) {
            continue;
          }

          entry.setSelected(snapshotSelection.isItemSelected(snapshot.getName()));
          super.addRow(entry);

          tableSnapshotEntries.add(entry);
        }
      }
    }

    // no data available, create empty table with info label
    if (tableSnapshotEntries.isEmpty()) {
      EntryRow.Builder builder = new EntryRow.Builder();
      Label info =
          new Label(
              filter != null
                  ? MESSAGES.noSnapshotsFiltered()
                  : MESSAGES.noSnapshots());

      builder.addTableLabel(info, 400, 8, 8);
      super.addRow(builder.build());
    }

    super.updateTableElementVisibility();
  }

  /**
   * Reads only the rows currently shown, so an entry that is selected but hidden by the filter is
   * not returned.
   */
  public List<SnapshotEntry> getSelectedItems() {
    List<SnapshotEntry> selectedItems = new ArrayList<>();

    for (SnapshotEntry entry : tableSnapshotEntries) {
      if (entry.isSelected()) {
        selectedItems.add(entry);
      }
    }

    return selectedItems;
  }

  /**
   * Returns every cached entry, whether shown or not and including deleted ones, in HashMap order
   * rather than table order.
   */
  public List<SnapshotEntry> getTableItems() {
    List<SnapshotEntry> tableItems = new ArrayList<>();

    for (SnapshotEntry entry : entryCacheMap.values()) {
      tableItems.add(entry);
    }

    return tableItems;
  }

  /**
   * Seven headers in order: the select-all checkbox, name, version, creation time, comment,
   * pinned, and an empty one over the delete column. This is also where selectAllCheckBox is
   * created.
   */
  @Override
  protected List<TableHeaderCellWidget> generateHeaders() {
    List<TableHeaderCellWidget> headerList = new ArrayList<>();

    // Select all checkbox at the beginning of the table
    selectAllCheckBox = new SelectionCheckBox();
    selectAllCheckBox.addStyleName(CSS.selectAll());
    // CHECKED selects all entries; any other value deselects all of them.
    selectAllCheckBox.addValueChangeHandler(new ValueChangeHandler<CheckboxState>() {
      @Override
      public void onValueChange(ValueChangeEvent<CheckboxState> event) {
        setAllSelected(event.getValue() == CheckboxState.CHECKED);
        selectionObservable.notifyObservers(null);
      }
    });
    headerList.add(createHeaderCell(selectAllCheckBox));

    TableHeaderCellWidget nameHeader = createHeaderCell(MESSAGES.nameHeader(), null);
    nameHeader.addHeaderLabelStyle(CSS.nameLabel());
    headerList.add(nameHeader);

    TableHeaderCellWidget versionHeader = createHeaderCell(MESSAGES.versionHeader(), null);
    versionHeader.addHeaderLabelStyle(CSS.versionLabel());
    headerList.add(versionHeader);

    TableHeaderCellWidget timeHeader = createHeaderCell(MESSAGES.timeHeader(), null);
    timeHeader.addHeaderLabelStyle(CSS.timeLabel());
    headerList.add(timeHeader);

    TableHeaderCellWidget commentHeader = createHeaderCell(MESSAGES.commentHeader(), null);
    commentHeader.addHeaderLabelStyle(CSS.commentLabel());
    headerList.add(commentHeader);

    TableHeaderCellWidget pinnedHeader = createHeaderCell(MESSAGES.pinnedHeader(), null);
    pinnedHeader.addHeaderLabelStyle(CSS.pinnedLabel());
    headerList.add(pinnedHeader);

    // empty header cell used for delete button header
    TableHeaderCellWidget emptyHeader = createHeaderCell("", null);
    emptyHeader.addHeaderLabelStyle(CSS.deleteLabel());
    headerList.add(emptyHeader);

    return headerList;
  }

  /**
   * Left blank because setData adds its own message row whenever no entry is shown.
   */
  @Override
  protected void defineEmptyTableLabel(HTML emptyTableLabel) {
    emptyTableLabel.setHTML("");
  }

  @Override
  protected Widget createTotalRow() {
    return null;
  }

  /**
   * Applies to every cached entry, including ones hidden by the current filter, then sets the
   * header checkbox to match.
   */
  protected void setAllSelected(boolean isSelected) {
    snapshotSelection.selectAll(isSelected);

    for (Map.Entry<String, SnapshotEntry> entryMap : entryCacheMap.entrySet()) {
      entryMap.getValue().setSelected(isSelected);
    }

    selectAllCheckBox.setValue(CheckboxState.parse(isSelected));
  }

  private SnapshotEntry createRow(VolumeSnapshot snapshot) {
    SnapshotEntry snapshotEntry = new SnapshotEntry(snapshot);
    // The ListSelection is updated by id first, so the header state and the observers notified
    // afterwards see the new selection.
    snapshotEntry.addSelectBoxObserver(new Observer<IdAndBoolean>() {
      @Override
      public void update(@Nullable IdAndBoolean element) {
        snapshotSelection.selectItem(element.getId(), element.getValue());

        selectAllCheckBox.setValue(snapshotSelection.getAllState());

        selectionObservable.notifyObservers(null);
      }
    });

    // Passes the entry's Boolean value through unchanged.
    snapshotEntry.addChangeObserver(new Observer<Boolean>() {
      @Override
      public void update(@Nullable Boolean element) {
        changeObservable.notifyObservers(element);
      }
    });

    return snapshotEntry;
  }
}
