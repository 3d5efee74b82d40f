package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A paneled list of pageables which are loaded/unloaded while the window is
 * being scrolled. Adding and removing elements to the DOM is handled by a
 * PageablesContainer. Each element of it is a Pageable which wraps a number of
 * PageableRow.
 */
public class PageablesContainer extends FlowPanel {

  /**
   * Store offset information of an element.
   * 
   * Rendered elements only store offsets height.
   * 
   * Not-rendered elements only store offsetTop.
   * 
   * Some functions like PageablesContainer#
   * getPlacementByOffsetTopForPosition do not rely on offsetTop.
   */
  public static class Placement {

    /**
     * Second level ID. This ID could either belong to a PageableRow placement
     * or a Pageable placement if snapToPageable option is used at
     * getPlacementByOffsetTopForPosition()
     */
    private String id;
    /**
     * if not-rendered than present, otherwise 0
     */
    private int offsetTop;
    /**
     * if rendered than present, otherwise 0
     */
    private int offsetHeight;

    private Placement() {
    }

    public static Placement createByOffsetTop(String id, int offsetTop) {
      Placement placement = new Placement();
      placement.setId(id);
      placement.setOffsetTop(offsetTop);
      return placement;
    }

    public static Placement createByOffsetHeight(String id, int offsetHeight) {
      Placement placement = new Placement();
      placement.setId(id);
      placement.setOffsetHeight(offsetHeight);
      return placement;
    }

    public String getId() {
      return id;
    }

    public int getOffsetTop() {
      return offsetTop;
    }

    public int getOffsetHeight() {
      return offsetHeight;
    }

    private void setId(String id) {
      this.id = id;
    }

    private void setOffsetTop(int offsetTop) {
      this.offsetTop = offsetTop;
    }

    private void setOffsetHeight(int offsetHeight) {
      this.offsetHeight = offsetHeight;
    }
  }

  /**
   * Map to store the offsets of each Pageable and each PageableRow.
   */
  public static class PlacementMap {

    private LinkedHashMap<String, List<Placement>> pageableIdByPlacementsMap =
        Maps.newLinkedHashMap();
    /**
     * To efficiently track used placements in pageables.
     */
    private Map<String, Integer> indexMap = Maps.newHashMap();

    public void clear() {
      pageableIdByPlacementsMap.clear();
      indexMap.clear();
    }

    public void put(String pageableId, Placement placement) {

      List<Placement> placements = pageableIdByPlacementsMap.get(pageableId);
      if (placements == null) {
        placements = Lists.newArrayList();
        pageableIdByPlacementsMap.put(pageableId, placements);
      }
      int nextIndex = placements.size();
      Integer indexOld = indexMap.get(placement.getId());

      // indexMap is keyed by placement id alone, so an id already stored under another pageable
      // takes the update branch and writes into this pageable's list at that index.
      if (indexOld == null) {
        // not present
        indexMap.put(placement.getId(), nextIndex);
        placements.add(placement);
      } else if (indexOld < nextIndex) {
        // existing?: update
        placements.get(indexOld).setOffsetHeight(placement.getOffsetHeight());
      }
    }

    public boolean containsKey(String pageableId) {
      return pageableIdByPlacementsMap.containsKey(pageableId);
    }

    @Nullable
    public List<Placement> get(String pageableId) {
      return pageableIdByPlacementsMap.get(pageableId);
    }

    @Nullable
    public Placement get(String pageableId, String placementId) {
      List<Placement> placements = get(pageableId);
      if (placements == null) {
        return null;
      }
      // The index comes from the shared indexMap, so an id recorded under another pageable can
      // return the wrong element here or throw if the index is past this list's end.
      Integer index = indexMap.get(placementId);
      if (index == null) {
        return null;
      }
      return placements.get(index);
    }

    public Set<Entry<String, List<Placement>>> entrySet() {
      return pageableIdByPlacementsMap.entrySet();
    }

    /**
     * Remove all placements, placementIndex of a pageable but keep the first.
     */
    public void removeAllButFirstPlacement(String pageableId) {

      List<Placement> placements = pageableIdByPlacementsMap.get(pageableId);

      // Null or single-entry lists are left as they are, and indexMap is not touched.
      if (placements == null || placements.size() <= 1) {
        return;
      }
      // Start at 1 so the first placement keeps both its list slot and its indexMap entry, which
      // is still 0.
      for (int i = 1; i < placements.size(); i++) {
        indexMap.remove(placements.get(i).getId());
      }
      Placement firstPlacement = placements.get(0);
      placements.clear();
      placements.add(firstPlacement);
    }

