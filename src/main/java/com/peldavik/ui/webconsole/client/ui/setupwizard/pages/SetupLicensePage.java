/*
 * Setup-wizard page that collects a license key, asks registered observers to verify it, and shows
 * the outcome. Each text change marks the key as being verified and restarts a two-second timer.
 * When the timer fires, the current text goes out through verifyLicenseObservable, and the caller
 * reports back by calling setLicenseVerified, which stores the result and enables Next only for
 * OK. Next, Skip, Back and the Enter key move the wizard through directionObservable, and
 * getLicense returns whatever the text area holds at that moment.
 */
package com.peldavik.ui.webconsole.client.ui.setupwizard.pages;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextAreaWithEvent;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextChangeEvent;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextChangeEventHandler;
import com.peldavik.ui.webconsole.client.utils.Navigator;
import com.peldavik.ui.webconsole.shared.configs.LicenseVerificationResult;

import javax.annotation.Nullable;

public class SetupLicensePage extends SetupWizardPage {

    /**
     * Carries the key text to observers added through addVerifyLicenseObserver; it is fired only
     * from the debounce timer and only when the text area is not empty.
     */
    private final Observable<String> verifyLicenseObservable = Observable.createObservable();

    /**
     * Localizable strings for this page; verifyingLicense and inacceptableLicense contain markup,
     * so they are written to the status widget with setHTML.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Next")
        @Description("Button label")
        String next();

        @DefaultMessage("Back")
        @Description("Button label")
        String back();

        @DefaultMessage("Skip this step")
        @Description("Title label")
        String skip();

        @DefaultMessage("Add License Key")
        @Description("Title label")
        String addLicense();

        @DefaultMessage("License key")
        @Description("Item label")
        String licenseKeyLabel();

        @DefaultMessage("add your license key here")
        @Description("Placeholder text")
        String licensePlaceholder();

        @DefaultMessage("License key is valid")
        @Description("Status message")
        String validLicense();

        @DefaultMessage("You entered an invalid license key")
        @Description("Status message")
        String invalidLicense();

        @DefaultMessage("License key has expired")
        @Description("Status message")
        String expiredLicense();

        @DefaultMessage("License key has been superseded by a newer key")
        @Description("Status message")
        String supersededLicense();

        @DefaultMessage("<i>Verifying license key...</i>")
        @Description("Status message")
        String verifyingLicense();

        @DefaultMessage("License key verification failed")
        @Description("Status message")
        String verifyingLicenseFailed();

        /**
         * {0} receives the invalid, expired or superseded message chosen in setLicenseVerified, so
         * all three rejections share the red reason and the hint to skip.
         */
        @DefaultMessage("<html><a style=\"color:red\">{0}</a>.<br>Please check the key, or skip this step."
            + " You can add the license after the setup in the Fabrikam webcosole.</html>")
        @Description("Status message")
        String inacceptableLicense(String reason);

