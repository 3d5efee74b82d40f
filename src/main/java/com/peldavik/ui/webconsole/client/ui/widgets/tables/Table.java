package com.peldavik.ui.webconsole.client.ui.widgets.tables;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ScrollEvent;
import com.google.gwt.event.dom.client.ScrollHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.SelectionCheckBox;
import com.peldavik.ui.webconsole.client.ui.widgets.header.HeaderSortState;
import com.peldavik.ui.webconsole.client.ui.widgets.header.TableHeaderCellWidget;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A table of rows under a line of header cells, with a label in place of the rows while there
 * are none and an optional total row below them. Subclasses supply the header cells, which are
 * built once by the constructor, the text of the empty label and the total row; they add their
 * rows after {@link #reset()} and then call {@link #updateTableElementVisibility()}. A click on a
 * sortable header cell marks it as the sorted column and is passed to the sort observers, which
 * redraw the rows.
 */
public abstract class Table extends Composite {

  /** Look of the table, set as a style name on it. */
  public enum TableStyle {
    DEFAULT,
    LIGHT
  }

  private static final String STYLE_PREFIX = "table-";
  private static final String SPACER_STYLE = "table-row-spacer";

  private final Observable<SortingCriteria> sortByObservable = Observable.createObservable();
  private final Observable<ScrollEvent> scrollObservable = Observable.createObservable();

  private final FlowPanel container = new FlowPanel();
  private final FlowPanel header = new FlowPanel();
  private final FlowPanel rows = new FlowPanel();
  private final HTML emptyTableLabel = new HTML();
  private final SimplePanel totalRowPanel = new SimplePanel();
  private final List<TableHeaderCellWidget> headerCells;

  /** The sort order the table was made with. */
  protected final @Nullable SortingCriteria defaultSortingCriteria;
  /**
   * Follows each header click and each updateHeaderBySorting call, while defaultSortingCriteria
   * keeps the order the table started with.
   */
  private @Nullable SortingCriteria sortingCriteria;
  private @Nullable ScrollPanel scrollPanel;
  /**
   * Both are zero until setWidgetContainerPadding is called; only rows added after that call get
   * the new padding.
   */
  private int rowPaddingVerticalPx;
  private int rowPaddingHorizontalPx;

  /**
   * @param sortingCriteria the current sort order, shown in the header; null if the table is not
   *        sorted
   */
  public Table(@Nullable SortingCriteria sortingCriteria) {
    this(sortingCriteria, TableStyle.DEFAULT);
  }

  public Table(@Nullable SortingCriteria sortingCriteria, TableStyle style) {
    this.defaultSortingCriteria = sortingCriteria;
    // Must be set before generateHeaders runs, because createHeaderCell reads it to decide which
    // column starts active.
    this.sortingCriteria = sortingCriteria;

    // These abstract methods run from this constructor, before the subclass's own field
    // initializers, so they must not depend on subclass fields.
    headerCells = generateHeaders();
    for (TableHeaderCellWidget cell : headerCells) {
      header.add(cell);
    }
    defineEmptyTableLabel(emptyTableLabel);

    // Child order is header, rows, empty label, total row; setScrollPanel relies on it to put the
    // scroll panel back where the rows were.
    container.add(header);
    container.add(rows);
    container.add(emptyTableLabel);
    container.add(totalRowPanel);
    initWidget(container);
    addStyleName(STYLE_PREFIX + style.name().toLowerCase());
    // There are no rows yet, so this shows the empty label and createTotalRow is not called.
    updateTableElementVisibility();
  }

  /** The header cells in column order, usually made by the createHeaderCell methods. */
  protected abstract List<TableHeaderCellWidget> generateHeaders();

  /** Sets the text of the label shown while the table has no rows. */
  protected abstract void defineEmptyTableLabel(HTML emptyTableLabel);

  /** The row shown below the rows, or null for none; asked for on each visibility update. */
  protected abstract Widget createTotalRow();

  /**
   * A header cell with a title; if {@code defaultCriteria} is given, clicking the cell sorts by
   * its key, first in its direction.
   */
  protected TableHeaderCellWidget createHeaderCell(String title,
      @Nullable SortingCriteria defaultCriteria) {
    HeaderSortState sortState = null;
    if (defaultCriteria != null) {
      // A column counts as active when its sort key matches the table's current one; it then shows
      // the table's direction instead of its own default.
      boolean active = sortingCriteria != null
          && defaultCriteria.getSortKey().equals(sortingCriteria.getSortKey());
      sortState = new HeaderSortState.Builder()
          .sortKey(defaultCriteria.getSortKey())
          .isAscending(active ? sortingCriteria.isAscending() : defaultCriteria.isAscending())
          .isActive(active)
          .build();
    }
    // A titled cell never holds a check box.
    final TableHeaderCellWidget cell = new TableHeaderCellWidget(title, sortState, null);
    cell.addSortByObserver(new Observer<SortingCriteria>() {
      @Override
      public void update(SortingCriteria criteria) {
        // The header is marked before the observers run, so the active column is already updated
        // when they redraw the rows.
        updateHeaderBySorting(criteria);
        sortByObservable.notifyObservers(criteria);
      }
    });
    return cell;
  }

  /** A header cell holding the check box that selects all rows. */
  protected TableHeaderCellWidget createHeaderCell(SelectionCheckBox selectAllCheckBox) {
    // With no sort state this cell never sorts and is skipped by updateHeaderBySorting.
    return new TableHeaderCellWidget("", null, selectAllCheckBox);
  }

  public HandlerRegistration addSortByObserver(Observer<SortingCriteria> observer) {
    return sortByObservable.registerObserver(observer);
  }

  public HandlerRegistration addScrollObserver(Observer<ScrollEvent> observer) {
    return scrollObservable.registerObserver(observer);
  }

  /** Marks the header cell of the given sort key as the sorted column. */
  public void updateHeaderBySorting(@Nullable SortingCriteria criteria) {
    sortingCriteria = criteria;
    for (TableHeaderCellWidget cell : headerCells) {
      // Cells without sorting are left untouched; null criteria leaves every sortable cell
      // inactive.
      if (cell.hasSorting()) {
        cell.setActive(criteria != null && cell.getSortKey().equals(criteria.getSortKey()));
      }
    }
  }

  /** Removes all rows. */
  public void reset() {
    // Visibility is left as it was; call updateTableElementVisibility once the new rows are added.
    rows.clear();
  }

  public void addRow(Widget row) {
    addRow(row, false);
  }

  /**
   * Adds a row below the others, with a separating line above it if {@code withSpacer} and it is
   * not the first row.
   */
  protected void addRow(Widget row, boolean withSpacer) {
    // Padding and the spacer style go on this wrapper, not on the row widget itself.
    SimplePanel rowContainer = new SimplePanel(row);
    Style style = rowContainer.getElement().getStyle();
    style.setPaddingTop(rowPaddingVerticalPx, Style.Unit.PX);
    style.setPaddingBottom(rowPaddingVerticalPx, Style.Unit.PX);
    style.setPaddingLeft(rowPaddingHorizontalPx, Style.Unit.PX);
    style.setPaddingRight(rowPaddingHorizontalPx, Style.Unit.PX);
    // The first row never gets a spacer, and after reset the next row counts as first again.
    if (withSpacer && rows.getWidgetCount() > 0) {
      rowContainer.addStyleName(SPACER_STYLE);
    }
    rows.add(rowContainer);
  }

  /** Shows the empty label or the rows and the total row, depending on whether rows exist. */
  public void updateTableElementVisibility() {
    boolean empty = rows.getWidgetCount() == 0;
    emptyTableLabel.setVisible(empty);
    rows.setVisible(!empty);
    // createTotalRow is called only when rows exist, and the widget it returns replaces the
    // previous total row on every call.
    Widget totalRow = empty ? null : createTotalRow();
    totalRowPanel.setWidget(totalRow);
    totalRowPanel.setVisible(totalRow != null);
  }

  /** Padding in pixels around each row, above and below, and left and right. */
  public void setWidgetContainerPadding(int verticalPx, int horizontalPx) {
    rowPaddingVerticalPx = verticalPx;
    rowPaddingHorizontalPx = horizontalPx;
  }

  /** Lets the rows scroll below the header within the given height. */
  public void setScrollPanel(int heightPx) {
    // Only the first call moves the rows into a scroll panel; later calls only change the height.
    if (scrollPanel == null) {
      container.remove(rows);
      scrollPanel = new ScrollPanel(rows);
      scrollPanel.addScrollHandler(new ScrollHandler() {
        @Override
        public void onScroll(ScrollEvent event) {
          scrollObservable.notifyObservers(event);
        }
      });
      // Inserted just before the empty label, which is the position the rows had.
      container.insert(scrollPanel, container.getWidgetIndex(emptyTableLabel));
    }
    scrollPanel.setHeight(heightPx + "px");
  }

  /** Scrolls the rows, if they scroll, to the given position. */
  public void setScrollTop(int scrollTop) {
    // Does nothing until setScrollPanel has been called.
    if (scrollPanel != null) {
      scrollPanel.setVerticalScrollPosition(scrollTop);
    }
  }
}
