/*
 * Shows a modal dialog that collects a name, a comment, a storage type and type-specific settings,
 * then builds an ExternalStorageLocation and passes it to registered observers. The constructor
 * chooses between a Peldavik-only form and an S3/Azure form from the operation type and the given
 * location. It fills the name and comment from an existing location and builds the type panel
 * through setLocationTypePanel, which runs again whenever the type list box changes. On confirm,
 * processYesClick runs isValid, then fills a builder from the inputs and notifies observers before
 * hiding. The list box's selected value decides the type for panel building, validation and the
 * built result.
 */
package com.peldavik.ui.webconsole.client.ui.config.storage.dialog;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.config.storage.menu.ExternalStorageLocationActionKeys.OperationTypeExternalStorage;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.OperationType;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocationAzure;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocationPeldavik;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Dialog to create or edit the configuration of an external storage location
 * for example for Pull & Push tasks.
 */
public class EditExternalStorageLocationDialogBox extends ConfirmationDialogBoxGeneric {

    /**
     * Created through GWT deferred binding from the annotated WidgetMessages interface at the end
     * of this class.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Read by CustomS3UrlWidget as the initial state of its HTTPS switch.
     */
    public static final boolean IS_EXTERNAL_URL_HTTPS_DEFAULT = true;

    /**
     * Pixel width of the label column, passed to every dialog entry and to each type widget as its
     * label width.
     */
    private static final int FIRST_COLUMN_WIDTH = 150;
    /**
     * Pixel width of input fields and the list box, also passed to each type widget as its field
     * width.
     */
    private static final int WIDGET_WIDTH = 380;

    /**
     * Notified only from processYesClick, after validation passes, with the newly built location.
     */
    private final Observable<ExternalStorageLocation> updateConfigObservable;
    /**
     * Null when adding and non-null when editing; the switch at the end of the constructor
     * enforces this. setLocationTypePanel also reads it to prefill the type widgets.
     */
    @Nullable
    private ExternalStorageLocation storageLocation;

    private TextBox nameField;
    private TextBox commentField;

    private ListBoxExtended locationTypeListBox;

    private FlowPanel locationTypePanel;

    /**
     * Only the widget for a type whose panel has been built is non-null. Each call to
     * setLocationTypePanel creates a fresh widget for that type, so switching S3 to Azure and back
     * discards earlier S3 input and prefills again from storageLocation.
     */
    private PeldavikStorageWidget peldavikStorageWidget;
    private S3BucketWidget s3BucketWidget;
    private AzureStorageWidget azureStorageWidget;

    public EditExternalStorageLocationDialogBox(OperationTypeExternalStorage operationType,
                                                @Nullable ExternalStorageLocation storageLocation) {
        updateConfigObservable = Observable.createObservable();

        super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
        super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());

        super.setDialogBoxMaxWidthInPx(440);

        super.setModal(true);

        this.storageLocation = storageLocation;

        // && binds tighter than ||. The Peldavik form is shown for a new cluster, or when the given
        // location is already of the Peldavik type.
        boolean showPeldavikCluster = operationType == OperationTypeExternalStorage.NEW_PELDAVIK_CLUSTER
                || storageLocation != null && storageLocation.getLocationType() ==
                    ExternalStorageLocation.ExternalStorageLocationType.EXTERNAL_STORAGE_PELDAVIK;

        // The boolean passed selects the alternate "Edit" wording. For example, EDIT of a Peldavik
        // location yields the edit text of the Peldavik message.
        super.setDialogMessage(showPeldavikCluster ?
                MESSAGES.dialogMessagePeldavikCluster(operationType == OperationTypeExternalStorage.EDIT) :
                MESSAGES.dialogMessageExternalStorage(operationType == OperationTypeExternalStorage.EDIT));

        nameField = new TextBox();
        nameField.addStyleName(APPStyle.getCss().inputField());
        nameField.getElement().getStyle().setWidth(WIDGET_WIDTH, Unit.PX);
        // A null stored name leaves the box empty instead of passing null to setText.
        if (storageLocation != null && storageLocation.getName() != null) {
            nameField.setText(storageLocation.getName());
        }
        addDialogEntry(MESSAGES.nameLabel(), nameField, FIRST_COLUMN_WIDTH);

        commentField = new TextBox();
        commentField.addStyleName(APPStyle.getCss().inputField());
        commentField.getElement().getStyle().setWidth(WIDGET_WIDTH, Unit.PX);
        if (storageLocation != null && storageLocation.getComment() != null) {
            commentField.setText(storageLocation.getComment());
        }
        addDialogEntry(MESSAGES.commentLabel(), commentField, FIRST_COLUMN_WIDTH);

