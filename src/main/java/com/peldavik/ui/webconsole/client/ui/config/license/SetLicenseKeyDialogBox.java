/*
 * Provides the dialog where a license key is pasted, checked and saved. Every edit marks
 * verification as pending, disables Save and restarts a 900 ms timer. When the timer fires,
 * non-empty text is sent to the verify observers, and an empty field resets the status instead. A
 * verification result arrives from outside through setLicenseVerified, which is the only place
 * that enables Save, and only for an OK result. Confirming sends the trimmed key to the save
 * observers, and cancelling just hides the dialog.
 */
package com.peldavik.ui.webconsole.client.ui.config.license;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.SeverityMessage;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextAreaWithEvent;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextChangeEvent;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextChangeEventHandler;
import com.peldavik.ui.webconsole.shared.configs.LicenseVerificationResult;

import javax.annotation.Nullable;

public class SetLicenseKeyDialogBox extends
        ConfirmationDialogBoxGeneric {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Enter License Key")
        @Description("Title for the dialog box")
        String titlePanelLabel();

        @DefaultMessage("")
        @Description("Help information for current operation")
        String dialogMessageInit();

        @DefaultMessage("License key is valid")
        @Description("Status message")
        String validLicense();

        @DefaultMessage("<font color=\"red\";>License key is invalid</font>")
        @Description("Status message")
        String invalidLicense();

        @DefaultMessage("<font color=\"red\";>License key has expired</font>")
        @Description("Status message")
        String expiredLicense();

        @DefaultMessage("<font color=\"red\";>License key has been superseded by a newer key</font>")
        @Description("Status message")
        String supersededLicense();

        @DefaultMessage("<i>Verifying license key...</i>")
        @Description("Status message")
        String verifyingLicense();

        @DefaultMessage("License key verification failed")
        @Description("Status message")
        String verifyingLicenseFailed();

        @DefaultMessage("If you change your license to a higher edition, you may need to restart Registry and Webconsole services in order to "
                + "use additional features. An updated license with extended capacity or expiration does not require any restart.")
        @Description("Status message")
        String preSaveMessage();
    }

    private static final WidgetMessages MESSAGES = GWT
            .create(WidgetMessages.class);

    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    static {
        CSS.ensureInjected();
    }

    /**
     * Quiet period after the last edit before a verification is requested.
     */
    private final static int FILTER_CHANGE_DELAY_MS = 900;
    /**
     * Verify observers receive the key text untrimmed, while save observers receive it trimmed in
     * processYesClick.
     */
    private final Observable<String> verifyLicenseObservable = Observable.<String>createObservable();
    private final Observable<String> saveLicenseKeyObservable = Observable.<String>createObservable();

    private TextAreaWithEvent licenseKeyTextArea;
    private HTML licenseValidationMessage;

    public SetLicenseKeyDialogBox() {
        super.setText(MESSAGES.titlePanelLabel());
        super.setDialogMessage(MESSAGES.dialogMessageInit());

        super.getConfirmButton().setText(SharedMessages.MESSAGES.save());
        super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
        super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());

        // Save starts disabled and is only enabled later by an OK verification result.
        super.getConfirmButton().setEnabled(false);

        final Timer keyTimer = new Timer() {

            @Override
            public void run() {
                // The field may have been emptied during the delay, so the text is checked again
                // when the timer fires rather than when it was scheduled.
                if(!Strings.isNullOrEmpty(licenseKeyTextArea.getText())) {
                    verifyLicenseObservable.notifyObservers(licenseKeyTextArea.getText());
                } else {
                    setLicenseVerified(false, false, null);
                }
            }
        };

        licenseKeyTextArea = new TextAreaWithEvent();
        licenseKeyTextArea.addStyleName(APPStyle.getCss().inputField());
        licenseKeyTextArea.addStyleName(CSS.formTextArea());
        // Turns off browser spell checking for the key field.
        licenseKeyTextArea.getElement().setAttribute("spellcheck", "false");

        addDialogEntry(licenseKeyTextArea);

        licenseKeyTextArea.addTextChangeEventHandler(new TextChangeEventHandler() {
            @Override
            public void onTextChange(TextChangeEvent event) {
                // An edit always shows the pending state, or clears the status if the field is now
                // empty, so a result from the previous key can't leave Save enabled.
                setLicenseVerified( !Strings.isNullOrEmpty(licenseKeyTextArea.getText()), true, null );
                // Cancelling before scheduling restarts the delay on each edit. Edits at 0, 300
                // and 600 ms produce a single verification at 1500 ms.
                keyTimer.cancel();
                keyTimer.schedule(FILTER_CHANGE_DELAY_MS);
            }
        });

        licenseValidationMessage = new HTML();
        licenseValidationMessage.addStyleName(APPStyle.getCss().label12_16_R_g());
        addDialogEntry(licenseValidationMessage);

        SeverityMessage preSaveMessage = new SeverityMessage(MESSAGES.preSaveMessage(), SeverityMessage.Level.WARNING);
        preSaveMessage.addStyleName(APPStyle.getCss().configPreSaveInfoBox());
        addDialogEntry(preSaveMessage);
    }

    public HandlerRegistration addVerifyLicenseObserver(Observer<String> observer) {
        return verifyLicenseObservable.registerObserver(observer);
    }

    public HandlerRegistration addSaveLicenseKeyObserver(Observer<String> observer) {
        return saveLicenseKeyObservable.registerObserver(observer);
    }

    /**
     * The checks run in order of precedence: no key clears the message, a pending check shows the
     * verifying text, and a null result means the check failed. Save is disabled on every path
     * except OK.
     */
    public void setLicenseVerified(boolean licenseProvided,
                                   boolean verificationPending,
                                   @Nullable LicenseVerificationResult result) {
        if(!licenseProvided) {
            licenseValidationMessage.setHTML("");
            super.getConfirmButton().setEnabled(false);
            return;
        }

        if(verificationPending) {
            licenseValidationMessage.setHTML(MESSAGES.verifyingLicense());
            super.getConfirmButton().setEnabled(false);
            return;
        }

        // Disabling up front means that every branch below keeps Save off unless the OK case turns
        // it back on.
        super.getConfirmButton().setEnabled(false);
        if(result == null) {
            licenseValidationMessage.setHTML(MESSAGES.verifyingLicenseFailed());
            return;
        }

        switch (result) {
            case OK:
                licenseValidationMessage.setHTML(MESSAGES.validLicense());
                super.getConfirmButton().setEnabled(true);
                break;
            case INVALID:
                licenseValidationMessage.setHTML(MESSAGES.invalidLicense());
                break;
            case EXPIRED:
                licenseValidationMessage.setHTML(MESSAGES.expiredLicense());
                break;
            case SUPERSEDED:
                licenseValidationMessage.setHTML(MESSAGES.supersededLicense());
                break;
            default:
                // Any result value not handled above fails loudly instead of leaving a stale
                // message.
                throw new IllegalStateException("Unknown license verification result: " + result);
        }
    }

    @Override
    protected boolean hasKeyEventConsumer(final int keyCode) {
        // Returns false for every key code.
        return false;
    }

    @Override
    protected void processYesClick() {
        // Sends the key to the save observers without closing the dialog itself.
        saveLicenseKeyObservable.notifyObservers(licenseKeyTextArea.getText().trim());
    }

    @Override
    protected void processNoClick() {
        // Cancel notifies no observer. The dialog is simply hidden.
        hide();
    }

    public interface Resources extends ClientBundle {
        @Source("css/SetLicenseKeyDialogBox.css")
        Css css();
        interface Css extends CssResource {
            String formTextArea();
        }
    }
}
