/*
 * Shows one device's database checkpoint metrics as a sortable, scrolling table with one row per
 * checkpoint entry. The columns are database, total size, latest size and count. The sort choice
 * and the scroll offset are saved to local storage under keys built from the device id. The
 * constructor reads the saved sort, header clicks save a new sort and redraw, and scrolling saves
 * the offset. setData is where data enters: it rebuilds the rows from a sorted copy of the metrics
 * and then restores the saved offset.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.XssuiLocalStorage;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.devices.DeviceServiceMetrics.CheckpointMetrics;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.header.TableHeaderCellWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.Table;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MetadataCheckpointsTable extends Table {

  public interface WidgetMessages extends Messages {
    @DefaultMessage("No {0} database checkpoints")
    @Description("Message shown when no entries available.")
    String noCheckpoints(String database);
    
    @DefaultMessage("Database checkpoints")
    @Description("Header label")
    String dbIdHeader();
    
    @DefaultMessage("Total size")
    @Description("Header label")
    String totalHeaderLabel();
    
    @DefaultMessage("Size of latest")
    @Description("Header label")
    String latestHeaderLabel();

    @DefaultMessage("Count")
    @Description("Header label")
    String checkpointsCountHeaderLabel();

  }

  public interface Resources extends ClientBundle {
    public static interface Css extends CssResource {
      public String dbEntry();
      public String totalEntry();
      public String latestEntry();
      public String countEntry();
      public String table();
    }

    @Source("css/CheckpointTable.css")
    Css css();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    // Injected in the static initializer so the stylesheet is in the page before any instance adds
    // these class names.
    CSS.ensureInjected();
  }

  private static final int SCROLL_PANEL_HEIGHT = 135;
  private static final XssuiLocalStorage LOCAL_STORAGE = XssuiLocalStorage.getInstance();
  /**
   * The database column sorts ascending by default and the three numeric columns sort descending;
   * SORTBY_TOTAL_SIZE is also the fallback when no saved sort can be read.
   */
  private static final SortingCriteria SORTBY_DATABASE = new SortingCriteria("DB", true);
  private static final SortingCriteria SORTBY_TOTAL_SIZE = new SortingCriteria("total", false);
  private static final SortingCriteria SORTBY_LATEST_SIZE = new SortingCriteria("latest", false);
  private static final SortingCriteria SORTBY_COUNT = new SortingCriteria("count", false);
  private static final String CHECKPOINT_SORTING = "checkpointSorting";
  private static final String CHECKPOINT_SCROLL_TOP = "checkpointTableScrollTop";

  /**
   * Observers receive a VOLUME target holding the raw database id when a database label with a
   * resolved volume name is clicked.
   */
  private final Observable<Target> goToTargetObservable = Observable.createObservable();

  private VolumeResolver volumeResolver;
  /**
   * The last value passed to setData, kept so a sort change can redraw without new input; it is
   * null until setData first runs.
   */
  private DeviceServiceMetrics metrics;
  private String deviceId;

  public MetadataCheckpointsTable(
      final VolumeResolver volumeResolver, final String deviceId) {
    // The device's saved sort, or total size descending, is worked out statically because it must
    // be handed to the base table's constructor before any field is set.
    super(getSortingCriteria(deviceId), TableStyle.LIGHT);
    this.volumeResolver = volumeResolver;
    this.deviceId = deviceId;

    addStyleName(CSS.table());
    setScrollPanel(SCROLL_PANEL_HEIGHT);

    addSortByObserver(new Observer<SortingCriteria>() {
      @Override
      public void update(SortingCriteria criteria) {
        // Saved before setData runs, because setData reads the sort back from storage rather than
        // taking the criteria as an argument.
        LOCAL_STORAGE.put(convertToLocalStorageSortId(deviceId), criteria.toQueryString());
        setData(metrics);
      }
    });

    addScrollObserver(new Observer<ScrollEvent>() {
      @Override
      public void update(ScrollEvent t) {
        // Each scroll event overwrites the saved offset, so the last position is what later
        // redraws and new instances for the same device restore.
        LOCAL_STORAGE.put(convertToLocalStorageScrollId(deviceId), 
            t.getRelativeElement().getScrollTop());
      }
    });
    
    // Deferred so it runs after the current browser event loop finishes rather than inside the
    // constructor, then applies this device's saved offset.
    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
      @Override
      public void execute() {
        MetadataCheckpointsTable.this.setScrollTop(getLatestScrollTop(deviceId));
      }
    });
  }

  public HandlerRegistration addGoToTargetObserver(Observer<Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  /**
   * Clears the rows, re-reads the saved sort and updates the headers to match it, then adds one
   * row per checkpoint entry in sorted order; null metrics or a null checkpoint list leave no
   * rows.
   */
  public void setData(DeviceServiceMetrics metrics) {
    super.reset();
    this.metrics = metrics;
    SortingCriteria sortingCriteria = getSortingCriteria(deviceId);
    super.updateHeaderBySorting(sortingCriteria);

    if (metrics != null && metrics.getCheckpointMetrics() != null) {
      // Sorted as a copy so that the list held by metrics is not reordered.
      List<CheckpointMetrics> list = new ArrayList<>(metrics.getCheckpointMetrics());
      Collections.sort(list, getComparator(sortingCriteria, volumeResolver));
      for (final CheckpointMetrics checkpointMetrics : list) {
        super.addRow(createRow(checkpointMetrics));
      }
    }
    
    super.updateTableElementVisibility();
    // Reapplies the saved offset once the rows have been rebuilt.
    super.setScrollTop(getLatestScrollTop(deviceId));
  }

  @Override
  protected List<TableHeaderCellWidget> generateHeaders() {
    // Each column's header uses the table's default criteria when its sort key matches, so that
    // column keeps the saved direction; the other columns use their constants. For example, a
    // saved ascending total-size sort gives the total header that ascending criteria, while the
    // database, latest and count headers keep their default directions.
    SortingCriteria defaultSortingCriteria = this.defaultSortingCriteria;
    List<TableHeaderCellWidget> headers = new ArrayList<TableHeaderCellWidget>();

    TableHeaderCellWidget db =
        createHeaderCell(
            MESSAGES.dbIdHeader(),
            SORTBY_DATABASE.getSortKey().equals(defaultSortingCriteria.getSortKey()) ? defaultSortingCriteria
                : SORTBY_DATABASE);
    db.addHeaderLabelStyle(CSS.dbEntry());
    headers.add(db);

    TableHeaderCellWidget total =
        createHeaderCell(
            MESSAGES.totalHeaderLabel(),
            SORTBY_TOTAL_SIZE.getSortKey().equals(defaultSortingCriteria.getSortKey()) ? defaultSortingCriteria
                : SORTBY_TOTAL_SIZE);

    total.addHeaderLabelStyle(CSS.totalEntry());
    headers.add(total);

    TableHeaderCellWidget latest =
        createHeaderCell(
            MESSAGES.latestHeaderLabel(),
            SORTBY_LATEST_SIZE.getSortKey().equals(defaultSortingCriteria.getSortKey()) ? defaultSortingCriteria
                : SORTBY_LATEST_SIZE);
    latest.addHeaderLabelStyle(CSS.latestEntry());
    headers.add(latest);

    TableHeaderCellWidget count =
        createHeaderCell(
            MESSAGES.checkpointsCountHeaderLabel(),
            SORTBY_COUNT.getSortKey().equals(defaultSortingCriteria.getSortKey()) ? defaultSortingCriteria
                : SORTBY_COUNT);

    count.addHeaderLabelStyle(CSS.countEntry());
    headers.add(count);

    return headers;
  }

  @Override
  protected void defineEmptyTableLabel(HTML emptyTableLabel) {
    // The database placeholder gets an empty argument, so the message names no particular
    // database.
    emptyTableLabel.setText(MESSAGES.noCheckpoints(""));
  }

  @Override
  protected Widget createTotalRow() {
    // This table provides no totals row.
    return null;
  }

  /**
   * Builds one row: the database label, the total and latest sizes formatted as decimal byte
   * amounts, and the checkpoint count.
   */
  private Widget createRow(final CheckpointMetrics metric) {
    EntryRow.Builder builder = new EntryRow.Builder();
    final String volumeName = volumeResolver.getVolumeName(metric.getDatabaseId());

    // Shows the raw database id when the resolver returns no name, whether null or empty; only
    // labels with a resolved name become clickable.
    Label dbLabel =
        new Label(Strings.isNullOrEmpty(volumeName) ? metric.getDatabaseId() : volumeName);

    if (!Strings.isNullOrEmpty(volumeName)) {
      dbLabel.addStyleName(APPStyle.getCss().clickableLabel());

      dbLabel.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          // The target carries the database id, not the volume name shown on the label.
          goToTargetObservable.notifyObservers(new Target(
              GoToTargetObserver.TargetType.VOLUME,
              metric.getDatabaseId()));
        }
      });
    }

    builder.addTableLabel(dbLabel, 460, 8, 8);

    builder.addTableLabel(
        new Label(NumberUnitFormatter.getDecimalBytesFormat("#")
            .format(metric.getTotalCheckpointSize())),
        112, 8, 8);

    builder.addTableLabel(
        new Label(NumberUnitFormatter.getDecimalBytesFormat("#")
            .format(metric.getCurrentCheckpointSize())),
        113, 8, 8);

    builder.addTableLabel(
        new Label(NumberUnitFormatter.getNumberJoinedFormat("#")
            .format(metric.getCheckpointCount())),
        47, 8, 8);

    return builder.build();
  }

  /**
   * Any exception while reading or parsing the saved value falls back to sorting by total size,
   * descending.
   */
  private static SortingCriteria getSortingCriteria(String deviceId) {
    try {
      return SortingCriteria.parseQuery((String) LOCAL_STORAGE.get(convertToLocalStorageSortId(deviceId)));
    } catch (Exception e) {
      return SORTBY_TOTAL_SIZE;
    }
  }
  
  /**
   * Any exception while reading the saved offset, such as a missing entry failing the cast to int,
   * leaves the result at 0, the top of the table.
   */
  private static int getLatestScrollTop(String deviceId) {
    int pos = 0;
    try {
       pos = (int)LOCAL_STORAGE.get(convertToLocalStorageScrollId(deviceId));
    } catch (Exception e) {}
    return pos;
  }

  /**
   * Picks a comparator by sort key, and the direction sign multiplies the natural comparison so
   * that descending reverses it. For example, with totals 5 and 10 sorted descending, compareTo
   * gives -1, times -1 is 1, so 10 comes first. A key that matches no column throws
   * IllegalStateException, which setData does not catch.
   */
  private static Comparator<CheckpointMetrics> getComparator(
      final SortingCriteria sortingCriteria, final VolumeResolver volumeResolver) {

    if (sortingCriteria.getSortKey().equals(SORTBY_DATABASE.getSortKey())) {
      return new Comparator<CheckpointMetrics>() {
        @Override
        public int compare(CheckpointMetrics a, CheckpointMetrics b) {
          // Names are compared ignoring case; a null volume name falls back to the database id,
          // which is also what the row shows in that case.
          String dbA = volumeResolver.getVolumeName(a.getDatabaseId());
          if (dbA == null) {
            dbA = a.getDatabaseId();
          }
          
          String dbB = volumeResolver.getVolumeName(b.getDatabaseId());
          if (dbB == null) {
            dbB = b.getDatabaseId();
          }

          return (sortingCriteria.isAscending() ? 1 : -1) * dbA.compareToIgnoreCase(dbB);
        }
      };
    } else if (sortingCriteria.getSortKey().equals(SORTBY_TOTAL_SIZE.getSortKey())) {
      return new Comparator<CheckpointMetrics>() {
        @Override
        public int compare(CheckpointMetrics a, CheckpointMetrics b) {
          return (sortingCriteria.isAscending() ? 1 : -1)
              * Double.valueOf(a.getTotalCheckpointSize()).compareTo(
                  Double.valueOf(b.getTotalCheckpointSize()));
        }
      };
    } else if (sortingCriteria.getSortKey().equals(SORTBY_LATEST_SIZE.getSortKey())) {
      return new Comparator<CheckpointMetrics>() {
        @Override
        public int compare(CheckpointMetrics a, CheckpointMetrics b) {
          return (sortingCriteria.isAscending() ? 1 : -1)
              * Double.valueOf(a.getCurrentCheckpointSize()).compareTo(
                  Double.valueOf(b.getCurrentCheckpointSize()));
        }
      };
    } else if (sortingCriteria.getSortKey().equals(SORTBY_COUNT.getSortKey())) {
      return new Comparator<CheckpointMetrics>() {
        @Override
        public int compare(CheckpointMetrics a, CheckpointMetrics b) {
          // The count is boxed as a Double and compared the same way as the sizes.
          return (sortingCriteria.isAscending() ? 1 : -1)
              * Double.valueOf(a.getCheckpointCount()).compareTo(
                  Double.valueOf(b.getCheckpointCount()));
        }
      };
    }

    throw new IllegalStateException("Unknown sort key");
  }

  /**
   * The key is built per device, for example device 42 gives 42-checkpointSorting, so each device
   * keeps its own sort.
   */
  private static String convertToLocalStorageSortId(String deviceId) {
    return deviceId == null ? "" : deviceId + "-" + CHECKPOINT_SORTING;
  }
  
  /**
   * Public, unlike the sort-key helper, and follows the same per-device scheme: for example, 42
   * gives 42-checkpointTableScrollTop.
   */
  public static String convertToLocalStorageScrollId(String deviceId) {
    return deviceId == null ? "" : deviceId + "-" + CHECKPOINT_SCROLL_TOP;
  }
}
