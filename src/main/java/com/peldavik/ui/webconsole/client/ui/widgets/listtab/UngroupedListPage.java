/*
 * Pageable list page holding one flat group of row widgets, where every child counts both as a
 * list item and as an identifiable widget. Row ids are stored as DOM element ids, which
 * getRenderedIds and removeFirstWidget read back. Each appended row gets an odd or even background
 * class from the child count right after insertion. Removing the first row returns its id and
 * height as a placement, while removing the last row returns nothing.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.common.collect.Lists;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A not grouped list page implementation meaning that the
 * page has only one group of elements.
 *
 * */
public class UngroupedListPage extends FlowPanel implements Pageable {

  /**
   * Default constructor. The width is set to 100%
   * of the parent widget.
   */
  public UngroupedListPage() {
    getElement().getStyle().setWidth(100, Style.Unit.PCT);
  }

  @Override
  public String getPageableId() {
    return getElement().getId();
  }

  @Override
  public int getListCount() {
    // Both counts equal the child count, because the page has a single group.
    return super.getWidgetCount();
  }

  @Override
  public int getIdentifiableWidgetCount() {
    return super.getWidgetCount();
  }

  @Override
  public Widget getIdentifiableWidget(int index) {
    return getWidget(index);
  }

  @Override
  public void addListWidget(String id, Widget widget) {
    // Null widgets are ignored silently, so no id or stripe is assigned.
    if(widget == null) {
      return;
    }
    widget.getElement().setId(id);
    add(widget);
    // Parity is taken after adding: the first row gives count 1 and the odd class, the second
    // gives 2 and the even class. Classes are not recomputed when rows are removed.
    boolean isEvenIndex = (getWidgetCount() & 0x1) == 0;
    widget.setStyleName(APPStyle.getCss().oddRowElementBackgroundColor(), !isEvenIndex);
    widget.setStyleName(APPStyle.getCss().evenRowElementBackgroundColor(), isEvenIndex);
  }

  @Override @Nullable
  public PageablesContainer.Placement removeFirstWidget() {
    if(getWidgetCount() != 0) {
      Widget widget = getWidget(0);
      // Height is read before remove, while the widget is still attached. Returns null on an empty
      // page.
      PageablesContainer.Placement placement = PageablesContainer.Placement.createByOffsetHeight(
          widget.getElement().getId(), widget.getOffsetHeight());
      remove(0);
      return placement;
    }
    return null;
  }

  @Override
  public void removeLastWidget() {
    if(getWidgetCount() != 0) {
      remove(getWidgetCount() - 1);
    }
  }

  @Override @Nullable
  public Element getFirstElement() {
    return getWidgetCount() != 0 ? getWidget(0).getElement() : null;
  }

  @Override @Nullable
  public Element getLastElement() {
    int index = getWidgetCount();
    return index != 0 ? getWidget(index - 1).getElement() : null;
  }

  @Override
  public List<String> getRenderedIds() {
    List<String> ids = Lists.newArrayList();
    // Ids are listed in display order, top row first.
    for(int i = 0; i < getListCount(); i++) {
      ids.add(getWidget(i).getElement().getId());
    }
    return ids;
  }
}
