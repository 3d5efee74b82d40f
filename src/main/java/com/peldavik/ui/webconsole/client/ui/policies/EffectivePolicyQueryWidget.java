package com.peldavik.ui.webconsole.client.ui.policies;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;

/**
 * Wraps an effective policy query filter box. Query is represented as
 * {@link EffectivePolicyQuery}.
 */
public class EffectivePolicyQueryWidget extends Composite {

  // @formatter:off
  public interface WidgetMessages extends Messages {
    @DefaultMessage("UUID")
    String uuid();
  }
  // @formatter:on
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  // @formatter:off
  /**
   * Provide the css rules to style the widget.
   */
  public interface Resources extends ClientBundle {
    /**
     * CSS rules to style the widget.
     */
    @Source("css/PolicyFilterWidget.css")
    Css css();

    // @formatter:off
    /**
     * Interface of the widget css rules.<br>
     * The methods returns the declared <b>classnames</b> of the css file
     * <br>
     */
    interface Css extends CssResource {
      String container();
      String inputField();
      String filterIcon();
      String resetIcon();
      String dropDownIcon();
      String hasInput();
    }
    // @formatter:on
  }
  // @formatter:on

  private static final Resources RES = GWT.create(Resources.class);
  protected static final Resources.Css CSS = RES.css();
  static {
    CSS.ensureInjected();
  }

  /**
   * Observers get a freshly parsed query on Enter and on reset, not on every keystroke.
   */
  private final Observable<EffectivePolicyQuery> effectivePolicyObservable =
          Observable.createObservable();
  private TextBox inputField;
  private HTML resetButton;

  /**
   * Creates a new instance of the effective policy query widget.
   */
  public EffectivePolicyQueryWidget() {
    FlowPanel container = new FlowPanel();
    container.addStyleName(CSS.container());

    HTML filterIcon = new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.FILTER).build().toSafeHtml());
    filterIcon.setStyleName(CSS.filterIcon());
    container.add(filterIcon);

    inputField = new TextBox();
    inputField.addStyleName(APPStyle.getCss().inputField());
    inputField.addStyleName(CSS.inputField());

    inputField.addKeyUpHandler(new KeyUpHandler() {
      @Override
      public void onKeyUp(KeyUpEvent event) {
        // The reset button is shown whenever the box has text, checked after each key.
        boolean isEmpty = Strings.isNullOrEmpty(inputField.getText());
        resetButton.setVisible(!isEmpty);
        // 13 = enter key
        if (event.getNativeKeyCode() == 13) {
          effectivePolicyObservable
                  .notifyObservers(EffectivePolicyQuery.getQueryFromTypedText(inputField.getText()));
        }
      }
    });
    inputField.addFocusHandler(new FocusHandler() {
      @Override
      public void onFocus(FocusEvent event) {
        // The hasInput style marks the container while the box has focus, not whether it holds
        // text.
        container.setStyleName(CSS.hasInput(), true);
      }
    });
    inputField.addBlurHandler(new BlurHandler() {
      @Override
      public void onBlur(BlurEvent event) {
        container.setStyleName(CSS.hasInput(), false);
      }
    });
    container.add(inputField);

    // reset button
    resetButton =
            new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.TIMES).build().toSafeHtml());
    resetButton.setStyleName(CSS.resetIcon());
    // A new TextBox is empty, so the reset button starts hidden.
    resetButton.setVisible(!Strings.isNullOrEmpty(inputField.getText()));
    resetButton.addDomHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Focus is set before clearing so typing can continue in the box.
        inputField.setFocus(true);
        inputField.setText("");
        resetButton.setVisible(false);

        // Parsing the now empty text sends observers a query with no parts, so they see the filter
        // cleared.
        effectivePolicyObservable
                .notifyObservers(EffectivePolicyQuery.getQueryFromTypedText(inputField.getText()));
      }
    }, ClickEvent.getType());
    container.add(resetButton);
    
    HTML dropDownIcon = new HTML(SharedIcons.CARET_DOWN_ACTION_ICON);
    dropDownIcon.setStyleName(CSS.dropDownIcon());
    dropDownIcon.addDomHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Only moves the cursor to the start; no list is opened here.
        inputField.setCursorPos(0);
      }
    }, ClickEvent.getType());
    container.add(dropDownIcon);

    this.initWidget(container);
  }

  /**
   * Adds the observable object for the <b>EffectivePolicyQuery</b>. </br>
   * The observable object notify all observer which implements the @see {@link Observer}.
   * 
   * @param observer
   *          Implementation of the @see {@link Observer}.
   * @return Handler used to remove added observable object
   */
  public HandlerRegistration addEffectivePolicyQuery(Observer<EffectivePolicyQuery> observer) {
    return effectivePolicyObservable.registerObserver(observer);
  }

  /**
   * Set a query in the widget
   */
  public void setQuery(EffectivePolicyQuery updatedQuery) {
    // Observers are not notified here; only the text and reset button change. A null updatedQuery
    // throws.
    inputField.setText(updatedQuery.parseToTypedText());
    boolean isEmpty = Strings.isNullOrEmpty(inputField.getText());
    resetButton.setVisible(!isEmpty);
  }
}
