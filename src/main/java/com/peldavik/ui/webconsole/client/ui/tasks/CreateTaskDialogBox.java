/*
 * Builds a confirmation dialog that starts a storage task of one operation type on selected
 * devices or volumes, and turns the user's input into a CreateTaskRequest. The constructor stores
 * the targets and descriptor maps, then renders content chosen by the type. Most types show a list
 * of targets with their used space and a total. Rebalance shows two threshold boxes and a
 * utilization bar that is redrawn on blur. On confirm the rebalance thresholds are checked, a
 * request is built with a target restriction or rebalance settings, registered observers receive
 * it, and the dialog hides; invalid thresholds keep the dialog open with an error.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.IntegerBox;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.tasks.menu.TaskActionKeys.OperationTypeTask;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxListWidget.RowEntryData;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.devices.DeviceContent;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.tasks.CreateTaskRequest;
import com.peldavik.ui.webconsole.shared.tasks.RebalanceSettings;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.TaskType;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import static java.util.Arrays.asList;

public class CreateTaskDialogBox extends ConfirmationDialogBoxGeneric {
    /**
     * Localized texts from WidgetMessages, created by GWT deferred binding; the DefaultMessage
     * values apply when no translation exists.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    static private final Resources.Css CSS = RES.css();

    static {
        // Injects the stylesheet once when the class loads, so the class names used by every
        // widget below have rules before the first dialog is shown.
        CSS.ensureInjected();
    }

    /**
     * Receives one CreateTaskRequest per confirmed dialog, and only when createTaskRequest returns
     * a non-null request; observers subscribe through addCreateTaskRequestObserver.
     */
    private final Observable<CreateTaskRequest> createTaskRequestObservable = Observable.createObservable();

    /**
     * Target ids, used as keys into deviceMap or volumeMap; never null after the constructor.
     */
    private Set<String> selectedTargets;
    /**
     * Either map may be null; which one is non-null decides whether targets are laid out and
     * restricted as devices or as volumes.
     */
    private Map<String, DeviceDescriptor> deviceMap;
    private Map<String, VolumeDescriptor> volumeMap;
    /**
     * Fixes the dialog content and, through Tools, the TaskType of the built request.
     */
    private OperationTypeTask operationTaskType;
    private IntegerBox underutilizedThresholdInputBox; // [ 5 ... 90 %]
    private IntegerBox overutilizedThresholdInputBox; // [10 ... 95%]
    /**
     * Left and right segments of the utilization bar, whose pixel widths setUtilizationRanges sets
     * from the two thresholds; created only for rebalance.
     */
    private SimplePanel uuPanel;
    private SimplePanel ouPanel;

    private static final String DEVICE_KEYWORD = "device";
    private static final String VOLUME_KEYWORD = "volume";

    private TextBox commentField;

    /**
     * Initial texts of the lower and upper threshold boxes; 50 and 75 leave more than the 5 point
     * gap that validation requires.
     */
    private static final int DEFAULT_LOWER_BOUNDARY = 50;
    private static final int DEFAULT_UPPER_BOUNDARY = 75;
    private static final int DEFAULT_UNDERUTILIZATION_MIN_PERCENT = 5;
    private static final int DEFAULT_UNDERUTILIZATION_MAX_PERCENT = 90;
    private static final int DEFAULT_OVERUTILIZATION_MIN_PERCENT = 10;
    private static final int DEFAULT_OVERUTILIZATION_MAX_PERCENT = 95;
    private static final int DIALOG_MAX_WIDTH_PX = 470;

    /**
     * Creates a new task dialog box that holds the settings and options for the given task type.
     *
     * @param selectedTargets   Set of targeted volumes/devices.
     */
    public CreateTaskDialogBox(OperationTypeTask operationTaskType, Set<String> selectedTargets,
            Map<String, DeviceDescriptor> deviceMap,
            Map<String, VolumeDescriptor> volumeMap) {

        this.operationTaskType = operationTaskType;
        this.deviceMap = deviceMap;
        this.volumeMap = volumeMap;
        // A null or empty selection becomes a fresh empty set, so later loops and isEmpty checks
        // need no null test; a non-empty set is kept by reference, not copied.
        if (selectedTargets != null && !selectedTargets.isEmpty()) {
            this.selectedTargets = selectedTargets;
        } else {
            this.selectedTargets = Sets.newHashSet();
        }
        // Rendering runs last because it reads the type, maps and targets assigned above; an
        // unsupported type makes it throw IllegalStateException, so construction fails.
        renderDialogBox();
    }

    /**
     * Registers an observer that is notified with the new task request once the user confirms the dialog.
     */
    public HandlerRegistration addCreateTaskRequestObserver(Observer<CreateTaskRequest> observer) {
        // The returned registration lets the caller remove the observer again.
        return createTaskRequestObservable.registerObserver(observer);
    }

    /**
     * Invalid rebalance thresholds leave the dialog open with the error set by entriesAreValid.
     * Otherwise the request is built while the widgets still hold the input, observers get it only
     * if it is non-null, and the dialog hides either way, so an empty selection for a target-bound
     * type closes without notifying anyone.
     */
    @Override
    protected void processYesClick() {
        // here we want to catch the state and prepare the task before the popup is hidden.
        if (entriesAreValid()) {
            final CreateTaskRequest createTaskRequest = createTaskRequest();
            if (createTaskRequest != null) { // observers and logic should be only executed if the request is valid
                createTaskRequestObservable.notifyObservers(createTaskRequest);
            }
            this.hide();
        }
    }

    /**
     * Cancel only hides the dialog; no request is built and observers are not notified.
     */
    @Override
    protected void processNoClick() {
        this.hide();
    }

    /**
     * Reports that this dialog handles no key code itself.
     */
    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
        return false;
    }

    /**
     * Sets the button texts, the cancel style and the maximum width, then fills the body by task
     * type, then appends the comment field as a footer entry.
     */
    private void renderDialogBox() {
        super.getConfirmButton().setText(SharedMessages.MESSAGES.startTask());
        super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
        // secondary style for the cancel button
        super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
        super.setDialogBoxMaxWidthInPx(DIALOG_MAX_WIDTH_PX);
        // fill the dialog with content depending on the task type
        switch (operationTaskType) {
        case ENFORCE_PLACEMENT:
            super.setText(MESSAGES.titleEnforcePlacementDialog());
            super.setDialogMessage(MESSAGES.enforcePlacementHelpInfo());
            super.addDialogHeader(MESSAGES.listHeaderVolumes(), true);
            addDialogListRow(MESSAGES.totalSpaceVolumes());
            break;

        case REBALANCE_DATA_DEVICES:
            super.setText(MESSAGES.titleRebalanceDialog());
            super.setDialogMessage(MESSAGES.rebalanceHelpInfo());
            super.addDialogHeader(MESSAGES.rebalanceOptionsTitle(), true);
            // Rebalance shows threshold inputs instead of a target list, since its request carries
            // no targets.
            super.addDialogEntry(createRebalaceOptionsPanel());
            break;

        case CLEANUP:
            super.setText(MESSAGES.titleCleanupDialog());
            super.setDialogMessage(MESSAGES.cleanupHelpInfo());
            super.addDialogHeader(MESSAGES.listHeaderDevices(), true);
            addDialogListRow(MESSAGES.totalSpaceDevices());
            break;

        case SCRUB:
            // The device map is checked first, so with both maps set the device texts and list are
            // shown; with neither map set, no title, message or list is added.
            if (deviceMap != null) {
                super.setText(MESSAGES.titleScrubDeviceDialog());
                super.setDialogMessage(MESSAGES.scrubDeviceHelpInfo());
                super.addDialogHeader(MESSAGES.listHeaderDevices(), true);
                addDialogListRow(MESSAGES.totalSpaceDevices());
            } else if (volumeMap != null) {
                super.setText(MESSAGES.titleScrubVolumeDialog());
                super.setDialogMessage(MESSAGES.scrubVolumeHelpInfo());
                super.addDialogHeader(MESSAGES.listHeaderVolumes(), true);
                addDialogListRow(MESSAGES.totalSpaceVolumes());
            }
            break;

        case DRAIN:
            super.setText(MESSAGES.titleEjectDialog());
            super.setDialogMessage(MESSAGES.ejectHelpInfo());
            super.addDialogHeader(MESSAGES.listHeaderDevices(), true);
            addDialogListRow(MESSAGES.totalSpaceDevices());
            break;

        case REGENERATE:
            super.setText(MESSAGES.titleRegenerateDialog());
            super.setDialogMessage(MESSAGES.regenerateHelpInfo());
            super.addDialogHeader(MESSAGES.listHeaderDevices(), true);
            addDialogListRow(MESSAGES.totalSpaceDevices());
            break;

        // add here other task related types
        default:
            // Reached for any type without a case above; createTaskRequest switches separately on
            // the converted TaskType, so a new type needs a case in both switches.
            throw new IllegalStateException("Task type '" + operationTaskType + "' is not supported within current dialog");
        }

        // footer list entries
        commentField = new TextBox();
        // The text typed here is copied into the request by createTaskRequest.
        commentField.addStyleName(APPStyle.getCss().inputField());
        commentField.getElement().getStyle().setWidth(380, Unit.PX);
        super
                .addFooterEntry(new DialogBoxEntry(MESSAGES.comment(), commentField, 110, true));

    }

    /**
     * Adds a list with the selected targets followed by a label with their total used space.
     *
     * @param overallLabelText prefix of the total space label
     */
    private void addDialogListRow(String overallLabelText) {
        String text = overallLabelText;
        // Returns before adding anything, including the total label, when neither map has entries.
        if ((deviceMap == null || deviceMap.isEmpty()) && (volumeMap == null || volumeMap.isEmpty())) {
            return; // ignore all calls with uninitialized lists
        }
        // The device map wins whenever it is non-null, and every selected id must be a key in it
        // because its descriptor is used without a check. Used space is summed as a long while
        // each id gets its own row; for example 2,000,000 and 500,000 bytes give 2,500,000,
        // appended to the label through the decimal byte formatter.
        if (deviceMap != null) {
            long overallMemoryUsed = 0;
            for (String id : selectedTargets) {
                overallMemoryUsed += deviceMap.get(id).getUsedSpaceInBytes();
                super.addDialogListEntry(createTargetPanel(id, DEVICE_KEYWORD), false);
            }
            text += NumberUnitFormatter.getDecimalBytesFormat().format(overallMemoryUsed);
        } else if (volumeMap != null) {
            long overallMemoryUsed = 0;
            for (String id : selectedTargets) {
                overallMemoryUsed += volumeMap.get(id).getUsedPhysicalSpaceInBytes();
                super.addDialogListEntry(createTargetPanel(id, VOLUME_KEYWORD), false);
            }
            text += NumberUnitFormatter.getDecimalBytesFormat().format(overallMemoryUsed);
        } else {
            // when nothing was passed in constructor of this class
            for (String id : selectedTargets) {
                new EntryRow.Builder().addLabel(new Label(id), 338, 8, 8);
                super.addDialogListEntry(new ArrayList<>(asList(new RowEntryData(id, 338, 8, 8, false))), false);
            }
        }
        // Added after all list rows, so the total appears below them.
        Label label = new Label(text);
        label.addStyleName(APPStyle.getCss().label12_16_M());
        label.getElement().getStyle().setMarginTop(APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);
        super.addDialogEntry(label);
    }

    /**
     * Builds one list row: the id column and, for a known keyword, a column with the formatted
     * used space from the same descriptor addDialogListRow sums. The keyword is compared by equals
     * with the two constants; any other string yields a row holding only the id.
     */
    private List<RowEntryData> createTargetPanel(String id, String TYPE) {
        List<RowEntryData> lowLayer = new ArrayList<>();
        lowLayer.add(new RowEntryData(id, 338, 8, 8, false));
        if (TYPE.equals(VOLUME_KEYWORD)) {
            lowLayer.add(new RowEntryData(MESSAGES.spaceUsed(
                    NumberUnitFormatter.getDecimalBytesFormat().format(volumeMap.get(id).getUsedPhysicalSpaceInBytes())),
                    120, 8, 8, true));
        } else if (TYPE.equals(DEVICE_KEYWORD)) {
            lowLayer.add(new RowEntryData(MESSAGES.spaceUsed(
                    NumberUnitFormatter.getDecimalBytesFormat().format(deviceMap.get(id).getUsedSpaceInBytes())),
                    120, 8, 8, true));
        }

        return lowLayer;
    }

    /// only for rebalance task
    @Deprecated
    private Panel createRebalaceOptionsPanel() {
        // Assembles, top to bottom, the threshold table, the two notices, the bar caption, the
        // utilization bar and the legend. The input boxes and bar segments go into fields because
        // setUtilizationRanges, getRebalanceSettings and entriesAreValid read them later.
        VerticalPanel panel = new VerticalPanel();
        panel.addStyleName(APPStyle.getCss().borderedContainer());
        panel.getElement().getStyle()
                .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);

        FlexTable table = new FlexTable();
        Label lowerBoundaryLabel = new Label(MESSAGES.lowerBoundaryLabel());
        lowerBoundaryLabel.addStyleName(APPStyle.getCss().dialogBoxItemLabel());

        Label upperBoundaryLabel = new Label(MESSAGES.upperBoundaryLabel());
        upperBoundaryLabel.addStyleName(APPStyle.getCss().dialogBoxItemLabel());

        underutilizedThresholdInputBox = new IntegerBox();
        underutilizedThresholdInputBox.addStyleName(APPStyle.getCss().inputField());
        underutilizedThresholdInputBox.addStyleName(CSS.doubleInputField());
        // Set as text; IntegerBox parses it when getValue is read.
        underutilizedThresholdInputBox.setText(String.valueOf(DEFAULT_LOWER_BOUNDARY));
        // update the rebalance ranges
        underutilizedThresholdInputBox.addBlurHandler(new BlurHandler() {
            // Redraws the bar and rechecks the gap when focus leaves the box; typing alone does
            // not update it.
            @Override
            public void onBlur(BlurEvent event) {
                setUtilizationRanges();
            }
        });

        overutilizedThresholdInputBox = new IntegerBox();
        overutilizedThresholdInputBox.setText(String.valueOf(DEFAULT_UPPER_BOUNDARY));
        overutilizedThresholdInputBox.addStyleName(APPStyle.getCss().inputField());
        overutilizedThresholdInputBox.addStyleName(CSS.doubleInputField());
        overutilizedThresholdInputBox.addBlurHandler(new BlurHandler() {
            @Override
            public void onBlur(BlurEvent event) {
                setUtilizationRanges();
            }
        });

        // color symbols next to the threshold inputs
        SimplePanel underutilizedHint = new SimplePanel();
        // The hints beside the inputs reuse the segment styles, tying each threshold to its part
        // of the bar.
        underutilizedHint.addStyleName(CSS.uuPanel());
        underutilizedHint.addStyleName(CSS.panelSymbol());

        SimplePanel overutilizedHint = new SimplePanel();
        overutilizedHint.addStyleName(CSS.ouPanel());
        overutilizedHint.addStyleName(CSS.panelSymbol());

        // Row 0 holds the lower threshold and row 1 the upper, each as label, input and color
        // hint.
        table.setWidget(0, 0, lowerBoundaryLabel);
        table.setWidget(0, 1, underutilizedThresholdInputBox);
        table.setWidget(0, 2, underutilizedHint);
        table.setWidget(1, 0, upperBoundaryLabel);
        table.setWidget(1, 1, overutilizedThresholdInputBox);
        table.setWidget(1, 2, overutilizedHint);

        // Notice
        Label underutilizedNotice = new Label(MESSAGES.noticeUnderutilized());
        underutilizedNotice.addStyleName(APPStyle.getCss().dialogBoxItemLabel());
        underutilizedNotice.addStyleName(CSS.notice());
        Label overutilizedNotice = new Label(MESSAGES.noticeOverrutilized());
        overutilizedNotice.addStyleName(APPStyle.getCss().dialogBoxItemLabel());
        overutilizedNotice.addStyleName(CSS.notice());

        // add panel use as diagram
        Label percentRange = new Label(MESSAGES.deviceSpaceUtilization());
        percentRange.addStyleName(CSS.deviceSpaceUtilizationLabel());
        HorizontalPanel utilizationBar = new HorizontalPanel();
        utilizationBar.addStyleName(CSS.wholeRangeContainer());

        // The under segment is added first so it sits left and the over segment right; the legend
        // gives the container's own style to the properly utilized symbol.
        this.uuPanel = new SimplePanel();
        uuPanel.addStyleName(CSS.uuPanel());
        utilizationBar.add(uuPanel);
        this.ouPanel = new SimplePanel();
        ouPanel.addStyleName(CSS.ouPanel());
        utilizationBar.add(ouPanel);
        // Must run after uuPanel and ouPanel exist, since it sets their widths; it draws the bar
        // for the defaults 50 and 75.
        setUtilizationRanges();

        FlexTable legend = new FlexTable();
        legend.getElement().getStyle().setMarginTop(5, Unit.PX);
        SimplePanel underutilizedSymbol = new SimplePanel();
        underutilizedSymbol.addStyleName(CSS.uuPanel());
        underutilizedSymbol.addStyleName(CSS.panelSymbol());
        SimplePanel properlyUtilizedSymbol = new SimplePanel();
        properlyUtilizedSymbol.addStyleName(CSS.wholeRangeContainer());
        properlyUtilizedSymbol.addStyleName(CSS.panelSymbol());
        SimplePanel overutilizedSymbol = new SimplePanel();
        overutilizedSymbol.addStyleName(CSS.ouPanel());
        overutilizedSymbol.addStyleName(CSS.panelSymbol());
        // Legend row pairs each symbol with its label, left to right in the same order as the bar.
        legend.setWidget(0, 0, underutilizedSymbol);
        legend.setWidget(0, 1, new Label(MESSAGES.underutilized()));
        legend.getCellFormatter().setStyleName(0,1,CSS.notice());
        legend.setWidget(0, 2, properlyUtilizedSymbol);
        legend.setWidget(0, 3, new Label(MESSAGES.properlyUtilized()));
        legend.getCellFormatter().setStyleName(0,3,CSS.notice());
        legend.setWidget(0, 4, overutilizedSymbol);
        legend.setWidget(0, 5, new Label(MESSAGES.overutilized()));
        legend.getCellFormatter().setStyleName(0,5,CSS.notice());

        // assemble
        panel.add(table);
        panel.add(underutilizedNotice);
        panel.add(overutilizedNotice);
        panel.add(percentRange);
        panel.add(utilizationBar);
        panel.add(legend);

        return panel;
    }

    /**
     * Empty or unparsable boxes read as 0. Values are clamped to 0..100 and written back, so
     * typing 120 shows 100. A gap under 5 only shows an error here; the confirm button is blocked
     * by entriesAreValid, not by this method.
     */
    private void setUtilizationRanges() {
        setErrorMessage(""); // reset error message during updates
        Integer lowerBoundaryValue = (underutilizedThresholdInputBox.getValue() == null)? 0:underutilizedThresholdInputBox.getValue();
        int upperBoundaryValue = (overutilizedThresholdInputBox.getValue() == null)? 0:overutilizedThresholdInputBox.getValue();
        // get the values & limit them
        if (lowerBoundaryValue < 0) {
            lowerBoundaryValue = 0;
            underutilizedThresholdInputBox.setValue(lowerBoundaryValue);
        } else if (lowerBoundaryValue > 100) {
            lowerBoundaryValue = 100;
            underutilizedThresholdInputBox.setValue(lowerBoundaryValue);
        }
        if (upperBoundaryValue < 0) {
            upperBoundaryValue = 0;
            overutilizedThresholdInputBox.setValue(upperBoundaryValue);
        } else if (upperBoundaryValue > 100) {
            upperBoundaryValue = 100;
            overutilizedThresholdInputBox.setValue(upperBoundaryValue);
        }
        // check for a correct relation between both boundaries
        if (upperBoundaryValue - lowerBoundaryValue < 5) {
            setErrorMessage(MESSAGES.invalidBoundaryThreshold());
        }
        // update widgets
        double sizeLUp = CSS.deviceUtilizationBarWidth() * lowerBoundaryValue / 100;
        double sizeUUp =
                CSS.deviceUtilizationBarWidth() - CSS.deviceUtilizationBarWidth() * upperBoundaryValue / 100;
        uuPanel.getElement().getStyle().setWidth(sizeLUp, Unit.PX);
        ouPanel.getElement().getStyle().setWidth(sizeUUp, Unit.PX);
    }

    /**
     * Generates a create task request from the dialog's settings. Returns NULL if no targets are selected for a task
     * type that requires them.
     */
    @Nullable
    private CreateTaskRequest createTaskRequest() {
        // The switch below works on the converted TaskType, not on the dialog's operation type. An
        // empty selection is rejected only for types that need targets, since rebalance ignores
        // selectedTargets.
        final TaskType type = Tools.convertOperationTaskTypeToTaskType(operationTaskType);
        if (selectedTargets.isEmpty() && type != TaskType.REBALANCE_DATA_DEVICES) {
            return null;
        }

        final CreateTaskRequest.Builder builder = new CreateTaskRequest.Builder()
                .taskType(type)
                .comment(commentField.getText());

        // These three types always restrict to devices, turning ids into longs through
        // convertToLongList over deviceMap.
        switch (type) {
        case CLEANUP:
        case DRAIN:
        case REGENERATE:
            // restrict to devices
            return builder
                    .restrictToDevices(convertToLongList(type, selectedTargets, deviceMap))
                    .build();
        case SCRUB:
        case ENFORCE_PLACEMENT:
            // restrict to volumes or devices
            if (volumeMap != null) {
                builder.restrictToVolumes(Lists.newArrayList(selectedTargets));
            } else if (deviceMap != null) {
                builder.restrictToDevices(convertToLongList(type, selectedTargets, deviceMap));
            }
            return builder.build();
        case REBALANCE_DATA_DEVICES:
            // no need to have affected targets
            return builder
                    .rebalanceSettings(getRebalanceSettings())
                    .build();
        default:
            // Reached for TaskType values without a case above.
            throw new UnsupportedOperationException(type + " no longer supported");
        }
    }

    /**
     * Creates the rebalance settings from the entered values; empty inputs count as 0. Returns null for other task
     * types.
     */
    private final RebalanceSettings getRebalanceSettings() {
        // createTaskRequest calls this only for rebalance, where the guard passes.
        if (this.operationTaskType != OperationTypeTask.REBALANCE_DATA_DEVICES) {
            return null;
       }
        // Empty boxes count as 0 here too; since processYesClick runs entriesAreValid first,
        // values reaching this builder lie in 5..95 and are at least 5 apart.
        return new RebalanceSettings.Builder()
                    .underutilizedThresholdPercentage((underutilizedThresholdInputBox.getValue() == null)? 0:underutilizedThresholdInputBox.getValue())
                    .overutilizedThresholdPercentage((overutilizedThresholdInputBox.getValue() == null)? 0:overutilizedThresholdInputBox.getValue())
                    .build();
    }

    /**
     * Checks for all user-inputs whether they are valid before pressing the create-button.
     */
    private boolean entriesAreValid() {
        if (this.operationTaskType != OperationTypeTask.REBALANCE_DATA_DEVICES) {
            return true; // nothing to check
        }

        int lowerThreshold = (underutilizedThresholdInputBox.getValue() == null)? 0:underutilizedThresholdInputBox.getValue();
        int upperThreshold = (overutilizedThresholdInputBox.getValue() == null)? 0:overutilizedThresholdInputBox.getValue();
        // Both thresholds must lie in 5..95, the underutilization minimum and overutilization
        // maximum acting as shared bounds; an empty box reads as 0 and fails. For example lower 3
        // fails, and lower 50 with upper 96 fails.
        if (lowerThreshold > DEFAULT_OVERUTILIZATION_MAX_PERCENT || lowerThreshold < DEFAULT_UNDERUTILIZATION_MIN_PERCENT
                || upperThreshold > DEFAULT_OVERUTILIZATION_MAX_PERCENT || upperThreshold < DEFAULT_UNDERUTILIZATION_MIN_PERCENT) {
            setErrorMessage(MESSAGES.invalidBoundaryValues());
            return false;
        }

        // Upper must exceed lower by at least 5: 50 and 55 pass, 50 and 54 fail with the gap
        // message, and equal or reversed values fail too.
        if (upperThreshold - lowerThreshold < 5.0) {
            setErrorMessage(MESSAGES.invalidBoundaryThreshold());
            return false;
        }

        return true;
    }

    /**
     * Ids missing from the map are skipped, and each kept id goes through Long.parseLong, which
     * throws NumberFormatException for a non-numeric id. Output follows the set's iteration order.
     */
    private static final List<Long> convertToLongList(TaskType type, Set<String> targetIds, Map<String, DeviceDescriptor> devices) {
        List<Long> longIds = Lists.newArrayList();
        switch (type) {
        // A device is kept only if its content list has a DATA_DEVICE entry; its id is appended
        // once per such entry, and devices with none are left out.
        case CLEANUP:
            // special handling, only converts to data devices
            for (String id : targetIds) {
                if (devices.get(id) == null) {
                    continue;
                }
                for (DeviceContent c : devices.get(id).getDeviceContentList()) {
                    if (c.getContentType() == DeviceContent.ContentType.DATA_DEVICE) {
                        longIds.add(Long.parseLong(id));
                    }
                }
            }
            break;
        default:
            for (String id : targetIds) {
                if (devices.get(id) == null) {
                    continue;
                }
                longIds.add(Long.parseLong(id));
            }
            break;
        }

        return longIds;
    }

    /**
     * Each method returns its localized text; {0} in spaceUsed is replaced by the argument, so
     * "128kB" gives " (128kB used)".
     */
    public interface WidgetMessages extends Messages {

        @DefaultMessage("Cleanup Data Device")
        @Description("Title of dialog box cleanup process")
        String titleCleanupDialog();

        @DefaultMessage("Rebalance Task")
        @Description("Title of dialog box for rebalancing process")
        String titleRebalanceDialog();

        @DefaultMessage("Enforce Placement")
        @Description("Title of dialog box to enforce placement")
        String titleEnforcePlacementDialog();

        @DefaultMessage("Scrub Device")
        @Description("Title of dialog box to scrub device")
        String titleScrubDeviceDialog();

        @DefaultMessage("Scrub Volume")
        @Description("Title of dialog box to scrub volume")
        String titleScrubVolumeDialog();

        @DefaultMessage("Drain Device")
        @Description("Title of dialog box for removing a device")
        String titleEjectDialog();

        @DefaultMessage("Regenerate Defective Device")
        @Description("Title of dialog box for removing a device")
        String titleRegenerateDialog();

        @DefaultMessage("Analyze Volume")
        @Description("Title of a dialog box for starting analyze volumes task")
        String titleAnalyzeVolumesDialog();

        @DefaultMessage("The Cleanup task will remove deleted files or replicas from the device. "
                + "This task should be executed after a device has been offline, disconnected or unavailable for some time.")
        @Description("Help information for cleanup task")
        String cleanupHelpInfo();

        @DefaultMessage("A rebalance task will move data from overutilized devices to underutilized devices")
        @Description("Help information for rebalancing")
        String rebalanceHelpInfo();

        @DefaultMessage("The enforce placement task ensures placement policy compliance and the correct replication factor for "
                + "all files in a volume, as well as for the metadata replicas. Replicas not matching the placement policy "
                + "will be moved, and replicas residing on disconnected or decommissioned devices will be replaced. "
                + "Superfluous replicas will be deleted and missing replicas created. This task should be executed after changing "
                + "the placement policy or the replication factor of a volume.")
        @Description("Help information for Enforce File Placement task")
        String enforcePlacementHelpInfo();

        @DefaultMessage("This will start volume scrub on volumes related to selected device/s."
                + " The volume scrub checks the integrity of all files on the selected devices."
                + " File checksums will be evaluated and missing or corrupt data will be restored.")
        @Description("Help information for device scrubber")
        String scrubDeviceHelpInfo();

        @DefaultMessage("The volume scrub checks the integrity of all files on the selected "
                + "volumes. All checksums on all replicas will be validated, missing or corrupted "
                + "blocks will be replaced.")
        @Description("Help information for volume scrubber")
        String scrubVolumeHelpInfo();

        @DefaultMessage("List of selected data devices")
        @Description("Headline for the list of data devices.")
        String listHeaderDevices();

        @DefaultMessage("Selected volumes")
        @Description("Headline for the list of volumes")
        String listHeaderVolumes();

        @DefaultMessage(" ({0} used)")
        @Description("Label shown next to a device indicating the disk usage.")
        String spaceUsed(@Example("128kB") String usage);

        @DefaultMessage("Total storage affected by this task: ")
        @Description("Label indicating the total storage (in bytes) related to the mode/task.")
        String totalSpaceDevices();

        @DefaultMessage("Total storage affected by this task: ")
        @Description("Label indicating the total volume (in bytes) related to the task.")
        String totalSpaceVolumes();

        @DefaultMessage("All replicas on the device will be moved to other devices. The device can be safely removed from the system after successful completion of this task.")
        @Description("Help information for eject device task")
        String ejectHelpInfo();

        @DefaultMessage("All data which was available on the faulty device will be rebuilt on other"
                + " devices. The faulty device is not required for this operation.")
        @Description("Help information for eject device task")
        String regenerateHelpInfo();

        @DefaultMessage("Invalid values: threshold for overutilized devices must be at list by 5% larger than for underutilized devices.")
        @Description("Error message if invalid boundaries for rebalance settings are used.")
        String invalidBoundaryThreshold();

        @DefaultMessage("Invalid values: values must be in range of 5% \u2014 95%.")
        @Description("Error message if invalid boundaries for rebalance settings are used.")
        String invalidBoundaryValues();

        @DefaultMessage("Thresholds for device classification")
        @Description("Title for rebalance settings.")
        String rebalanceOptionsTitle();

        @DefaultMessage("Threshold for underutilized devices less than, (%)*")
        @Description("Title for lower boundary label.")
        String lowerBoundaryLabel();

        @DefaultMessage("Threshold for overutilized devices more than, (%)**")
        @Description("Title for upper boundary label.")
        String upperBoundaryLabel();

        @DefaultMessage("*Reasonable values are in the range of 5-90%")
        @Description("Notice for thresolds.")
        String noticeUnderutilized();

        @DefaultMessage("**Reasonable values are in the range of 10-95%")
        @Description("Notice for thresolds.")
        String noticeOverrutilized();

        @DefaultMessage("Setup for device space utilization")
        @Description("Header for utilization setup bar.")
        String deviceSpaceUtilization();

        @DefaultMessage("underutilized")
        @Description("Symbol lable")
        String underutilized();

        @DefaultMessage("properly utilized")
        @Description("Symbol lable")
        String properlyUtilized();

        @DefaultMessage("overutilized")
        @Description("Symbol lable")
        String overutilized();

        @DefaultMessage("Comment")
        @Description("Symbol lable")
        String comment();
    }

    /**
     * Binds the stylesheet; the class-name methods return the names GWT assigns to its classes,
     * and deviceUtilizationBarWidth returns an integer constant defined in it.
     */
    public interface Resources extends ClientBundle {
        @Source("css/CreateTaskDialogBox.css")
        Css css();

        public interface Css extends CssResource {

            /**
             * Pixel width of the whole utilization bar; setUtilizationRanges scales both segments
             * against it.
             */
            int deviceUtilizationBarWidth();

            /**
             * CSS selector for the threshold input boxes.
             */
            String doubleInputField();

            String wholeRangeContainer();

            String uuPanel();

            String ouPanel();

            String notice();

            String panelSymbol();

            String deviceSpaceUtilizationLabel();
        }
    }

}
