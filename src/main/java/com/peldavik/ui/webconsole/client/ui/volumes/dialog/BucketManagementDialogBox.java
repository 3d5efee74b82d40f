/*
 * A confirmation dialog that either publishes a volume as an S3 bucket or unpublishes its bucket;
 * the OperationTypeBucket given to the constructor fixes the mode. The constructor sets the title
 * and builds that mode's contents. On confirm, processOnConfirmation validates the fields, sends
 * an UpdateVolumeRequest with the new bucket name (publish) or a BucketRequest naming the bucket
 * to remove (unpublish) to the matching observers, then closes. The dialog makes no server call
 * itself; callers register observers to act on the requests, and deny just closes without
 * notifying anyone.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys.OperationTypeBucket;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.volumes.BucketRequest;
import com.peldavik.ui.webconsole.shared.volumes.UpdateVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;

public class BucketManagementDialogBox extends ConfirmationDialogBoxGeneric {

    /**
     * Texts are resolved through GWT deferred binding; unpublishWarning puts the volume name at
     * {0}, and publishNote contains a <br> tag.
     */
    public interface WidgetMessages extends Messages {
        @Description("Title for the dialog box")
        @DefaultMessage("Publish Volume as S3 Bucket")
        String titlePanelLabelPublishVolume();

        @Description("Title for the dialog box")
        @DefaultMessage("Unpublish S3 Bucket")
        String titlePanelLabelUnpublishVolume();

        @Description("Label for the item")
        @DefaultMessage("Bucket name")
        String bucketNameLabel();

        @Description("Label for confirmation button")
        @DefaultMessage("Save")
        String save();

        @Description("Label for cancel button")
        @DefaultMessage("Cancel")
        String cancel();

        @Description("Label for confirmation button")
        @DefaultMessage("Yes")
        String yes();

        @Description("Label for cancellation button")
        @DefaultMessage("No")
        String no();

        @Description("Error message appearing when bucket name field is empty")
        @DefaultMessage("Enter bucket name.")
        String missingBucketName();

        @Description("Error message appearing when invalid characters are used")
        @DefaultMessage("Invalid characters used.")
        String invalidCharachters();

        @Description("Warning message for unpublishing volume")
        @DefaultMessage("You are about to unpublish S3 bucket for volume \"{0}\". Are you sure?")
        String unpublishWarning(String volume);


        @Description("Notice for publishing volume")
        @DefaultMessage("Note that S3 bucket names must be globally unique and adhere to certain naming requirements.<br> "
                + "Bucket names must follow the DNS naming conventions (as described in IETF RFC1035), i.e. be at least "
                + "3 and no more than 63 characters long and can contain lowercase letters, numbers, and hyphens only. "
                + "Publishing a volume will alter its root directory permissions, in order to allow uploading objects "
                + "as if it was a newly created bucket. Please note that this permission change is not reverted upon unpublishing.")
        String publishNote();

        @Description("Button text")
        @DefaultMessage("Publish")
        String publish();

        @Description("Button text")
        @DefaultMessage("Unpublish")
        String unpublish();
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Class names come from the named stylesheet; setInfoLabelErrorStyle swaps infoLabel and
     * infoLabelError.
     */
    public interface Resources extends ClientBundle {
        interface Css extends CssResource {
            String nameField();

            String infoPanel();

            String infoLabel();

            String infoLabelError();
        }

        @Source("../css/BucketManagementDialogBox.css")
        Css css();
    }

    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        // Injects the stylesheet once when the class loads, so the class names from CSS have rules
        // behind them before any dialog is shown.
        CSS.ensureInjected();
    }

    /**
     * Receives publish requests; only processOnConfirmation in PUBLISH mode notifies it.
     */
    private final Observable<UpdateVolumeRequest> updateVolumeRequestObservable =
            Observable.createObservable();

    /**
     * Receives unpublish requests; it is notified only in UNPUBLISH mode.
     */
    private final Observable<BucketRequest>
            unpublishVolumeObservable =
            Observable.createObservable();

    private OperationTypeBucket operationTypeVolume;
    private VolumeDescriptor volume;
    /**
     * Created only in PUBLISH mode and null otherwise; every read of it sits behind a PUBLISH
     * check.
     */
    private TextBox bucketNameField;
    /**
     * Created in both modes by addInfoPanel, because checkDialogFields clears it on every confirm,
     * whatever the mode.
     */
    private Label infoLabel;

    public BucketManagementDialogBox(UserPrivileges userPrivileges, OperationTypeBucket operationTypeVolume,
                                     VolumeDescriptor volume) {
        // These fields are set before renderDialogBox runs, because it reads volume for the
        // unpublish warning.
        this.operationTypeVolume = operationTypeVolume;
        this.volume = volume;

        super.setText(selectDialogTitle(operationTypeVolume));

        renderDialogBox(operationTypeVolume);
        // Offer "volume name" as bucket name, if this is a new bucket and does not violate
        // any naming rules.
        if (operationTypeVolume == OperationTypeBucket.PUBLISH && Tools.checkBucketNameAndReturnErrorMessageOrNull(
                volume.getVolumeName()) == null) {
            // The pre-filled name is only a proposal: on confirm it is checked again, just like
            // typed input.
            bucketNameField.setText(volume.getVolumeName());
        }
    }

    public HandlerRegistration addUpdateVolumeRequestObserver(
            Observer<UpdateVolumeRequest> observer) {
        return updateVolumeRequestObservable.registerObserver(observer);
    }

    public HandlerRegistration addUnpublishVolumeObserver(Observer<BucketRequest> observer) {
        return unpublishVolumeObservable.registerObserver(observer);
    }


    /**
     * Confirm does not close the dialog by itself; processOnConfirmation closes it only after the
     * fields pass.
     */
    @Override
    protected void processYesClick() {
        processOnConfirmation();
    }

    @Override
    protected void processNoClick() {
        hide();
    }

    @Override
    protected boolean hasKeyEventConsumer(int i) {
        return false;
    }

    /**
     * Deny is labelled Cancel in both modes. Publish gets a wider box (540 px), the naming note, a
     * name field and an info line, with the deny button styled as secondary; unpublish shows the
     * warning with the volume name and styles the confirm button as secondary. Any other enum
     * constant throws IllegalStateException.
     */
    private void renderDialogBox(OperationTypeBucket operationType) {
        super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
        switch (operationType) {
            case PUBLISH:
                super.setDialogBoxMaxWidthInPx(540);
                super.setDialogMessage(MESSAGES.publishNote());

                addBucketNameField();
                addInfoPanel();

                super.getConfirmButton().setText(MESSAGES.publish());
                super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());

                break;
            case UNPUBLISH:
                super.setDialogMessage(MESSAGES.unpublishWarning(volume.getVolumeName()));
                addInfoPanel();
                super.getConfirmButton().setText(MESSAGES.unpublish());
                super.getConfirmButton().addStyleName(APPStyle.getCss().secondaryButton());
                break;
            default:
                throw new IllegalStateException("Unknown operation type: " + operationType);
        }
    }

    private void addBucketNameField() {
        this.bucketNameField = new TextBox();
        this.bucketNameField.addStyleName(APPStyle.getCss().inputField());
        this.bucketNameField.addStyleName(CSS.nameField());

        super.addDialogEntry(MESSAGES.bucketNameLabel(), this.bucketNameField, 100);
    }

    /**
     * Adds a row with an empty label that holds the validation message line; the line starts
     * blank.
     */
    private void addInfoPanel() {
        HorizontalPanel infoPanel = new HorizontalPanel();
        infoPanel.addStyleName(CSS.infoPanel());

        this.infoLabel = new Label();
        this.infoLabel.addStyleName(CSS.infoLabel());

        infoPanel.add(infoLabel);

        super.addDialogEntry("", infoPanel, 0);
    }

    /**
     * Returns without closing when validation fails, so the error text stays visible.
     */
    private void processOnConfirmation() {
        if (!checkDialogFields()) {
            return;
        }

        switch (operationTypeVolume) {
            case PUBLISH:
                // The request carries the volume uuid and the field text as typed;
                // checkDialogFields has already accepted that text.
                UpdateVolumeRequest updateVolumeRequest =
                        new UpdateVolumeRequest.Builder().volumeUuid(this.volume.getUuid())
                                .bucketName(this.bucketNameField.getText())
                                .build();
                updateVolumeRequestObservable.notifyObservers(updateVolumeRequest);
                break;
            case UNPUBLISH:
                // The volume needs at least one bucket name: on an empty list, get(0) throws
                // IndexOutOfBoundsException before any observer is notified.
                BucketRequest bucketRequest =
                        new BucketRequest.Builder()
                                .volumeUuid(this.volume.getUuid())
                                // use the first bucket name.
                                .bucketName(this.volume.getBucketNames().get(0))
                                .build();
                unpublishVolumeObservable.notifyObservers(bucketRequest);
                break;
            default:
                throw new IllegalStateException("Unknown operation type: " + operationTypeVolume);
        }
        // Closes only after observers are notified; an exception thrown above leaves the dialog
        // open.
        hide();
    }

    /**
     * Returns true when confirm may go ahead. Resetting the style and text first stops an old
     * error from showing once the input is fixed.
     */
    private boolean checkDialogFields() {
        // Clear all error messages before checks
        setInfoLabelErrorStyle(false);
        this.infoLabel.setText("");

        switch (operationTypeVolume) {
            case PUBLISH:
                // Tools returns null for an acceptable name, or else the error text to display.
                String errorMsg =
                        Tools.checkBucketNameAndReturnErrorMessageOrNull(this.bucketNameField.getText());
                if (errorMsg != null) {
                    // On error, focus goes back to the field so the user can correct it, and the
                    // dialog stays open.
                    this.bucketNameField.setFocus(true);
                    setInfoLabelErrorStyle(true);
                    this.infoLabel.setText(errorMsg);
                    return false;
                }
                break;
            // Unpublish has no input to check, so it always passes.
            case UNPUBLISH:
                break;
            default:
                throw new IllegalStateException("Unknown operation type: " + operationTypeVolume);
        }
        return true;
    }

    /**
     * Static, and takes the mode as an argument, so the constructor can call it before rendering;
     * like renderDialogBox, it throws for constants it does not know.
     */
    private static String selectDialogTitle(OperationTypeBucket operationType) {
        switch (operationType) {
            case PUBLISH:
                return MESSAGES.titlePanelLabelPublishVolume();
            case UNPUBLISH:
                return MESSAGES.titlePanelLabelUnpublishVolume();
            default:
                throw new IllegalStateException("Unknown operation type: " + operationType);
        }
    }

    /**
     * setStyleName(name, add) adds or removes a single class, so after this runs the label carries
     * exactly one of infoLabel and infoLabelError.
     */
    private void setInfoLabelErrorStyle(boolean isError) {
        this.infoLabel.setStyleName(CSS.infoLabel(), !isError);
        this.infoLabel.setStyleName(CSS.infoLabelError(), isError);
    }
}
