/*
 * Builds the license configuration page of the GWT web console and passes user actions on to
 * whoever registers observers. The constructor assembles a config form and a button box. The form
 * holds a hint, a validation message, a two-column evaluation-offer table, license detail entries
 * and two usage tables. It also subscribes to the event bus so the offer table's visibility
 * follows the user's license category. A presenter pushes data in through setData, setLicenseUsage
 * and setLicenseVerified, and receives save, verify, refresh and sort requests through four
 * observables. The key-entry dialog is created anew on every button click, and its verify and save
 * events are forwarded to this view's observables.
 */
package com.peldavik.ui.webconsole.client.ui.config.license;

import static com.peldavik.ui.shared.utils.Observable.createObservable;
import static com.peldavik.ui.webconsole.client.XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT;
import static com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons.ERROR_TRIANGLE_ICON;
import static com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons.INFO_SQUARE_ICON;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.ui.config.license.LicenseUsageTable.TableType;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.configs.License;
import com.peldavik.ui.webconsole.shared.configs.License.LicenseCategory;
import com.peldavik.ui.webconsole.shared.configs.LicenseVerificationResult;
import com.peldavik.ui.webconsole.shared.quotas.Quota;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Composite whose root widget is the outer container; most widget fields are assigned while the
 * constructor runs, so every setter relies on construction having completed.
 */
public class LicenseConfigViewImpl extends Composite implements LicenseConfigView {

    /**
     * GWT Messages bundle with default texts; a {0} in a pattern is replaced by the method
     * argument, and patterns that contain markup are rendered through HTML widgets, not plain
     * labels.
     */
    public interface WidgetMessages extends Messages {
        /* @formatter:off */
        @DefaultMessage("Customer:")
        @Description("Label for the form item")
        String customerName();

        @DefaultMessage("Valid until:")
        @Description("Label for the form item")
        String expiryDate();
        
        @DefaultMessage("License")
        @Description("Title")
        String configTitle();

        @DefaultMessage("Capacity limit:")
        @Description("Title")
        String capacityLimit();

        @DefaultMessage("Device capacity limit:")
        @Description("Title")
        String deviceCapacityLimit();

        @DefaultMessage("External storage limit:")
        @Description("Title")
        String externalStorageLimit();

        /**
         * The argument is an already formatted number string, and setData may append a
         * human-readable suffix after the resulting text.
         */
        @DefaultMessage("{0} bytes")
        @Description("Value display")
        String limitInBytes(String value);

        @DefaultMessage("Enter license key")
        @Description("Value display")
        String updateLicense();

        @DefaultMessage("Unlicensed. Please enter the license key.")
        @Description("Value display")
        String noLicense();

        /**
         * Shown through setHTML on the hint widget, so its tags and link are rendered as markup.
         */
        @DefaultMessage("You are using the \"Exampleco Free Edition\", which has capacity and feature limitations. "
                + "<br>Visit the <a href=\"https://www.exampleco.example/\" target=\"_blank\">Exampleco website</a> "
                + "to find out more about other available editions.")
        @Description("Help message")
        String freeEditionHint();

        @DefaultMessage("The Exampleco Free Edition")
        @Description("Header")
        String getFreeTable();

        /**
         * Passed to an HTML widget in createConfigForm, so the list markup is rendered rather than
         * escaped.
         */
        @DefaultMessage("Register for a free Exampleco account:"
                + "<br><ul><li>"
                + "Request a License Key for the Free Edition <br>for unlimited access"
                + "</li><Li>"
                + "Read the documentation"
                + "</li><li>"
                + "Access the Community Forum"
                + "</li></ul>")
        @Description("Context as html")
        String freeTableContext();

        @DefaultMessage("Register for a free Exampleco Account")
        @Description("Button")
        String getFreeButton();

        @DefaultMessage("Test the Exampleco Infrastructure Edition")
        @Description("Header")
        String getInfraTable();

        @DefaultMessage("Test drive all features and unlimited capacity including:"
                + "<br><ul><li>"
                + "Erasure Coding"
                + "</li><li>"
                + "Multi-Tenancy"
                + "</li><li>"
                + "Encryption and TLS"
                + "</li><li>"
                + "<a href='https://www.exampleco.example/pricing#features' target='_blank'>and many more</a>"
                + "</li></ul>")
        @Description("Context as html")
        String infraTableContext();

        @DefaultMessage("Contact Exampleco")
        @Description("Header")
        String getInfraButton();
        /* @formatter:on */
    }

    /**
     * ClientBundle whose Css accessor maps the class names declared in the stylesheet.
     */
    public interface Resources extends ClientBundle {

