/*
 * Provides the common layout and wiring for list tabs, leaving header, help text, selection and
 * reset details to subclasses. The outer panel holds a header container with the subclass header,
 * a tools row with the filter widget, the refresh button and any subclass tools, and a flexible
 * panel with a top-of-list area above a pageable list container. Filter actions from the current
 * filter widget are re-sent through the view's own observable. Layout change events from the event
 * bus shift the tools row and header horizontally.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.XssuiLocalStorage;
import com.peldavik.ui.webconsole.client.events.LayoutChangeEvent;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeader;
import com.peldavik.ui.webconsole.client.ui.widgets.header.ListTabHeaderContainer;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.client.utils.Tools;

import javax.inject.Inject;

/**
 * GenericListViewImpl.
 * Generic List View implementation.
 */
public abstract class GenericListViewImpl extends Composite implements GenericListView {
  /**
   * Observers here receive every action forwarded from whichever filter widget is current.
   */
  protected final Observable<FilterAction> filterObservable = Observable.createObservable();
  protected final Observable<Boolean> holdRefreshListObservable = Observable.createObservable();

  private final FlowPanel container = new FlowPanel();
  private final ListTabHeaderContainer headerContainer;
  private FlowPanel toolsContainerParent;
  private final HorizontalPanel toolsContainer;
  private final PageablesContainer listContainer;
  private ListFilterWidget filterTextBox;
  private final RefreshButton refreshButton;
  private final ListTabHeader header;
  private FlowPanel topOfListContainer;

  @Inject
  public GenericListViewImpl(EventBus eventBus) {
    container.setStyleName(APPStyle.getCss().container());

    headerContainer = new ListTabHeaderContainer();
    container.add(headerContainer);

    toolsContainerParent = new FlowPanel();
    toolsContainerParent.setStyleName(APPStyle.getCss().toolsContainerParent());
    container.add(toolsContainerParent);
    toolsContainer = new HorizontalPanel();
    toolsContainer.setStyleName(APPStyle.getCss().toolsContainer());
    toolsContainerParent.add(toolsContainer);

    // The abstract generateListHeader runs inside this constructor, before subclass fields are
    // initialized, so implementations cannot rely on their own fields.
    header = generateListHeader();
    headerContainer.add(header);

    // Filter widget.
    useQueryFilter(false);

    // The refresh button is added after the filter widget, so it sits to its right; useQueryFilter
    // later reinserts at the old index to keep that order.
    refreshButton = new RefreshButton();
    addToolsWidget(refreshButton);

    FlowPanel flexibleContainer = new FlowPanel();
    flexibleContainer.setStyleName(APPStyle.getCss().flexibleContainer());
    if (header != null) {
      // Keeping the list's min width equal to the header width makes rows at least as wide as the
      // header; the line after applies the current width once, and the observer handles later
      // changes.
      header.addHeaderWidthChangeObserver(new Observer<Integer>() {
        @Override
        public void update(Integer width) {
          flexibleContainer.getElement().getStyle().setProperty("minWidth", width + "px");
        }
      });
      flexibleContainer.getElement().getStyle().setProperty("minWidth", header.getHeaderContainerWidth() + "px");
    }
    container.add(flexibleContainer);

    topOfListContainer = new FlowPanel();
    flexibleContainer.add(topOfListContainer);
    listContainer = new PageablesContainer();
    listContainer.setStyleName(APPStyle.getCss().listContainer());
    flexibleContainer.add(listContainer);

    // The tools row is placed at the content's left edge, while the header also subtracts the
    // window's horizontal scroll, e.g. content left 240 px scrolled by 40 px puts the header at
    // 200 px; the offset is also stored under contentLeftInInt.
    eventBus.addHandler(
        LayoutChangeEvent.TYPE,
        new LayoutChangeEvent.Handler() {
          @Override
          public void onLayoutChange(LayoutChangeEvent event) {
            toolsContainerParent.getElement().getStyle().setLeft(event.getNewLayout().getContentLeftInPx(), Style.Unit.PX);
            headerContainer.getElement().getStyle().setLeft(
                event.getNewLayout().getContentLeftInPx() - Tools.getWindowScrollLeft(), Style.Unit.PX);
            XssuiLocalStorage.getInstance().put("contentLeftInInt",
                event.getNewLayout().getContentLeftInPx());
          }
        });

    this.initWidget(container);
  }