        @DefaultMessage("Get License Key for Free Edition")
        @Description("Button")
        String getFreeLicenseButton();
    }

    private TextAreaWithEvent licenseKeyTextArea;

    private HTML licenseValidationMessage;

    private Button backButton;

    private Button nextButton;

    private Label skipButton;

    /**
     * Interval to start the license verification after the user stops typing in the license key
     * textbox
     */
    private static final int FILTER_CHANGE_DELAY_MS = 2000;

    /**
     * Last result passed to setLicenseVerified; it is null before any verification and after a
     * failed one, and Next and Enter advance only when it is OK.
     */
    private LicenseVerificationResult verificationResult;

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    /**
     * Flag to indicate, wheter focus is in the license key textbox or not.
     */
    private boolean isFocused;

    /**
     * Enter with an empty box skips the page in the same way as the Skip label. With an OK result
     * it goes through the Next button's handler, and otherwise focus returns to the key box.
     * isFocused, kept by the focus and blur handlers, lets Enter type newlines inside the area.
     */
    @Override
    public void handleKeyEvent() {
        // As this page contains a textarea, toggle the behavior of the enter key. Take
        // next action only, if the focus is not in the textbox.
        if (!isFocused) {
            // isNullOrEmpty does not trim, so a key made only of spaces counts as text and does
            // not skip the page.
            if (Strings.isNullOrEmpty(licenseKeyTextArea.getText())) {
                licenseKeyTextArea.setText("");
                licenseValidationMessage.setHTML("");
                licenseValidationMessage.setVisible(false);
                directionObservable.notifyObservers(Navigator.Direction.NEXT);
            } else if (verificationResult != null
                && verificationResult == LicenseVerificationResult.OK) {
                // Goes through click so that the Next handler's own checks run again before
                // advancing.
                nextButton.click();
            } else {
                licenseKeyTextArea.setFocus(true);
            }
        }
    }

    public interface Resources extends ClientBundle {
        @Source("../css/SetupLicensePage.css")
        Css css();

        interface Css extends CssResource {
            String licenseTextBox();

            String validationMessage();
        }
    }

    static {
        // Injects the page stylesheet once when the class loads, so the licenseTextBox and
        // validationMessage class names take effect before any instance is built.
        CSS.ensureInjected();
    }

    public SetupLicensePage() {
        super(MESSAGES.addLicense());

        VerticalPanel container = new VerticalPanel();
        super.addContentWidget(container);

        licenseKeyTextArea = new TextAreaWithEvent();
        licenseKeyTextArea.addStyleName(APPStyle.getCss().inputField());
        licenseKeyTextArea.addStyleName(APPStyle.getCss().label14_21_R());
        licenseKeyTextArea.addStyleName(CSS.licenseTextBox());
        // Set as a DOM property, so the browser shows the hint only while the area is empty.
        licenseKeyTextArea.getElement().setPropertyString("placeholder", MESSAGES.licensePlaceholder());

        ConfigEntry licenseKeyEntry = new ConfigEntry(MESSAGES.licenseKeyLabel(), licenseKeyTextArea,
            APPStyle.getCss().marginBetweenConfigEntryRows());
        container.add(licenseKeyEntry);

        licenseValidationMessage = new HTML();
        licenseValidationMessage.addStyleName(APPStyle.getCss().label10_16_R_g());
        licenseValidationMessage.addStyleName(CSS.validationMessage());
        licenseValidationMessage.addStyleName(APPStyle.getCss().labelSetupWizard());
        // Stays hidden until a text change or a verification result gives it something to show.
        licenseValidationMessage.setVisible(false);
        container.add(licenseValidationMessage);

        Button getFreeLicenseButton = new Button(MESSAGES.getFreeLicenseButton());
        getFreeLicenseButton.addStyleName(APPStyle.getCss().primaryButtonSetupWizard());
        getFreeLicenseButton.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        getFreeLicenseButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Opens the registration page in a new browser window or tab, leaving the wizard
                // where it is.
                Window.open("https://www.fabrikam.example/register-free", "_blank", "");
            }
        });
        container.add(getFreeLicenseButton);

        backButton = new Button(MESSAGES.back());
        backButton.addStyleName(APPStyle.getCss().secondaryButtonSetupWizard());
        backButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                directionObservable.notifyObservers(Navigator.Direction.PREV);
            }
        });
        super.addButton(backButton);

        nextButton = new Button(MESSAGES.next());
        nextButton.addStyleName(APPStyle.getCss().primaryButtonSetupWizard());
        nextButton.setText(MESSAGES.next());
        nextButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Advances only when there is text and the last verification returned OK. An empty
                // box does not advance here, unlike Enter and Skip.
                if (!Strings.isNullOrEmpty(licenseKeyTextArea.getText())
                    && verificationResult != null
                    && verificationResult == LicenseVerificationResult.OK) {
                    directionObservable.notifyObservers(Navigator.Direction.NEXT);
                } else {
                    licenseKeyTextArea.setFocus(true);
                }
            }
        });
        super.addButton(nextButton);

        // Debounce timer that runs FILTER_CHANGE_DELAY_MS after the last text change. Next is
        // re-enabled first and disabled again only when a verification request goes out, and
        // setLicenseVerified then decides whether it comes back on.
        Timer keyTimer = new Timer() {
            @Override
            public void run() {
                nextButton.setEnabled(true);
                if (!Strings.isNullOrEmpty(licenseKeyTextArea.getText())) {
                    nextButton.setEnabled(false);
                    // Observers receive the raw, untrimmed text.
                    verifyLicenseObservable.notifyObservers(licenseKeyTextArea.getText());
                } else {
                    licenseValidationMessage.setHTML("");
                    licenseValidationMessage.setVisible(false);
                }

            }
        };

        // Each change shows the verifying notice at once, or hides the message when the text is
        // empty, and then restarts the timer. For example, typing at t=0 ms and again at t=1500 ms
        // fires a single verification at t=3500 ms.
        licenseKeyTextArea.addTextChangeEventHandler(new TextChangeEventHandler() {
            @Override
            public void onTextChange(TextChangeEvent event) {
                if (Strings.isNullOrEmpty(licenseKeyTextArea.getText())) {
                    nextButton.setEnabled(true);
                    licenseValidationMessage.setHTML("");
                    licenseValidationMessage.setVisible(false);

                } else {
                    nextButton.setEnabled(false);
                    licenseValidationMessage.setHTML(MESSAGES.verifyingLicense());
                    licenseValidationMessage.setVisible(true);
                }
                // The timer is cancelled before it is rescheduled, so only the most recent change
                // leads to a verification.
                keyTimer.cancel();
                keyTimer.schedule(FILTER_CHANGE_DELAY_MS);
            }
        });

        // Focus and blur keep isFocused current, and handleKeyEvent reads it to decide whether
        // Enter belongs to the text area.
        licenseKeyTextArea.addFocusHandler(new FocusHandler() {
            @Override
            public void onFocus(FocusEvent event) {
                isFocused = true;
            }
        });

        licenseKeyTextArea.addBlurHandler(new BlurHandler() {
            @Override
            public void onBlur(BlurEvent event) {
                isFocused = false;
            }
        });

        skipButton = new Label(MESSAGES.skip());
        skipButton.addStyleName(APPStyle.getCss().label14_16_R());
        skipButton.addStyleName(SetupWizardPage.CSS.skipLabel());
        skipButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Clears the key, so getLicense returns an empty string after the page is skipped.
                licenseKeyTextArea.setText("");
                licenseValidationMessage.setHTML("");
                licenseValidationMessage.setVisible(false);
                directionObservable.notifyObservers(Navigator.Direction.NEXT);
            }
        });
        super.addButton(skipButton);

    }

    /**
     * Observers are called with the key text each time the debounce timer fires on non-empty
     * input. The returned registration is what removes them.
     */
    public HandlerRegistration addVerifyLicenseObserver(Observer<String> observer) {
        return verifyLicenseObservable.registerObserver(observer);
    }

    /**
     * Displays the appropriate success or error message based on the verification result received
     * from the endpoint.
     *
     * @param verificationResult the result of license verification (null for error)
     */
    public void setLicenseVerified(@Nullable LicenseVerificationResult verificationResult) {
        this.verificationResult = verificationResult;
        // Made visible up front because every branch below that does not throw writes a message.
        licenseValidationMessage.setVisible(true);

        // fine unless the following code enables the button to prevent accidental next:
        nextButton.setEnabled(false);

        // A null value reports a failed verification call rather than a verdict on the key, and
        // Next stays disabled.
        if (verificationResult == null) {
            licenseValidationMessage.setHTML(MESSAGES.verifyingLicenseFailed());
        } else {
            switch (verificationResult) {
                case OK:
                    licenseValidationMessage.setHTML(MESSAGES.validLicense());
                    nextButton.setEnabled(true);
                    break;
                // Each rejected result shows its own reason inside the shared inacceptableLicense
                // template and leaves Next disabled.
                case INVALID:
                    licenseValidationMessage.setHTML(MESSAGES.inacceptableLicense(MESSAGES.invalidLicense()));
                    break;
                case EXPIRED:
                    licenseValidationMessage.setHTML(MESSAGES.inacceptableLicense(MESSAGES.expiredLicense()));
                    break;
                case SUPERSEDED:
                    licenseValidationMessage.setHTML(MESSAGES.inacceptableLicense(MESSAGES.supersededLicense()));
                    break;
                default:
                    // Any result constant without a case here throws instead of leaving the
                    // previous message on screen.
                    throw new IllegalStateException("Unknown license verification result: " + verificationResult);
            }
        }
    }

    /**
     * @return current data of the textbox. The user could manually modify the value.
     */
    public String getLicense() {
        return licenseKeyTextArea.getText();
    }
}
