/*
 * Builds and drives a modal dialog that collects input for creating a volume (optionally bound to
 * one tenant), renaming a volume or creating a mirrored volume, then hands a request object to
 * registered observers. Instances come only from the two static factories. The private constructor
 * uses the operation to pick the title and add the matching input rows, so each widget field is
 * non-null only for the operations that built it. Confirmation runs through processOnConfirmation,
 * which validates with checkDialogFields and then emits one request before hiding. Callers feed
 * later data in through setDialogData, setRemoteVolumes and setLabelsFromPolicies.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.client.Scheduler.ScheduledCommand;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.VolumeActionKeys.OperationTypeVolume;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.IntegerBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.TenantSuggestionBox;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.TenantSuggestionBox.InputType;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.TargetType;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.labels.Label.EntityType;
import com.peldavik.ui.webconsole.shared.policies.VolumeEncryptionPolicy;
import com.peldavik.ui.webconsole.shared.volumes.CreateMirroredVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.CreateVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.UpdateVolumeRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The inherited dialog supplies the confirm and deny buttons, the message area and the key
 * handling that this class hooks into through its overrides.
 */
public class ManageVolumeDialogBox extends ConfirmationDialogBoxGeneric {

    /**
     * GWT.create binds these interfaces at compile time, so the texts and styles are shared by
     * every dialog instance.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        // Injecting the stylesheet once, when the class loads, makes the CSS class names returned
        // by CSS usable before any widget applies them.
        CSS.ensureInjected();
    }

    /**
     * Each method returns its DefaultMessage text unless a localized resource overrides it;
     * doubled single quotes in a pattern print as one quote.
     */
    public interface WidgetMessages extends Messages {

        @Description("Title for the dialog box to create a new volume")
        @DefaultMessage("Create New Volume")
        String titlePanelLabelCreateVolume();

        @Description("Title for the dialog box to edit volume")
        @DefaultMessage("Rename Volume")
        String titlePanelLabelRenameVolume();

        @Description("Title for the dialog box to create a mirrored volume")
        @DefaultMessage("Create Mirrored Volume")
        String titlePanelLabelCreateMirroredVolume();

        @Description("Title for the dialog box to detach a mirrored volume")
        @DefaultMessage("Detach Mirrored Volume from Remote Host")
        String titlePanelLabelDetachVolume();

        @Description("Label for 'volume name' field in the 'create new volume' dialog box")
        @DefaultMessage("Volume name")
        String volumeNameDialog();

        @Description("Default info message")
        @DefaultMessage("")
        String defaultInfoMessage();

        @Description("Error message appearing when volume name field is empty")
        @DefaultMessage("Enter volume name.")
        String missingVolumeName();

        @Description("Error message appearing when owner name field is empty")
        @DefaultMessage("Enter username (textual unix UID)")
        String missingOwnerName();

        @Description("Error message appearing when group name field is empty")
        @DefaultMessage("Enter groupname (textual unix GID)")
        String missingGroupName();

        @Description("Error message appearing when invalid characters are used")
        @DefaultMessage("Invalid characters used.")
        String invalidCharachters();

        /**
         * Lists the same characters as INVALID_VOLUME_CHARS and the slash and dot rules enforced
         * by isVolumeNameValid, so the text must change together with them.
         */
        @Description("Error message appearing when invalid characters are used")
        @DefaultMessage("Invalid volume name. It must not contain characters \"#\\,@:=\""
                + " or start or end with \"/\" or end with \".\"")
        String invalidVolumeName();

        /**
         * Shown when checkDialogFields finds the owner field parses to a number between 0 and
         * 65536 inclusive.
         */
        @Description("Error message appearing when invalid characters are used")
        @DefaultMessage("Numbers between 1 and 65536 are not allowed as username.")
        String invalidUsernameEntry();

        @Description("Error message appearing when invalid characters are used")
        @DefaultMessage("Invalid entry. Use only non-zero numbers.")
        String invalidEntry();

        /**
         * Shown both for an empty mode field and for one matching INVALID_ACCESS_ENTRY.
         */
        @Description("Error message appearing when an invalid POSIX access mode is used")
        @DefaultMessage("Invalid POSIX access mode. Use only numeric values in the range"
                + " 0000 - 0777.")
        String invalidAccessMode();

        @Description("Error message appearing when an configuration field was not set")
        @DefaultMessage("Configuration field is empty.")
        String invalidConfiguration();

        @Description("Error message appearing when an volume uuid is not set.")
        @DefaultMessage("Volume UUID is missing.")
        String volumeUuidMissing();

        @Description("Error message appearing when tenant domain paramenter is not set.")
        @DefaultMessage("Information on tenant domain is missing.")
        String tenantDomainMissing();

        @Description("Error message appearing when tenant domain paramenter is not set.")
        @DefaultMessage("Encryption is currently disabled. Key Store needs to be initialized.")
        String initializeKeyStore();

        @Description("Label for the username field")
        @DefaultMessage("Owner user name")
        String ownerFieldLabel();

        @Description("Label for the groupname field")
        @DefaultMessage("Owner group name")
        String groupFieldLabel();

        @Description("Label for the access mode field")
        @DefaultMessage("POSIX permission mask")
        String accessModeFieldLabel();

        @Description("Error message")
        @DefaultMessage("Tenant domain doesn''t exist.")
        String tenantDomainUnknown();

        @Description("Default entry for owner UID and GID")
        @DefaultMessage("root")
        String defaultOwner();

        @Description("Default entry for the POSIX access mode field")
        @DefaultMessage("0777")
        String defaultAccessMode();

