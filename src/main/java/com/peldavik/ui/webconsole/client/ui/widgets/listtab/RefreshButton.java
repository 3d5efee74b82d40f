package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;

/**
 * Refresh button that can be used for triggering
 * an Ajax request.
 *
 * <p>
 * Note, the widget notifies its observers only if the user presses on the button.
 * There is no direct way for a user of this widget to know that an Ajax request has
 * finished. Therefore, there is also no possibility to reset the widget and have it
 * automatically handle its HTML layout.
 * However, it is possible to set it into a loading state and explicitly unset it.
 * <b></b>
 * Thus, the object offers an interface for user interface dependent behaviour
 * and not for model dependent behaviour.
 */
public class RefreshButton extends Composite {

  /**
   * Messages are resolved once per class through GWT deferred binding.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private final Observable<Boolean> refreshObservable = Observable.createObservable();
  private Button refreshButton = new Button();
  /**
   * Both labels are built once per instance and differ only in the spin effect, so setLoading just
   * swaps the HTML strings.
   */
  private String defaultStyle = MESSAGES.refreshButton() +
      "<span style='margin-left: 16px; color: " + APPStyle.getCss().primaryActionColor()
      + ";'>" +
      new FontAwesome5.Builder()
          .icon(FontAwesome5.Icon.SYNC_ALT)
          .build()
          .toSafeHtml().asString() +
      "</span>";
  private String actionStyle = MESSAGES.refreshButton() +
      "<span style='margin-left: 16px; color: " + APPStyle.getCss().primaryActionColor()
      + ";'>" +
          new FontAwesome5.Builder()
              .icon(FontAwesome5.Icon.SYNC_ALT)
              .effect(FontAwesome5.Effect.ANIMATION_SPIN)
              .build()
              .toSafeHtml().asString() +
      "</span>";

  public RefreshButton() {
    refreshButton.setHTML(defaultStyle);
    refreshButton.addStyleName(APPStyle.getCss().secondaryButtonSmall());
    refreshButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Observers always receive TRUE; the value carries no state and only signals a click.
        refreshObservable.notifyObservers(Boolean.TRUE);
      }
    });

    initWidget(refreshButton);
  }

  public HandlerRegistration addRefreshObserver(Observer<Boolean> observer) {
    return refreshObservable.registerObserver(observer);
  }

  /**
   * Set the button into the loading state
   * @param isLoading true for setting the loading style and false for the default style
   */
  public void setLoading(boolean isLoading) {
    refreshButton.setHTML(isLoading ? actionStyle : defaultStyle);
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Refresh")
    @Description("Label for the refresh button.")
    String refreshButton();
  }
}
