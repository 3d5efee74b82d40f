/*
 * Shows a welcome screen with a title, an HTML-formatted introduction and a Start button. Clicking
 * Start notifies the observers registered through addStartObserver, with no data.
 */
package com.peldavik.ui.webconsole.client.ui.setupwizard;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

public class WelcomeToPeldavikSetupPage extends Composite {

    public interface WidgetMessages extends Messages {
        @Description("Title")
        @DefaultMessage("Welcome to Peldavik!")
        String title();

        /**
         * The text contains br markup, so it is displayed through an HTML widget rather than a
         * Label.
         */
        @Description("Title label")
        @DefaultMessage(
            "This wizard will walk you through the basic set-up steps"
            + " for your Peldavik installation starting with creating an administrator account."
            + "<br><br>Please press start to begin...")
        String welcomeText();

        @Description("Title")
        @DefaultMessage("Start")
        String startButton();
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private final Observable<Void> startObservable = Observable.createObservable();

    public WelcomeToPeldavikSetupPage() {
        FlowPanel container = new FlowPanel();
        container.addStyleName(APPStyle.getCss().loginContainer());

        Label title = new Label(MESSAGES.title());
        title.addStyleName(APPStyle.getCss().loginLogoTitle());
        title.addStyleName(APPStyle.getCss().labelSetupWizard());
        container.add(title);

        HTML welcomeText = new HTML(MESSAGES.welcomeText());
        welcomeText.addStyleName(APPStyle.getCss().label14_21_R_g());
        welcomeText.addStyleName(APPStyle.getCss().labelSetupWizard());
        container.add(welcomeText);

        Button setupButton = new Button(MESSAGES.startButton());
        // The top margin takes a pixel number from the shared style, so the spacing matches the
        // gap between config table rows.
        setupButton.getElement().getStyle().setMarginTop(
            APPStyle.getCss().marginBetweenConfigTableRows(),
            Style.Unit.PX);
        setupButton.addStyleName(APPStyle.getCss().primaryButtonSetupWizard());
        setupButton.addClickHandler(new ClickHandler() {
            @Override public void onClick(ClickEvent event) {
                // The payload is null because the observable's type is Void, and the click itself
                // is the whole event.
                startObservable.notifyObservers(null);
            }
        });
        // Focus is requested on the button so keyboard users can start without clicking.
        setupButton.setFocus(true);
        container.add(setupButton);
        initWidget(container);
    }

    /**
     * The returned registration lets the caller stop listening for Start clicks.
     */
    public HandlerRegistration addStartObserver(Observer<Void> observer) {
        return startObservable.registerObserver(observer);
    }
}
