/*
 * Builds the Health Manager settings form: a general box with an enable switch and a maintenance
 * window editor, a box of policy tables, and a validation label at the bottom. A loaded config
 * enters through setData, which hands each part of HealthManagerConfig to its widget and applies
 * read-only mode from the user's privileges. Saving runs the other way: extractConfig reads every
 * widget back into a new config and passes it to the save observers. The last loaded config is
 * kept in data for hasChanges, and discarding asks the refresh observers to reload instead of
 * resetting fields here.
 */
package com.peldavik.ui.webconsole.client.ui.config.healthmanager;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.AutomaticReleaseRolloutPolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.CatchupPolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.CleanupPolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.EjectableDevicePolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.EnforcePlacementPolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.EraseSnapshotsPolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.EraseVolumePolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.FstrimPolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.HandleDefectiveDevicesPolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.MaintenanceWindowWidget;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.RebalanceDataPolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.RebalanceMetadataPolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.RecodePolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.RegenerateUnavailableServicePolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.ResetAccountingPolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.RetentionCleanupPolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.ScrubPolicyTable;
import com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables.TieringPolicyTable;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.SeverityMessage;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.healthmanager.HealthManagerConfig;

import javax.inject.Inject;

/**
 * The protected overrides isValid, saveConfiguration and discardChanges are this form's hooks into
 * ConfigurationForm. Every policy table is handled the same way in five places: setDefaults,
 * setData, setReadOnly, hasChanges and extractConfig. A new table must be added to each of these
 * and placed in createPoliciesConfigBox, or it will be skipped for that step.
 */
