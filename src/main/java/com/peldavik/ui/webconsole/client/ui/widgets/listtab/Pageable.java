package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

/**
 * Widget with views placed in a table, which can be further partitioned into pages.
 * A typical use case is a table header with sub-views smeared across several rows.
 */
public interface Pageable {

  /**
   * @return Unique and immutable ID that identifies the list of widgets. This id is used
   * in creating list-header label IDs. Preferably the id should be a enum kind of value
   * as no string literal (or maybe even a class md name).
   */
  String getPageableId();

  /** @return Number of views in the list. */
  int getListCount();

  /** @return Number of identifiable widgets in the list. */
  int getIdentifiableWidgetCount();

  /** @return Gets the view at the specified index. */
  Widget getIdentifiableWidget(int index);

  /** Adds the view at appropriate position according to the view id. */
  void addListWidget(String viewId, Widget view);

  /**
   * Removes the first widget in this Pageable.
   *
   * @return Removed widget positioning.
   */
  PageablesContainer.Placement removeFirstWidget();

  /** Remove the last widget. */
  void removeLastWidget();

  /** @return The first DOM element in Pageable. */
  Element getFirstElement();

  /** @return The last DOM element in Pageable. */
  Element getLastElement();

  /** @return Identifiers of rendered views. */
  List<String> getRenderedIds();

  /** Removes Pageable from DOM. */
  void removeFromParent();
}
