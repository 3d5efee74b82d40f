package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;

import java.util.List;

/**
 * Containers of grouped entries with group options. Entries are built
 * from type T. Important methods to override are
 *
 * {@link #createDetailsWidget()} to add widgets that appear above the entries
 * when the container is expanded.
 *
 * {@link #renderEntry(Object)} is called to create widget for the different entries.
 * Each entry has a background color depending if the row is even or odd. The
 * list of entries has a limited size and the next batch of entries is requested
 * when the user clicks on the label below the displayed list.
 *
 * {@link #createGroupRow()} is called to fill the main row of the container (the
 * row between options box and expandable container which can be used as header
 * but it's valid to leave it empty).
 *
 * {@link #renderDefinedNumberOfEntries(List, int, boolean)} is called when the
 * number of loaded entries change. Groups might (need) set their loading and
 * displayed entries count via {@link #setNumberOfEntriesToShow(int)} to load
 * more entries and decide if all entries will be displayed.
 *
 */
public abstract class GroupingContainer<T> extends Composite {

  public static enum Pagination {
    STRICT, SOFT
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Next {0} ")
    @Description("Clickable label to show more lines")
    String showMoreEntriesLabel(int moreEntriesNumber);

    @DefaultMessage("Show all ")
    @Description("Clickable label to show more lines")
    String showAllEntriesLabel();
  }

  public interface Resources extends ClientBundle {

    @Source("css/GroupingContainer.css")
    Css css();

    public interface Css extends CssResource {
      String groupContainer();

      String groupPanelContainer();

      String groupPanelContainerClickable();

      String groupRow();

      String detailsContainer();

      String entryContainer();

      String showMoreEntriesLabel();
    }
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  /**
   * Fires on every click on the group row while the row is clickable; subclasses decide whether a
   * click expands or collapses.
   */
  protected final Observable<Void> groupPanelClickedObservable =
      Observable.createObservable();

  /**
   * Carries the new number of entries to show after "Next" or "Show all" is clicked; the list is
   * redrawn only when a subclass calls renderDefinedNumberOfEntries with that count.
   */
  protected final Observable<Integer> expandGroupPanelObservable =
      Observable.createObservable();

  /**
   * Zero entries to show hides the entry list entirely.
   */
  protected final static int NUMBER_OF_MIN_ENTRIES = 0;
  protected static final int GLOBAL_DEFAULT_NUMBER_OF_ENTRIES_BY_EXPANDING = 10;

  /**
   * Batch size for "Next", and in SOFT mode the threshold below which the remainder is shown at
   * once.
   */
  private static final int NUMBER_OF_MORE_ENTRIES = 10;

  static {
    CSS.ensureInjected();
  }

  protected UserPrivileges userPrivileges;
  private FlowPanel groupHeadContainer;
  private FlowPanel groupRow;
  private FlowPanel preDetailsContainer;
  private FlowPanel detailsContainer;
  private FlowPanel preGroupListContainer;
  private FlowPanel groupListContainer;
  private Pagination pagination;
  private int numberOfEntriesToShow;
  private int previousNumberOfEntriesToShow;
  private boolean groupListEmpty;
  private boolean clickable;
  private HandlerRegistration clickHandler;

  public GroupingContainer(Pagination pagination, UserPrivileges userPrivileges) {
    this.pagination = pagination;
    this.userPrivileges = userPrivileges;
    // Starts at 0, so the first render with a non-zero count always builds the list, while a first
    // render with 0 builds nothing.
    previousNumberOfEntriesToShow = 0;

    FlowPanel groupContainer = new FlowPanel();
    groupContainer.addStyleName(CSS.groupContainer());

    groupHeadContainer = new FlowPanel();
    groupContainer.add(groupHeadContainer);

    groupListContainer = new FlowPanel();
    groupListContainer.addStyleName(CSS.entryContainer());
    groupListContainer.setVisible(false);
    groupContainer.add(groupListContainer);

    // Must run before initWidget and before any getter use, because it creates groupRow and the
    // details containers. It calls the abstract create methods, so subclass fields set in their
    // own constructors are not yet assigned when those methods run.
    FlowPanel groupHeader = createGroupHeaderWidget("put here groupId");
    groupHeadContainer.add(groupHeader);

    initWidget(groupContainer);

  }

  public GroupingContainer(UserPrivileges userPrivileges) {
    this(Pagination.SOFT, userPrivileges);
  }

  /**
   * Observers get number of entries to be shown.
   */
  public HandlerRegistration addExpandGroupPanelObserver(
      Observer<Integer> observer) {
    return expandGroupPanelObservable.registerObserver(observer);
  }

  protected HandlerRegistration addGroupPanelClickedObserver(
      Observer<Void> observer) {
    return groupPanelClickedObservable.registerObserver(observer);
  }

  /**
   * Overrides this method to put options images and or box in the cogwheel box.
   */
  protected abstract Widget createOptionsBox();

  /**
   * Override this method to fill the middle row of the container. (It's valid
   * to leave it empty. It's between the options box and the expandable part
   * when clicking on the this row the container expands.)
   */
  protected abstract Widget createGroupRow();