        locationTypeListBox = new ListBoxExtended();
        locationTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        locationTypeListBox.getElement().getStyle().setWidth(WIDGET_WIDTH, Unit.PX);
        // In the Peldavik case the list box holds a single item, has no change handler and is never
        // added to the dialog. It is still created because the selected type is read from it
        // later.
        if (showPeldavikCluster) {
            locationTypeListBox.addItem(convertStorageLocationTypeToMenuText(
                            ExternalStorageLocation.ExternalStorageLocationType.EXTERNAL_STORAGE_PELDAVIK),
                    ExternalStorageLocation.ExternalStorageLocationType.EXTERNAL_STORAGE_PELDAVIK.name());
        } else {
            locationTypeListBox.addItem(convertStorageLocationTypeToMenuText(
                            ExternalStorageLocation.ExternalStorageLocationType.EXTERNAL_STORAGE_S3),
                    ExternalStorageLocation.ExternalStorageLocationType.EXTERNAL_STORAGE_S3.name());

            locationTypeListBox.addItem(convertStorageLocationTypeToMenuText(
                            ExternalStorageLocation.ExternalStorageLocationType.EXTERNAL_STORAGE_AZURE),
                    ExternalStorageLocation.ExternalStorageLocationType.EXTERNAL_STORAGE_AZURE.name());

            // Item values are enum names, so valueOf maps the selection back to the type. The
            // dialog is re-centered because the new panel can have a different size.
            locationTypeListBox.addChangeHandler(new ChangeHandler() {
                @Override
                public void onChange(ChangeEvent event) {
                    setLocationTypePanel(ExternalStorageLocation.ExternalStorageLocationType.valueOf(
                            locationTypeListBox.getSelectedValue()));
                    showCentered();
                }
            });
            // The type row is shown only in the S3/Azure case.
            addDialogEntry(MESSAGES.typeLabel(), locationTypeListBox, FIRST_COLUMN_WIDTH);
        }

        locationTypePanel = new FlowPanel();
        // The container is added to the dialog once. Only its contents are swapped when the type
        // changes.
        addDialogEntry(locationTypePanel);

        // The stored type is selected before the panel is built, so the panel matches it. Without
        // a stored type, the first item is used: S3, or Peldavik in the Peldavik case.
        if (storageLocation != null && storageLocation.getLocationType() != null) {
            locationTypeListBox.setSelectedValue(storageLocation.getLocationType().name());
        }
        setLocationTypePanel(ExternalStorageLocation.ExternalStorageLocationType.valueOf(
                locationTypeListBox.getSelectedValue()));