        @Description("Note for access mode field")
        @DefaultMessage("(octal format)")
        String accessModeNote();

        @Description("Label for item")
        @DefaultMessage("Tenant")
        String tenantDomainItemLabel();

        @Description("Label for item")
        @DefaultMessage("Volume root directory")
        String volumeRootDirectory();

        @Description("Header")
        @DefaultMessage("Volume policies")
        String volumePolicies();

        @Description("Label for item")
        @DefaultMessage("Remote source volume")
        String remoteConfig();

        @Description("Notice")
        @DefaultMessage("Mirrored volumes are read-only copies of existing volumes."
                + " Each mirrored volume is asynchronously replicated from a source volume"
                + " residing on an arbitrary Examplecorp installation.")
        String mirroringDescription();

        @Description("Notice")
        @DefaultMessage("Renaming a volume will change the path in multi-volume mounts"
                + " and might cause applications using the volume to get IO errors.")
        String renameDescription();

        @Description("Notice")
        @DefaultMessage("Insert the Registry address of the source cluster here."
                + " You can find it on the source''s cluster webconsole, \"CLI and API\" dialog."
                + " Open it from info menu on the left bottom corner.")
        String copyRemoteRegistryHelp();

        /**
         * The span id must equal ID_FOR_LINK_TO_POLICY_RULES, because createDialogBox later finds
         * the span by that id to make the link clickable.
         */
        @Description("Notice")
        @DefaultMessage("Optionally, along with the volume, you may create specific policy rules here."
                + " These rules will be restricted to be effective for this volume only."
                + " The created policy rules may be changed later in the <span id="
                + ID_FOR_LINK_TO_POLICY_RULES + ">Policy Rules</span> tab.")
        String policyNotice();

        @Description("Notice")
        @DefaultMessage("Volume labels are user-defined metadata and can be used to"
                + " match policy rules against volumes. They can be changed later via the"
                + " volume menu.")
        String labelNotice();

    }

    public interface Resources extends ClientBundle {
        @Source("../css/ManageVolumeDialogBox.css")
        ManageVolumeDialogBox.Resources.Css css();

        @Source("../images/icon_tag.png")
        public ImageResource tag();

        interface Css extends CssResource {
            public String inputField();
            public String ownerField();
            public String groupField();
            public String accessModeField();
            public String labelNamesLabel();
        }
    }

    /**
     * Error kinds that the deprecated setErrorMessage overload turns into message texts; some of
     * them also move focus to the field at fault.
     */
    public static enum ErrorCreateVolumeDialog {
        NONE, VOLUME_NAME, OWNER_NAME, GROUP_NAME, INVALID_NAME, INVALID_ENTRY, INVALID_VALUE,
        INVALID_NAME_NUMBER, INVALID_ACCESS_MODE, EMPTY_CONFIGURATION, ENCRYPTION_DISABLED,
        NO_VOLUME_UUID, MISSING_TENANT_DOMAIN, UNKNOWN_TENANT_DOMAIN,
        REMOTE_SERVERS_NO_CONNECTION, NO_REMOTE_VOLUMES
    }

    /**
     * Used only by the factories, which pass null for the values that do not apply to the chosen
     * operation.
     */
    private ManageVolumeDialogBox(VolumeActionKeys.OperationTypeVolume operation, @Nullable String volumeUuid,
            @Nullable String tenantUuid, @Nullable Boolean isEncryptionEnabled,
            UserPrivileges userPrivileges, VolumeResolver resolver, TenantResolver tenantResolver) {
        this.operation = operation;
        this.volumeUuid = volumeUuid;
        this.tenantUuid = tenantUuid;
        this.isEncryptionEnabled = isEncryptionEnabled;
        this.userPrivileges = userPrivileges;
        this.tenantResolver = tenantResolver;
        // The suggestion box must exist before createDialogBox runs, because addTenantNameEntry
        // and setUser work on it.
        this.tenantDomain = new TenantSuggestionBox(InputType.NAME);

        super.setText(selectDialogTitle(operation));
        super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
        super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
        // Builds the rows for the operation; this must happen before the error message is reset
        // and before the deferred focus command runs.
        createDialogBox(operation);
        setErrorMessage(ErrorCreateVolumeDialog.NONE);

        // Focus is set in a deferred command, after the dialog content has been attached to the
        // page; setting focus on a detached box would have no effect.
        Scheduler.get().scheduleDeferred(new ScheduledCommand() {
            @Override public void execute() {
                nameField.setFocus(true);
            }
        });
    }

    /**
     * One observable per result type; processOnConfirmation notifies exactly one of the three
     * request observables, chosen by the operation.
     */
    private final Observable<CreateVolumeRequest> createVolumeRequestObservable =
            Observable.createObservable();
    private final Observable<CreateMirroredVolumeRequest> createMirroredVolumeObservable =
            Observable.createObservable();
    /**
     * Carries the registry addresses typed into the remote registry widget to listeners that look
     * up the remote volume names.
     */
    private final Observable<List<String>> requestRemoteVolumeNames = Observable.createObservable();
    private final Observable<UpdateVolumeRequest> updateVolumeRequestObservable =
            Observable.createObservable();

    public HandlerRegistration addCreateVolumeRequestObserver(Observer<CreateVolumeRequest> obs) {
        return createVolumeRequestObservable.registerObserver(obs);
    }

    public HandlerRegistration addCreateMirroredVolumeObserver(Observer<CreateMirroredVolumeRequest> obs) {
        return createMirroredVolumeObservable.registerObserver(obs);
    }