    /**
     * Pageable level
     * <ul>
     * <li>If removed: remove Pageable from map including PageableRow
     * placements</li>
     * <li>Else clear rendered tracking info.</li>
     * </ul>
     *
     * @param firstPlacementIdent maybe null
     * @deprecated
     */
    @Deprecated
    public void removeOutdated(Set<String> renderedIds, @Nullable Set<String> firstPlacementIdent) {
      Iterator<Entry<String, List<Placement>>> it = pageableIdByPlacementsMap.entrySet().iterator();
      while (it.hasNext()) {
        Entry<String, List<Placement>> entry = it.next();
        List<Placement> placements = entry.getValue();
        // The first placement of a pageable is only checked when an ident set is given and the
        // list is non-empty.
        boolean trackFirstPlacement =
            firstPlacementIdent != null && !placements.isEmpty();
        // A pageable whose first placement id is missing from the ident set is dropped as a whole,
        // along with the indexMap entries of all its rows.
        if (trackFirstPlacement && !firstPlacementIdent.contains(placements.get(0).getId())) {
          for (Placement removedPlacement : placements) {
            indexMap.remove(removedPlacement.getId());
          }
          it.remove();
        } else {
          Iterator<Placement> placementsIt = placements.iterator();
          if (trackFirstPlacement) {
            // The first placement is kept even when it is not in renderedIds, because the ident
            // check above already accepted it.
            placementsIt.next(); // skip first
          }
          while (placementsIt.hasNext()) {
            Placement placement = placementsIt.next();
            if (!renderedIds.contains(placement.getId())) {
              indexMap.remove(placement.getId());
              placementsIt.remove();
            }
          }
        }
      }
    }
  }

  /**
   * Help panel which adds up the position at which old rows were removed. This
   * placeholder's height is adjusted if content is removed from above and has
   * the effect that the content below isn't moving.
   */
  private SimplePanel placeholderTop = new SimplePanel();

  private FlowPanel pageablesContainer;

  private SimplePanel bottomIntersectionTarget;
  /*
   * Map of PageableRows and their placement in the DOM-document by
   * their ID. If a RowContainer was removed from the document
   * (because of unloading) its entry is still stored in this
   * map in order to get his position even after rows are
   * physically removed.
   */
  private PlacementMap placementMap;

  public PageablesContainer() {
    // Child order is placeholder, then pageables, then the 1px bottom target. The add override
    // sends later widgets into the inner panel, so base-class adds are needed here.
    super.add(placeholderTop);
    pageablesContainer = new FlowPanel();
    super.add(pageablesContainer);
    bottomIntersectionTarget = new SimplePanel();
    // A height of 1px gives the bottom target a measurable box for the visibility check.
    bottomIntersectionTarget.getElement().getStyle().setHeight(1, Unit.PX);
    super.add(bottomIntersectionTarget);
    placementMap = new PlacementMap();
  }

  @Override
  public void add(IsWidget containerWidget) {
    pageablesContainer.add(containerWidget);
  }

  public void addFirstPageableWidget(String pageableId, Widget pageableWidget) {
    pageableWidget.getElement().setId(pageableId);
    pageablesContainer.insert(pageableWidget, 0);
  }

  public boolean hasBottomIntersection() {
    // Check whether the bottom target lies within the visible area
    int viewTop = Window.getScrollTop();
    int viewBottom = viewTop + Window.getClientHeight();

    int bottomEl = bottomIntersectionTarget.getAbsoluteTop();
    // The check is true only when the whole target lies between scroll top and scroll top plus
    // client height.
    return (bottomEl + bottomIntersectionTarget.getOffsetHeight()) <= viewBottom
      && bottomEl >= viewTop;
  }

  public void addLastPageableWidget(String pageableId, Widget pageableWidget) {
    pageableWidget.getElement().setId(pageableId);
    pageablesContainer.add(pageableWidget);
  }

  @Nullable
  public Widget getPageableWidgetById(String pageableId) {
    int widgetCount = pageablesContainer.getWidgetCount();
    if (widgetCount == 0) {
      return null;
    }
    for (int idx = 0; idx < widgetCount; idx++) {
      Widget widget = pageablesContainer.getWidget(idx);
      if (widget.getElement().getId().equals(pageableId)) {
        return widget;
      }
    }
    return null;
  }

  public void addLastWidget(String listRowId, Widget rowWidget) {
    Pageable container = getLastPageable();
    if (container == null) {
      return;
    }
    container.addListWidget(listRowId, rowWidget);
  }

