package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;

public interface GenericListView {
  /** Clean up the list container and reset the view. */
  void reset();

  /** Scroll up. */
  void resetScroll();

  /** Reset the selected marked entries. */
  void resetSelection();

  /** Completely clear the view by removing all the elements. */
  void clearAll();

  void showLoadingIndicator(boolean show);

  void setFilter(FilterAction filterAction);

  /**
   * Superseded by setFilter(FilterAction).
   */
  @Deprecated
  void setFilter(String filter);

  /**
   * This call is deprecated because it only works with a {@link FilterTextBox} and does nothing
   * when the subclass uses a {@link QueryFilterBox}.
   */
  @Deprecated
  void setFilterTitle(String title);

  /**
   * This call is deprecated because it only works with a {@link FilterTextBox} and does nothing
   * when the subclass uses a {@link QueryFilterBox}.
   */
  @Deprecated
  void setFilterMessage(String message);

  SuggestOracle getSuggestOracle();

  /**
   * Implementations may ignore this value.
   */
  void setSortBy(String filter);

  /**
   * When true no refresh should be done automatically or by user interaction.
   * The user can still set filter and sort by informations.
   */
  HandlerRegistration addHoldRefreshListObserver(Observer<Boolean> observer);

  /** Observer will be notified on manual refresh request. */
  HandlerRegistration addRefreshObserver(Observer<Boolean> observer);

  HandlerRegistration addSortByObserver(Observer<SortingCriteria> observer);

  HandlerRegistration addFilterObserver(Observer<FilterAction> observer);
}