    public HandlerRegistration addUpdateVolumeRequestObserver(Observer<UpdateVolumeRequest> obs) {
        return updateVolumeRequestObservable.registerObserver(obs);
    }

    public HandlerRegistration addRequestRemoteVolumeNames(Observer<List<String>> obs) {
        return requestRemoteVolumeNames.registerObserver(obs);
    }

    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> obs) {
        return goToTargetObservable.registerObserver(obs);
    }

    /**
     * Stores the volume that RENAME_VOLUME validation checks for a UUID and prefills the name
     * field, when that field exists, with the current name.
     */
    public void setDialogData(VolumeDescriptor volume) {
        this.volume = volume;
        if (volume != null && nameField != null) {
            nameField.setText(volume.getVolumeName());
        }
    }

    /**
     * Fills the tenant suggestion box with candidates: every tenant id for users with the TENANTS
     * feature, otherwise only the tenants the user administers. If only one candidate exists, it
     * is preset.
     */
    public void setUser() {
        if (tenantUuid != null) {
            // in case a tenant domain uuid was passed, the user is not allowed to change the domain
            return;
        }
        if (userPrivileges.hasAccessToFeature(UiFeature.TENANTS)) {
            tenantDomain.setOracle(tenantResolver.getTenantIds(), tenantResolver);
            tenantDomain.presetValueIfOnlyOneSuggestion();
        } else {
            tenantDomain.setOracle(userPrivileges.getAdminOfTenants(), tenantResolver);
            tenantDomain.presetValueIfOnlyOneSuggestion();
        }
    }

    /**
     * Called with the result of a remote volume lookup; a null list is shown as a connection
     * error, an empty list as zero volumes, and a list of, say, 3 mappings as an info message with
     * that count. The widget receives the lists in every case.
     */
    public void setRemoteVolumes(List<VolumeMappingInfo> volumeMappings, List<String> remoteVolumeNames) {
        // Only the mirrored-volume dialog has a remote registry widget, so other operations ignore
        // the call.
        if (operation != OperationTypeVolume.CREATE_MIRRORED_VOLUME) {
            return;
        }
        if (volumeMappings == null) {
            setErrorMessage(ErrorCreateVolumeDialog.REMOTE_SERVERS_NO_CONNECTION);
        } else if (volumeMappings.isEmpty()) {
            setErrorMessage(ErrorCreateVolumeDialog.NO_REMOTE_VOLUMES);
        } else {
            setInfoMessage(SharedMessages.MESSAGES.receivedRemoteVolumes(volumeMappings.size()),
                    false);
        }
        remoteRegistryWidget.setRemoteVolumes(volumeMappings, remoteVolumeNames);
    }

    /**
     * labelScopeEditPanel exists only in the create dialogs, so the call does nothing for other
     * operations.
     */
    public void setLabelsFromPolicies(Set<String> policyLabels) {
        if (labelScopeEditPanel != null) {
            labelScopeEditPanel.setLabelsFromPolicies(policyLabels);
        }
    }

    /*
     * GoTo Target observers used by the policy rules link in the policy notice
     */
    private final Observable<GoToTargetObserver.Target> goToTargetObservable =
            Observable.createObservable();

    /**
     * An empty or null tenant UUID gives a plain CREATE_VOLUME dialog; any other value gives
     * CREATE_VOLUME_FOR_TENANT with that tenant fixed.
     */
    public static ManageVolumeDialogBox createNewVolumeDialog(@Nullable String tenantUuid,
            Boolean isEncryptionEnabled, UserPrivileges userPrivileges, VolumeResolver volumeResolver,
            TenantResolver tenantResolver) {
        return new ManageVolumeDialogBox(
                Strings.isNullOrEmpty(tenantUuid) ? OperationTypeVolume.CREATE_VOLUME
                        : OperationTypeVolume.CREATE_VOLUME_FOR_TENANT,
                null, tenantUuid, isEncryptionEnabled, userPrivileges, volumeResolver, tenantResolver);
    }

    /**
     * No tenant UUID and no encryption flag are passed here, so the encryption check in
     * checkDialogFields is skipped for these dialogs.
     */
    public static ManageVolumeDialogBox createEditVolumeDialogBox(OperationTypeVolume operation,
            @Nullable String volumeUuid, UserPrivileges userPrivileges, VolumeResolver volumeResolver,
            TenantResolver tenantResolver) {
        return new ManageVolumeDialogBox(operation, volumeUuid, null, null, userPrivileges,
                volumeResolver, tenantResolver);
    }

    /**
     * The confirm button takes the same validation path as pressing Enter in an input field.
     */
    @Override
    protected void processYesClick() {
        processOnConfirmation();
    }

    @Override
    protected void processNoClick() {
        hide();
    }

    /**
     * Only Enter and Escape are ever passed on to child widgets. In the create dialogs the tenant
     * box and the label panel are asked, and in the mirrored dialog the tenant box and the remote
     * registry widget are asked. Each panel consulted here must have been built for that
     * operation.
     */
    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
        if (keyCode == KeyCodes.KEY_ENTER || keyCode == KeyCodes.KEY_ESCAPE) {
            if (operation == OperationTypeVolume.CREATE_VOLUME
                    || operation == OperationTypeVolume.CREATE_VOLUME_FOR_TENANT) {
                return tenantDomain.isKeyEventConsumer(keyCode)
                        || labelScopeEditPanel.isKeyEventConsumer(keyCode);
            } else if (operation == OperationTypeVolume.CREATE_MIRRORED_VOLUME) {
                return tenantDomain.isKeyEventConsumer(keyCode) || remoteRegistryWidget.isKeyEventConsumer(keyCode);
            }
        }
        return false;
    }

    /*
     **********************************************************************************************
     * Dialog elements for the dialog box
     **********************************************************************************************
     */
    private TextBox nameField;
    /**
     * The widget fields below stay null unless createDialogBox added their row for the current
     * operation.
     */
    private TextBox groupField;
    private TextBox accessModeField;
    private IntegerBoxExtended ownerField;
    private TenantSuggestionBox tenantDomain;
    private LabelScopeEditPanel labelScopeEditPanel;
    private RemoteRegistryWidget remoteRegistryWidget;

    // required to create suggestions in the label name suggestion box
    private String volumeUuid;
    /**
     * Fixed at construction; it selects the rows, the validation branch and the request type.
     */
    private OperationTypeVolume operation;
    /**
     * Set through setDialogData and used only in the rename validation, which requires a volume
     * with a non-empty UUID.
     */
    private VolumeDescriptor volume;
    private UserPrivileges userPrivileges;
    private TenantResolver tenantResolver;
    private VolumePolicyEditPanel policyEditPanel;
    /**
     * Null means the encryption state is unknown, and checkDialogFields then skips the key store
     * check.
     */
    private Boolean isEncryptionEnabled;
    /**
     * Non-null only for CREATE_VOLUME_FOR_TENANT; it locks the tenant box and makes setUser skip
     * loading suggestions.
     */
    private String tenantUuid;

    public final static String INVALID_VOLUME_CHARS = "#\\,@:=";
    /**
     * The backslash is doubled so the character class holds a literal backslash instead of
     * escaping the comma; the result matches any of # \ , @ : =, so a name such as "vol@1"
     * matches.
     */
    final static private RegExp INVALID_VOLUME_NAME =
            RegExp.compile("[" + INVALID_VOLUME_CHARS.replace("\\", "\\\\") + "]"+"+");
    /**
     * Matches any character other than ASCII letters, digits, underscore and hyphen, so "root"
     * passes and "root user" matches because of the space.
     */
    final static private RegExp INVALID_CHARACHTERS =
            RegExp.compile("[^A-Za-z0-9_-]");
    /**
     * Matches letters, the digits 8 and 9, underscore and hyphen; "0755" does not match, while
     * "0778" matches because of the 8.
     */
    final static private RegExp INVALID_ACCESS_ENTRY =
            RegExp.compile("[A-Za-z8-9_-]");
    private final static String ID_FOR_LINK_TO_POLICY_RULES = "createVolumePolicyTabLink";

    /**
     * Adds the rows for the operation in display order. Operations handled elsewhere add nothing,
     * and an unlisted constant throws.
     */
    private void createDialogBox(OperationTypeVolume operationType) {

        switch (operationType) {
        case RENAME_VOLUME:
            // set message field at the top of the dialog box
            super.setDialogBoxMaxWidthInPx(560);
            super.setDialogMessage(new SafeHtmlBuilder()
                    .append(SharedIcons.INFO_SQUARE_ICON).appendHtmlConstant("&nbsp")
                    .appendHtmlConstant(MESSAGES.renameDescription()).toSafeHtml());
            // The rename dialog uses a narrower first column (120 px) than the create dialogs (180
            // px).
            addVolumeNameEntry(RENAME_VOLUME_FIRST_COLUMN_WIDTH_IN_PX);
            super.getConfirmButton().setText(SharedMessages.MESSAGES.save());
            break;
        case CREATE_VOLUME:
        case CREATE_VOLUME_FOR_TENANT:
            addVolumeNameEntry(CREATE_VOLUME_FIRST_COLUMN_WIDTH_IN_PX);
            addTenantNameEntry(CREATE_VOLUME_FIRST_COLUMN_WIDTH_IN_PX);
            addLabelsEntry(CREATE_VOLUME_FIRST_COLUMN_WIDTH_IN_PX);

            addDialogHeader(MESSAGES.volumeRootDirectory(), false);

            addOwnerEntry(CREATE_VOLUME_FIRST_COLUMN_WIDTH_IN_PX);
            addGroupEntry(CREATE_VOLUME_FIRST_COLUMN_WIDTH_IN_PX);
            addAccessModeEntry(CREATE_VOLUME_FIRST_COLUMN_WIDTH_IN_PX);

            // The policy section, including policyEditPanel, is built only for users with full
            // access to policy rules; otherwise policyEditPanel stays null and no policies are
            // sent.
            if (userPrivileges.hasAccessToFeature(UiFeature.POLICY_RULES, AccessType.FULL)) {
                addDialogHeader(MESSAGES.volumePolicies(), false);
                HTML html = new HTML(MESSAGES.policyNotice());
                html.addStyleName(APPStyle.getCss().label12_18_R_g());
                html.getElement().getStyle().setWidth(594, Unit.PX);
                html.getElement().getStyle().setMarginBottom(
                        APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
                addDialogEntry(html);

                addPoliciesEntry(CREATE_VOLUME_FIRST_COLUMN_WIDTH_IN_PX);
                // The link setup is skipped when Tools.isSuperDevMode reports true.
                if (!Tools.isSuperDevMode()) {
                    // the link element is looked up once the dialog content is in the document
                    Scheduler.get().scheduleDeferred(new ScheduledCommand() {
                        @Override
                        public void execute() {
                            // getElementById finds the span only once the dialog content is in the
                            // document, which is why the lookup runs deferred; if it is not found,
                            // the span stays plain text.
                            Element policyLinkElement =
                                    Document.get().getElementById(ID_FOR_LINK_TO_POLICY_RULES);
                            if (policyLinkElement != null) {
                                Label policyLink = Label.wrap(policyLinkElement);
                                policyLink.addStyleName(APPStyle.getCss().clickableLabel());
                                policyLink.addClickHandler(new ClickHandler() {
                                    @Override
                                    public void onClick(ClickEvent event) {
                                        // The POLICY_RULE target carries an empty string, and the
                                        // dialog closes so the policy rules view can be shown.
                                        goToTargetObservable.notifyObservers(new Target(
                                                TargetType.POLICY_RULE, ""));
                                        hide();
                                    }
                                });
                            }
                        }
                    });
                }
            }

            super.getConfirmButton().setText(SharedMessages.MESSAGES.create());
            // Runs after addTenantNameEntry has styled the tenant box, and loads the suggestions
            // unless a tenant was fixed.
            setUser();
            // Only the create dialogs have owner, group and mode fields, so defaults are set in
            // this branch alone.
            setDefaultValues();
            break;
        case CREATE_MIRRORED_VOLUME:
            super.setDialogBoxMaxWidthInPx(600);
            super.setDialogMessage(MESSAGES.mirroringDescription());
            addVolumeNameEntry(CREATE_VOLUME_FIRST_COLUMN_WIDTH_IN_PX);
            addTenantNameEntry(CREATE_VOLUME_FIRST_COLUMN_WIDTH_IN_PX);

            addDialogHeader(MESSAGES.remoteConfig(), false);
            addRemoteServersEntry(CREATE_MIRRORED_VOLUME_FIRST_COLUMN_WIDTH_IN_PX);
            super.getConfirmButton().setText(SharedMessages.MESSAGES.create());

            // The mirrored dialog has no owner, group or mode fields, so setDefaultValues is not
            // called.
            setUser();
            break;
        case DISCONNECT_MIRRORED_VOLUME:
        case EDIT_LABEL:
        case EDIT_QUOTA:
        case SET_VOLUME_ACCESS:
        case DELETE_VOLUME:
            break;
        default:
            throw new IllegalStateException("Unknown volume operation: " + operationType);
        }
    }

    /**
     * Width of the first column of the dialog entries.
     */
    private final static int CREATE_VOLUME_FIRST_COLUMN_WIDTH_IN_PX = 180;
    /**
     * The widths are passed to addDialogEntry as the width of the label column of each row.
     */
    private final static int RENAME_VOLUME_FIRST_COLUMN_WIDTH_IN_PX = 120;
    private final static int CREATE_MIRRORED_VOLUME_FIRST_COLUMN_WIDTH_IN_PX = 180;

    /**
     * The observer re-centers the dialog whenever policy rows are added or removed, because the
     * dialog height changes.
     */
    private void addPoliciesEntry(int firstColumnWidthInPx) {
        policyEditPanel = new VolumePolicyEditPanel(userPrivileges);
        policyEditPanel.addRemoveAddEntryObserver(new Observer<Void>() {
            @Override
            public void update(Void data) {
                ManageVolumeDialogBox.this.showCentered();
            };
        });
        addDialogEntry(policyEditPanel);
    }

    /**
     * The registry widget reports the addresses entered by the user. An empty list clears the info
     * line; otherwise a spinner message is shown and the addresses are sent to
     * requestRemoteVolumeNames observers, whose answer reaches the widget through
     * setRemoteVolumes.
     */
    private void addRemoteServersEntry(int firstColumnWidthInPx) {
        remoteRegistryWidget = new RemoteRegistryWidget(firstColumnWidthInPx, 417,
                MESSAGES.copyRemoteRegistryHelp());
        remoteRegistryWidget.addRequestRemoteVolumesObserver(new Observer<List<String>>() {
            @Override
            public void update(List<String> registries) {
                if (registries.isEmpty()) {
                    ManageVolumeDialogBox.this.setInfoMessage("", false);
                } else {
                    ManageVolumeDialogBox.this.setInfoMessage(
                            RemoteRegistryWidget.createSpinnerMessage(), false);
                    ManageVolumeDialogBox.this.requestRemoteVolumeNames.notifyObservers(registries);
                }
            };
        });
        remoteRegistryWidget.getElement().getStyle().setMarginTop(
                APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
        addDialogEntry(remoteRegistryWidget);
    }

    /**
     * The mode box sits next to an "(octal format)" note inside a one-row table; Enter in the box
     * triggers confirmation.
     */
    private void addAccessModeEntry(int firstColumnWidthInPx) {
        accessModeField = new TextBox();
        accessModeField.addStyleName(APPStyle.getCss().inputField());
        accessModeField.addStyleName(CSS.accessModeField());
        accessModeField.addKeyDownHandler(new KeyDownHandler() {
            @Override
            public void onKeyDown(KeyDownEvent event) {
                if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
                    processOnConfirmation();
                }
            }
        });
        Label label = new Label(MESSAGES.accessModeNote());
        label.addStyleName(APPStyle.getCss().label12_18_R_g());
        label.getElement().getStyle().setMarginLeft(APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);

        FlexTableExtended table = new FlexTableExtended(0);
        table.setWidget(0, 0, accessModeField);
        table.setWidget(0, 1, label);
        addDialogEntry(MESSAGES.accessModeFieldLabel(), table, firstColumnWidthInPx);
    }

    /**
     * Enter in the group box validates and submits the whole dialog, not just this field.
     */
    private void addGroupEntry(int firstColumnWidthInPx) {
        groupField = new TextBox();
        groupField.addStyleName(APPStyle.getCss().inputField());
        groupField.addStyleName(CSS.groupField());

        groupField.addKeyDownHandler(new KeyDownHandler() {
            @Override
            public void onKeyDown(KeyDownEvent event) {
                if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
                    processOnConfirmation();
                }
            }
        });
        addDialogEntry(MESSAGES.groupFieldLabel(), groupField, firstColumnWidthInPx);
    }

    /**
     * The owner box is an IntegerBoxExtended so checkDialogFields can read its numeric value with
     * getValue, while the request uses the raw text.
     */
    private void addOwnerEntry(int firstColumnWidthInPx) {
        ownerField = new IntegerBoxExtended();
        ownerField.addStyleName(APPStyle.getCss().inputField());
        ownerField.addStyleName(CSS.ownerField());

        ownerField.addKeyDownHandler(new KeyDownHandler() {
            @Override
            public void onKeyDown(KeyDownEvent event) {
                if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
                    processOnConfirmation();
                }
            }
        });
        addDialogEntry(MESSAGES.ownerFieldLabel(), ownerField, firstColumnWidthInPx);
    }

    /**
     * Stacks the label notice above the label editor in a two-row table. The editor receives the
     * volume UUID and a width of 180 - 28 = 152 px, and re-centers the dialog when label rows
     * change.
     */
    private void addLabelsEntry(int firstColumnWidthInPx) {
        HTML html = new HTML(MESSAGES.labelNotice());
        html.addStyleName(APPStyle.getCss().label12_18_R_g());
        html.getElement().getStyle().setWidth(400, Unit.PX);
        html.getElement().getStyle().setPaddingTop(6, Unit.PX);
        html.getElement().getStyle().setPaddingBottom(
                APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);

        FlexTableExtended table = new FlexTableExtended(0);
        table.setWidget(0, 0, html);

        labelScopeEditPanel = new LabelScopeEditPanel(EntityType.VOLUME, volumeUuid,
                CREATE_VOLUME_FIRST_COLUMN_WIDTH_IN_PX - 28);
        labelScopeEditPanel.addRemoveAddEntryObserver(new Observer<Void>() {
            @Override
            public void update(Void data) {
                ManageVolumeDialogBox.this.showCentered();
            };
        });
        table.setWidget(1, 0, labelScopeEditPanel);

        addDialogEntry(SharedMessages.MESSAGES.labelNames(), table, firstColumnWidthInPx);
    }

    /**
     * The box is enabled for users with the TENANTS feature or who administer at least one tenant.
     * A fixed tenant UUID then disables it and shows that tenant's name.
     */
    private void addTenantNameEntry(int firstColumnWidthInPx) {
        tenantDomain.addStyleName(APPStyle.getCss().inputField());
        tenantDomain.addStyleName(CSS.inputField());
        tenantDomain.setEnabled(userPrivileges.hasAccessToFeature(UiFeature.TENANTS)
                || (userPrivileges.getAdminOfTenants() != null
                        && !userPrivileges.getAdminOfTenants().isEmpty()));
        if (tenantUuid != null) {
            // if the dialog is launched to create a volume for a tenant, fill in its details right
            // away
            tenantDomain.setEnabled(false);
            tenantDomain.setText(tenantUuid, tenantResolver.getTenantName(tenantUuid));
        }
        addDialogEntry(MESSAGES.tenantDomainItemLabel(), tenantDomain, firstColumnWidthInPx);
    }

    /**
     * Enter in the name box runs the same validate-and-submit path as the confirm button.
     */
    private void addVolumeNameEntry(int firstColumnWidthInPx) {
        nameField = new TextBox();
        nameField.addStyleName(APPStyle.getCss().inputField());
        nameField.addStyleName(CSS.inputField());

        nameField.addKeyDownHandler(new KeyDownHandler() {
            @Override
            public void onKeyDown(KeyDownEvent event) {
                if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
                    processOnConfirmation();
                }
            }
        });
        addDialogEntry(MESSAGES.volumeNameDialog(), nameField, firstColumnWidthInPx);
    }

    /**
     * Maps an error kind to its message through the inherited string overload. VOLUME_NAME,
     * OWNER_NAME and GROUP_NAME also focus their field, so those kinds need the field to exist;
     * NONE clears the message using the empty default text.
     */
    @Deprecated
    private void setErrorMessage(ErrorCreateVolumeDialog error) {
        switch (error) {
        case VOLUME_NAME:
            setErrorMessage(MESSAGES.missingVolumeName());
            nameField.setFocus(true);
            break;
        case OWNER_NAME:
            setErrorMessage(MESSAGES.missingOwnerName());
            ownerField.setFocus(true);
            break;
        case GROUP_NAME:
            setErrorMessage(MESSAGES.missingGroupName());
            groupField.setFocus(true);
            break;
        case INVALID_NAME:
            setErrorMessage(MESSAGES.invalidCharachters());
            break;
        case INVALID_NAME_NUMBER:
            setErrorMessage(MESSAGES.invalidUsernameEntry());
            break;
        case INVALID_ENTRY:
            setErrorMessage(MESSAGES.invalidEntry());
            break;
        case INVALID_ACCESS_MODE:
            setErrorMessage(MESSAGES.invalidAccessMode());
            break;
        case EMPTY_CONFIGURATION:
            setErrorMessage(MESSAGES.invalidConfiguration());
            break;
        case ENCRYPTION_DISABLED:
            setErrorMessage(MESSAGES.initializeKeyStore());
            break;
        case NO_VOLUME_UUID:
            setErrorMessage(MESSAGES.volumeUuidMissing());
            break;
        case MISSING_TENANT_DOMAIN:
            setErrorMessage(MESSAGES.tenantDomainMissing());
            break;
        case UNKNOWN_TENANT_DOMAIN:
            setErrorMessage(MESSAGES.tenantDomainUnknown());
            break;
        case REMOTE_SERVERS_NO_CONNECTION:
            setErrorMessage(SharedMessages.MESSAGES.remoteServerNoConnection());
            break;
        case NO_REMOTE_VOLUMES:
            // An empty remote volume list is reported as a count of 0 through the shared message.
            setErrorMessage(SharedMessages.MESSAGES.receivedRemoteVolumes(0));
            break;
        case NONE:
            setErrorMessage(MESSAGES.defaultInfoMessage());
            break;
        default:
            throw new IllegalStateException("Unknown Error: " + error);
        }
    }

    /**
     * Verify that the entries are valid. If one of the widgets is empty or an entry was found to be
     * invalid, an error message is shown.
     *
     * @return true if all entries are valid, false otherwise
     */
    private boolean checkDialogFields() {
        // Each branch checks fields in a fixed order and stops at the first failure, showing its
        // message and usually focusing the field. Only the final branch reports success and clears
        // the message.
        switch (operation) {
        case CREATE_VOLUME_FOR_TENANT:
        case CREATE_VOLUME:
            // The label result is computed first but reported only after both volume name checks
            // pass.
            ValidationResult result = labelScopeEditPanel.validateAndGetMessage();

            if (nameField.getText().isEmpty()) {
                setErrorMessage(MESSAGES.missingVolumeName());
                nameField.setFocus(true);
                return false;
            } else if (isVolumeNameValid(nameField.getText())) {
                setErrorMessage(MESSAGES.invalidVolumeName());
                nameField.setFocus(true);
                return false;
            } else if (!result.isValid()) {
                setErrorMessage(result.getInvalidMessage());
                return false;
            } else if (policyEditPanel != null && policyEditPanel.getPolicies() != null
                    && policyEditPanel.getPolicies().getVolumeEncryptionPolicy() != null
                    && (policyEditPanel.getPolicies().getVolumeEncryptionPolicy().getProfile() ==
                            VolumeEncryptionPolicy.Profile.SYSTEM_AES_128
                            || policyEditPanel.getPolicies().getVolumeEncryptionPolicy()
                                    .getProfile() == VolumeEncryptionPolicy.Profile.SYSTEM_AES_256 )
                    && (isEncryptionEnabled != null && !isEncryptionEnabled)) {
                setErrorMessage(ErrorCreateVolumeDialog.ENCRYPTION_DISABLED);
                return false;
            } else if (ownerField.getText().isEmpty()) {
                setErrorMessage(ErrorCreateVolumeDialog.OWNER_NAME);
                ownerField.setFocus(true);
                return false;
            } else if (ownerField.getValue()!=null && ownerField.getValue() >= 0 && ownerField.getValue() <= 65536) {
                setErrorMessage(ErrorCreateVolumeDialog.INVALID_NAME_NUMBER);
                ownerField.setFocus(true);
                return false;
            } else if (INVALID_CHARACHTERS.test(ownerField.getText())) {
                setErrorMessage(ErrorCreateVolumeDialog.INVALID_NAME);
                ownerField.setFocus(true);
                return false;
            } else if (groupField.getText().isEmpty()) {
                setErrorMessage(ErrorCreateVolumeDialog.GROUP_NAME);
                groupField.setFocus(true);
                return false;
            } else if(INVALID_CHARACHTERS.test(groupField.getText())) {
                setErrorMessage(ErrorCreateVolumeDialog.INVALID_NAME);
                groupField.setFocus(true);
                return false;
            } else if (accessModeField.getText().replaceAll("\\s", "").isEmpty()
                    || INVALID_ACCESS_ENTRY.test(accessModeField.getText())) {
                setErrorMessage(ErrorCreateVolumeDialog.INVALID_ACCESS_MODE);
                accessModeField.setFocus(true);
                return false;
            } else if (Strings.isNullOrEmpty(tenantDomain.getValue())) {
                setErrorMessage(ErrorCreateVolumeDialog.MISSING_TENANT_DOMAIN);
                tenantDomain.setFocus(true);
                return false;
            } else if (tenantDomain.getValueAsTenantId() == null) {
                setErrorMessage(ErrorCreateVolumeDialog.UNKNOWN_TENANT_DOMAIN);
                tenantDomain.setFocus(true);
                return false;
            } else {
                setErrorMessage(ErrorCreateVolumeDialog.NONE);
                return true;
            }
        case CREATE_MIRRORED_VOLUME:
            if (nameField.getText().isEmpty()) {
                setErrorMessage(MESSAGES.missingVolumeName());
                nameField.setFocus(true);
                return false;
            } else if (isVolumeNameValid(nameField.getText())) {
                setErrorMessage(MESSAGES.invalidVolumeName());
                nameField.setFocus(true);
                return false;
            }
            if (Strings.isNullOrEmpty(tenantDomain.getValue())) {
                setErrorMessage(ErrorCreateVolumeDialog.MISSING_TENANT_DOMAIN);
                tenantDomain.setFocus(true);
                return false;
            } else if (tenantDomain.getValueAsTenantId() == null) {
                setErrorMessage(ErrorCreateVolumeDialog.UNKNOWN_TENANT_DOMAIN);
                tenantDomain.setFocus(true);
                return false;
            }
            // The remote widget does its own validation and supplies the message, which is shown
            // unchanged.
            ValidationResult validation = remoteRegistryWidget.validate();
            if (!validation.isValid()) {
                setErrorMessage(validation.getInvalidMessage());
                return false;
            }
            // Unlike the other success branches, this one does not reset the error message to
            // NONE.
            return true;
        case RENAME_VOLUME:
            if (nameField.getText().isEmpty()){
                setErrorMessage(MESSAGES.missingVolumeName());
                nameField.setFocus(true);
                return false;
            } else if (isVolumeNameValid(nameField.getText())) {
                setErrorMessage(MESSAGES.invalidVolumeName());
                nameField.setFocus(true);
                return false;
            } else
            if (volume == null || Strings.isNullOrEmpty(volume.getUuid())) {
                setErrorMessage(ErrorCreateVolumeDialog.NO_VOLUME_UUID);
                return false;
            }
            setErrorMessage(ErrorCreateVolumeDialog.NONE);
            return true;
        case EDIT_LABEL:
        case EDIT_QUOTA:
        case SET_VOLUME_ACCESS:
        case DELETE_VOLUME:
        case DISCONNECT_MIRRORED_VOLUME:
            // These operations have no form in this dialog, so confirmation never succeeds for
            // them.
            return false;
        default:
            throw new IllegalStateException("Uknown operation type: " + operation);
        }
    }

    /*
     * General process logic for a positive confirmation of the dialog
     */
    private void processOnConfirmation() {
        // On failure the dialog stays open with the error shown, so the user can correct the input
        // and confirm again.
        if (!checkDialogFields()) {
            return;
        }

        if (operation == OperationTypeVolume.CREATE_VOLUME
                || operation == OperationTypeVolume.CREATE_VOLUME_FOR_TENANT) {
            // Owner and group are sent as the raw text, e.g. "root", and not as parsed numbers.
            CreateVolumeRequest.Builder builder = new CreateVolumeRequest.Builder()
                .volumeName(nameField.getText())
                .rootUserId(ownerField.getText())
                .rootGroupId(groupField.getText());
            if (policyEditPanel != null) {
                builder.policies(policyEditPanel.getPolicies());
            }
            // Integer.parseInt reads base 10 after whitespace is removed, so the default "0777"
            // becomes the number 777 and " 0 755 " becomes 755.
            builder.accessMode(Integer.parseInt(accessModeField.getText().replaceAll("\\s","")));
            builder.tenantId(tenantDomain.getValueAsTenantId());
            // Labels are added only when the panel holds any, which leaves the builder without
            // labels otherwise.
            List<com.peldavik.ui.webconsole.shared.labels.Label> labels = labelScopeEditPanel.getLabels();
            if (!labels.isEmpty()) {
                builder.addAllLabels(labels);
            }

            createVolumeRequestObservable.notifyObservers(builder.build());
        } else if (operation == OperationTypeVolume.RENAME_VOLUME) {
            // The update request carries only the UUID from the factory and the new name.
            updateVolumeRequestObservable.notifyObservers(
                    new UpdateVolumeRequest.Builder().volumeUuid(volumeUuid).volumeName(
                            nameField.getText()).build());
        } else if (operation == OperationTypeVolume.CREATE_MIRRORED_VOLUME) {
            CreateMirroredVolumeRequest.Builder builder = new CreateMirroredVolumeRequest.Builder()
                    .volumeName(nameField.getText())
                    .tenantId(tenantDomain.getValueAsTenantId())
                    .remoteVolumeUuid(remoteRegistryWidget.getValueAsVolumeUuid())
                    .remoteRegistryTargets(remoteRegistryWidget.getRemoteRegistries());
            createMirroredVolumeObservable.notifyObservers(builder.build());
        }
        // Reached only after a successful check, so the dialog closes after exactly one request
        // was emitted.
        hide();
    }

    /**
     * Owner and group both default to the defaultOwner text, and the mode to defaultAccessMode;
     * these defaults pass the checks in checkDialogFields.
     */
    private void setDefaultValues() {
        ownerField.setText(MESSAGES.defaultOwner());
        groupField.setText(MESSAGES.defaultOwner());
        accessModeField.setText(MESSAGES.defaultAccessMode());
    }

    /**
     * Called from the constructor before any rows exist. DELETE_VOLUME falls through to the
     * exception, and the three edit operations get an empty title.
     */
    private static String selectDialogTitle(OperationTypeVolume operationType) {
        switch (operationType) {
        case CREATE_VOLUME:
        case CREATE_VOLUME_FOR_TENANT:
            return MESSAGES.titlePanelLabelCreateVolume();
        case RENAME_VOLUME:
            return MESSAGES.titlePanelLabelRenameVolume();
        case CREATE_MIRRORED_VOLUME:
            return MESSAGES.titlePanelLabelCreateMirroredVolume();
        case DISCONNECT_MIRRORED_VOLUME:
            return MESSAGES.titlePanelLabelDetachVolume();
        case EDIT_LABEL:
        case EDIT_QUOTA:
        case SET_VOLUME_ACCESS:
            return "";
        case DELETE_VOLUME:
        default:
            throw new IllegalStateException("Unknown volume operation: " + operationType);
        }
    }

    /**
     * Despite the name, this returns true when the name is unacceptable: it contains a character
     * from INVALID_VOLUME_CHARS, starts or ends with "/", or ends with ".". For example "a/b" is
     * accepted while "/a" and "a." are rejected.
     */
    private static final boolean isVolumeNameValid(String name) {
        return INVALID_VOLUME_NAME.test(name)
                || name.startsWith("/") || name.endsWith("/") || name.endsWith(".");
    }

}