  /**
   * Override this method to create Widgets from the entries of type T.
   */
  protected abstract Widget renderEntry(T entry);

  /**
   * Override this method to fill the expandable part of the container.
   */
  protected abstract Widget createDetailsWidget();

  /**
   * Activates the click handler.
   */
  @Override
  protected void onAttach() {
    super.onAttach();

    // Re-registers the click handler on reattach, because onDetach removed it.
    activateClickHandler(clickable);
  }

  @Override
  protected void onDetach() {
    super.onDetach();

    // The handler reference is kept after removal; activateClickHandler removing it again is
    // harmless.
    if (clickHandler != null) {
      clickHandler.removeHandler();
    }
  }

  /**
   * Hides or shows the details container and calls the method on down side to
   * created it. {@link #createDetailsWidget()}
   */
  protected void addDetailsIfExpandedOrRemove(boolean show) {
    // The details widget is created lazily on the first show and discarded on hide, so each reopen
    // calls createDetailsWidget again.
    if (show) {
      if (detailsContainer.getWidgetCount() == 0) {
        Widget detailsWidget = createDetailsWidget();
        if (detailsWidget != null) {
          detailsContainer.add(detailsWidget);
        }
      }
    } else {
      detailsContainer.clear();
    }
    detailsContainer.setVisible(show);
  }

  protected boolean detailsContainerIsEmpty() {
    return detailsContainer.getWidgetCount() == 0;
  }

  /**
   * This method is called when the entry list for this group changes. The
   * entry list is only rebuilt if the number of entries to show differs from
   * the previous call.
   */
  protected void renderDefinedNumberOfEntries(List<T> entries,
      int numberOfEntriesToShow, boolean allowShowAll) {

    // The list is rebuilt only when the count changes, so new entries passed with an unchanged
    // count are not displayed. The empty flag and the stored count are updated on every call.
    if (previousNumberOfEntriesToShow != numberOfEntriesToShow) {
      groupListContainer.clear();
      groupListContainer.add(
          createEntryListContainer(entries, numberOfEntriesToShow, allowShowAll));
    }

    groupListEmpty = entries.size() == 0;

    previousNumberOfEntriesToShow = numberOfEntriesToShow;
  }

  /**
   * Groups can access this method from down side to get the number of entries
   * that should be displayed from the initial list.
   */
  protected int getNumberOfEntriesToShow() {
    return numberOfEntriesToShow;
  }

  /**
   * Groups can set this number to change the number of entries to be displayed.
   */
  protected void setNumberOfEntriesToShow(int numberOfEntries) {
    numberOfEntriesToShow = numberOfEntries;
  }

  protected boolean isGroupListEmpty() {
    return groupListEmpty;
  }

  /**
   * Returns the main row of the group panel.
   */
  protected FlowPanel getGroupRow() {
    return groupRow;
  }

  /**
   * Groups can fill other rows above the details container.
   */
  protected FlowPanel getPreDetailsContainer() {
    return preDetailsContainer;
  }

  /**
   * Groups can fill other rows between the details container and the entry list.
   */
  protected FlowPanel getPreGroupListContainer() {
    return preGroupListContainer;
  }

  /**
   * Use this method to decide if the group panel can expand by clicking
   */
  protected final void setGroupPanelClickable(boolean clickable) {
    this.clickable = clickable;
    // Toggles the clickable style to match whether the row responds to clicks.
    groupRow.setStyleName(CSS.groupPanelContainerClickable(), clickable);

    activateClickHandler(clickable);
  }

  /**
   * Creates the group head panel with options panel, action panel and 3 sub
   * widgets to expand: 2x details container and group list container.
   */
  private FlowPanel createGroupHeaderWidget(final String groupId) {

    // Guards against building the header twice, which would leave duplicate rows and orphaned
    // container fields.
    if (groupHeadContainer.getWidgetCount() > 0) {
      throw new IllegalStateException("Group header container already exists.");
    }

    // next groupHeadContainer "add" element to groupContainer is used to hold
    // the generic part of the group, which is shared with all other classes
    // inheriting from this class

    FlowPanel groupContainer = new FlowPanel();
    groupHeadContainer.add(groupContainer);

    // Add options and groupRow panel

    HorizontalPanel groupPanelContainer = new HorizontalPanel();
    groupPanelContainer.addStyleName(CSS.groupPanelContainer());
    // Fixes the header height in pixels from the shared application style.
    groupPanelContainer.getElement().getStyle().setHeight(
        APPStyle.getCss().groupRowHeight(), Style.Unit.PX);
    groupContainer.add(groupPanelContainer);

    Widget optionsBox = createOptionsBox();

    if (optionsBox != null) {
      optionsBox.addStyleName(APPStyle.getCss().groupRowOptionsBox());
      groupPanelContainer.add(optionsBox);
    }

    // Add group row
    groupRow = new FlowPanel();
    groupRow.addStyleName(CSS.groupRow());
    groupPanelContainer.add(groupRow);

    // Add details panels

    preDetailsContainer = new FlowPanel();
    preDetailsContainer.addStyleName(CSS.detailsContainer());
    preDetailsContainer.setVisible(false);
    groupContainer.add(preDetailsContainer);

    detailsContainer = new FlowPanel();
    detailsContainer.addStyleName(CSS.detailsContainer());
    detailsContainer.setVisible(false);
    groupContainer.add(detailsContainer);

    preGroupListContainer = new FlowPanel();
    preGroupListContainer.addStyleName(CSS.detailsContainer());
    preGroupListContainer.setVisible(false);
    groupContainer.add(preGroupListContainer);

    Widget createGroupRow = createGroupRow();
    if (createGroupRow != null) {
      groupRow.add(createGroupRow);
    }

    // make the group panel row clickable by default. the group panel row
    // responsibility is to expand and shrink the generic container elements
    setGroupPanelClickable(true);

    return groupContainer;
  }