        // These checks run after the form is built. For example, NEW_EXTERNAL_STORAGE with a
        // non-null location makes the constructor throw IllegalArgumentException.
        switch (operationType) {
            case NEW_PELDAVIK_CLUSTER:
            case NEW_EXTERNAL_STORAGE:
                Preconditions.checkArgument(storageLocation == null, "Strorage location must be null");
                // The boolean selects the Peldavik title variant of the message.
                super.setText(MESSAGES.titlePanelLabelAddLocation(showPeldavikCluster));
                super.getConfirmButton().setText(MESSAGES.add());
                break;
            case EDIT:
                Preconditions.checkArgument(storageLocation != null, "Strorage location must not be null");
                super.setText(MESSAGES.titlePanelLabelEditConfig(showPeldavikCluster));
                super.getConfirmButton().setText(SharedMessages.MESSAGES.save());
                // the storage type cannot be changed when editing
                locationTypeListBox.setEnabled(false);
                break;
            default:
                throw new IllegalStateException("Unknown operation type for external storage location configuration: " + operationType);
        }
    }

    /**
     * This method allows attaching an observer to be notified if the user
     * confirms the dialog to add/edit a configuration of an external storage
     * location.
     */
    public HandlerRegistration addUpdateConfigObserver(Observer<ExternalStorageLocation> externalStorageLocationObserver) {
        // The returned registration lets the caller detach the observer again.
        return updateConfigObservable.registerObserver(externalStorageLocationObserver);
    }

    @Override
    protected void processYesClick() {
        // When validation fails, isValid has already set the error message and focus, and the
        // dialog stays open.
        if (isValid()) {
            ExternalStorageLocation.Builder storageLocationBuilder =
                    storageLocation == null ? new ExternalStorageLocation.Builder() : storageLocation.toBuilder();

            // Stored untrimmed. isValid has already rejected any space character in the name. The
            // comment is neither trimmed nor validated.
            storageLocationBuilder.name(nameField.getText());
            storageLocationBuilder.comment(commentField.getText());
            // Only the widget matching the selected type is read below. Widgets built for other
            // types are ignored.
            ExternalStorageLocation.ExternalStorageLocationType locationType =
                    ExternalStorageLocation.ExternalStorageLocationType.valueOf(locationTypeListBox.getSelectedValue());
            storageLocationBuilder.locationType(locationType);

            switch (locationType) {
                case EXTERNAL_STORAGE_S3:
                    storageLocationBuilder.s3(s3BucketWidget.extractExternalStorageS3());
                    break;
                case EXTERNAL_STORAGE_AZURE:
                    storageLocationBuilder.azure(new ExternalStorageLocationAzure.Builder()
                                    .url(azureStorageWidget.getUrl())
                                    .accessKey(azureStorageWidget.getAccessKey())
                                    .build());
                    break;
                case EXTERNAL_STORAGE_PELDAVIK:
                    storageLocationBuilder.peldavik(new ExternalStorageLocationPeldavik.Builder()
                                    .addAllRegistry(extractRegistries())
                                    .build());
                    break;
                default:
                    throw new IllegalStateException("Unknown type of external storage location: " + locationType);
            }

            // Observers receive the location before the dialog hides.
            updateConfigObservable.notifyObservers(storageLocationBuilder.build());

            hide();
        }
    }

    @Override
    protected void processNoClick() {
        // Cancel only hides the dialog. Observers are not notified.
        hide();
    }

    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
        return false;
    }

    private void setLocationTypePanel(ExternalStorageLocation.ExternalStorageLocationType locationType) {
        // The previous type widget is removed from the panel, but its field keeps pointing to it
        // until a new widget of that type is created.
        locationTypePanel.clear();

        switch (locationType) {
            case EXTERNAL_STORAGE_S3:
                // The S3 widget's edit mode depends on stored S3 data, not on the dialog's
                // operation type. A new dialog has no storageLocation, so it always gets NEW.
                boolean edit = (storageLocation != null && storageLocation.getS3() != null);
                s3BucketWidget = new S3BucketWidget(WIDGET_WIDTH, FIRST_COLUMN_WIDTH,
                        edit ? OperationType.EDIT : OperationType.NEW);
                // Lets the S3 widget ask the dialog to re-center, for example after its own
                // content changes size.
                s3BucketWidget.addShowCenteredObserver(new Observer<Void>() {
                    @Override
                    public void update(Void value) {
                        showCentered();
                    }
                });
                locationTypePanel.add(s3BucketWidget);
                // Data is set after the widget is created and added. Without stored S3 data, the
                // widget keeps its initial state.
                if (storageLocation != null && storageLocation.getS3() != null) {
                    s3BucketWidget.setExternalStorageLocationS3Data(storageLocation.getS3());
                }
                break;
            case EXTERNAL_STORAGE_AZURE:
                boolean editAzure = (storageLocation != null && storageLocation.getAzure() != null);
                azureStorageWidget = new AzureStorageWidget(WIDGET_WIDTH, FIRST_COLUMN_WIDTH,
                        editAzure ? OperationType.EDIT : OperationType.NEW);
                locationTypePanel.add(azureStorageWidget);
                if (storageLocation != null && storageLocation.getAzure() != null) {
                    azureStorageWidget.setData(storageLocation.getAzure().getUrl(),
                            storageLocation.getAzure().getAccessKey());
                }
                break;
            case EXTERNAL_STORAGE_PELDAVIK:
                peldavikStorageWidget = new PeldavikStorageWidget(WIDGET_WIDTH, FIRST_COLUMN_WIDTH);
                locationTypePanel.add(peldavikStorageWidget);
                if (storageLocation != null && storageLocation.getPeldavik() != null) {
                    peldavikStorageWidget.setData(storageLocation.getPeldavik().getRegistries());
                } else {
                    // Without stored registries, the widget is explicitly given null.
                    peldavikStorageWidget.setData(null);
                }
                break;
            default:
                throw new IllegalStateException("Unknown type of external storage location: " + locationType);
        }
    }

    private boolean isValid() {
        // Clearing first means a passing run leaves no stale message from an earlier attempt.
        setErrorMessage("");

        // Checks run in order: empty name, then any space in the name, then the type-specific
        // rules. The first failure sets the message and returns. The name is not trimmed, so "   "
        // passes this check and then fails the space check; "my store" fails with invalidName.
        if (Strings.isNullOrEmpty(nameField.getText())) {
            nameField.setFocus(true);
            setErrorMessage(MESSAGES.missingName());
            return false;
        }

        if (nameField.getText().contains(" ")) {
            nameField.setFocus(true);
            setErrorMessage(MESSAGES.invalidName());
            return false;
        }

        ExternalStorageLocation.ExternalStorageLocationType locationType =
                ExternalStorageLocation.ExternalStorageLocationType.valueOf(locationTypeListBox.getSelectedValue());

        switch (locationType) {
            case EXTERNAL_STORAGE_S3:
                // Passing true lets the S3 widget focus its own offending field, as
                // CustomS3UrlWidget.validate does.
                ValidationResult s3Validation = s3BucketWidget.validate(true);
                if (!s3Validation.isValid()) {
                    setErrorMessage(s3Validation.getInvalidMessage());
                    return false;
                }
                break;
            case EXTERNAL_STORAGE_AZURE:
                ValidationResult azureValidation = azureStorageWidget.validate(true);
                if (!azureValidation.isValid()) {
                    setErrorMessage(azureValidation.getInvalidMessage());
                    return false;
                }
                break;
            case EXTERNAL_STORAGE_PELDAVIK:
                // A null result and an empty set are both reported as a missing registry.
                Set<String> registries = extractRegistries();
                if (registries == null || registries.isEmpty()) {
                    setErrorMessage(MESSAGES.missingRegistry());
                    return false;
                }
                break;
            default:
                throw new IllegalStateException("Unknown type of external storage location: " + locationType);
        }

        return true;
    }

    @Nullable
    private Set<String> extractRegistries() {
        // This relies on peldavikStorageWidget having been created, which happens only when the
        // Peldavik panel was set up. Callers use it only for that type.
        return peldavikStorageWidget.getRegistries();
    }

    /**
     * Supplies the list box label for each type. The values are the enum names, so selections map
     * back through valueOf.
     */
    private static String convertStorageLocationTypeToMenuText(ExternalStorageLocation.ExternalStorageLocationType locationType) {
        switch (locationType) {
            case EXTERNAL_STORAGE_S3:
                return MESSAGES.s3Storage();
            case EXTERNAL_STORAGE_AZURE:
                return MESSAGES.azureStorage();
            case EXTERNAL_STORAGE_PELDAVIK:
                return MESSAGES.peldavikStorage();
            default:
                throw new IllegalStateException("Unknown type for external storage location: " + locationType);
        }
    }

    public interface WidgetMessages extends Messages {

        @DefaultMessage("Add External Storage for Push / Pull tasks")
        @AlternateMessage({"true", "Add Peldavik Cluster"})
        @Description("Title for the dialog box to add new user")
        String titlePanelLabelAddLocation(@Select boolean peldavikCluster);

        @DefaultMessage("Edit External Storage for Push / Pull tasks")
        @AlternateMessage({"true", "Edit Peldavik Cluster"})
        @Description("Title for the dialog box to add new user")
        String titlePanelLabelEditConfig(@Select boolean peldavikCluster);

        @DefaultMessage("Add an external storage location for use with pull / push tasks")
        @AlternateMessage({"true", "Edit an external storage location for use with pull / push tasks"})
        @Description("Dialog notice")
        String dialogMessageExternalStorage(@Select boolean edit);

        @DefaultMessage("Add a new Peldavik cluster for use as an asynchronous replication source")
        @AlternateMessage({"true", "Edit Peldavik cluster for use as an asynchronous replication source"})
        @Description("Dialog notice")
        String dialogMessagePeldavikCluster(@Select boolean edit);

        @DefaultMessage("Add")
        @Description("Button text")
        String add();

        @DefaultMessage("Name")
        @Description("Label")
        String nameLabel();

        @DefaultMessage("Comment")
        @Description("Label")
        String commentLabel();

        @DefaultMessage("Storage type")
        @Description("Label")
        String typeLabel();

        @DefaultMessage("Location name is missing")
        @Description("Error message")
        String missingName();

        @DefaultMessage("Invalid name, must not contain empty spaces")
        @Description("Error message")
        String invalidName();

        @DefaultMessage("Missing registry configuration. Add at least one registry.")
        @Description("Error message")
        String missingRegistry();

        @DefaultMessage("Peldavik Storage")
        @Description("List item")
        String peldavikStorage();

        @DefaultMessage("Object storage (S3-compatible)")
        @Description("List item")
        String s3Storage();

        @DefaultMessage("Microsoft Azure Blob Storage")
        @Description("List item")
        String azureStorage();
    }
}