  public void removeFirstWidget() {
    Pageable container = getFirstPageable();
    if (container == null) {
      return;
    }

    // A null result means nothing was removed, so the pageable and the map stay unchanged.
    Placement modifiedPlacement = container.removeFirstWidget();
    if (modifiedPlacement == null) {
      return;
    }
    // The first pageable is at index 0 of the inner panel, so it is removed by that index once it
    // has no rows.
    if (container.getIdentifiableWidgetCount() == 0) {
      // remove empty pageable
      pageablesContainer.remove(0);
    }
    // The returned placement keeps the removed row's height, so scroll positions can still be
    // worked out after the row leaves the DOM.
    placementMap.put(container.getPageableId(), modifiedPlacement);
  }

  public void removeLastWidget() {
    Pageable container = getLastPageable();
    if (container == null) {
      return;
    }
    container.removeLastWidget();
    if (container.getIdentifiableWidgetCount() == 0) {
      // remove empty pageable
      pageablesContainer.remove(pageablesContainer.getWidgetCount() - 1);
    }
  }

  @Override
  public void clear() {
    pageablesContainer.clear();
    placeholderTop.clear();
    placeholderTop.getElement().getStyle().clearHeight();
    placementMap.clear();
  }

  public void clearRenderedRange() {
    // Unlike clear(), this leaves the placeholder and the placement map in place.
    pageablesContainer.clear();
  }

  @Override
  public int getOffsetHeight() {
    return super.getOffsetHeight();
  }

  @Override
  public int getWidgetCount() {
    return pageablesContainer.getWidgetCount();
  }

  /**
   * Count of actual rendered PageableRow widgets
   */
  public int getIdentifiableWidgetCount() {
    int widgetCount = 0;
    for (int idx = 0; idx < pageablesContainer.getWidgetCount(); idx++) {
      Pageable container = getPageable(idx);
      if (container != null) {
        widgetCount += container.getIdentifiableWidgetCount();
      }
    }
    return widgetCount;
  }

  public void setPlaceholderTop(int newValue) {
    placeholderTop.getElement().getStyle().setHeight(newValue, Unit.PX);
  }

  public void incrementPlaceholderTop(int incVal) {
    int oldHeight = placeholderTop.getOffsetHeight();
    // The current rendered height is the base. For example, a height of 120 plus an increment of
    // 40 gives 160px.
    placeholderTop.getElement().getStyle().setHeight(oldHeight + incVal, Unit.PX);
  }

  @Nullable
  public Element getFirstElement() {
    Pageable container = getFirstPageable();
    return container == null ? null : container.getFirstElement();
  }

  @Nullable
  public String getFirstElementId() {
    Element firstElement = getFirstElement();
    // Returns "" rather than null when no element exists, despite the Nullable mark.
    return firstElement != null ? firstElement.getId() : "";
  }

  @Nullable
  public Element getLastElement() {
    Pageable container = getLastPageable();
    return container == null ? null : container.getLastElement();
  }

  public String getLastElementId() {
    Element lastElement = getLastElement();
    return lastElement != null ? lastElement.getId() : "";
  }

  /**
   * Remove all placements, placementIndex of a pageable but keep the first.
   */
  public void removeAllButFirstPlacementByPageableId(String pageableId) {
    placementMap.removeAllButFirstPlacement(pageableId);
  }

  /**
   * PageableRow level: If removed PageableRow is a first entry: keep first
   * entry.
   *
   * @param renderedIds should contain all Mutation ids
   * @param firstPlacementIdent maybe null
   */
  public void removeOutdatedEntries(Set<String> renderedIds, @Nullable Set<String> firstPlacementIdent) {
    // When both sets are null or empty, every rendered pageable is dropped. A non-empty ident set
    // with a null renderedIds would throw at the contains call.
    if ((renderedIds != null && !renderedIds.isEmpty())
        || (firstPlacementIdent != null && !firstPlacementIdent.isEmpty())) {
      // Going backwards means removals do not shift the indexes still to be visited.
      for (int idx = pageablesContainer.getWidgetCount() - 1; idx >= 0; idx--) {
        Pageable container = getPageable(idx);
        if (container != null) {
          boolean trackFirstPlacement =
              firstPlacementIdent != null && container.getIdentifiableWidgetCount() != 0;
          if (trackFirstPlacement
              && !firstPlacementIdent.contains(container.getIdentifiableWidget(0).getElement().getId())) {
            // first PageableRow is no longer tracked: drop the whole Pageable
            container.removeFromParent();
          } else {
            // With tracking on, row 0 is skipped, so the first row survives even when it is
            // missing from renderedIds.
            for (int rIdx = container.getIdentifiableWidgetCount() - 1; rIdx >= (trackFirstPlacement ? 1 : 0);
                rIdx--) {
              Widget widget = container.getIdentifiableWidget(rIdx);
              if (!renderedIds.contains(widget.getElement().getId())) {
                widget.removeFromParent();
              }
            }
          }
        }
      }
    } else {
      this.clearRenderedRange();
    }
  }

