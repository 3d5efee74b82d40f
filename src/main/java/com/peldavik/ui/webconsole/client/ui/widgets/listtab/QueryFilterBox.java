/*
 * Turns typing in a suggest box into FilterAction notifications for registered observers, and
 * shows their parse feedback as a check icon and token suggestions. Key-up and
 * suggestion-selection events restart a short timer, and when it fires handleFilterAction sends a
 * query only if the text changed since the last call. Blur, the reset button and an emptied box
 * send FORCE_QUERY at once. Observers answer through setFilter with SET or VALIDATE_RESPONSE.
 * setException then updates the icon and, for a QueryParseException while the box has focus, loads
 * the expected tokens into the oracle and shows them. previousValue and showDefaultSuggestions
 * carry state between these calls.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.common.base.Preconditions;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.MultiWordSuggestOracle;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.parser.filter.QueryParseException;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.SuggestBoxXssuiStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;
import com.peldavik.webconsole.parser.filter.TokenMgrException;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Query filter box for use with filtering a list of pageable elements.
 * According to the user input, this widget propagates the correct filter
 * action to its observers.
 *
 * <p>
 * For special cases when the user selects items from the suggested suggestions
 * {@link com.peldavik.ui.webconsole.client.ui.widgets.listtab.QueryFilterBox}
 * performs additional checks on how the filter input is processed.
 * <ul>
 * <li>if the user selects a new item from suggestions and the value box has
 * content which outsides of the visible box area, then the value box is
 * scrolled to the end of the current filter text</li>
 * </ul>
 *
 */
public class QueryFilterBox extends Composite implements ListFilterWidget {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Debounce delay: each qualifying key-up or selection cancels and reschedules the timer, so a
   * burst of keystrokes less than 60 ms apart yields one check of the final text.
   */
  private static final int FILTER_CHANGE_DELAY_MS = 60;
  private final Observable<FilterAction> filterObservable = Observable.createObservable();
  private final SuggestBoxXssuiStyle filterTextBox;
  private final Timer filterTimer;
  private FlowPanel filterContainer;
  private QueryCheckIcon queryCheckIcon;
  /**
   * Text seen by the last handleFilterAction call; it starts empty, so a timer run on empty text
   * sends nothing.
   */
  private String previousValue = "";
  /**
   * Set by a lone space keystroke and consumed once in setException, which then shows default
   * suggestions instead of text-matched ones.
   */
  private boolean showDefaultSuggestions;