  /**
   * Removes the current filter widget, builds a QueryFilterBox when enabled or a FilterTextBox
   * otherwise, and puts the new one where the old one was. On the first call from the constructor
   * there is no old widget, so index stays -1 and the widget is appended. Text typed into the old
   * widget is not carried over.
   */
  public void useQueryFilter(boolean enabled) {
    int index = -1;
    if (filterTextBox != null) {
      index = toolsContainer.getWidgetIndex(filterTextBox);
      toolsContainer.remove(filterTextBox);
    }

    if (enabled) {
      filterTextBox = new QueryFilterBox(filterHelpText());
    } else {
      filterTextBox = new FilterTextBox(filterHelpText());
    }
    filterTextBox.asWidget().getElement().getStyle().setMarginRight(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    // Forwarding through filterObservable keeps observers registered on the view valid across
    // widget swaps.
    filterTextBox.addFilterObserver(
        new Observer<FilterAction>() {
          @Override
          public void update(FilterAction value) {
            filterObservable.notifyObservers(value);
          }
        });
    if (index == -1) {
      toolsContainer.add(filterTextBox);
    } else {
      toolsContainer.insert(filterTextBox, index);
    }
  }

  /**
   * Clears only the list rows; header and tools stay in place.
   */
  @Override
  public void reset() {
    listContainer.clear();
    handleViewReset();
  }

  @Override
  public void resetSelection() {
    setAllSelected(false);
  }

  protected abstract void setAllSelected(boolean selected);

  @Override
  public void clearAll() {
    // Unlike reset, this removes everything from the outer panel, header and tools included, and
    // nothing here adds them back.
    container.clear();
    handleViewReset();
  }

  @Override
  public void showLoadingIndicator(boolean isVisible) {
    refreshButton.setLoading(isVisible);
  }

  @Override
  public HandlerRegistration addRefreshObserver(Observer<Boolean> observer) {
    return refreshButton.addRefreshObserver(observer);
  }

  @Override
  public HandlerRegistration addHoldRefreshListObserver(Observer<Boolean> observer) {
    return holdRefreshListObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addSortByObserver(Observer<SortingCriteria> observer) {
    // Sort changes come straight from the header, so this needs generateListHeader to have
    // returned a non-null header.
    return header.addSortByObserver(observer);
  }

  @Override
  public HandlerRegistration addFilterObserver(Observer<FilterAction> observer) {
    return filterObservable.registerObserver(observer);
  }

  @Override
  public void resetScroll() {
    // Scrolls to the top, keeping the horizontal position.
    Window.scrollTo(Window.getScrollLeft(), 0);
  }

  @Override
  public void setFilter(FilterAction filterAction) {
    // A FilterTextBox ignores this while its user has a typed change pending.
    filterTextBox.setFilter(filterAction);
  }

  /**
   * Exclusively set the filter text. Does not change the filter message or title.
   *
   * @deprecated Use {@link GenericListViewImpl#setFilter(FilterAction)} instead.
   */
  @Override
  @Deprecated
  public void setFilter(String filter) {
    this.filterTextBox.setFilter(FilterAction.createSetFilterAction(filter, null));
  }

  @Override
  @Deprecated
  public void setFilterTitle(String filterTitle) {
    if (filterTextBox instanceof FilterTextBox) {
      ((FilterTextBox) filterTextBox).setFilterTitle(filterTitle);
    }
  }

  /**
   * Shows a message below the filter field.
   *
   * @param message to be shown as plain text.
   */
  @Override
  @Deprecated
  public void setFilterMessage(String message) {
    if (filterTextBox instanceof FilterTextBox) {
      ((FilterTextBox) filterTextBox).setFilterMessage(message);
    }
  }

  @Override
  public SuggestOracle getSuggestOracle() {
    // Returns the oracle of the current widget, so a reference taken before useQueryFilter belongs
    // to the replaced widget.
    return filterTextBox.getSuggestOracle();
  }

  /**
   * Does nothing.
   */
  @Override
  public void setSortBy(String sortBy) {}

  public ListTabHeaderContainer getHeaderContainer() {
    return headerContainer;
  }

  protected void addToolsWidget(Widget widget) {
    // Every tool gets a fixed 8 px right margin; the filter widget, added by useQueryFilter, uses
    // the style's row margin instead.
    widget.getElement().getStyle().setMarginRight(8, Style.Unit.PX);
    toolsContainer.add(widget);
  }

  protected void removeToolsWidget(Widget widget) {
    toolsContainer.remove(widget);
  }

  protected void addListWidget(IsWidget widget) {
    listContainer.add(widget);
  }

  protected PageablesContainer getListContainer() {
    return listContainer;
  }

  protected void addTopOfListWidget(IsWidget widget) {
    topOfListContainer.add(widget);
  }

  protected boolean listContainerIsEmpty() {
    return listContainer.getWidgetCount() == 0;
  }

  /**
   * A null and an empty filter text both count as empty.
   */
  protected boolean filterBoxIsEmpty() {
    return Strings.isNullOrEmpty(filterTextBox.getFilterText());
  }

  /**
   * A null search string gives false and an empty one gives true; the case-insensitive path
   * lowercases both sides, e.g. filter Status:OK contains ok.
   */
  protected boolean filterBoxContains(String string, boolean caseSensitive) {
    if (string == null) {
      return false;
    }
    if (caseSensitive) {
      return filterTextBox.getFilterText().contains(string);
    }
    return filterTextBox.getFilterText().toLowerCase().contains(string.toLowerCase());
  }

  protected FlowPanel getContainer() {
    return container;
  }

  /**
   * Called once from the constructor; may return null, in which case no minimum list width is set.
   */
  protected abstract ListTabHeader generateListHeader();

  /** Generic implementation to reset the list view elements. */
  protected abstract void handleViewReset();

  /** Get message to display a hint or an example of the query filter. */
  protected abstract String filterHelpText();
}
