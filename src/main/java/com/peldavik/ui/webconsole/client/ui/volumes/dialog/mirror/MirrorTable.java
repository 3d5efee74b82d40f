/*
 * Shows volume mirrors as rows with a checkbox each, a select-all checkbox in the header, and the
 * set of chosen mirror volume UUIDs. setData sorts the mirrors by last-seen time, works out which
 * ones may be selected, and then adds one row per mirror. Rows are cached by mirror volume UUID,
 * so a later setData reuses the same row objects and their listeners. The header checkbox, the row
 * checkboxes and the ListSelection are kept in step, and each user change is passed on to outside
 * observers as a Void notification.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.mirror;

import com.google.common.collect.ImmutableMap;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.SelectionCheckBox;
import com.peldavik.ui.webconsole.client.ui.widgets.header.TableHeaderCellWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.Table;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.ListSelection;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMirror;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MirrorTable extends Table {
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Cluster")
    @Description("Header")
    String clusterHeader();

    @DefaultMessage("Volume")
    @Description("Header")
    String volumeHeader();

    @DefaultMessage("Last seen")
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

  public interface Resources extends ClientBundle {
    @Source("../../css/MirrorTable.css")
    Css css();

    interface Css extends CssResource {
      String selectAll();

      String clusterLabel();

      String volumeLabel();

      String timeLabel();
    }
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    CSS.ensureInjected();
  }

  /**
   * Fires only when the user changes a row checkbox or the select-all box. setData and reset never
   * fire it.
   */
  private final Observable<Void> selectionObservable = Observable.createObservable();

  /**
   * Maps a mirror volume UUID to its row. reset() clears it, but setData does not, so rows survive
   * refreshes.
   */
  private Map<String, MirrorEntry> entryCacheMap;

  /**
   * Created only in generateHeaders, so the headers must exist before setData or setAllSelected
   * runs.
   */
  private SelectionCheckBox selectAllCheckBox;

  private static final String SELECTION_GROUP_KEY = "mirrors";
  /**
   * Holds a single group, SELECTION_GROUP_KEY, whose items are the selectable mirror UUIDs.
   */
  private ListSelection mirrorSelection = new ListSelection();

  /**
   * Sorts by ascending last-seen timestamp, so the mirror seen longest ago comes first.
   */
  private static final Comparator<VolumeMirror> SORT_BY_LAST_SEEN_MIRROR =
      new Comparator<VolumeMirror>() {
        @Override
        public int compare(VolumeMirror mirror1, VolumeMirror mirror2) {
          return Long.valueOf(mirror1.getLastSeenTimestampMillis())
              .compareTo(mirror2.getLastSeenTimestampMillis());
        }
      };

  public MirrorTable() {
    super(null);
    entryCacheMap = new HashMap<String, MirrorEntry>();
    super.setWidgetContainerPadding(4, 4);
  }

  public HandlerRegistration addSelectBoxObserver(Observer<Void> o) {
    return selectionObservable.registerObserver(o);
  }

  @Override
  public void reset() {
    super.reset();
    this.entryCacheMap.clear();
    setAllSelected(false);
  }

  public void setData(List<VolumeMirror> mirrors) {
    // This calls super.reset(), not this.reset(), so cached rows and their observers are kept for
    // reuse.
    super.reset();
    if (mirrors != null) {
      long currentTimeMillis = System.currentTimeMillis();
      // Sorts the caller's list in place.
      Collections.sort(mirrors, SORT_BY_LAST_SEEN_MIRROR);
      // Mirrors seen within the last hour are not selectable
      Set<String> allSelectableMirrors = new HashSet<>();
      for (VolumeMirror mirror : mirrors) {
        // Measures elapsed time from now. For example, a mirror last seen 20 minutes ago is
        // UNDER_HOUR and is skipped, while one seen 3 hours ago is selectable.
        if (MirrorEntry.convertToHeartBeat(
                currentTimeMillis - mirror.getLastSeenTimestampMillis())
            == MirrorEntry.HeartBeat.UNDER_HOUR) {
          continue;
        }
        allSelectableMirrors.add(mirror.getMirrorVolumeUuid());
      }
      mirrorSelection.setData(ImmutableMap.of(SELECTION_GROUP_KEY, allSelectableMirrors));
      selectAllCheckBox.setValue(mirrorSelection.getAllState());
      // Hides select-all when every mirror was seen within the hour, because checking it would
      // select nothing.
      selectAllCheckBox.setVisible(!allSelectableMirrors.isEmpty());
      for (VolumeMirror mirror : mirrors) {
        MirrorEntry row = entryCacheMap.get(mirror.getMirrorVolumeUuid());
        // A new row gets exactly one observer. Reused rows are not registered again, so a row
        // change never triggers duplicate notifications.
        if (row == null) {
          row = new MirrorEntry(mirror);
          row.addSelectBoxObserver(
              new Observer<IdAndBoolean>() {
                @Override
                public void update(IdAndBoolean o) {
                  mirrorSelection.selectItem(o.getId(), o.getValue());
                  // Recomputes the header's state from the selection, which may be partial, after
                  // each row toggle.
                  selectAllCheckBox.setValue(mirrorSelection.getAllState());
                  selectionObservable.notifyObservers(null);
                }
              });
          entryCacheMap.put(mirror.getMirrorVolumeUuid(), row);
        }
        super.addRow(row);
      }
    }
    super.updateTableElementVisibility();
  }

  @Override
  protected List<TableHeaderCellWidget> generateHeaders() {
    // Header order is checkbox, cluster, volume, last seen.
    List<TableHeaderCellWidget> headerPanels = new ArrayList<>();

    this.selectAllCheckBox = new SelectionCheckBox();
    this.selectAllCheckBox.addStyleName(CSS.selectAll());
    this.selectAllCheckBox.addValueChangeHandler(
        new ValueChangeHandler<CheckboxState>() {
          @Override
          public void onValueChange(ValueChangeEvent<CheckboxState> event) {
            // Only CHECKED counts as select-all. Any other state the event carries clears the
            // selection.
            setAllSelected(event.getValue() == CheckboxState.CHECKED);
            selectionObservable.notifyObservers(null);
          }
        });
    TableHeaderCellWidget headerPanel = createHeaderCell(selectAllCheckBox);
    // The checkbox cell gets a fixed 37×34 px size.
    headerPanel.getElement().getStyle().setHeight(37, Unit.PX);
    headerPanel.getElement().getStyle().setWidth(34, Unit.PX);
    headerPanels.add(headerPanel);
    headerPanel = createHeaderCell(MESSAGES.clusterHeader(), null);
    headerPanel.addHeaderLabelStyle(CSS.clusterLabel());
    headerPanels.add(headerPanel);
    headerPanel = createHeaderCell(MESSAGES.volumeHeader(), null);
    headerPanel.addHeaderLabelStyle(CSS.volumeLabel());
    headerPanels.add(headerPanel);
    headerPanel = createHeaderCell(MESSAGES.timeHeader(), null);
    headerPanel.addHeaderLabelStyle(CSS.timeLabel());
    headerPanels.add(headerPanel);

    return headerPanels;
  }

  @Override
  protected void defineEmptyTableLabel(HTML emptyDataText) {
    // An empty table shows no message text.
    emptyDataText.setHTML("");
  }

  @Override
  protected Widget createTotalRow() {
    return null;
  }

  /**
   * A row is checked only if it is being selected and its UUID is in the selection. For example,
   * with A seen 2 hours ago and B seen 10 minutes ago, selecting all checks A and leaves B
   * unchecked.
   */
  private void setAllSelected(boolean isSelected) {
    mirrorSelection.selectAll(isSelected);
    for(Map.Entry<String, MirrorEntry> entry : entryCacheMap.entrySet()) {
      MirrorEntry tableEntry = entry.getValue();
      tableEntry.setSelected(isSelected && mirrorSelection.getSelection().contains(entry.getKey()));
    }
    // Forces the header to fully checked or fully unchecked, overriding any partial state.
    selectAllCheckBox.setValue(CheckboxState.parse(isSelected));
  }

  public Set<String> getVolumeMirrorSelection() {
    // Returns the set held by mirrorSelection, which contains only UUIDs that passed the one-hour
    // filter.
    return mirrorSelection.getSelection();
  }
}
