package com.peldavik.ui.webconsole.client.ui.widgets.suggestbox;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HandlesAllKeyEvents;
import com.google.gwt.event.dom.client.HasAllKeyHandlers;
import com.google.gwt.event.dom.client.HasBlurHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.MultiWordSuggestOracle;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.google.gwt.user.client.ui.SuggestOracle.Callback;
import com.google.gwt.user.client.ui.SuggestOracle.Request;
import com.google.gwt.user.client.ui.SuggestOracle.Response;
import com.google.gwt.user.client.ui.SuggestOracle.Suggestion;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.ValueBoxBase;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/**
 * A widget that provides a suggestion menu.
 *
 * This Widget provides the following style dependent names:
 * <ul>
 *   <li>actionsMenuWidgetContainer, Style name for the element containing the menu</li>
 * </ul>
 *
 */
public class SuggestionBoxWidget extends Composite
    implements
      HasText,
      HasEnabled,
      HasAllKeyHandlers,
      HasValue<String>,
      HasBlurHandlers,
      HasSelectionHandlers<Suggestion>{

    public interface Resources extends ClientBundle {
      
      public interface Css extends CssResource {
        String actionsMenuWidgetContainer();
      }

      @Source("css/SuggestionBoxWidget.css")
      Css css();
    }
    
    /**
     * The bundle and its CSS are created once per class, and the static block injects the styles
     * before any instance can use the class name.
     */
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    
    static {
      CSS.ensureInjected();
    }

  /**
   * The default number of suggestions that will be displayed.
   */
  private static final int DEFAULT_LIMIT_FOR_SUGGESTIONS = 20;
  
  private static final boolean DEFAULT_FOR_SELECT_FIRST_ITEM = true;

  /**
   * Passed to the oracle with every request; this widget never trims results itself.
   */
  private int limit;
  private boolean selectsFirstItem;
  private boolean isOverMenu;
  private boolean isFocused;
  /**
   * Last text suggestions were requested for; refreshSuggestions skips the oracle while the text
   * matches it, and null forces a new request.
   */
  private String currentText;
  private ValueBoxBase<String> box;
  private SuggestionDisplay display;
  private SuggestOracle oracle;
  
  private final Callback callback;
  private final SuggestBox.SuggestionCallback suggestionCallback;

  public SuggestionBoxWidget() {
    this(new MultiWordSuggestOracle());
  }

  public SuggestionBoxWidget(SuggestOracle oracle) {
    this(oracle, new TextBox());
  }

  public SuggestionBoxWidget(SuggestOracle oracle, ValueBoxBase<String> box) {
    this(oracle, box, new SuggestionDisplay());
  }

  /**
   * Constructs a SuggestionBoxWidget with a specific {@link SuggestOracle}, {@link
   * ValueBoxBase} (which may be a {@link TextBox}, {@link TextArea}, or any
   * other widget that accepts text input), and {@link SuggestionDisplay}.
   *
   * @param oracle the oracle that provides suggestions based on the current
   *          query
   * @param box the widget to wrap with a SuggestionBoxWidget
   * @param suggestDisplay the SuggestionDisplay that will be shown when
   *          suggestions are made
   */
  public SuggestionBoxWidget(
    SuggestOracle oracle, 
    ValueBoxBase<String> box, 
    SuggestionDisplay suggestDisplay) {
    
    // Initialize widgets.
    this.box = box;
    this.display = suggestDisplay;

    // Runs when the oracle answers; a widget disabled in the meantime shows nothing, so a late
    // response cannot reopen the list.
    this.callback = new Callback() {
      @Override
      public void onSuggestionsReady(Request request, Response response) {
        if (!isEnabled()) {
          return;
        }
        // suggestionCallback is a final field assigned below, but this body only runs later, when
        // the oracle answers, so by then it is set.
        display.showSuggestions(
          SuggestionBoxWidget.this,
          response.getSuggestions(),
          oracle.isDisplayStringHTML(),
          isAutoSelectEnabled(),
          suggestionCallback);
      }
    };

    this.suggestionCallback = new SuggestBox.SuggestionCallback() {
      @Override
      public void onSuggestionSelected(Suggestion suggestion) {
        setNewSelection(suggestion);
      }
    };

    // Set specified options.
    this.limit = DEFAULT_LIMIT_FOR_SUGGESTIONS;
    this.selectsFirstItem = DEFAULT_FOR_SELECT_FIRST_ITEM;

    FlowPanel layoutPanel = new FlowPanel();
    
    layoutPanel.addStyleName(CSS.actionsMenuWidgetContainer());
    
    // addStyleName on the display is overridden to style the popup menu, not the display's own
    // panel.
    this.display.addStyleName(APPStyle.getCss().menuDropDownPanel());

    layoutPanel.add(box);
    layoutPanel.add(this.display);
    
    // Track whether the mouse is over the menu, so that a blur of the text
    // box does not hide the suggestions while one is being clicked.

    this.display.addDomHandler(new MouseOverHandler(){
      @Override
      public void onMouseOver(MouseOverEvent event) {
        isOverMenu = true;
      }
    }, MouseOverEvent.getType());
    
    this.display.addDomHandler(new MouseOutHandler(){
        @Override
        public void onMouseOut(MouseOutEvent event) {
          isOverMenu = false;
        }
    }, MouseOutEvent.getType());
    
    // On a click in the menu the pointer is treated as having left it, so the next blur of the
    // text box hides the list again.
    this.display.addDomHandler(new ClickHandler(){

        @Override
        public void onClick(ClickEvent event) {
          isOverMenu = false;
          
          // Null when the list is hidden or no item is selected; in that case the click only
          // closes the list.
          Suggestion suggestion = display.getCurrentSelection();
          if(suggestion == null){
            display.hideSuggestions();
          }else{
            setNewSelection(suggestion);
            // Focus returns to the text box, which lost it when the menu was clicked.
            setFocus(true);
          }
          
          delegateEvent(SuggestionBoxWidget.this, event);
        }
    }, ClickEvent.getType());

    // initWidget must run before the text box handlers are attached and the oracle is set, since
    // the widget is not a valid Composite until then.
    initWidget(layoutPanel);
    addEventsToTextBox();
    setOracle(oracle);
  }

  /**
   * Styles go to the inner value box rather than the wrapping panel, so callers style the input
   * itself.
   */
  @Override
  public void addStyleName(String style) {
    box.addStyleName(style);
  }

  @Override
  public void setStyleName(String style) {
    box.setStyleName(style);
  }

  /**
   * Key handlers are registered on this widget; the text box handlers below re-fire their events
   * here through delegateEvent.
   */
  @Override
  public HandlerRegistration addKeyUpHandler(KeyUpHandler handler) {
    return addDomHandler(handler, KeyUpEvent.getType());
  }

  @Override
  public HandlerRegistration addKeyDownHandler(KeyDownHandler handler) {
    return addDomHandler(handler, KeyDownEvent.getType());
  }

  @Override
  public HandlerRegistration addKeyPressHandler(KeyPressHandler handler) {
    return addDomHandler(handler, KeyPressEvent.getType());
  }

  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<String> handler) {
    return addHandler(handler, ValueChangeEvent.getType());
  }

  @Override
  public HandlerRegistration addSelectionHandler(SelectionHandler<Suggestion> handler) {
    return addHandler(handler, SelectionEvent.getType());
  }

  /**
   * Registered with addHandler, so it receives only the blur events delegated from the text box.
   */
  @Override
  public HandlerRegistration addBlurHandler(BlurHandler handler) {
    return addHandler(handler, BlurEvent.getType());
  }

  /**
   * Get the oracle used to create suggestions.
   *
   * @return the oracle
   */
  public SuggestOracle getSuggestOracle() {
    return oracle;
  }

  /**
   * Gets the value box associated with this suggestion box.
   *
   * @return the value (text) box
   */
  public ValueBoxBase<String> getValueBox() {
    return box;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValue() {
    return box.getValue();
  }

  @Override
  public String getText() {
    return box.getText();
  }

  /**
   * Gets the limit of number of suggestions that should be presented.
   *
   * @return the suggestion limit
   */
  public int getLimit() {
    return limit;
  }

  /**
   * Returns if this widget is enabled or disabled.
   *
   * @return true if the widget is enabled
   */
  public boolean isEnabled() {
    return box.isEnabled();
  }
  
  /**
   * Returns if the first menu item is automatically selected on displaying.
   * 
   * @return true if the first menu item is automatically selected on
   *         displaying.
   */
  public boolean isAutoSelectEnabled() {
    return selectsFirstItem;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setValue(String value, boolean fireEvents) {
    box.setValue(value, fireEvents);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setValue(String value) {
    box.setValue(value);
  }

  @Override
  public void setText(String text) {
    box.setText(text);
  }

  /**
   * Sets the limit to the number of suggestions the oracle should provide.
   * It is up to the oracle to enforce this limit.
   *
   * @param limit the number of suggestions the oracle should provide
   */
  public void setLimit(int limit) {
    this.limit = limit;
  }
  
  /**
   * Enable/disable automatic selecting of the first menu item.
   * By default first menu item is automatically selected when 
   * the suggestions are shown.
   * @param selectsFirstItem set to true to enable automatic selecting of 
   *                         the first menu item
   */
  public void setAutoSelectEnabled(boolean selectsFirstItem) {
    this.selectsFirstItem = selectsFirstItem;
  }

  /**
   * Enables or disables this widget.
   *
   * @param enabled true to enable the widget, false to disable it
   */
  @Override
  public void setEnabled(boolean enabled) {
    // Disabling also closes an open list, and the oracle callback ignores responses while
    // disabled.
    box.setEnabled(enabled);
    if (!enabled) {
      display.hideSuggestions();
    }
  }

  /**
   * Focuses or unfocuses the text box.
   *
   * @param focus true to focus the text box, false to unfocus it
   */
  public void setFocus(boolean focus) {
    // The flag is set here as well as by the focus and blur handlers, so it follows both calls and
    // user actions.
    this.isFocused = focus;
    box.setFocus(focus);
  }
  
  public boolean isFocused() {
    return isFocused;
  }

  /**
   * Shows the current list of suggestions.
   */
  public void showSuggestions() {
    // currentText is cleared so refreshSuggestions requests again even when the text is unchanged;
    // a detached widget makes no request.
    if (isAttached()) {
      currentText = null;
      refreshSuggestions();
    }
  }

  /**
   * Shows the current list of default suggestions.
   */
  public void showDefaultSuggestions() {
    if (isAttached()) {
      // A null query asks the oracle for its default suggestions.
      oracle.requestDefaultSuggestions(new Request(null, limit), callback);
    }
  }

  /**
   * Hides the current list of suggestions.
   */
  public void hideSuggestions() {
    display.hideSuggestions();
  }

  public boolean isSuggestionListShowing() {
    return display.isSuggestionListShowing();
  }

  /**
   * A suggest box should consume key events if a suggestion is currently
   * showing, and the key event is one that it can handle.
   */
  public boolean isKeyEventConsumer(int nativeKeyCode) {
    // Only Enter and Escape count, and only while the list is showing; arrow keys are never
    // reported as consumed.
    if (nativeKeyCode == KeyCodes.KEY_ENTER || nativeKeyCode == KeyCodes.KEY_ESCAPE) {
      return isSuggestionListShowing();
    } else {
      return false;
    }
  }

  /**
   * Adds the key, value change, focus and blur handlers to the text box.
   */
  private void addEventsToTextBox() {
    class TextBoxEvents extends HandlesAllKeyEvents
        implements ValueChangeHandler<String>, FocusHandler, BlurHandler {

      @Override
      public void onKeyDown(KeyDownEvent event) {
        switch (event.getNativeKeyCode()) {
          // Enter and Tab take the selected suggestion; with nothing selected they close the list
          // and drop focus.
          case KeyCodes.KEY_ENTER:
          case KeyCodes.KEY_TAB:
            Suggestion curSuggestion = display.getCurrentSelection();
            if (curSuggestion == null) {
              display.hideSuggestions();
              setFocus(false);
            }else{
              setNewSelection(curSuggestion);
            }
          break;
          case KeyCodes.KEY_ESCAPE:
            display.hideSuggestions();
          break;
          case KeyCodes.KEY_DOWN:
            display.moveSelectionDown();
          break;
          case KeyCodes.KEY_UP:
            display.moveSelectionUp();
          break;
          default:
          break;
        }

        delegateEvent(SuggestionBoxWidget.this, event);
      }

      @Override
      public void onKeyPress(KeyPressEvent event) {
        delegateEvent(SuggestionBoxWidget.this, event);
      }

      @Override
      public void onKeyUp(KeyUpEvent event) {
        // Runs on every key release; refreshSuggestions avoids a new request when the text did not
        // change, for example on arrow keys.
        refreshSuggestions();
        delegateEvent(SuggestionBoxWidget.this, event);
      }

      @Override
      public void onValueChange(ValueChangeEvent<String> event) {
        delegateEvent(SuggestionBoxWidget.this, event);
      }

      @Override
      public void onBlur(BlurEvent event) {
        isFocused = false;
        
        // While the pointer is over the menu the blur is swallowed, keeping the list open for the
        // click and not passing the blur on.
        if(!isOverMenu){
          display.hideSuggestions();
          delegateEvent(SuggestionBoxWidget.this, event);
        }
      }

      @Override
      public void onFocus(FocusEvent event) {
        isFocused = true;
        delegateEvent(SuggestionBoxWidget.this, event);
      }
    }

    TextBoxEvents events = new TextBoxEvents();
    events.addKeyHandlersTo(box);
    box.addValueChangeHandler(events);
    box.addBlurHandler(events);
    box.addFocusHandler(events);
  }

  /**
   * Fires the suggestion event when an item in the suggestion popup is
   * selected.
   *
   * @param selectedSuggestion the suggestion that was selected
   */
  private void fireSuggestionEvent(Suggestion selectedSuggestion) {
    SelectionEvent.fire(this, selectedSuggestion);
  }

  /**
   * Gets suggestions from the oracle based on the current text and then
   * refreshes the visible list on success.
   */
  private void refreshSuggestions() {
    // Get the raw text.
    String text = getText();
    // Throws NullPointerException if getText returns null.
    if (text.equals(currentText)) {
      return;
    } else {
      currentText = text;
    }

    showSuggestions(text);
  }

  /**
   * Request suggestions for the current query.
   */
  private void showSuggestions(String query) {
    // Empty text requests default suggestions instead of a query for "".
    if (query.length() == 0) {
      oracle.requestDefaultSuggestions(new Request(null, limit), callback);
    } else {
      oracle.requestSuggestions(new Request(query, limit), callback);
    }
  }

  private void setNewSelection(Suggestion selectedSuggestion) {
    // Callers pass only suggestions they have checked for null.
    assert (selectedSuggestion != null) : "suggestion cannot be null";
    // currentText is updated before setText so the next key up sees matching text and does not
    // reopen the list.
    currentText = selectedSuggestion.getReplacementString();
    setText(currentText);

    // Hide the popup.
    display.hideSuggestions();

    // Fire the event.
    fireSuggestionEvent(selectedSuggestion);
  }

  /**
   * Sets the oracle used to create suggestions.
   */
  private void setOracle(SuggestOracle oracle) {
    this.oracle = oracle;
  }
}