public class HealthManagerConfigViewImpl extends ConfigurationForm implements HealthManagerConfigView {

    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Health Manager")
        @Description("Item label")
        String configTitle();
        @DefaultMessage("Enable Health Manager")
        @Description("Title")
        String enable();
        @DefaultMessage("Health Manager Policies")
        @Description("Title label")
        String policies();
        @DefaultMessage("Schedule and run tasks only during maintenance window")
        @Description("Item notice")
        String scheduleTasks();
        /**
         * The interval in this text is only displayed; nothing in this class sets or checks how
         * often the Health Manager runs.
         */
        @DefaultMessage("The Health Manager runs every 30 seconds to check the current system state and starts maintenance tasks to keep the system healthy.")
        @Description("Item notice")
        String healthManagerDescription();
        @DefaultMessage("To ensure correct system behavior, the Health Manager component is required to be active.")
        @Description("Item notice")
        String healthManagerDescriptionWarning();
        /**
         * Shown through preSaveMessageWarning whenever isMaintenanceWindowProbablyNeeded() returns
         * true.
         */
        @DefaultMessage("Some policies are enabled to be active only within the maintenance window, but no maintenance window is currently configured. Please note, that these policies will always be active if no maintenance window is configured.")
        String policiesWithTimeWindow();
    }

    /**
     * A single static instance is shared by every form built from this class.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    public interface Resources extends ClientBundle {
        @Source("css/HealthManagerConfigViewImpl.css")
        Css css();

        public interface Css extends CssResource {
            String catchupGrid();
            String disableGrid();
            String policiesTable();
            String checkBox();
            String restrictTimeListConfigWidget();
            String healthManagerDescription();
            String enableGrid();
            String maintenanceWindowDescription();

            /**
             * These int and double accessors return constants defined in the CSS file rather than
             * class names. Of the three, only groupPaddingBottom is read in this class.
             */
            int columnWidtInPx();
            int subGroupRightShiftInPx();
            double groupPaddingBottom();
         }
     }
    private static final Resources RES = GWT.create(Resources.class);
    /**
     * Inject the stylesheet once, when the class loads, so the CSS class names used below resolve
     * before any widget is built.
     */
    private static final Resources.Css CSS = RES.css(); static { CSS.ensureInjected(); }

    /**
     * Passed to every policy table constructor that takes sizes; CatchupPolicyTable and
     * HandleDefectiveDevicesPolicyTable are built without sizes.
     */
    private final static int NUMBER_FIELD_WIDTH_PX = 50;
    /**
     * Also passed to MaintenanceWindowWidget, so notices in the window editor and in the policy
     * tables share one width.
     */
    private final static int NOTICE_WIDTH_PX = 660;

    /**
     * Reference values for setDefaults() and for change detection when no data has been loaded.
     */
    private static final HealthManagerConfig DEFAULT_CONFIG = HealthManagerConfig.getDefault();

    /**
     * Fired only from saveConfiguration, carrying a config freshly built from the widgets.
     */
    private final Observable<HealthManagerConfig> saveObservable = Observable.createObservable();
    /**
     * Carries no payload; discardChanges notifies it with null.
     */
    private final Observable<Void> refreshObservable = Observable.createObservable();
    /**
     * addGoToTargetObserver adds observers to this registry.
     */
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();

    /**
     * Read on every setData call. Only FULL access to the HEALTH_MANAGER feature makes the form
     * editable.
     */
    private UserPrivileges userPrivileges;
    /**
     * Holds the policy tables and the maintenance-window warning. The switch handler hides the
     * whole box while the Health Manager is off.
     */
    private com.google.gwt.user.client.ui.FlowPanel configPoliciesBox;
    /**
     * Its value is the enable flag in the extracted config and the first term compared in
     * hasChanges.
     */
    private SwitchEntry enableCheckBox;

    /**
     * Each policy table field is assigned once, in createPoliciesConfigBox, and is non-null after
     * the constructor.
     */
    private CatchupPolicyTable catchupPolicyTable;
    private HandleDefectiveDevicesPolicyTable handleDefectiveDevicesPolicyTable;
    private RegenerateUnavailableServicePolicyTable regenerateUnavailableServicePolicyTable;
    private RebalanceDataPolicyTable rebalanceDataPolicyTable;
    private RebalanceMetadataPolicyTable rebalanceMetadataPolicyTable;
    private CleanupPolicyTable cleanupPolicyTable;
    private FstrimPolicyTable fstrimPolicyTable;
    private ScrubPolicyTable scrubPolicyTable;
    private EnforcePlacementPolicyTable placementPolicyTable;
    private TieringPolicyTable tieringPolicyTable;
    private RecodePolicyTable recodePolicyTable;
    private EraseVolumePolicyTable eraseVolumePolicyTable;
    private ResetAccountingPolicyTable resetAccountingPolicyTable;
    private AutomaticReleaseRolloutPolicyTable automaticReleaseRolloutPolicyTable;
    /**
     * Besides the calls shared with the policy tables, this widget provides validate() for
     * isValid() and a value-change observer that refreshes the maintenance-window warning.
     */
    private MaintenanceWindowWidget maintenanceWindowTable;
    private EjectableDevicePolicyTable ejectableDevicePolicyTable;
    private EraseSnapshotsPolicyTable eraseSnapshotsPolicyTable;
    private RetentionCleanupPolicyTable retentionCleanupPolicyTable;

    /**
     * Sits in row 1 of the general grid. Its visibility is the inverse of the switch, set in
     * handleHealthManagerSwitchValueChange.
     */
    private FlexTableExtended hmWarningMessageGrid;
    /**
     * Starts hidden. It is shown or hidden each time setData runs with non-null data or the
     * maintenance window is edited.
     */
    private SeverityMessage preSaveMessageWarning;

    /**
     * The config last passed to setData. Because it is assigned before the null check there,
     * setData(null) also clears it, and hasChanges then falls back to the default-config branch.
     */
    private HealthManagerConfig data;

    /**
     * Added after both boxes, so validation messages appear below all the settings.
     */
    private Label warningLabel;
    
    /**
     * The UserPrivileges instance is supplied by the injector and kept for later access checks.
     */
    @Inject
    public HealthManagerConfigViewImpl(UserPrivileges userPrivileges){
        this.userPrivileges = userPrivileges;

        // The general box must be built before the policies box. Its maintenance window observer
        // and the switch handler refer to preSaveMessageWarning and configPoliciesBox, which the
        // policies box creates; those callbacks only fire later, after both boxes exist.
        addConfigContainerEntry(createGeneralConfigBox());
        addConfigContainerEntry(createPoliciesConfigBox());
        // The two style names combine a text style with the error style, so messages look like
        // errors.
        warningLabel = new Label();
        warningLabel.addStyleName(APPStyle.getCss().label14_21_R_g());
        warningLabel.addStyleName(APPStyle.getCss().labelError());
        addConfigContainerEntry(warningLabel);
        // This must run last, because setDefaults() dereferences every table, the switch and
        // warningLabel, all of which are created in the calls above.
        setDefaults();
    }

    /**
     * Each registration method returns a handle the caller can use to remove its observer again.
     */
    @Override
    public HandlerRegistration addSaveObserver(Observer<HealthManagerConfig> saveObserver) {
        return saveObservable.registerObserver(saveObserver);
    }

    @Override
    public HandlerRegistration addRefreshObserver(Observer<Void> observer) {
        return refreshObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }
    
    @Override
    public void reset() {
    }

    /**
     * Scrolls the browser window back to its top-left corner.
     */
    @Override
    public void resetScroll() {
        Window.scrollTo(0, 0);
    }

    @Override
    public void clearAll() {
        // Delegates to the inherited clear().
        clear();
    }

    /**
     * Unlike setData, this does not touch data, read-only state or the maintenance-window warning.
     * A form reset this way still compares against whatever config was last loaded.
     */
    @Override
    public void setDefaults() {
        // The switch default comes from DEFAULT_CONFIG, while each table applies its own defaults.
        enableCheckBox.setSwitchOn(DEFAULT_CONFIG.isEnable(), true);
        warningLabel.setText("");
        maintenanceWindowTable.setDefaults();
        catchupPolicyTable.setDefaults();
        handleDefectiveDevicesPolicyTable.setDefaults();
        regenerateUnavailableServicePolicyTable.setDefaults();
        rebalanceDataPolicyTable.setDefaults();
        rebalanceMetadataPolicyTable.setDefaults();
        tieringPolicyTable.setDefaults();
        recodePolicyTable.setDefaults();
        placementPolicyTable.setDefaults();
        cleanupPolicyTable.setDefaults();
        fstrimPolicyTable.setDefaults();
        scrubPolicyTable.setDefaults();
        eraseSnapshotsPolicyTable.setDefaults();
        eraseVolumePolicyTable.setDefaults();
        resetAccountingPolicyTable.setDefaults();
        ejectableDevicePolicyTable.setDefaults();
        automaticReleaseRolloutPolicyTable.setDefaults();
        retentionCleanupPolicyTable.setDefaults();
    }

    @Override
    public void setData(HealthManagerConfig data) {
        this.data = data;

        // Access rights are applied before the null check, so even a null config leaves the form
        // in the correct read-only or editable state.
        setReadOnly(!userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.HEALTH_MANAGER,
                UserPrivileges.AccessType.FULL));
        warningLabel.setText("");

        // With null data the widgets keep whatever values they had before; only the warning text
        // is cleared.
        if (data == null){
            return;
        }
        // From here on, each widget receives its matching part of the config. The getter names do
        // not always match the field names, for example getEraseSnapshotPolicy goes to
        // eraseSnapshotsPolicyTable.
        enableCheckBox.setSwitchOn(data.isEnable(), true);

        maintenanceWindowTable.setData(data.getMaintenanceWindow());
        catchupPolicyTable.setData(data.getCatchupPolicy());
        handleDefectiveDevicesPolicyTable.setData(data.getHandleDefectiveDevicesPolicy());
        regenerateUnavailableServicePolicyTable.setData(data.getRegenerateUnavailableServicePolicy());
        rebalanceDataPolicyTable.setData(data.getRebalanceDataPolicy());
        rebalanceMetadataPolicyTable.setData(data.getRebalanceMetadataPolicy());
        tieringPolicyTable.setData(data.getTieringPolicy());
        recodePolicyTable.setData(data.getRecodePolicy());
        placementPolicyTable.setData(data.getEnforcePlacementPolicy());
        cleanupPolicyTable.setData(data.getCleanupPolicy());
        fstrimPolicyTable.setData(data.getFstrimPolicy());
        scrubPolicyTable.setData(data.getScrubPolicy());
        eraseSnapshotsPolicyTable.setData(data.getEraseSnapshotPolicy());
        eraseVolumePolicyTable.setData(data.getEraseVolumePolicy());
        resetAccountingPolicyTable.setData(data.getResetAccountingPolicy());
        ejectableDevicePolicyTable.setData(data.getEjectableDevicesPolicy());
        automaticReleaseRolloutPolicyTable.setData(data.getAutomaticReleaseRolloutPolicy());
        retentionCleanupPolicyTable.setData(data.getRetentionCleanupPolicy());

        // This is computed from the widgets, not from data, so it reflects exactly what was just
        // loaded into them.
        preSaveMessageWarning.setVisible(isMaintenanceWindowProbablyNeeded());
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Locking is mirrored on every sub-widget; a table left out here would stay editable for
        // read-only users.
        enableCheckBox.setEnabled(!readOnly);
        // Each table locks its own inputs; this class only forwards the flag.
        maintenanceWindowTable.setReadOnly(readOnly);
        catchupPolicyTable.setReadOnly(readOnly);
        handleDefectiveDevicesPolicyTable.setReadOnly(readOnly);
        regenerateUnavailableServicePolicyTable.setReadOnly(readOnly);
        rebalanceDataPolicyTable.setReadOnly(readOnly);
        rebalanceMetadataPolicyTable.setReadOnly(readOnly);
        tieringPolicyTable.setReadOnly(readOnly);
        recodePolicyTable.setReadOnly(readOnly);
        placementPolicyTable.setReadOnly(readOnly);
        cleanupPolicyTable.setReadOnly(readOnly);
        fstrimPolicyTable.setReadOnly(readOnly);
        scrubPolicyTable.setReadOnly(readOnly);
        eraseSnapshotsPolicyTable.setReadOnly(readOnly);
        eraseVolumePolicyTable.setReadOnly(readOnly);
        resetAccountingPolicyTable.setReadOnly(readOnly);
        ejectableDevicePolicyTable.setReadOnly(readOnly);
        automaticReleaseRolloutPolicyTable.setReadOnly(readOnly);
        retentionCleanupPolicyTable.setReadOnly(readOnly);

        // Save and discard buttons are hidden rather than disabled for read-only users.
        setButtonsVisible(!readOnly);
    }

    /**
     * Worked case: data was loaded with enable true and the switch is now off. The first term is
     * then true, yet every table's hasChanges() still runs. In the fallback branch, || stops at
     * the first true term, so later tables are not asked.
     */
    @Override
    public boolean hasChanges() {
        // When data is loaded, the bitwise | forces every table's hasChanges() to run instead of
        // stopping at the first hit. When no data has been loaded yet, the form is compared
        // against the default config instead.
        return data != null ? false
                | data.isEnable() != enableCheckBox.getValue()
                | maintenanceWindowTable.hasChanges()
                | catchupPolicyTable.hasChanges()
                | handleDefectiveDevicesPolicyTable.hasChanges()
                | regenerateUnavailableServicePolicyTable.hasChanges()
                | rebalanceDataPolicyTable.hasChanges()
                | rebalanceMetadataPolicyTable.hasChanges()
                | tieringPolicyTable.hasChanges()
                | recodePolicyTable.hasChanges()
                | placementPolicyTable.hasChanges()
                | cleanupPolicyTable.hasChanges()
                | fstrimPolicyTable.hasChanges()
                | scrubPolicyTable.hasChanges()
                | eraseSnapshotsPolicyTable.hasChanges()
                | eraseVolumePolicyTable.hasChanges()
                | resetAccountingPolicyTable.hasChanges()
                | ejectableDevicePolicyTable.hasChanges()
                | automaticReleaseRolloutPolicyTable.hasChanges()
                | retentionCleanupPolicyTable.hasChanges() :
                    enableCheckBox.getValue() != DEFAULT_CONFIG.isEnable()
                        || maintenanceWindowTable.hasChanges()
                        || catchupPolicyTable.hasChanges()
                        || handleDefectiveDevicesPolicyTable.hasChanges()
                        || regenerateUnavailableServicePolicyTable.hasChanges()
                        || rebalanceDataPolicyTable.hasChanges()
                        || rebalanceMetadataPolicyTable.hasChanges()
                        || tieringPolicyTable.hasChanges()
                        || recodePolicyTable.hasChanges()
                        || placementPolicyTable.hasChanges()
                        || cleanupPolicyTable.hasChanges()
                        || fstrimPolicyTable.hasChanges()
                        || scrubPolicyTable.hasChanges()
                        || eraseSnapshotsPolicyTable.hasChanges()
                        || eraseVolumePolicyTable.hasChanges()
                        || resetAccountingPolicyTable.hasChanges()
                        || ejectableDevicePolicyTable.hasChanges()
                        || automaticReleaseRolloutPolicyTable.hasChanges()
                        || retentionCleanupPolicyTable.hasChanges();
    }

    /**
     * Only the maintenance window is validated; policy tables are not checked here. The label is
     * cleared first so a message from an earlier failed save does not linger after the input is
     * corrected.
     */
    @Override
    protected boolean isValid() {
        warningLabel.setText("");
        // validate() returns a result object rather than throwing. Its message is copied into
        // warningLabel so the user sees why saving stopped.
        ValidationResult validMW = maintenanceWindowTable.validate();
        if (!validMW.isValid()) {
            warningLabel.setText(validMW.getInvalidMessage());
            return false;
        }
        return true;
    }

    @Override
    protected void saveConfiguration() {
        // An invalid form is not sent; the reason is already shown in warningLabel by isValid().
        if (isValid()) {
            // Observers receive a new HealthManagerConfig built from the widgets at this moment;
            // data is not updated here.
            saveObservable.notifyObservers(extractConfig());
        }
    }

    @Override
    protected void discardChanges() {
        // Discarding does not restore widget values locally; it asks the observers to reload,
        // passing null because the event carries no payload.
        refreshObservable.notifyObservers(null);
    }

    /**
     * Builds the description, the warning shown while the Health Manager is off, the enable switch
     * and the maintenance window editor.
     */
    private FlowPanel createGeneralConfigBox(){
        // The general box is a header label above generalGrid, with the maintenance window editor
        // appended after the grid.
        FlowPanel panel = new FlowPanel();
        panel.addStyleName(APPStyle.getCss().configBox());
        Label label = new Label(MESSAGES.configTitle());
        label.addStyleName(APPStyle.getCss().contentBoxHeader());
        panel.add(label);
        // Rows in generalGrid are fixed: 0 holds the description, 1 the warning and 2 the switch.
        FlexTableExtended generalGrid = new FlexTableExtended(0);
        generalGrid.addStyleName(CSS.disableGrid());
        // The bottom padding comes from the CSS constant, so this grid and both policy grids share
        // the same spacing.
        generalGrid.setCellPaddingBottomPx(CSS.groupPaddingBottom());
        panel.add(generalGrid);

        // Health Manager Info
        generalGrid.setWidget(0, 0, new HTML(MESSAGES.healthManagerDescription()));
        generalGrid.getCellFormatter().addStyleName(0, 0, APPStyle.getCss().label14_21_R());
        generalGrid.getCellFormatter().addStyleName(0, 0, CSS.healthManagerDescription());

        // This warning row is only visible while the switch is off (see
        // handleHealthManagerSwitchValueChange).
        hmWarningMessageGrid = new FlexTableExtended(0);
        HTML errorIcon = new HTML(SharedIcons.ERROR_TRIANGLE_ICON);
        hmWarningMessageGrid.setWidget(0, 0, errorIcon);
        // The icon cell gets 18px of right padding and an 18px font size, which spaces it from the
        // text and sets the icon's size.
        hmWarningMessageGrid.getCellFormatter().getElement(0, 0).getStyle().setPaddingRight(18, Style.Unit.PX);
        hmWarningMessageGrid.getCellFormatter().getElement(0, 0).getStyle().setFontSize(18, Style.Unit.PX);
        HTML warningText = new HTML(MESSAGES.healthManagerDescriptionWarning());
        warningText.addStyleName(APPStyle.getCss().label14_21_R());
        warningText.addStyleName(APPStyle.getCss().configTextField());
        hmWarningMessageGrid.setWidget(0, 1, warningText);
        generalGrid.setWidget(1, 0, hmWarningMessageGrid);

        // Enable Health Manager switch
        enableCheckBox = new SwitchEntry(MESSAGES.enable());
        generalGrid.setWidget(2, 0, enableCheckBox);
        // The new value passed in is ignored. The handler reads enableCheckBox.getValue() again,
        // so the result is the same however the change arrived.
        enableCheckBox.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
            @Override
            public void update(Boolean unused) {
                handleHealthManagerSwitchValueChange();
            }
        });

        // Schedule and run tasks only during maintenance window
        maintenanceWindowTable = new MaintenanceWindowWidget(NOTICE_WIDTH_PX);
        // Adds 20px of space below the window editor, before the policies box.
        maintenanceWindowTable.getElement().getStyle().setPaddingBottom(20, Style.Unit.PX);
        // Editing the window can make the missing-window warning appear or disappear, so it is
        // recomputed on every change.
        maintenanceWindowTable.addValueChangeObserver(new Observer<Void>() {
            @Override
            public void update(Void unused) {
                preSaveMessageWarning.setVisible(isMaintenanceWindowProbablyNeeded());
            }
        });
        // The editor is added to the panel, not to the grid, so the switch handler can hide it on
        // its own.
        panel.add(maintenanceWindowTable);
        return panel;
    }

    /**
     * Each policy table gets its own row. getRowCount() is read just before each insert, so the
     * row index is always one past the last used row (0, 1, 2 ...), and the insertion order is the
     * display order.
     */
    private Widget createPoliciesConfigBox(){
        // Kept in a field because the switch handler needs it to hide or show all the policies at
        // once.
        configPoliciesBox = new FlowPanel();
        configPoliciesBox.addStyleName(APPStyle.getCss().configBox());
        FlexTableExtended policiesGrid = new FlexTableExtended(0);
        policiesGrid.setCellPaddingBottomPx(CSS.groupPaddingBottom());
        configPoliciesBox.add(policiesGrid);
        // On a freshly built grid getRowCount() is 0, so the header goes into row 0.
        int row = policiesGrid.getRowCount();
        Label label = new Label(MESSAGES.policies());
        label.addStyleName(APPStyle.getCss().contentBoxHeader());
        policiesGrid.setWidget(row, 0, label);

        FlexTableExtended policyTablesGrid = new FlexTableExtended(0);
        policyTablesGrid.addStyleName(CSS.policiesTable());
        policyTablesGrid.setCellPaddingBottomPx(CSS.groupPaddingBottom());
        // Nests the policy tables grid in the row after the header, which is row 1 when the header
        // is row 0.
        policiesGrid.setWidget(policiesGrid.getRowCount(), 0, policyTablesGrid);

        // The display order is set only here. For example, retentionCleanupPolicyTable sits
        // between cleanup and fstrim on screen, even though it comes last in the other methods.
        catchupPolicyTable = new CatchupPolicyTable();
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, catchupPolicyTable);
        handleDefectiveDevicesPolicyTable = new HandleDefectiveDevicesPolicyTable();
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, handleDefectiveDevicesPolicyTable);
        regenerateUnavailableServicePolicyTable = new RegenerateUnavailableServicePolicyTable(NUMBER_FIELD_WIDTH_PX, NOTICE_WIDTH_PX);
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, regenerateUnavailableServicePolicyTable);
        rebalanceDataPolicyTable = new RebalanceDataPolicyTable(NUMBER_FIELD_WIDTH_PX, NOTICE_WIDTH_PX);
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, rebalanceDataPolicyTable);

        rebalanceMetadataPolicyTable = new RebalanceMetadataPolicyTable(NUMBER_FIELD_WIDTH_PX, NOTICE_WIDTH_PX);
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, rebalanceMetadataPolicyTable);
        tieringPolicyTable = new TieringPolicyTable(NUMBER_FIELD_WIDTH_PX, NOTICE_WIDTH_PX);
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, tieringPolicyTable);
        recodePolicyTable = new RecodePolicyTable(NUMBER_FIELD_WIDTH_PX, NOTICE_WIDTH_PX);
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, recodePolicyTable);
        placementPolicyTable = new EnforcePlacementPolicyTable(NUMBER_FIELD_WIDTH_PX, NOTICE_WIDTH_PX);
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, placementPolicyTable);
        cleanupPolicyTable = new CleanupPolicyTable(NUMBER_FIELD_WIDTH_PX, NOTICE_WIDTH_PX);
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, cleanupPolicyTable);
        retentionCleanupPolicyTable = new RetentionCleanupPolicyTable(NUMBER_FIELD_WIDTH_PX, NOTICE_WIDTH_PX);
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, retentionCleanupPolicyTable);
        fstrimPolicyTable = new FstrimPolicyTable(NUMBER_FIELD_WIDTH_PX, NOTICE_WIDTH_PX);
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, fstrimPolicyTable);
        scrubPolicyTable = new ScrubPolicyTable(NUMBER_FIELD_WIDTH_PX, NOTICE_WIDTH_PX);
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, scrubPolicyTable);
        eraseSnapshotsPolicyTable = new EraseSnapshotsPolicyTable(NUMBER_FIELD_WIDTH_PX, NOTICE_WIDTH_PX);
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, eraseSnapshotsPolicyTable);
        eraseVolumePolicyTable = new EraseVolumePolicyTable(NUMBER_FIELD_WIDTH_PX, NOTICE_WIDTH_PX);
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, eraseVolumePolicyTable);
        resetAccountingPolicyTable = new ResetAccountingPolicyTable(NUMBER_FIELD_WIDTH_PX, NOTICE_WIDTH_PX);
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, resetAccountingPolicyTable);
        ejectableDevicePolicyTable = new EjectableDevicePolicyTable(NUMBER_FIELD_WIDTH_PX, NOTICE_WIDTH_PX);
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, ejectableDevicePolicyTable);
        automaticReleaseRolloutPolicyTable = new AutomaticReleaseRolloutPolicyTable(NUMBER_FIELD_WIDTH_PX, NOTICE_WIDTH_PX);
        policyTablesGrid.setWidget(policyTablesGrid.getRowCount(), 0, automaticReleaseRolloutPolicyTable);

        // Hidden until isMaintenanceWindowProbablyNeeded() first reports true, from setData() or a
        // maintenance window change.
        preSaveMessageWarning = new SeverityMessage(MESSAGES.policiesWithTimeWindow(), SeverityMessage.Level.WARNING);
        preSaveMessageWarning.setVisible(false);
        preSaveMessageWarning.addStyleName(APPStyle.getCss().configPreSaveInfoBox());
        // The warning is added to configPoliciesBox after the grid, so turning the switch off
        // hides it along with the policies.
        configPoliciesBox.add(preSaveMessageWarning);
        return configPoliciesBox;
    }

    /**
     * Turning the Health Manager off hides the maintenance window and all policies and shows the
     * warning that it should stay active; turning it on does the reverse.
     */
    private void handleHealthManagerSwitchValueChange(){
        // true shows the window editor and policies and hides the warning row; false does the
        // opposite.
        boolean visible = enableCheckBox.getValue();
        hmWarningMessageGrid.setVisible(!visible);
        maintenanceWindowTable.setVisible(visible);
        configPoliciesBox.setVisible(visible);
    }

    /**
     * Builds a config purely from the current widget state, not from data. It is used both for
     * saving and for the warning check, so unsaved edits count.
     */
    private HealthManagerConfig extractConfig() {

        // Every field is set from a widget, so nothing from data or DEFAULT_CONFIG carries over
        // into the saved config.
        HealthManagerConfig.Builder builder = new HealthManagerConfig.Builder();

        builder.enable(enableCheckBox.getValue());
        builder.maintenanceWindow(maintenanceWindowTable.getMaintenanceWindow());
        builder.catchupPolicy(catchupPolicyTable.getPolicy());
        builder.handleDefectiveDevicesPolicy(handleDefectiveDevicesPolicyTable.getPolicy());
        builder.regenerateUnavailableServicePolicy(regenerateUnavailableServicePolicyTable.getPolicy());
        builder.rebalanceDataPolicy(rebalanceDataPolicyTable.getPolicy());
        builder.rebalanceMetadataPolicy(rebalanceMetadataPolicyTable.getPolicy());
        builder.tieringPolicy(tieringPolicyTable.getPolicy());
        builder.recodePolicy(recodePolicyTable.getPolicy());
        builder.enforcePlacementPolicy(placementPolicyTable.getPolicy());
        builder.cleanupPolicy(cleanupPolicyTable.getPolicy());
        builder.fstrimPolicy(fstrimPolicyTable.getPolicy());
        builder.scrubPolicy(scrubPolicyTable.getPolicy());
        builder.eraseSnapshotPolicy(eraseSnapshotsPolicyTable.getPolicy());
        builder.eraseVolumePolicy(eraseVolumePolicyTable.getPolicy());
        builder.resetAccountingPolicy(resetAccountingPolicyTable.getPolicy());
        builder.ejectableDevicesPolicy(ejectableDevicePolicyTable.getPolicy());
        builder.automaticReleaseRolloutPolicy(automaticReleaseRolloutPolicyTable.getPolicy());
        builder.retentionCleanupPolicy(retentionCleanupPolicyTable.getPolicy());

        // A new config is built on every call, including each warning check.
        return builder.build();
    }

    /**
     * Returns true when no maintenance window is set (null or empty) but at least one policy is
     * restricted to it. As the warning text says, such policies then run at any time.
     */
    private boolean isMaintenanceWindowProbablyNeeded() {
        HealthManagerConfig config = extractConfig();
        // Example: the window editor holds no window, or an empty one, and the config reports at
        // least one enabled policy restricted to the maintenance window. The method returns true
        // and the warning appears. Once a non-empty window is entered, the first operand becomes
        // false and the warning is hidden again.
        return (config.getMaintenanceWindow() == null || config.getMaintenanceWindow().isEmpty()) && config.hasEnabledPoliciesRestrictedToMaintenanceWindow();
    }
}