        @Source("css/LicenseConfigViewImpl.css")
        Css css();

        interface Css extends CssResource {
            String licenseUsagePanelTitleLabel();
        }
    }
    
    /**
     * Both bundles come from GWT deferred binding and are shared by every instance of the view.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        // Runs once when the class loads, so the stylesheet is present before any instance builds
        // its widgets.
        CSS.ensureInjected();
    }

    /**
     * Each observable carries one kind of request to its registered observers; save and verify are
     * fed with the key string entered in the dialog.
     */
    private final Observable<String> saveLicenseKeyObservable = createObservable();
    private final Observable<Void> refreshObservable = createObservable();
    private final Observable<String> verifyLicenseObservable = createObservable();
    private final Observable<SortingCriteria> sortByObservable = createObservable();

    /**
     * Consulted at call time in setData and in the bus handler, so both see the privilege state as
     * it stands when they run.
     */
    private UserPrivileges userPrivileges;
    private FlowPanel container;
    private FlowPanel configContainer;
    private Label customerNameLabel;
    private Label expiryDateNameLabel;
    private ConfigEntry byteLimitEntry;
    private Label bytesLimitLabel;
    private ConfigEntry bytesExternalStorageLimitEntry;
    private Label bytesExternalStorageLimitLabel;
    private VerticalPanel licenseDetailsTable;
    private HTML licenseValidationMessage;
    private HorizontalPanel licenseUsagePanel;
    private LicenseUsageTable licenseUsageTable;
    private LicenseUsageTable externalStorageLicenseUsageTable;
    private Button updateLicenseButton;
    /**
     * Null until the update button is first clicked, then replaced on every click;
     * setLicenseVerified forwards only to the latest instance.
     */
    private SetLicenseKeyDialogBox dialog;
    private HTML licenseHintMessage;
    /**
     * Holds the free and infrastructure offers in row 0; hidden from creation until a privileges
     * event says otherwise.
     */
    private FlexTableExtended evaluationLicinseInfoTable;

    @Inject
    public LicenseConfigViewImpl(final UserPrivileges userPrivileges, EventBus bus) {
        // The outer container is assigned before the form and tools are built, because
        // createToolsContainer adds its panel to this.container directly.
        this.userPrivileges = userPrivileges;
        container = new FlowPanel();
        container.setStyleName(APPStyle.getCss().container());
        configContainer = new FlowPanel();
        configContainer.setStyleName(APPStyle.getCss().configurationContainer());
        container.add(configContainer);
        configContainer.add(createConfigForm());
        container.add(createToolsContainer());
        initWidget(container);

        // Visibility is recomputed on every privileges-set event: the offer table is shown only
        // for the implicit-evaluation category and hidden for any other, including null.
        bus.addHandler(UserPrivilegesSetEvent.TYPE, new UserPrivilegesSetEvent.Handler() {
            @Override
            public void onSet(UserPrivilegesSetEvent event) {
                evaluationLicinseInfoTable
                        .setVisible(userPrivileges.getLicenseCategory() == LicenseCategory.IMPLICIT_EVALUATION);
            }
        });
    }

    @Override
    public HandlerRegistration addSaveLicenseKeyObserver(Observer<String> saveLicenseKeyObserver) {
        // The returned registration lets the caller remove its observer again; the same holds for
        // the other three add methods.
        return saveLicenseKeyObservable.registerObserver(saveLicenseKeyObserver);
    }

