package com.peldavik.ui.webconsole.client.ui.widgets.header;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;

import java.util.List;

/**
 * Generic table header.
 *
 * It's a {@link FlowPanel} containing {@link FlexTableExtended} which, in
 * turn, contains one row with cells of type {@link ListTabHeaderCell}.
 *
 */
public class ListTabHeader extends Composite {

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  private static final int CELL_PADDING_LEFT = 0;

  private final Observable<SortingCriteria> sortByObservable = Observable.createObservable();
  private final Observable<Integer> headerWidthChangeObservable = Observable.createObservable();

  private int headerContainerWidth;
  private FlowPanel container;

  static {
    CSS.ensureInjected();
  }

  /**
   * Throws on an empty list because updateHeader styles the cell at lastShownColumnIndex, which
   * starts at 0 and needs at least one cell.
   */
  ListTabHeader(List<ListTabHeaderCell> cells) {
    if (cells.isEmpty()) {
      throw new IllegalStateException("Empty list");
    }
    container = new FlowPanel();
    container.setStyleName(CSS.tableHeaderContainer());
    initWidget(container);
    updateHeader(cells);
  }

  public HandlerRegistration addSortByObserver(Observer<SortingCriteria> obs) {
    return sortByObservable.registerObserver(obs);
  }

  public HandlerRegistration addHeaderWidthChangeObserver(Observer<Integer> obs) {
    return headerWidthChangeObservable.registerObserver(obs);
  }

  public int getHeaderContainerWidth() {
    return headerContainerWidth;
  }

  /**
   * Updates the table header if, for example, some columns were hidden or
   * shown again.
   *
   * TODO: order of headers inside arraylist or linked hash map?
   */
  public void updateHeader(List<ListTabHeaderCell> cells) {
    container.clear();
    FlexTableExtended headerRow = new FlexTableExtended();
    headerRow.setCellPadding(0);
    headerRow.setCellSpacing(0);
    headerRow.addStyleName(CSS.grid());
    container.add(headerRow);

    int headerWith = 0;
    int lastShownColumnIndex = 0;
    // Hidden cells are skipped for placement and width but still get sort observers, so a later
    // update with them shown keeps sorting wired.
    for (int index = 0; index < cells.size(); index++) {
      final ListTabHeaderCell cell = cells.get(index);

      // attach listener to sort by observable
      if (cell.hasSorting()) {
        final int i = index; // XXX hack to cope with anonymous inner class
        // Each call adds one more observer to the same cell objects, so repeated updates stack
        // observers. The clear-all-then-activate step is idempotent, but sortByObservable fires
        // once per registration.
        cell.addSortByObserver(new Observer<SortingCriteria>() {
          @Override public void update(SortingCriteria someParam) {
            for (ListTabHeaderCell c: cells) {
              c.setActive(false);
            }
            // Exactly one cell shows an arrow after a click: every cell is switched off first,
            // then the clicked one is switched on.
            cells.get(i).setActive(true);
            sortByObservable.notifyObservers(someParam);
          }
        });
      }

      int cellIndex = 0;
      try {
        // forget about initial colspan if a caption was set and use
        // count of attached cells instead
        cellIndex = headerRow.getCellCount(0);
      } catch (Exception e) {
      }
      if (cell.isVisible()) {

        // add widget as cell to headerRow
        headerRow.setWidget(0, cellIndex, cell);
        // set width of parent grid in cell
        Style gridStyle = cell.getHeaderCellStyle();
        gridStyle.setWidth(cell.width, Style.Unit.PX);

        // set padding-left except for first table header cell
        if (index <= cells.size() - 1) {
          if (index != 0) {
            Element cellElement = headerRow.getCellFormatter().getElement(0, cellIndex);
            Style cellStyle = cellElement.getStyle();
            cellStyle.setPaddingLeft(CELL_PADDING_LEFT, Style.Unit.PX);
          }
        }

        // If no cell is visible this stays 0, so the first cell still gets the last-cell style.
        lastShownColumnIndex = index;
        // Sum of visible widths plus per-cell padding, e.g. widths 100 and 50 give 150 while the
        // padding is 0.
        headerWith += calculateCellWidth(cell.width);
      }
    }
    // set style for last table header cell
    ListTabHeaderCell lastCell = cells.get(lastShownColumnIndex);
    lastCell.addHeaderCellStyle(CSS.lastHeaderCell());

    // Observers hear only real width changes. The stored width is updated after they are notified.
    if (headerWith != headerContainerWidth) {
      headerWidthChangeObservable.notifyObservers(headerWith);
      headerContainerWidth = headerWith;
    }
  }

  private int calculateCellWidth(int width) {
    return  width + CELL_PADDING_LEFT;
  }

  // CSS file

  public interface Resources extends ClientBundle {
      @Source("css/TableHeader.css")
      public Css css();

      public interface Css extends CssResource {
          String tableHeaderContainer();
          String lastHeaderCell();
          String grid();
      }
  }

}
