package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.Tools;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to engine infinite scrolled list.
 *
 * <p>The main concept of the infinite scrolled list is that there is no more the concept of pagination in the view.
 * List can be shown unlimited and only rendered DOM should be equal to viewport heights plus scrolled not visible parts
 * and those which could be potentially scrolled to. Overall such elements count is limited by constants
 * {@value #LIST_ENTRIES_LIMIT} defining max count of entries which could be rendered in the page.
 *
 * <p>To archive this all entries which shall be able to rendered on the scrolled position should be populated through
 * {@link #processOnNewData(Iterable, Set, Set)} method each call.
 *
 * @param <T> The list entry type.
 */
public abstract class InfiniteScrollEngine<T> {
    /**
     * Joined between the prefix and the group ID to form a pageable ID, e.g. prefix "vol" and
     * group "g1" give "vol:::-g1".
     */
    private static final String PAGEABLE_ID_SEPARATOR = ":::-";
    /**
     * Cap on identifiable widgets kept rendered; rendering stops at it and both trims cut the
     * count back down to it.
     */
    private static final int LIST_ENTRIES_LIMIT = 100;
    private PageablesContainer pageablesContainer;
    private String pageablePrefix;
    private int lastEventScrollTop;
    private String lastElementId;

    /**
     * The concrete constructor of the {@link InfiniteScrollEngine}.
     *
     * @param pageablesContainer Where the pageable data should be stored.
     * @param pageablePrefix The prefix of manipulated scrolled pageable widgets.
     */
    public InfiniteScrollEngine(PageablesContainer pageablesContainer, String pageablePrefix) {
        this.pageablesContainer = pageablesContainer;
        this.pageablePrefix = pageablePrefix;
    }

    /**
     * Process and storing the data to the {@link #pageablesContainer}.
     *
     * @param items Corresponding data.
     * @param allExistingItemIds Corresponding IDs of the data.
     * @param allExistingGroupIds Corresponding IDs of the groups. Only used if {@link #hasGroupHeader()}.
     */
    public void processOnNewData(Iterable<T> items, Set<String> allExistingItemIds,
                                 @Nullable Set<String> allExistingGroupIds) {
        // An empty or null ID means nothing has been rendered, so the placement rebuild below is
        // skipped entirely.
        String lastPageableWidgetId = pageablesContainer.getLastElementId();

        // Nothing rendered yet, so there are no placements to update
        if (!Strings.isNullOrEmpty(lastPageableWidgetId)) {
            // Built fresh and swapped in whole, so pageables not reached by this pass lose their
            // placements.
            PageablesContainer.PlacementMap newState = new PageablesContainer.PlacementMap();
            for (T i : items) {
                String groupId = defineGroupId(i);
                String pageableId = generatePageableId(pageablePrefix, groupId);
                List<PageablesContainer.Placement> existingPlacements =
                    pageablesContainer.getPageablePlacements(pageableId);

                // With group headers each pageable gets its header placement first, then one item
                // placement per pass, both under the same pageable key.
                if (hasGroupHeader()) {
                    // Only the first item of a group sets the header placement; a known placement
                    // is reused, otherwise one is created at group row height.
                    PageablesContainer.Placement groupPlacement = newState.containsKey(pageableId) ? // Never override
                        null :
                        (existingPlacements != null && !existingPlacements.isEmpty() ?
                            existingPlacements.get(0) :
                            PageablesContainer.Placement.createByOffsetHeight(groupId, APPStyle.getCss()
                                .groupRowHeight()));

                    if (groupPlacement != null) {
                        newState.put(pageableId, groupPlacement);
                    }

                    // Hidden items get no placement, but the group header above still does.
                    if (isToHideItemsOfPageableWidget(groupId, i)) {
                        continue;
                    }

                    PageablesContainer.Placement itemsPlacement =
                        existingPlacements != null && !existingPlacements.isEmpty() ?
                            pageablesContainer.getPageablePlacement(pageableId, defineItemId(i)) :
                            PageablesContainer.Placement.createByOffsetHeight(groupId, APPStyle.getCss()
                                .groupRowHeight());
                    // A group that already has placements may still lack one for this item, so it
                    // falls back to a new group-row-height placement.
                    if (itemsPlacement == null) { // Item doesn't have a rendered place here yet
                        itemsPlacement = PageablesContainer.Placement.createByOffsetHeight(groupId, APPStyle.getCss()
                            .groupRowHeight());
                    }
                    newState.put(pageableId, itemsPlacement);
                } else {
                    PageablesContainer.Placement placement =
                        pageablesContainer.getPageablePlacement(pageableId, defineItemId(i));
                    if (placement == null) {
                        placement = PageablesContainer.Placement.createByOffsetHeight(defineItemId(i), APPStyle.getCss()
                            .groupRowHeight());
                    }
                    newState.put(pageableId, placement);
                }

                // Stops once the last rendered group or item is reached; items after it have no
                // rendered position yet.
                if (groupId.equals(lastPageableWidgetId) || defineItemId(i).equals(lastPageableWidgetId)) {
                    break;
                }
            }

            pageablesContainer.setPageablesPlacementMap(newState);
            // Group IDs are passed only when headers exist, since they are meaningless otherwise.
            pageablesContainer.removeOutdatedEntries(allExistingItemIds, hasGroupHeader() ? allExistingGroupIds : null);
        }

        // Runs even when nothing was rendered and no placements were rebuilt.
        afterProcessOnNewData();
    }

    /**
     * Render DOM corresponding on the entries that should be shown based on current scroll position. Also render
     * elements which potentially will be scrolled to.
     * @param items list items to render. Add all items into context from top to bottom
     */
    private void renderOnScrolledPosition(Iterable<T> items) {
        // Hook for subclass DOM cleanup, run before the placeholder and rendered range are reset.
        beforeRenderOnScrollPosition();
        int scrollTop = Tools.getWindowScrollTop();

        // Finds the placement at the current scroll offset; the placeholder is moved to its top so
        // rendering restarts there.
        PageablesContainer.Placement firstPlacement =
            pageablesContainer.getPlacementByOffsetTopForPosition(scrollTop, hasGroupHeader());

        pageablesContainer.setPlaceholderTop(firstPlacement.getOffsetTop());
        pageablesContainer.clearRenderedRange();

        boolean fits = false;
        String firstPlacementId = firstPlacement.getId();
        for (T item : items) {
            String groupId = defineGroupId(item);

            // Items are skipped until the first placement's item or group is met; at scroll top 0
            // with no placement ID, rendering starts from the first item.
            if ((defineItemId(item).equals(firstPlacementId)
                || groupId.equals(firstPlacementId)
                || (scrollTop == 0 && Strings.isNullOrEmpty(firstPlacementId)))) {

                fits = true;
            }

            if (!fits) {
                continue;
            }

            // Adds entries until the widget limit; then scrolls back to the first placement unless
            // the window sits exactly one group row below it.
            if (pageablesContainer.getIdentifiableWidgetCount() < LIST_ENTRIES_LIMIT) {
                addEntry(item);
            } else {
                if (Window.getScrollTop() - firstPlacement.getOffsetTop() != APPStyle.getCss().groupRowHeight()) {
                    Window.scrollTo(Window.getScrollLeft(), firstPlacement.getOffsetTop());
                }
                break;
            }
        }
    }

    /**
     * Removes widgets beyond the limit after rendering, preferring the tail when the last element
     * lies far below, otherwise dropping leading elements scrolled above the viewport.
     */
    private void trimPageBack() {
        int trimCount = pageablesContainer.getIdentifiableWidgetCount() - LIST_ENTRIES_LIMIT;
        if (trimCount < 0) {
            trimCount = 0;
        }
        for (int i = 0; i < trimCount; i++) {

            // Compares against scroll top minus client height plus the limit, reusing the entry
            // limit as a pixel margin.
            if (Tools.getTop(pageablesContainer.getLastElement()) > Tools.getWindowScrollTop() -
                Window.getClientHeight() + LIST_ENTRIES_LIMIT) {
                pageablesContainer.removeLastWidget();
                continue;
            }

            int firstElementTop = Tools.getTop(pageablesContainer.getFirstElement());
            int firstElementHeight = pageablesContainer.getFirstElement().getOffsetHeight();

            if (firstElementTop + firstElementHeight < 0) {
                pageablesContainer.removeFirstWidget();
                // Shifts the placeholder by the removed height so the remaining rows keep their
                // on-screen position.
                pageablesContainer.incrementPlaceholderTop(firstElementHeight);
            }
        }
    }

    /**
     * Remove elements out of viewport and ones that are too far from there.
     */
    private void trimPageFwd() {
        // Same trimming as trimPageBack, but checks the head first and notifies subclasses of each
        // removal.
        int trimCount = pageablesContainer.getIdentifiableWidgetCount() - LIST_ENTRIES_LIMIT;
        if (trimCount < 0) {
            trimCount = 0;
        }
        for (int i = 0; i < trimCount; i++) {
            com.google.gwt.dom.client.Element firstElement = pageablesContainer.getFirstElement();
            int firstElementTop = Tools.getTop(firstElement);
            int firstElementHeight = firstElement.getOffsetHeight();

            // first element no longer visible in scrollport
            if (firstElementTop + firstElementHeight < 0) {
                pageablesContainer.removeFirstWidget();
                // Keeps later rows in place after removing the first row, same as in trimPageBack.
                pageablesContainer.incrementPlaceholderTop(firstElementHeight);
                onFirstElementRemove(firstElement.getId());
                continue;
            }

            com.google.gwt.dom.client.Element lastElement = pageablesContainer.getLastElement();
            if (Tools.getTop(lastElement) > Tools.getWindowScrollTop() - Window.getClientHeight() + LIST_ENTRIES_LIMIT) {
                pageablesContainer.removeLastWidget();
                onLastElementRemove(lastElement.getId());
            }
        }
    }

    /** @return {@link #pageablesContainer} viewport ID set from the current pageables container context. */
    public Set<String> getViewPortIdSet() {
        return pageablesContainer.getViewPortIdSet();
    }

    /**
     * Just a request to update the current view.
     * @param items list elements to render.
     */
    public void render(Iterable<T> items) {
        renderOnScrolledPosition(items);
        trimPageBack();
    }

    /**
     * Update DOM contents on scroll event and cleanup elements out of range.
     * @param items list elements to render.
     */
    public void maybeRenderOnScrollEvent(Iterable<T> items) {
        int currentWindowTop = Tools.getWindowScrollTop();
        // Sign gives direction: negative means scrolled up, zero does nothing.
        int scrolledBy = currentWindowTop - lastEventScrollTop;
        // Reads scroll top again rather than reusing currentWindowTop.
        lastEventScrollTop = Tools.getWindowScrollTop();

        if (scrolledBy < 0) {
            renderOnScrolledPosition(items); // scrolled up
            trimPageBack();

        } else if (scrolledBy > 0) {
            // Downward scrolling renders only when the bottom of the rendered range comes into
            // view.
            if (!pageablesContainer.hasBottomIntersection()) {
                return;
            }

            // Skips re-rendering while the last element is unchanged, so repeated scroll events
            // with the same tail do no work.
            if (pageablesContainer.getLastElementId().equals(lastElementId)) {
                return;
            }

            lastElementId = pageablesContainer.getLastElementId();

            renderOnScrolledPosition(items); // scrolled down
            trimPageFwd();
        }
    }

    /** DOM container clean up before rendering in the current position. */
    protected abstract void beforeRenderOnScrollPosition();

    protected abstract boolean hasGroupHeader();

    /**
     *
     * @param groupId if {@link #hasGroupHeader()} corresponding grouping ID.
     * @return if current pageable widget related to the given group ID already full for item elements display.
     */
    protected abstract boolean isToHideItemsOfPageableWidget(String groupId, T item);

    /**
     * Should always return the related group ID of the item. Even if it is impossible to get. For such scenario we can
     * define a fake-pageable title for example.
     */
    protected abstract String defineGroupId(T item);

    protected abstract String defineItemId(T item);

    /**
     *
     * @param groupId group if {@link #hasGroupHeader()} for which group item shall to render title content.
     * @param item the data {@link T} of related group to render.
     * @return return the rendered group row widget element.
     */
    protected abstract Widget renderAndSetGroupEntry(String groupId, T item);

    /**
     * @param groupId group which item belongs to if {@link #hasGroupHeader()}.
     * @param item the data {@link T} for which shall the item entry be rendered.
     * @return the rendered item widget, or null if no item entry should be added.
     */
    protected abstract Widget renderAndSetItemEntry(String groupId, T item);

    protected abstract void onFirstElementRemove(String removedId);

    protected abstract void onLastElementRemove(String removedId);

    /** Maybe some data cleanup should occur after processing on new portion of the view data. */
    protected abstract void afterProcessOnNewData();

    /**
     * Add item entry to the end of the current pageable. Create new pageable item in case it was not created before at
     * all.
     * @param item item to add to context.
     */
    private void addEntry(T item) {
        String groupId = defineGroupId(item);
        String pageableId = generatePageableId(pageablePrefix, groupId);

        // A pageable's group widget is added before its first item, even when hasGroupHeader() is
        // false.
        if (pageablesContainer.getPageableWidgetById(pageableId) == null) { // bring in first the group
            pageablesContainer.addLastPageableWidget(pageableId, renderAndSetGroupEntry(groupId, item));
        }

        // group items are hidden, do not add any entries however
        if (hasGroupHeader() && isToHideItemsOfPageableWidget(groupId, item)) {
            return;
        }

        Widget itemWidget = renderAndSetItemEntry(groupId, item);
        if (itemWidget != null) {
            pageablesContainer.addLastWidget(defineItemId(item), itemWidget);
        }
    }

    /**
     * Generate a pageable ID for the {@link PageablesContainer}.
     * @param pageablePrefix given prefix to generated pageable ID.
     * @param groupId if {@link #hasGroupHeader()} given groupId to generated pageable ID from.
     * @return generated pageable ID.
     */
    private static String generatePageableId(String pageablePrefix, @Nonnull String groupId) {
        // Only checked when assertions are enabled; otherwise a null group yields an ID ending in
        // "null".
        assert groupId != null : "Pageable ID cannot be generated from null";
        return pageablePrefix + PAGEABLE_ID_SEPARATOR + groupId;
    }
}
