/*
 * Builds a string filter input and turns typing into filter queries for observers. A flex table
 * holds a container in its first cell (a suggest box, a query check icon, a reset button and an
 * info message) and a help icon in its second. Each key-up restarts a 1200 ms timer; when it
 * fires, the box's complete text is sent as a FORCE_QUERY action. The reset button clears the text
 * and sends FORCE_QUERY with an empty string at once. The isTyping flag is set on key-up and
 * cleared when the timer fires, and while it is set, setFilter ignores outside updates.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.SuggestBoxXssuiStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;

/** A common filter box that works with strings. */
public class FilterTextBox extends Composite implements ListFilterWidget {
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Filter Help")
    @Description("Title for the link for logging out from the application.")
    String helpBoxTitle();

    @DefaultMessage("Filter")
    @Description("Label for a field where the user can type in a filter.")
    String filter();
  }

  /**
   * GWT.create supplies the generated localized implementation of WidgetMessages; the
   * DefaultMessage texts are used where no translation exists.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /** Delay in ms for the filter change. */
  private static final int FILTER_CHANGE_DELAY_MS = 1200;

  /**
   * Observers registered through addFilterObserver receive every action sent by the timer and the
   * reset button.
   */
  private final Observable<FilterAction> filterObservable = Observable.createObservable();
  private final SuggestBoxXssuiStyle filterTextBox;
  private final Timer filterTimer;
  private FlowPanel filterContainer;
  private HTML infoMessage;
  /**
   * True from the first key-up until the timer fires; while true, setFilter leaves the box text
   * untouched.
   */
  private boolean isTyping;

  /**
   * The HTML help text is used only by the help icon, which creates a HelpDialogBox with it on
   * each click.
   */
  public FilterTextBox(String filterHelpMessageInHtmlFormat) {
    FlexTableExtended filterWidget = new FlexTableExtended(0);

    filterContainer = new FlowPanel();
    filterContainer.setStyleName(APPStyle.getCss().filterContainer());
    filterWidget.setWidget(0, 0, filterContainer);

    filterTextBox = new SuggestBoxXssuiStyle(true);
    filterTextBox.addStyleName(APPStyle.getCss().inputField());
    filterTextBox.addStyleName(APPStyle.getCss().filterTextBox());

    // The placeholder is set on the inner value box element so the localized Filter text shows
    // while the box is empty.
    filterTextBox.getValueBox().getElement().setPropertyString("placeholder", MESSAGES.filter());

    // The handler refers to filterTimer, which is only assigned further down; this works because
    // key events cannot arrive before the constructor finishes.
    filterTextBox.addKeyUpHandler(
        new KeyUpHandler() {
          @Override
          public void onKeyUp(KeyUpEvent event) {
            // Cancelling first means only the last key of a burst triggers a query, e.g. keys at 0
            // ms and 500 ms give one query at about 1700 ms.
            filterTimer.cancel();
            isTyping = true;
            // 1.2s after the key was hit, send a request.
            filterTimer.schedule(FILTER_CHANGE_DELAY_MS);
          }
        });
    filterContainer.add(filterTextBox);

    QueryCheckIcon queryCheck = new QueryCheckIcon();
    queryCheck.addStyleName(APPStyle.getCss().filterQueryIndicator());
    queryCheck.setIcon(null, true);
    filterContainer.add(queryCheck);

    HTML resetFilterButton =
        new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.TIMES).build().toSafeHtml());
    resetFilterButton.setStyleName(APPStyle.getCss().resetFilterButton());
    resetFilterButton.addClickHandler(
        new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            // Clearing happens before notifying, so observers that read getFilterText see an empty
            // string.
            filterTextBox.setText("");
            filterObservable.notifyObservers(
                FilterAction.createQueryAction(FilterAction.Action.FORCE_QUERY, ""));
          }
        });
    filterContainer.add(resetFilterButton);

    infoMessage = new HTML();
    filterContainer.add(infoMessage);
    infoMessage.addStyleName(APPStyle.getCss().filterInfoMessage());

    filterTimer =
        new Timer() {
          @Override
          public void run() {
            // The text is read when the timer fires, not at key-up, so the query holds everything
            // typed during the delay.
            String filterval = filterTextBox.getCompleteText();
            isTyping = false;
            filterObservable.notifyObservers(
                FilterAction.createQueryAction(FilterAction.Action.FORCE_QUERY, filterval));
          }
        };

    HTML questionIcon = new HTML(SharedIcons.QUESTION_CIRCLE_ICON);
    questionIcon.addStyleName(APPStyle.getCss().filterQuestionIcon());
    questionIcon.addClickHandler(
        new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            new HelpDialogBox(MESSAGES.helpBoxTitle(), filterHelpMessageInHtmlFormat);
          }
        });
    filterWidget.setWidget(0, 1, questionIcon);

    initWidget(filterWidget);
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
  public void setFilter(FilterAction filterAction) {
    if (isTyping) {
      return;
    }
    // The action kind is not checked; only its value is copied into the box.
    filterTextBox.setCompleteText(filterAction.getValue());
  }

  public void setFilterTitle(String title) {
    filterTextBox.setTitle(title);
  }

  @Override
  public SuggestOracle getSuggestOracle() {
    return filterTextBox.getSuggestOracle();
  }

  public void setFilterMessage(String message) {
    this.infoMessage.setText(message);
  }

  @Override
  public SuggestBoxXssuiStyle getSuggestBox() {
    return filterTextBox;
  }
}
