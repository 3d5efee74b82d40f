package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

import javax.annotation.Nullable;

/**
 * Provides access to multiple charts arranged in one row in a {@link HorizontalPanel}.
 * The position of each enum value's chart in the row is provided by subclasses through
 * {@link #getChartPosition(Enum)}.
 *
 * @param <E> The enum with the values of chart positions. One chart per enum position.
 * @param <T> The type of the chart widget.
 */
public abstract class OneRowChartsContainer<
      E extends Enum<E>,
      T extends Widget>
    extends HorizontalPanel {

  /**
   * A single-row grid; charts sit in row 0 at the column given by getChartPosition.
   */
  private FlexTableExtended chartTablesOneRowGrid = new FlexTableExtended(0);

  public OneRowChartsContainer() {
    // super.add is used so the grid is added as a direct child of this panel.
    super.add(chartTablesOneRowGrid);
  }

  @Override
  public void clear() {
    // Clears only the grid's cells; the grid itself stays attached so charts can be set again.
    chartTablesOneRowGrid.clear();
  }

  public void putChartTable(E key, @Nullable Widget value) {
    setChartTable(key, value);
  }

  public void removeChartTable(E key) {
    setChartTable(key, null);
  }

  @Nullable
  public T getChartTable(E key) {
    try {
      // An unchecked cast; a widget of another type placed through putChartTable would only fail
      // where the caller uses the result.
      return (T) chartTablesOneRowGrid.getWidget(0, getChartPosition(key));
    } catch (IndexOutOfBoundsException exception) {
      return null;
    }
  }

  public boolean hasChartTables() {
    for (int i = 0,
            cellCount = chartTablesOneRowGrid.getCellCountOrZero(0); i < cellCount; ++i) {
      Widget chart;
      try {
        chart = chartTablesOneRowGrid.getWidget(0, i);
      }
      catch (IndexOutOfBoundsException exception) {
        // Cells can be missing in a sparse row, so out-of-range columns are skipped rather than
        // ending the scan.
        continue;
      }
      if (chart!=null) {
        return true;
      }
    }
    return false;
  }

  private void setChartTable(E chartName, @Nullable Widget chart) {
    if(chart == null) {
      // chart is null
      try {
        chartTablesOneRowGrid.clearCell(0, getChartPosition(chartName));
      } catch(IndexOutOfBoundsException exception) {
        // When the container has no widgets, no chart has been set.
        // Avoid clearing an out of bounds cell of the container.
      }
    } else {
      // chart is non null
      chartTablesOneRowGrid.setWidget(0, getChartPosition(chartName), chart);
    }
  }

  /**
   * Must give each enum value a stable, non-negative column; two values mapping to one column
   * replace each other's chart.
   */
  protected abstract int getChartPosition(E chartName);
}