  /**
   * @param topOffset
   * @param snapToPageable means to return as placement id the most outer
   *        Pageable placement. Not PageableRow placement.
   * @return placement of the DOM-Element that wraps configured topOffset
   */
  public Placement getPlacementByOffsetTopForPosition(int topOffset,
      boolean snapToPageable) {
    // 1st: update tracked placements with actual offsetHeight
    updateMapForRenderedElements();
    // 2nd: in tracked map search correct placement
    int offsetTop = 0;
    String placementId = "";
    for (Entry<String, List<Placement>> entry : placementMap.entrySet()) {
      List<Placement> placements = entry.getValue();
      for (Placement placement : placements) {
        placementId = placement.getId();
        // Heights add up in insertion order. With heights 50, 30 and 40 and topOffset 60, the
        // second placement matches with offsetTop 50.
        if (offsetTop + placement.getOffsetHeight() > topOffset) {
          if (snapToPageable && placements.size() != 1) {
            // apply top position of Pageable
            offsetTop = offsetTop - placements.get(0).getOffsetHeight();
            offsetTop = offsetTop < 0 ? 0 : offsetTop;
          }
          return Placement.createByOffsetTop(placementId, offsetTop);
        }
        offsetTop = offsetTop + placement.getOffsetHeight();
      }

    }
    // When nothing matches, the last id seen is returned with the total height, or "" and 0 if the
    // map is empty.
    return Placement.createByOffsetTop(placementId, offsetTop);
  }

  @Nullable
  public List<Placement> getPageablePlacements(String pageableId) {
    return this.placementMap.get(pageableId);
  }

  @Nullable
  public Placement getPageablePlacement(String pageableId, String placementId) {
    return this.placementMap.get(pageableId, placementId);
  }

  public void setPageablesPlacementMap(PlacementMap placementMap) {
    // The given map replaces the current one entirely, so later puts and clears act on the
    // caller's map.
    this.placementMap = placementMap;
  }

  public Set<String> getViewPortIdSet() {
    // this returns for each rendered row their renderId without a
    // container ID.
    Set<String> renderedRows = Sets.newHashSet();
    for (int idx = 0; idx < pageablesContainer.getWidgetCount(); idx++) {
      Pageable container = getPageable(idx);
      if (container != null) {
        renderedRows.addAll(container.getRenderedIds());
      }
    }
    return renderedRows;
  }

  /**
   * @return pageableIds in their element ID and order of their DOM-element
   */
  public List<String> getRenderedPageableIds() {
    List<String> ids = Lists.newArrayList();
    for (int i = 0; i < pageablesContainer.getWidgetCount(); i++) {
      Widget widget = pageablesContainer.getWidget(i);
      if (widget != null && widget.getElement() != null && !Strings.isNullOrEmpty(widget.getElement().getId())) {
        ids.add(widget.getElement().getId());
      }
    }
    return ids;
  }

  @Nullable
  private Pageable getFirstPageable() {
    if (pageablesContainer.getWidgetCount() == 0) {
      return null;
    }
    return getPageable(0);
  }

  @Nullable
  private Pageable getLastPageable() {
    int widgetCount = pageablesContainer.getWidgetCount();
    if (widgetCount == 0) {
      return null;
    }
    return getPageable(widgetCount - 1);
  }

  @Nullable
  private Pageable getPageable(int index) {
    // Any exception is turned into null, so callers skip a missing index or a child that is not a
    // Pageable.
    try {
      return (Pageable) pageablesContainer.getWidget(index);
    } catch (Exception ex) {
      // widget at index is missing or not a Pageable
      return null;
    }
  }

  /**
   * Rendered rows update their stored heights. Rows that are no longer rendered keep the last
   * height recorded for them.
   */
  private void updateMapForRenderedElements() {
    for (int idx = 0; idx < pageablesContainer.getWidgetCount(); idx++) {
      Pageable container = getPageable(idx);
      if (container != null) {
        for (int rIdx = 0; rIdx < container.getIdentifiableWidgetCount(); rIdx++) {
          Widget widget = container.getIdentifiableWidget(rIdx);
          placementMap.put(container.getPageableId(),
              Placement.createByOffsetHeight(
                  widget.getElement().getId(), widget.getOffsetHeight()));
        }
      }
    }
  }
}