  private void activateClickHandler(boolean clickable) {
    // Removes any earlier handler first, so repeated calls never stack click listeners.
    if (clickHandler != null) {
      clickHandler.removeHandler();
    }

    if (clickable) {
      clickHandler = groupRow.addDomHandler(new ClickHandler() {

        @Override
        public void onClick(ClickEvent event) {
          groupPanelClickedObservable.notifyObservers(null);
        }
      }, ClickEvent.getType());
    }
  }

  private Panel createEntryListContainer(List<T> entries,
      int numberOfEntriesToShow, boolean allowShowAll) {

    FlowPanel container = new FlowPanel();

    // Visibility follows the requested count, even when the list is empty.
    groupListContainer.setVisible(numberOfEntriesToShow != 0);

    if (numberOfEntriesToShow != 0) {
      // In SOFT mode the remaining entries are shown at once if they are
      // fewer than one more batch.
      if (pagination == Pagination.SOFT) {
        // Example in SOFT mode: 25 entries with 10 requested leaves 15, which is not under 10, so
        // 10 are shown. With 18 entries the remaining 8 are shown too, giving 18. A negative
        // difference also ends up at the list size.
        if (entries.size() - numberOfEntriesToShow < NUMBER_OF_MORE_ENTRIES) {
          numberOfEntriesToShow = entries.size();
        }
      }

      FlowPanel entryContainer = new FlowPanel();

      boolean evenRow = false;
      // The bound on entries.size() keeps a count larger than the list from indexing past its end.
      for (int i = 0; i < numberOfEntriesToShow && i < entries.size(); i++) {
        Widget w = renderEntry(entries.get(i));

        // Null entries are skipped without flipping the stripe, so visible rows still alternate
        // odd and even.
        if (w != null) {
          entryContainer.add(w);
          w.setStyleName(APPStyle.getCss().oddRowElementBackgroundColor(),
              !evenRow);
          w.setStyleName(APPStyle.getCss().evenRowElementBackgroundColor(),
              evenRow);
          evenRow = !evenRow;
        }
      }
      container.add(entryContainer);

      // The "Next"/"Show all" panel appears only while some entries remain hidden.
      if (numberOfEntriesToShow < entries.size()) {
        container.add(createFunctionalPanel(entries.size(), allowShowAll));
      }
    }

    return container;
  }

  private Panel createFunctionalPanel(final int listSize, boolean allowShowAll) {
    FlowPanel container = new FlowPanel();

    container.addStyleName(APPStyle.getCss().functionalPanel());

    HTML more = new HTML(new SafeHtmlBuilder()
        .appendEscaped(MESSAGES.showMoreEntriesLabel(NUMBER_OF_MORE_ENTRIES))
        .append(new FontAwesome5.Builder().icon(FontAwesome5.Icon.ANGLE_RIGHT).size(FontAwesome5.Size.FA_SM).build().toSafeHtml())
        .toSafeHtml());
    more.addStyleName(CSS.showMoreEntriesLabel());
    more.addStyleName(APPStyle.getCss().label10_16_M());
    more.addStyleName(APPStyle.getCss().clickableLabel());

    more.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        // Changes the stored count first and then notifies; the list itself is redrawn only if an
        // observer renders again. The label always reads "Next 10", even when fewer remain.
        numberOfEntriesToShow = numberOfEntriesToShow + NUMBER_OF_MORE_ENTRIES;
        expandGroupPanelObservable.notifyObservers(numberOfEntriesToShow);
      }
    });

    container.add(more);

    if (allowShowAll) {
      HTML all = new HTML(new SafeHtmlBuilder()
          .appendEscaped(MESSAGES.showAllEntriesLabel())
          .append(new FontAwesome5.Builder().icon(FontAwesome5.Icon.ANGLE_RIGHT).size(FontAwesome5.Size.FA_SM).build().toSafeHtml())
          .toSafeHtml());
      all.addStyleName(CSS.showMoreEntriesLabel());
      all.addStyleName(APPStyle.getCss().label10_16_M());
      all.addStyleName(APPStyle.getCss().clickableLabel());

      all.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          // Uses the list size captured when this panel was built, not the current one.
          numberOfEntriesToShow = listSize;
          expandGroupPanelObservable.notifyObservers(numberOfEntriesToShow);
        }
      });

      container.add(all);
    }

    return container;
  }

}
