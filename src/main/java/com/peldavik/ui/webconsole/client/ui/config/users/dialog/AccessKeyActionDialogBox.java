/*
 * Builds a two-stage dialog that first collects the settings for a new access key for one user and
 * then shows the resulting credentials in place of the form. The constructor renders the request
 * form from the user's tenant memberships and primary-group flag. setSecurityConfig may be called
 * afterwards to supply the lifetime limit; the date picker and validation read it each time they
 * run. On confirm, processYesClick validates the form, builds an AccessKeyActionRequest, notifies
 * the registered observers and disables the confirm button until setAccessKeyCreated reports the
 * outcome. A null outcome re-enables the button with an error, while credentials replace the form
 * with the key ID and a click-to-reveal secret.
 */
package com.peldavik.ui.webconsole.client.ui.config.users.dialog;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ShowRangeEvent;
import com.google.gwt.event.logical.shared.ShowRangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.datepicker.client.CalendarUtil;
import com.google.gwt.user.datepicker.client.DateBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.TenantSuggestionBox;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.TenantSuggestionBox.InputType;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyActionRequest;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyCredentials;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyCredentials.AccessKeyType;
import com.peldavik.ui.webconsole.shared.configs.SecurityConfig;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class AccessKeyActionDialogBox extends ConfirmationDialogBoxGeneric {

    /**
     * GWT message bundle created through GWT.create. Each parameterized method fills its {0}
     * placeholder with its single argument; for example, noGeneralAndAccessKeyOptionsWarning
     * embeds one of the three requirement phrases declared after it.
     */
    public interface WidgetMessages extends Messages {

        /**
         * Title for the dialog box
         */
        @DefaultMessage("Create Access Key")
        @LocalizableResource.Description("Title for the dialog box to add new user")
        String titlePanelLabelCreateAccessKey();

        /**
         * Button title
         */
        @DefaultMessage("Create new access key")
        @LocalizableResource.Description("Button title")
        String createKey();

        /** Warning */
        @DefaultMessage("In order to create the general or data access keys the user must {0}.")
        @LocalizableResource.Description("Warning")
        String noGeneralAndAccessKeyOptionsWarning(String requirements);

        /** Warning */
        @DefaultMessage("have a primary group and be a member of a tenant")
        @LocalizableResource.Description("Warning")
        String noPrimaryNoMember();

        /** Warning */
        @DefaultMessage("have a primary group")
        @LocalizableResource.Description("Warning")
        String noPrimaryWarning();

        /** Warning */
        @DefaultMessage("be a member of a tenant")
        @LocalizableResource.Description("Warning")
        String noMemberWarning();

        /** Info message */
        @DefaultMessage("You are about to create a new access key for user&nbsp<font color=\"black\">\"{0}\"</font>. Please select the access key type. If you want to create a temporary access key, please define the expiration date.")
        @LocalizableResource.Description("Info message")
        String infoMessage(String userId);

        /** Item label */
        @DefaultMessage("Expires on")
        @LocalizableResource.Description("Item label")
        String expiresOn();

        /** Notice */
        @DefaultMessage("leave empty for permanent key")
        @LocalizableResource.Description("Notice")
        String dateNotice();

        /** Error message */
        @DefaultMessage("Invalid date. Date is in the past")
        @LocalizableResource.Description("Error message")
        String dateInPast();

        /** Error message */
        @DefaultMessage("Wrong date format")
        @LocalizableResource.Description("Error message")
        String wrongDateFormat();

        /** Error message */
        @DefaultMessage("Invalid date. Date is set to today")
        @LocalizableResource.Description("Error message")
        String dateIsToday();

        /** Success message */
        @DefaultMessage("Your access key (access key ID and secret access key) has been created successfully.")
        @LocalizableResource.Description("Success message")
        String success();

        /** Success message */
        @DefaultMessage("Save your access key now. If you do not save it now, you will not be able to retrieve your secret access key again")
        @LocalizableResource.Description("Success message")
        String successWarning();

        /** Error message */
        @DefaultMessage("Access key creation failed.")
        @LocalizableResource.Description("Error message")
        String accessKeyCreationFailed();

        /** Item title */
        @DefaultMessage("Access key ID:")
        @LocalizableResource.Description("Item title")
        String accessKeyIdTitle();

        /** Item title */
        @DefaultMessage("Secret access key:")
        @LocalizableResource.Description("Item title")
        String secretAccessKeyTitle();

        /** Notice */
        @DefaultMessage("leave empty for maximal access key life time of {0}")
        @LocalizableResource.Description("Notice")
        String limitedToMax(String lifetime);

        /** Item */
        @DefaultMessage("Access key type")
        @LocalizableResource.Description("Item")
        String accessType();

        /** Item */
        @DefaultMessage("Tenant for file system and S3 access")
        @LocalizableResource.Description("Item")
        String tenantIdLabel();

        /** List box item */
        @DefaultMessage("All uses")
        @LocalizableResource.Description("List box item")
        String noRestrictions();

        /** List box item */
        @DefaultMessage("Restrict to file system and S3 access")
        @LocalizableResource.Description("List box item")
        String restrictToData();

        /** List box item */
        @DefaultMessage("Restrict to API and Webconsole")
        @LocalizableResource.Description("List box item")
        String restrictToManagement();

        /** List box item */
        @DefaultMessage("tenant, where the user is member of")
        @LocalizableResource.Description("List box item")
        String tenantFieldNotice();
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    static {
        // Injects the stylesheet once, when the class loads, so the class names returned by CSS
        // have their rules in the page before any widget of this dialog is styled with them.
        CSS.ensureInjected();
    }

    /**
     * Client bundle whose Css methods return the generated class names for the rules in the linked
     * stylesheet.
     */
    public interface Resources extends ClientBundle {
        @Source("../css/AccessKeyActionDialogBox.css")
        Css css();

        interface Css extends CssResource {
            String accessKeyTypeItemLabel();

            String accessKeyTypeListBox();

            String expirationDateField();

            String tenantField();

            String accessKeyResponse();
        }
    }

    private static final int MAX_WIDTH = 565;
    /**
     * Pixel width of the label column, passed to every addDialogEntry call so the request and
     * response rows line up.
     */
    private static final int FIRST_COLUMN_WIDTH = 260;

    /**
     * Fired once per confirm click that passes isValid, carrying the create request to whoever
     * registered through addAccessKeyActionRequest.
     */
    private final Observable<AccessKeyActionRequest> accessKeyActionRequestObservable =
            Observable.createObservable();

    private boolean hasPrimaryGroup;
    private TenantResolver tenantResolver;
    private String userId;
    private SecurityConfig securityConfig;
    private DateBox expirationDateField;
    /**
     * Whether the secret key label is currently distorted; it is reset to true each time the
     * response is rendered and flipped by clicks on the label.
     */
    private boolean hidden;
    private Label noticeOnEmptyField;
    private TenantSuggestionBox tenantDomain;
    /**
     * May be null or empty; both cases are treated as no tenant membership.
     */
    private List<String> memberOfTenants;
    /**
     * This entry and the two other entry fields are kept so renderResponseDialog can remove the
     * request rows once the key exists.
     */
    private DialogBoxEntry expiresOnEntry;
    private DialogBoxEntry tenantDomainEntry;
    private ListBoxExtended keyTypeListBox;
    private DialogBoxEntry keyTypeListBoxEntry;

    /**
     * Stores the user data before calling renderRequestDialog, because rendering reads
     * memberOfTenants, hasPrimaryGroup and tenantResolver.
     */
    public AccessKeyActionDialogBox(String userId,
            List<String> tenants,
            boolean hasPrimaryGroup,
            UserPrivileges userPrivilege,
            TenantResolver tenantResolver) {
        this.userId = userId;
        this.memberOfTenants = tenants;
        this.hasPrimaryGroup = hasPrimaryGroup;
        this.tenantResolver = tenantResolver;

        super.setDialogBoxMaxWidthInPx(MAX_WIDTH);

        super.setText(MESSAGES.titlePanelLabelCreateAccessKey());
        super.getConfirmButton().setText(MESSAGES.createKey());
        super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
        super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());

        renderRequestDialog();
    }

    /**
     * Returns the registration so the caller can detach its observer later.
     */
    public HandlerRegistration addAccessKeyActionRequest(Observer<AccessKeyActionRequest> observer) {
        return accessKeyActionRequestObservable.registerObserver(observer);
    }

    /**
     * Replaces the dialog content with the outcome, then re-centers the dialog if it is on screen
     * so the new content stays centered.
     */
    public void setAccessKeyCreated(AccessKeyCredentials accessKeyCredentials) {
        renderResponseDialog(accessKeyCredentials);
        if (isShowing()) {
            showCentered();
        }
    }

    /**
     * Updates the hint under the date field; for example, a limit of 86400 gives "leave empty for
     * maximal access key life time of 86400 s". A null config or a limit of 0 or below restores
     * the permanent-key hint. The stored config is also read later by the date picker and isValid.
     */
    public void setSecurityConfig(SecurityConfig config) {
        this.securityConfig = config;

        if (securityConfig != null && securityConfig.getMaxAccessKeyLifetimeS() > 0) {
            noticeOnEmptyField.setText(
                    MESSAGES.limitedToMax(securityConfig.getMaxAccessKeyLifetimeS() + " s"));
        } else {
            noticeOnEmptyField.setText(MESSAGES.dateNotice());
        }
    }

    @Override
    protected void processYesClick() {
        // The list box values are enum names, so valueOf recovers the type. A valid selection
        // always exists because management keys are always listed.
        if (isValid()) {
            AccessKeyCredentials.AccessKeyType accessKeyType =
                    AccessKeyCredentials.AccessKeyType.valueOf(
                            keyTypeListBox.getSelectedValueAsString());

            // The expiry is sent as whole days from now; for example, a date three days ahead
            // gives 3, and an empty field gives 0. The tenant ID is included only for general and
            // data keys; otherwise null is sent.
            AccessKeyActionRequest createRequest = AccessKeyActionRequest
                    .constructCreateAccessKeyRequest(accessKeyType, userId,
                            expirationDateField.getValue() != null ? CalendarUtil.getDaysBetween(
                                    new Date(), expirationDateField.getValue()) :
                                    0, needsTenantEntry(accessKeyType.name()) ?
                                        tenantDomain.getValueAsTenantId() :
                                        null);
            accessKeyActionRequestObservable.notifyObservers(createRequest);

            // Keeps the button disabled until renderResponseDialog runs, so one click cannot send
            // two create requests. A failed outcome re-enables it.
            super.getConfirmButton().setEnabled(false);
        }
    }

    @Override
    protected void processNoClick() {
        hide();
    }

    /**
     * Asks the tenant suggestion box whether it consumes the given key code.
     */
    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
        return tenantDomain.isKeyEventConsumer(keyCode);
    }

    private void renderRequestDialog() {
        // A null or empty membership list both count as not being a member of a tenant.
        boolean isMemberOfTenant = memberOfTenants != null && !memberOfTenants.isEmpty();

        // Picks one requirement phrase: both missing, only the primary group missing, or only the
        // membership missing. An empty string means both requirements hold and no warning is
        // shown.
        String requirementTextElements = !hasPrimaryGroup && !isMemberOfTenant ?
                MESSAGES.noPrimaryNoMember() :
                !hasPrimaryGroup ?
                        MESSAGES.noPrimaryWarning() :
                        !isMemberOfTenant ? MESSAGES.noMemberWarning() : "";

        if (!requirementTextElements.isEmpty()) {
            super.setDialogMessage(ConfirmationDialogBoxGeneric.createWarningMessage(null,
                    MESSAGES.noGeneralAndAccessKeyOptionsWarning(requirementTextElements), null));
        }

        keyTypeListBox = new ListBoxExtended();
        keyTypeListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        keyTypeListBox.getElement().getStyle().setWidth(370.0, Style.Unit.PX);

        // Management keys are always listed. General and data keys are listed only when the user
        // both belongs to a tenant and has a primary group, so the list never ends up empty.
        for (AccessKeyType accessKeyType : AccessKeyType.values()) {
            if (isTypeAllowed(accessKeyType, isMemberOfTenant, hasPrimaryGroup)) {
                keyTypeListBox.addItem(convertAccessKeyTypeToMenuText(accessKeyType), accessKeyType.name());
            }
        }

        keyTypeListBoxEntry = addDialogEntry(MESSAGES.accessType(), keyTypeListBox, FIRST_COLUMN_WIDTH);

        FlexTableExtended tenantEntryTable = new FlexTableExtended(0);
        tenantDomain = new TenantSuggestionBox(InputType.NAME);
        tenantDomain.addStyleName(APPStyle.getCss().inputField());
        tenantDomain.addStyleName(CSS.tenantField());
        tenantDomain.setEnabled(true);
        // With memberships, suggestions are limited to the user's tenants and prefilled when only
        // one suggestion exists. Without memberships the box is disabled with placeholder text,
        // but then only management keys are offered, so the tenant row stays hidden.
        if (isMemberOfTenant) {
            tenantDomain.setOracle(memberOfTenants, tenantResolver);
            tenantDomain.presetValueIfOnlyOneSuggestion();
        } else {
            tenantDomain.setEnabled(false);
            tenantDomain.setText("no tenant membership");
        }
        tenantEntryTable.setWidget(0, 0, tenantDomain);

        Label tenantDomainNotice = new Label(MESSAGES.tenantFieldNotice());
        tenantDomainNotice.addStyleName(APPStyle.getCss().label12_16_R_g());
        tenantEntryTable.setWidget(1, 0, tenantDomainNotice);
        tenantDomainEntry = addDialogEntry(MESSAGES.tenantIdLabel(), tenantEntryTable, FIRST_COLUMN_WIDTH);
        // The tenant row starts visible only for general and data keys. The change handler below
        // keeps it in step with later selections.
        tenantDomainEntry.setVisible(needsTenantEntry(keyTypeListBox.getSelectedValueAsString()));

        keyTypeListBox.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                tenantDomainEntry.setVisible(
                        needsTenantEntry(keyTypeListBox.getSelectedValueAsString()));
            }
        });

        FlexTableExtended table = new FlexTableExtended(0);
        expirationDateField = new DateBox();
        expirationDateField.addStyleName(APPStyle.getCss().inputField());
        expirationDateField.addStyleName(CSS.expirationDateField());
        expirationDateField
                .setFormat(new DateBox.DefaultFormat(DateTimeFormat.getFormat(
                        DateTimeFormat.PredefinedFormat.DATE_SHORT)));
        // Each time the picker displays a range of days, disables every visible day that
        // isValidDate rejects: today, earlier days, and days after the lifetime limit. Transient
        // enabling is cleared by the picker when the shown range changes, which is why this runs
        // on every range event.
        expirationDateField.getDatePicker().addShowRangeHandler(new ShowRangeHandler<Date>() {

            @Override
            public void onShowRange(ShowRangeEvent<Date> event) {
                // Copied because addDaysToDate mutates its argument; without the copy the loop
                // would advance the event's own start date.
                final Date currentDate = CalendarUtil.copyDate(event.getStart());
                final Date endDate = event.getEnd();
                final Date nowDate = new Date();
                // Recomputed on every range event so a config set after rendering takes effect.
                final Date limitDate = calculateLimitingDate(nowDate, securityConfig);

                // Walks one day at a time from the range start up to, but not including, the range
                // end.
                while (currentDate.before(endDate)) {
                    if (!isValidDate(currentDate, nowDate, limitDate) &&
                            expirationDateField.getDatePicker().isDateVisible(currentDate)) {
                        expirationDateField.getDatePicker()
                                .setTransientEnabledOnDates(false, currentDate);
                    }

                    CalendarUtil.addDaysToDate(currentDate, 1);
                }
            }
        });

        table.setWidget(0, 0, expirationDateField);
        noticeOnEmptyField = new Label(MESSAGES.dateNotice());
        noticeOnEmptyField.addStyleName(APPStyle.getCss().label12_16_R_g());
        table.setWidget(1, 0, noticeOnEmptyField);
        expiresOnEntry = addDialogEntry(MESSAGES.expiresOn(), table, FIRST_COLUMN_WIDTH);
    }

    /**
     * A null outcome shows an error and re-enables confirm so the user can retry with the form
     * still in place. Otherwise the dialog becomes read-only: confirm is hidden, cancel becomes
     * close, the request rows are removed, and rows for the key ID and the secret, each with a
     * copy icon, are added.
     */
    private void renderResponseDialog(AccessKeyCredentials accessKeyCredentials) {
        if (accessKeyCredentials == null) {
            setErrorMessage(MESSAGES.accessKeyCreationFailed());
            super.getConfirmButton().setEnabled(true);

            return;
        }

        super.getConfirmButton().setVisible(false);
        super.getDenyButton().setText(SharedMessages.MESSAGES.close());

        removeDialogEntry(expiresOnEntry);
        removeDialogEntry(keyTypeListBoxEntry);
        removeDialogEntry(tenantDomainEntry);

        super.setDialogMessage(DialogBoxGeneric
                .createDangerMessage(MESSAGES.success(), MESSAGES.successWarning(), null));

        FlexTableExtended accessKeyIdEntryTable = new FlexTableExtended(0);
        Label accessKeyValue = new Label(accessKeyCredentials.getAccessKeyId());
        accessKeyValue.addStyleName(APPStyle.getCss().label14_21_R());
        accessKeyValue.addStyleName(APPStyle.getCss().labelLineHeight32());
        accessKeyValue.addStyleName(CSS.accessKeyResponse());
        accessKeyIdEntryTable.setWidget(0, 0, accessKeyValue);

        accessKeyIdEntryTable.setWidget(0, 1,
                Tools.createCopyToClipboardIcon(accessKeyValue.getElement(),
                        APPStyle.getCss().label14_16_R()));

        addDialogEntry(MESSAGES.accessKeyIdTitle(), accessKeyIdEntryTable, FIRST_COLUMN_WIDTH);

        FlexTableExtended secretAccessKeyEntryTable = new FlexTableExtended(0);
        // The secret starts distorted; clicking the label toggles the distortion style through the
        // shared hidden flag.
        hidden = true;
        Label secretAccessKeyValue = new Label(accessKeyCredentials.getSecretAccessKey());
        secretAccessKeyValue.addStyleName(APPStyle.getCss().label14_21_R());
        secretAccessKeyValue.addStyleName(APPStyle.getCss().labelLineHeight32());
        secretAccessKeyValue.addStyleName(CSS.accessKeyResponse());
        secretAccessKeyValue.setStyleName(APPStyle.getCss().sensitiveTextDistortion(), hidden);
        secretAccessKeyValue.getElement().getStyle().setCursor(Style.Cursor.POINTER);
        secretAccessKeyValue.setTitle("click to show/hide");
        secretAccessKeyValue.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                hidden = !hidden;

                secretAccessKeyValue
                        .setStyleName(APPStyle.getCss().sensitiveTextDistortion(), hidden);
            }
        });

        secretAccessKeyEntryTable.setWidget(0, 0, secretAccessKeyValue);

        secretAccessKeyEntryTable.setWidget(0, 1,
                Tools.createCopyToClipboardIcon(secretAccessKeyValue.getElement(),
                        APPStyle.getCss().label14_16_R()));

        addDialogEntry(MESSAGES.secretAccessKeyTitle(), secretAccessKeyEntryTable, FIRST_COLUMN_WIDTH);
    }

    /**
     * Clears any earlier error, then checks the tenant, the date format and the date range in that
     * order, stopping at the first failure with its message.
     */
    private boolean isValid() {
        setErrorMessage("");

        if (needsTenantEntry(keyTypeListBox.getSelectedValueAsString()) &&
                Strings.isNullOrEmpty(tenantDomain.getValue())) {
            tenantDomain.setFocus(true);
            setErrorMessage("Information on tenant domain is missing");

            return false;
        }

        String expirationDateAsString = expirationDateField.getTextBox().getText();
        Date expirationDate = expirationDateField.getValue();
        // Non-empty text that DateBox could not parse leaves its value null, which is how a
        // malformed date is detected.
        if (!Strings.isNullOrEmpty(expirationDateAsString) && expirationDate == null) {
            setErrorMessage(MESSAGES.wrongDateFormat());
            return false;
        }

        // An empty field is accepted and later sent as 0 days.
        if (expirationDate == null) {
            return true;
        }

        Date nowDate = new Date();
        // A failing date is classified for the message: the same calendar day as now, a moment
        // before now, and otherwise a date beyond the lifetime limit.
        if (!isValidDate(expirationDate, nowDate, calculateLimitingDate(nowDate, securityConfig))) {
            if (CalendarUtil.isSameDate(new Date(), expirationDate)) {
                setErrorMessage(MESSAGES.dateIsToday());
            } else if (expirationDate.getTime() < new Date().getTime()) {
                setErrorMessage(MESSAGES.dateInPast());
            } else {
                setErrorMessage("Invalid date. Date is outside of maximal life time");
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * True only for a day that is not the same calendar day as now, is not before now, and is not
     * after limitDate when a limit exists. For example, with a limit of now plus 30 days, a date
     * 31 days ahead fails.
     */
    private static boolean isValidDate(Date someDate, Date now, Date limitDate) {
        return !CalendarUtil.isSameDate(someDate, now) && !someDate.before(now) &&
                (limitDate == null || !someDate.after(limitDate));
    }

    /**
     * Returns null, meaning no upper bound, when there is no config or the lifetime is 0 or below.
     * Seconds are truncated to whole days: 200000 s gives 2 days, so the limit is now plus 2 days.
     * Any lifetime under 86400 s gives 0 days, so the limit equals now and no later date passes
     * isValidDate.
     */
    @Nullable
    private static Date calculateLimitingDate(Date nowDate, SecurityConfig securityConfig) {
        Date limitDate = null;
        if (securityConfig != null && securityConfig.getMaxAccessKeyLifetimeS() > 0) {
            limitDate = CalendarUtil.copyDate(nowDate);
            CalendarUtil.addDaysToDate(limitDate,
                    (int) TimeUnit.SECONDS.toDays(securityConfig.getMaxAccessKeyLifetimeS()));
        }

        return limitDate;
    }

    /**
     * Maps each access key type to its list box label and throws for any type not handled here.
     */
    private static String convertAccessKeyTypeToMenuText(AccessKeyType accessKeyType) {
        switch (accessKeyType) {
        case GENERAL_ACCESS_KEY:
            return MESSAGES.noRestrictions();
        case DATA_ACCESS_KEY:
            return MESSAGES.restrictToData();
        case MANAGEMENT_ACCESS_KEY:
            return MESSAGES.restrictToManagement();
        default:
            throw new IllegalStateException("Unknown access key type: " + accessKeyType);
        }
    }

    /**
     * General and data keys require both a tenant membership and a primary group; management keys
     * are always allowed. Any other type throws.
     */
    private static boolean isTypeAllowed(
            AccessKeyType accessKeyType,
            boolean isMemberOfTenant,
            boolean hasPrimaryGroup) {
        switch (accessKeyType) {
        case GENERAL_ACCESS_KEY:
        case DATA_ACCESS_KEY:
            return (isMemberOfTenant && hasPrimaryGroup);
        case MANAGEMENT_ACCESS_KEY:
            return true;
        default:
            throw new IllegalStateException("Unknown access key type: " + accessKeyType);
        }
    }

    /**
     * Compares enum names as strings because that is the form the list box stores. It is true only
     * for general and data keys, the types that carry a tenant.
     */
    private static boolean needsTenantEntry(String accessKeyTypeAsString) {
        return accessKeyTypeAsString.equals(AccessKeyType.GENERAL_ACCESS_KEY.name()) ||
                accessKeyTypeAsString.equals(AccessKeyType.DATA_ACCESS_KEY.name());
    }
}