    @Override
    public HandlerRegistration addRefreshBackObserver(Observer<Void> observer) {
        return refreshObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addVerifyLicenseObserver(Observer<String> observer) {
        return verifyLicenseObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addSortByObserver(Observer<SortingCriteria> sortObserver) {
        return sortByObservable.registerObserver(sortObserver);
    }

    @Override
    public void reset() {
        // Empties only the inner config panel, leaving the tools box in place; the widget fields
        // still point at the removed widgets.
        configContainer.clear();
    }

    @Override
    public void resetScroll() {
        Window.scrollTo(0, 0);
    }

    @Override
    public void clearAll() {
        // Removes everything from the root panel, both the config panel and the button box.
        container.clear();
    }

    @Override
    public void setData(License result) {
        // Recomputed on each call, so the button starts hidden and appears only for users with
        // full access to the license feature.
        updateLicenseButton
                .setVisible(userPrivileges.hasAccessToFeature(UiFeature.LICENSE, AccessType.FULL) ? true : false);

        // A null license hides the whole details panel, including the usage tables inside it, and
        // shows the unlicensed message; otherwise the message is cleared here and may be set again
        // at the end.
        licenseDetailsTable.setVisible(result != null);
        licenseValidationMessage.setHTML(result == null ? MESSAGES.noLicense() : "");

        // initial
        licenseHintMessage.setVisible(false);

        // general hint
        if (userPrivileges.getLicenseCategory() != null &&
                userPrivileges.getLicenseCategory() == LicenseCategory.FREE_EDITION) {
            // The hint is hidden just above and shown again only for the free edition, so a change
            // of category between calls is reflected.
            licenseHintMessage.setHTML(MESSAGES.freeEditionHint());
            licenseHintMessage.setVisible(true);
        }

        // Placeholders use an em dash, and the title is reset so a device-capacity title from an
        // earlier call does not linger.
        if (result == null) {
            expiryDateNameLabel.setText("—");
            customerNameLabel.setText("—");
            byteLimitEntry.setTitle(MESSAGES.capacityLimit());
            bytesLimitLabel.setText("—");

            return;
        }

        // The timestamp is in seconds and Date takes milliseconds, so 1,700,000,000 s becomes
        // 1,700,000,000,000 ms; zero yields an empty label, not a dash.
        long expiryDateTimestampInS = result.getExpiryDateTimestampInS();

        expiryDateNameLabel
                .setText(expiryDateTimestampInS != 0 ? DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_MEDIUM)
                        .format(new Date(expiryDateTimestampInS * 1000))
                        : "");

        // A null or empty customer name shows the em dash placeholder.
        customerNameLabel
                .setText(Strings.isNullOrEmpty(result.getCustomerName()) ? "—" : result.getCustomerName());

        // The logical limit takes precedence over the physical one. For example, logical 0 and
        // physical 5,000,000 select the device title and the text of limitInBytes for 5,000,000
        // plus its decimal-unit suffix.
        if (result.getLimitedToTotalLogicalBytes() > 0) {
            // set capacity
            byteLimitEntry.setTitle(MESSAGES.capacityLimit());

            bytesLimitLabel
                    .setText(MESSAGES
                            .limitInBytes(
                                    DECIMAL_SEPARATOR_NUMBER_FORMAT.format(result.getLimitedToTotalLogicalBytes()))
                            + getHumanReadablePartOrEmpty(result.getLimitedToTotalLogicalBytes()));
        } else if (result.getLimitedToTotalPhysicalBytes() > 0) {
            // set capacity
            byteLimitEntry.setTitle(MESSAGES.deviceCapacityLimit());

            bytesLimitLabel
                    .setText(MESSAGES
                            .limitInBytes(
                                    DECIMAL_SEPARATOR_NUMBER_FORMAT.format(result.getLimitedToTotalPhysicalBytes()))
                            + getHumanReadablePartOrEmpty(result.getLimitedToTotalPhysicalBytes()));
        } else {
            // Neither limit is positive, so the default title is kept with the dash placeholder.
            byteLimitEntry.setTitle(MESSAGES.capacityLimit());
            bytesLimitLabel.setText("—");
        }

        // The entry is shown only for values above 1, so 0 and 1 both hide it.
        if (result.getLimitedToExternalStorageTotalBytes() > 1) {
            bytesExternalStorageLimitEntry.setVisible(true);

            bytesExternalStorageLimitLabel
                    .setText(MESSAGES
                            .limitInBytes(DECIMAL_SEPARATOR_NUMBER_FORMAT
                                    .format(result.getLimitedToExternalStorageTotalBytes()))
                            + getHumanReadablePartOrEmpty(result.getLimitedToExternalStorageTotalBytes()));
        } else {
            bytesExternalStorageLimitEntry.setVisible(false);
        }

        // A warning wins over an info message. The icon and two non-breaking spaces are trusted
        // markup, while the server text is escaped and cannot inject tags. With neither message,
        // the empty text set earlier stays.
        if (!Strings.isNullOrEmpty(result.getLicenseWarningMessage())) {
            SafeHtmlBuilder htmlBuilder = new SafeHtmlBuilder();
            htmlBuilder.append(ERROR_TRIANGLE_ICON).appendHtmlConstant("&nbsp&nbsp")
                    .appendEscaped(result.getLicenseWarningMessage());
            licenseValidationMessage.setHTML(htmlBuilder.toSafeHtml());
        } else if (!Strings.isNullOrEmpty(result.getLicenseInfoMessage())) {
            SafeHtmlBuilder htmlBuilder = new SafeHtmlBuilder();
            htmlBuilder.append(INFO_SQUARE_ICON).appendHtmlConstant("&nbsp&nbsp")
                    .appendEscaped(result.getLicenseInfoMessage());
            licenseValidationMessage.setHTML(htmlBuilder.toSafeHtml());
        }
    }

    @Override
    public void setLicenseVerified(boolean shouldShow, boolean licenseVerified,
            @Nullable LicenseVerificationResult result) {
        // Results that arrive before any dialog exists are dropped.
        if (dialog != null) {
            dialog.setLicenseVerified(shouldShow, licenseVerified, result);
        }
    }

    @Override
    public void setLicenseUsage(List<Quota> results) {
        // A null or empty list hides both tables. Otherwise each table receives the whole list and
        // is shown only if its isEmpty reports false afterwards.
        if (results != null && !results.isEmpty()) {
            licenseUsageTable.setUsage(results);
            licenseUsageTable.setVisible(!licenseUsageTable.isEmpty());
            externalStorageLicenseUsageTable.setUsage(results);
            externalStorageLicenseUsageTable.setVisible(!externalStorageLicenseUsageTable.isEmpty());
        } else {
            licenseUsageTable.setVisible(false);
            externalStorageLicenseUsageTable.setVisible(false);
        }
    }

    /**
     * Builds the button box that holds the update-license button, which stays hidden until setData
     * grants it visibility.
     */
    private Widget createToolsContainer() {
        FlowPanel container = new FlowPanel();
        container.setStyleName(APPStyle.getCss().configButtonBox());

        this.container.add(container);

        updateLicenseButton = new Button(MESSAGES.updateLicense());
        updateLicenseButton.setVisible(false);
        updateLicenseButton.addStyleName(APPStyle.getCss().primaryButton());
        updateLicenseButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                // A fresh dialog per click; its two observers are wired here, so any earlier
                // dialog's events are no longer relayed through the field.
                dialog = new SetLicenseKeyDialogBox();
                dialog.addVerifyLicenseObserver(new Observer<String>() {
                    @Override
                    public void update(String licenseKey) {
                        // Forwards the entered key unchanged to this view's verify observers,
                        // whose answer comes back through setLicenseVerified.
                        verifyLicenseObservable.notifyObservers(licenseKey);
                    }
                });
                dialog.addSaveLicenseKeyObserver(new Observer<String>() {
                    @Override
                    public void update(String licenseKey) {
                        // Observers are notified before the dialog is hidden; the hide goes
                        // through the field, which refers to the dialog from the latest click.
                        saveLicenseKeyObservable.notifyObservers(licenseKey);
                        dialog.hide();
                    }
                });
            }
        });

        container.add(updateLicenseButton);

        return container;
    }

    /**
     * Creates every form widget that setData and setLicenseUsage later write to. Order in the
     * panel is title, hint, validation message, offer table, then the details panel with its
     * entries and usage tables.
     */
    private Widget createConfigForm() {
        FlowPanel configBox = new FlowPanel();
        configBox.addStyleName(APPStyle.getCss().configBox());

        Label configBoxTitle = new Label(MESSAGES.configTitle());
        configBoxTitle.addStyleName(APPStyle.getCss().contentBoxHeader());
        configBox.add(configBoxTitle);

        licenseHintMessage = new HTML();
        licenseHintMessage.addStyleName(APPStyle.getCss().label14_21_M());
        licenseHintMessage.getElement().getStyle()
                .setPaddingBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
        licenseHintMessage.setVisible(false);
        configBox.add(licenseHintMessage);

        licenseValidationMessage = new HTML();
        licenseValidationMessage.addStyleName(APPStyle.getCss().label14_21_M());
        configBox.add(licenseValidationMessage);

        // The offer table gets top, bottom and left margins from the shared style constants and
        // starts hidden.
        evaluationLicinseInfoTable = new FlexTableExtended(0);
        evaluationLicinseInfoTable.getElement().getStyle()
                .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Unit.PX);
        evaluationLicinseInfoTable.getElement().getStyle()
                .setMarginBottom(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        evaluationLicinseInfoTable.getElement().getStyle()
                .setMarginLeft(APPStyle.getCss().marginBetweenConfigEntryColumns(), Unit.PX);
        evaluationLicinseInfoTable.setVisible(false);
        configBox.add(evaluationLicinseInfoTable);

        ConfigTable freeConfigTable = new ConfigTable(MESSAGES.getFreeTable(), "");
        HTML htmlFreeContext = new HTML(MESSAGES.freeTableContext());
        htmlFreeContext.addStyleName(APPStyle.getCss().label14_16_R());
        freeConfigTable.addRow(htmlFreeContext);
        Button freeButton = new Button(MESSAGES.getFreeButton());
        freeButton.addStyleName(APPStyle.getCss().primaryButton());
        freeConfigTable.addRow(freeButton);
        freeButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Opens the registration page in a new browser window or tab.
                Window.open("https://www.exampleco.example/register-free", "_blank", "");
            }
        });

        // The free offer fills column 0 of row 0, and the infrastructure offer fills column 1.
        evaluationLicinseInfoTable.setWidget(0, 0, freeConfigTable);

        ConfigTable infraConfigTable = new ConfigTable(MESSAGES.getInfraTable(), "");
        // The fixed 64 px left margin separates the two offer columns.
        infraConfigTable.getElement().getStyle().setMarginLeft(64, Unit.PX);
        HTML htmlInfraContext = new HTML(MESSAGES.infraTableContext());
        htmlInfraContext.addStyleName(APPStyle.getCss().label14_16_R());
        infraConfigTable.addRow(htmlInfraContext);
        Button infraButton = new Button(MESSAGES.getInfraButton());
        infraButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                Window.open("https://www.exampleco.example/demo", "_blank", "");
            }
        });
        infraButton.addStyleName(APPStyle.getCss().primaryButton());
        infraConfigTable.addRow(infraButton);

        evaluationLicinseInfoTable.setWidget(0, 1, infraConfigTable);

        // Hidden until setData receives a non-null license; since the usage panel sits inside it,
        // the usage tables cannot appear without a license.
        licenseDetailsTable = new VerticalPanel();
        licenseDetailsTable.setVisible(false);
        configBox.add(licenseDetailsTable);

        customerNameLabel = new Label();
        customerNameLabel.addStyleName(APPStyle.getCss().label14_21_M());
        licenseDetailsTable.add(new ConfigEntry(MESSAGES.customerName(), customerNameLabel,
                APPStyle.getCss().marginBetweenConfigEntryRows()));

        expiryDateNameLabel = new Label();
        expiryDateNameLabel.addStyleName(APPStyle.getCss().label14_21_M());
        licenseDetailsTable.add(new ConfigEntry(MESSAGES.expiryDate(), expiryDateNameLabel,
                APPStyle.getCss().marginBetweenConfigEntryRows()));

        bytesLimitLabel = new Label();
        bytesLimitLabel.addStyleName(APPStyle.getCss().label14_21_M());
        // Kept as a field because setData switches its title between capacity and device capacity.
        byteLimitEntry = new ConfigEntry(MESSAGES.capacityLimit(), bytesLimitLabel,
                APPStyle.getCss().marginBetweenConfigEntryRows());
        licenseDetailsTable.add(byteLimitEntry);

        bytesExternalStorageLimitLabel = new Label();
        bytesExternalStorageLimitLabel.addStyleName(APPStyle.getCss().label14_21_M());

        // Kept as a field because setData hides this whole row when the external limit is 1 or
        // less.
        bytesExternalStorageLimitEntry = new ConfigEntry(MESSAGES.externalStorageLimit(),
                bytesExternalStorageLimitLabel, APPStyle.getCss().marginBetweenConfigEntryRows());
        licenseDetailsTable.add(bytesExternalStorageLimitEntry);

        // Places the capacity and external-storage usage tables side by side.
        licenseUsagePanel = new HorizontalPanel();

        // Each usage table is built with its own TableType, starts hidden, and is revealed only by
        // setLicenseUsage.
        licenseUsageTable = new LicenseUsageTable(TableType.BY_CAPACITY);
        licenseUsageTable.setVisible(false);
        licenseUsageTable.getElement().getStyle()
                .setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        licenseUsageTable.getElement().getStyle()
                .setMarginRight(APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);
        licenseUsagePanel.add(licenseUsageTable);

        externalStorageLicenseUsageTable = new LicenseUsageTable(TableType.BY_EXTERNAL_STORAGE);
        externalStorageLicenseUsageTable.setVisible(false);
        externalStorageLicenseUsageTable.getElement().getStyle()
                .setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Unit.PX);
        licenseUsagePanel.add(externalStorageLicenseUsageTable);

        licenseDetailsTable.add(licenseUsagePanel);

        return configBox;
    }

    /**
     * Adds a parenthesised decimal-unit form only above one million bytes. For example, 500,000
     * gives an empty string, while 2,000,000 gives a space, "(", the formatter's output and ")".
     */
    private static String getHumanReadablePartOrEmpty(long bytes) {
        if (bytes > 1000000) {
            return " (" + NumberUnitFormatter.getDecimalBytesFormat().format(bytes) + ")";
        }

        return "";
    }
}
