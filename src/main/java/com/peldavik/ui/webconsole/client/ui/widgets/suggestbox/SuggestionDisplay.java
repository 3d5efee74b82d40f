package com.peldavik.ui.webconsole.client.ui.widgets.suggestbox;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.PopupPanelAlignable;

import java.util.Collection;

/**
 * A panel holding the popup menu that will be shown when suggestions are made.
 */
public class SuggestionDisplay extends Composite {
  
  private static final boolean DEFAULT_FOR_HIDE_WHEN_EMPTY = true;

  /**
   * The menu used to show suggestions.
   */
  private SuggestionMenuAsPopup suggestionMenu;
  private boolean hideWhenEmpty;

  public SuggestionDisplay() {
    FlowPanel layoutPanel = new FlowPanel();
    // By default an empty or null result closes the popup instead of showing an empty one.
    hideWhenEmpty = DEFAULT_FOR_HIDE_WHEN_EMPTY;

    this.suggestionMenu = new SuggestionMenuAsPopup();
    suggestionMenu.close();

    layoutPanel.add(suggestionMenu);
    
    // Global preview handler: it sees every event on the page, not only those aimed at this
    // widget, and is never removed.
    Event.addNativePreviewHandler(new Event.NativePreviewHandler() {
      @Override
      public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
        int keyCode = event.getNativeEvent().getKeyCode();
        // Hide the suggestions on mouse wheel, on the page up/down, home and
        // end keys and on key events.
        if (event.getTypeInt() == Event.ONMOUSEWHEEL
            || (keyCode == KeyCodes.KEY_PAGEDOWN
            || keyCode == KeyCodes.KEY_PAGEUP
            || keyCode == KeyCodes.KEY_HOME
            || keyCode == KeyCodes.KEY_END)
            || (event.getTypeInt() == Event.KEYEVENTS)) {
          hideSuggestions();
        }
      }
    });
    initWidget(layoutPanel);
  }

  @Override
  public void addStyleName(String style) {
    suggestionMenu.addStyleName(style);
  }

  @Override
  public void setStyleName(String style) {
    suggestionMenu.setStyleName(style);
  }

  /**
   * Shows a list of suggestions in the popup. If there are no suggestions to
   * show, and if the hideWhenEmpty property is true, then we call
   * {@link SuggestionDisplay#hideSuggestions()} and return.
   *
   * @param suggestBox the suggestBox associated with this popup
   * @param suggestions the suggestions to be shown
   * @param isDisplayStringHTML true if treating the suggestion strings as HTML
   * @param isAutoSelectEnabled if first menu item automatically is selected
   * @param callback suggestion selection callback
   */
  public void showSuggestions(
    final SuggestionBoxWidget suggestBox,
    Collection<? extends SuggestOracle.Suggestion> suggestions,
    boolean isDisplayStringHTML,
    boolean isAutoSelectEnabled,
    final SuggestBox.SuggestionCallback callback) {

    boolean anySuggestions = (suggestions != null && suggestions.size() > 0);
    if (!anySuggestions && hideWhenEmpty) {
      hideSuggestions();
      return;
    }

    // close clears the old items and selection before the new ones are added.
    this.suggestionMenu.close();

    // If hideWhenEmpty is false and suggestions is null, this loop throws NullPointerException.
    for (final SuggestOracle.Suggestion curSuggestion : suggestions) {
      suggestionMenu.addItem(curSuggestion);
    }
    // Index 0 is selected only when an item exists.
    if(isAutoSelectEnabled && anySuggestions){
      suggestionMenu.selectItem(0);
    }

    // Align the popup panel with the suggestBox.
    suggestionMenu.showAlignedRelativeTo(
      suggestBox.getValueBox(),
      PopupPanelAlignable.Align.LEFT,
      true);
  }

  /**
   * Hides the suggestion popup.
   */
  public void hideSuggestions() {
    suggestionMenu.close();
  }

  /**
   * Select the next item in the list.
   */
  public void moveSelectionDown() {
    if (isSuggestionListShowing()) {
      // From -1 this selects the first item; past the last item selectItem ignores the index, so
      // the selection stays.
      int index =  (suggestionMenu.getSelectedItemIndex() + 1);
      suggestionMenu.selectItem(index);
    }
  }

  /**
   * Select the previous item in the list.
   */
  public void moveSelectionUp() {
    if (isSuggestionListShowing()) {
      // With nothing selected, Up jumps to the last item; from index 0 it asks for -1, which
      // selectItem ignores.
      if (suggestionMenu.getSelectedItemIndex() == -1) {
        suggestionMenu.selectItem(suggestionMenu.getNumItems() - 1);
      } else {
        suggestionMenu.selectItem((suggestionMenu.getSelectedItemIndex() - 1));
      }
    }
  }

  /**
   * Get the suggestion that is currently selected.
   *
   * @return the current selection, null if there is none
   */
  public SuggestOracle.Suggestion getCurrentSelection() {
    // A hidden menu reports no selection even if an index is still stored.
    if (!isSuggestionListShowing()) {
      return null;
    } else {
      return suggestionMenu.getSelectedSuggestion();
    }
  }

  public boolean isSuggestionListShowing() {
    return suggestionMenu.isVisible();
  }
}