  public QueryFilterBox(final String filterHelpMessageInHtmlFormat) {
    FlexTableExtended container = new FlexTableExtended(0);

    filterContainer = new FlowPanel();
    filterContainer.setStyleName(APPStyle.getCss().filterContainer());
    container.setWidget(0,0,filterContainer);

    filterTextBox = new SuggestBoxXssuiStyle(true);
    filterTextBox.addStyleName(APPStyle.getCss().inputField());
    filterTextBox.addStyleName(APPStyle.getCss().filterTextBox());
    filterTextBox.getValueBox().getElement().setPropertyString("placeholder", MESSAGES.filter());
    filterTextBox.addKeyUpHandler(new KeyUpHandler()  {
      @Override
      public void onKeyUp(KeyUpEvent event) {
        // we do not listen to keyup events that have this keycodes
        if (event.getNativeKeyCode() == KeyCodes.KEY_DOWN || event.getNativeKeyCode() == KeyCodes.KEY_UP) {
          return;
        }
        // if user presses space we want to give him suggestions
        // independently of the context
        if (event.getNativeKeyCode() == KeyCodes.KEY_SPACE && filterTextBox.getCompleteText().equals(" ")) {
          showDefaultSuggestions = true;
          handleFilterAction(FilterAction.Action.PROMPT_QUERY);
          return;
        }
        // if prompt is deleted, suggestions are hidden and default action is invoked
        if (filterTextBox.getCompleteText().isEmpty()) {
          filterTextBox.hideSuggestions();
          queryCheckIcon.setIcon(null, true);
          handleFilterAction(FilterAction.Action.FORCE_QUERY);
          return;
        }
        filterTimer.cancel();
        filterTimer.schedule(FILTER_CHANGE_DELAY_MS);
      }
    });
    filterTextBox.addSelectionHandler(new SelectionHandler<SuggestOracle.Suggestion>() {
      @Override
      public void onSelection(SelectionEvent<SuggestOracle.Suggestion> event) {
        Element box=filterTextBox.getValueBox().getElement();
        // Usable width is the client width minus both paddings, for example 300 - 8 - 8 = 284 px.
        // Text measured at 290 px is wide enough, so the box scrolls by 290 to bring the end of
        // the text into view.
        int clientWidth=box.getClientWidth()-Tools.getPaddingRight(box)-Tools.getPaddingLeft(box);
        int stringWidth=Tools.getTextWidth(filterTextBox.getCompleteText(),Tools.getFontPropertyForCanvas(box));
        if(stringWidth>=clientWidth) {
          box.setScrollLeft(stringWidth);
        }
        // Picking a suggestion changes the text, so it goes through the same debounced change
        // check as typing.
        filterTimer.cancel();
        filterTimer.schedule(FILTER_CHANGE_DELAY_MS);
      }
    });
    filterTextBox.addBlurHandler(new BlurHandler() {
      @Override
      public void onBlur(BlurEvent event) {
       // Sends the current text even if it equals previousValue.
       handleFilterAction(FilterAction.Action.FORCE_QUERY);
      }
    });
    filterContainer.add(filterTextBox);

    queryCheckIcon = new QueryCheckIcon();
    queryCheckIcon.addStyleName(APPStyle.getCss().filterQueryIndicator());
    queryCheckIcon.setIcon(null, true);
    filterContainer.add(queryCheckIcon);

    HTML resetButton = new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.TIMES).build().toSafeHtml());
    resetButton.setStyleName(APPStyle.getCss().resetFilterButton());
    resetButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Clearing first means FORCE_QUERY carries the empty string, and previousValue becomes
        // empty too.
        filterTextBox.setText("");
        handleFilterAction(FilterAction.Action.FORCE_QUERY);
        queryCheckIcon.setIcon(null, true);
      }
    });
    filterContainer.add(resetButton);

    // Assigned after the handlers that use it; they read the field only when events fire, after
    // construction has finished.
    filterTimer = new Timer() {
      @Override
      public void run() {
        // A null action selects the change-detection path in handleFilterAction.
        handleFilterAction(null);
      }
    };

    HTML questionIcon = new HTML(SharedIcons.QUESTION_CIRCLE_ICON);
    questionIcon.addStyleName(APPStyle.getCss().filterQuestionIcon());
    questionIcon.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        new HelpDialogBox(MESSAGES.helpBoxTitle(),filterHelpMessageInHtmlFormat);
      }
    });
    container.setWidget(0,1,questionIcon);

    initWidget(container);
  }

  @Override
  public HandlerRegistration addFilterObserver(Observer<FilterAction> observer) {
    return filterObservable.registerObserver(observer);
  }

  @Override
  public String getFilterText() {
    return filterTextBox.getCompleteText();
  }

  @Override
  public SuggestOracle getSuggestOracle() {
    return filterTextBox.getSuggestOracle();
  }

  @Override
  public SuggestBoxXssuiStyle getSuggestBox() {
    return filterTextBox;
  }


  @Override
  public void setFilter(FilterAction filterAction) {
    // Only VALIDATE_RESPONSE and SET are accepted; any other action throws
    // IllegalArgumentException before the widget is touched.
    Preconditions.checkArgument(filterAction.getAction() == FilterAction.Action.VALIDATE_RESPONSE
        || filterAction.getAction() == FilterAction.Action.SET,"setFilter: invalid filter action used " +
            filterAction.getAction());
    // set only if field is not focused, otherwise the user would loose focus and
    // hence its edits
    if(filterTextBox.isFocused()){
      // While focused, the text is left alone and only the tooltip is cleared; a SET arriving now
      // has no further effect.
      filterTextBox.setTitle("");
      if(filterAction.getAction() == FilterAction.Action.VALIDATE_RESPONSE) {
        setException(filterAction.getException());
      }
    }
    else {
      // Unfocused: text and tooltip take the given value. The later setException call can only
      // update the icon, because its suggestion branch needs focus.
      filterTextBox.setCompleteText(filterAction.getValue());
      filterTextBox.setTitle(filterAction.getValue());

      setException(filterAction.getException());
    }
  }

  private void setException(@Nullable Exception exception) {
    // Read before setIcon below overwrites the validity state.
    boolean wasValid = queryCheckIcon.isValid();
    // Trimmed, so whitespace-only text counts as empty for the icon.
    boolean isEmpty = filterTextBox.getCompleteText().trim().isEmpty();
    queryCheckIcon.setIcon(exception,isEmpty);
    if(exception!=null && filterTextBox.isFocused()) {
      // parse exceptions are propagated to the user as suggestions
      if(exception instanceof QueryParseException) {
        QueryParseException parseException = (QueryParseException) exception;
        boolean promptExpected = parseException.getEncounteredTokenId() == TokenId.PROMPT;
        // if the query was valid and then we obtain a prompt token,
        // that means that the user has started writing the second
        // term of a query.
        if(promptExpected && wasValid) {
          queryCheckIcon.setIcon(null,isEmpty);
        }
        Collection<String> candidates = parseException.getExpectedTokens();
        // The cast requires the suggest box to hold a MultiWordSuggestOracle.
        MultiWordSuggestOracle oracle = (MultiWordSuggestOracle) getSuggestOracle();
        // Candidates from earlier responses are dropped. The same list becomes both the matched
        // and the default suggestions.
        oracle.clear();
        oracle.addAll(candidates);
        oracle.setDefaultSuggestionsFromText(candidates);
        // With the caret before the end, for example at position 1 in "abc", suggestions are
        // hidden, though the new candidates stay loaded.
        if(filterTextBox.getValueBox().getCursorPos()< filterTextBox.getCompleteText().length()) {
          filterTextBox.hideSuggestions();
          return;
        }
        // The flag is reset here, so default suggestions appear once per space-triggered prompt.
        if(showDefaultSuggestions) {
          filterTextBox.showDefaultSuggestions();
          showDefaultSuggestions = false;
        }
        else {
          filterTextBox.showSuggestions();
        }
      }
      else if(exception instanceof TokenMgrException) {
        TokenMgrException tokenMgrException = (TokenMgrException) exception;
      }
    }
  }

  /**
   * An explicit action always notifies with the current text. A null action notifies only when the
   * text differs from previousValue: "name" becoming "name " sends PROMPT_QUERY, while "name ="
   * sends VALIDATE_QUERY.
   */
  private void handleFilterAction(@Nullable FilterAction.Action action) {
    String filterValue = filterTextBox.getCompleteText();
    if(action!=null) {
      filterObservable.notifyObservers(FilterAction.createQueryAction(action, filterValue));
    }
    else if(!filterValue.equals(previousValue)){
        filterObservable.notifyObservers(
            FilterAction.createQueryAction(filterValue.endsWith(" ") ?
                FilterAction.Action.PROMPT_QUERY :
                FilterAction.Action.VALIDATE_QUERY, filterValue));
    }
    // Updated on both paths, so after a FORCE_QUERY a timer run on the same text sends nothing.
    previousValue = filterValue;
  }

  /**
   * Resolved through GWT.create; the default messages apply where no translation exists.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Filter")
    @Description("Label for a field where the user can type in a filter.")
    String filter();

    @DefaultMessage("Filter Help")
    @Description("Title for the link for logging out from the application.")
    String helpBoxTitle();
  }
}
