/*
 * Shows the chosen devices with their current tags and lets the user pick tags to remove and type
 * tags to add. On Save it builds one UpdateDeviceRequest per device. The constructor builds every
 * panel. A change observer on removeTagsPanel keeps the summary of affected devices up to date
 * through setRemoveSummary. On confirmation, isValid checks the typed tags before
 * processOnConfirmation computes each device's new full tag set and passes the list to the
 * observers added with addUpdateDeviceObserver. deviceIds and deviceMap are read by all three
 * steps, and each step skips ids that have no descriptor. For a null or empty selection no panels
 * are built, so removeTagsPanel and addTagsContainer stay null.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.ui.fileplacement.tag.EntryType;
import com.peldavik.ui.webconsole.client.ui.fileplacement.tag.TagEditPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxListWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.SuggestionBoxWidgetRemovable;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.UpdateDeviceRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Modal Dialog box to edit tags present on devices.
 */
public class EditDeviceTagDialogBox extends ConfirmationDialogBoxGeneric {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    // Total width for a rowEntry in the removeTagsPanel.
    private static final int WIDGET_WIDTH_PX = 345;

    /**
     * Receives the request list once per successful Save: one request for each selected id found
     * in deviceMap.
     */
    private final Observable<List<UpdateDeviceRequest>> updateDeviceObservable = Observable.createObservable();

    // Observers notified on change of edit mode
    private final Observable<Boolean> editModeObservable = Observable.createObservable();

    // List of deviceIDs, whose tags are modified by the user.
    private List<String> deviceIds;
    // Map of deviceId to DeviceDescriptor for all devices available at the dialog-box-creation
    // time.
    private Map<String , DeviceDescriptor> deviceMap;
    /**
     * Offers only tags that are already present on the selected devices; its getTags() is the set
     * removed from every device on Save.
     */
    private TagEditPanel removeTagsPanel;
    /**
     * Holds the typed tag boxes under EntryType.TAG; stays null for an empty selection, which is
     * why hasKeyEventConsumer checks it first.
     */
    private ScopesContainer<EntryType, RemovableScopeWidget> addTagsContainer;

    /**
     * Creates a modal dialog box for editing tags on devices
     *
     * @param deviceIds list of devices whose tags will be edited
     * @param predefinedTagSet tags offered as suggestions when adding tags
     * @param deviceMap complete device map from the device manager
     */
    public EditDeviceTagDialogBox(List<String> deviceIds, Set<String> predefinedTagSet, Map<String,
            DeviceDescriptor> deviceMap) {

        // The list is ordered here before it is stored, so the device rows and the request list
        // follow whatever order this call leaves.
        StringUtil.sortAlphaNumeric(deviceIds, true);

        this.deviceIds = deviceIds;
        this.deviceMap = deviceMap;

        // build main content
        super.setModal(true);
        super.setDialogBoxMaxWidthInPx(440);
        super.setText(MESSAGES.dialogTitleEditTags());
        super.setDialogMessage(MESSAGES.infoMessageEditDeviceTags());
        super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
        super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
        super.getConfirmButton().setText(SharedMessages.MESSAGES.save());

        // A null or empty selection skips all panels, shows only an error and hides Save, so no
        // request can be sent from this dialog.
        if (deviceIds != null && !deviceIds.isEmpty()) {

            // collect all tags, which are set on deviceIDs
            final Set<String> availableTags = new HashSet <>();

            // Add device List Panel
            super.addDialogHeader(MESSAGES.deviceSelectionHeader(), true);

            for (String deviceID : deviceIds) {
                // Ids missing from deviceMap get no row and add no tags; setRemoveSummary and
                // processOnConfirmation skip them the same way.
                DeviceDescriptor device = deviceMap.get(deviceID);
                if (device == null) {
                    continue;
                }

                final List<String> itsTagList = device.getDeviceTagList();
                if (null != itsTagList && !itsTagList.isEmpty()) {
                    // Sorted so the joined row text is alphabetical, e.g. tags [b, a] display as
                    // "a, b".
                    Collections.sort(itsTagList);
                    // Union over all selected devices; only these tags can be chosen for removal.
                    availableTags.addAll(itsTagList);
                }
                
                List<DialogBoxListWidget.RowEntryData> row = new ArrayList <>();
                row.add(new DialogBoxListWidget.RowEntryData(deviceID, 50, 8, 8, false));
                // Two columns: the id at 50 px and the joined tags at 320 px, with a dash for a
                // device without tags.
                row.add(new DialogBoxListWidget.RowEntryData((null != itsTagList && !itsTagList.isEmpty()) ?
                        Joiner.on(", ").join(itsTagList) : "—", 320, 8, 8, true));
                super.addDialogListEntry(row, true);
            }

            // Add panel for removing tags
            addDialogHeader(MESSAGES.removeTagsHeader(), false);
            
            // Uses the same width constant as the add-tag boxes, so the remove and add sections
            // line up.
            removeTagsPanel = new TagEditPanel(WIDGET_WIDTH_PX, false,
                    new SafeHtmlBuilder().appendHtmlConstant("deselect").toSafeHtml());

            removeTagsPanel.getElement().getStyle().setMarginTop(APPStyle.getCss()
                    .marginBetweenConfigEntryRows(), Style.Unit.PX);
            removeTagsPanel.setPredefinedTags(new ArrayList <> (availableTags));
            removeTagsPanel.getAddScopeEntryLabel().setText(MESSAGES.removeTagButton());

            // update summary text and show dialog-box on each change in selection of RemoveTags
            removeTagsPanel.addChangeObserver(new Observer <Void> () {
                @Override
                public void update(Void value) {
                    // Re-centres the dialog because the new selection and summary can change its
                    // height.
                    showCentered();
                    setRemoveSummary(availableTags);
                }
            });

            removeTagsPanel.getPanelSummary().addStyleName(APPStyle.getCss().label12_16_R());
            removeTagsPanel.getPanelSummary().getElement().getStyle().setPaddingBottom(
                    APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);

            // Initial summary before any selection: it reads either that the devices have no tags
            // or that none is selected.
            setRemoveSummary(availableTags);
            addDialogEntry(removeTagsPanel);

            // Add panel for adding tags.
            addDialogHeader(MESSAGES.addTagHeader(), false);
            // Hint shown only while no add-tag box exists; the removal observer and the click
            // handler both recompute its visibility.
            final Label addInfo = new Label(MESSAGES.noAddTagSelection());
            addInfo.addStyleName(APPStyle.getCss().label12_16_R());

            addTagsContainer = new ScopesContainer <>(false);

            // set visibility of label on adding or removing an entry from the list in the container.
            addTagsContainer.addRemoveScopeCellEntryObserver(new Observer <EnumKeyAndValue <EntryType,
                    RemovableScopeWidget>>() {
                @Override
                public void update(EnumKeyAndValue <EntryType, RemovableScopeWidget> value) {
                    // Runs when an entry is removed, so the hint reappears once the last tag box
                    // is gone.
                    addInfo.setVisible(!addTagsContainer.hasCellEntries(EntryType.TAG));
                    showCentered();
                }
            });

            // Registers the TAG cell that the click handler below adds entries to.
            addTagsContainer.addScopeCell(EntryType.TAG);
            addTagsContainer.getElement().getStyle().setMarginTop(
                    APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
            addDialogEntry(addTagsContainer);

            addDialogEntry(addInfo);

            AddScopeEntryLabel addTagLabel = new AddScopeEntryLabel(MESSAGES.addTag()) {
                @Override
                protected void processClick() {
                    // Each click adds an empty, enabled box that suggests the predefinedTagSet
                    // passed to the constructor; it is focused and briefly styled so the user sees
                    // where to type.
                    SuggestionBoxWidgetRemovable tagEntryWidget = createTagEntryWidget(
                            null, predefinedTagSet, true);
                    addTagsContainer.addScopeCellEntry(EntryType.TAG, tagEntryWidget);
                    tagEntryWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
                    tagEntryWidget.setFocus(true);
                    addInfo.setVisible(!addTagsContainer.hasCellEntries(EntryType.TAG));
                    showCentered();
                }
            };

            addTagLabel.getElement().getStyle().setPaddingTop(
                    APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

            addDialogEntry(addTagLabel);
            // Starts with no info message; isValid writes its errors to this same area.
            super.setInfoMessage("", false);

        } else {
            // Only path for an empty selection: the error explains why Save is hidden.
            setErrorMessage(MESSAGES.emptySelection());
            super.getConfirmButton().setVisible(false);
        }
    }

    /**
     * Observers get the complete new tag list for each device, not a list of changes; the
     * registration can remove the observer again.
     */
    public HandlerRegistration addUpdateDeviceObserver(Observer<List<UpdateDeviceRequest>> observer) {
        return updateDeviceObservable.registerObserver(observer);
    }

    /**
     * Add edit mode observer to this dialog box.
     *
     * @param observer is notified whenever the edit mode is changed.
     * @return an HandlerRegistration instance which can be used to remove the observer from the
     *         owner.
     */
    public HandlerRegistration addEditModeObserver(Observer<Boolean> observer) {
        return editModeObservable.registerObserver(observer);
    }

    @Override
    protected void processYesClick() {
        // Validation and sending both happen in processOnConfirmation; when validation fails, the
        // dialog stays open.
        processOnConfirmation();
    }

    @Override
    protected void processNoClick() {
        // Cancel only hides the dialog; no observer is notified.
        super.hide();
    }

    /**
     * Returns true as soon as any add-tag box claims the key. With no container (empty selection)
     * or no boxes, the result is false.
     */
    @Override
    protected boolean hasKeyEventConsumer(int keyCode) {
        if (addTagsContainer == null) {
            return false;
        }
        for (RemovableScopeWidget o : addTagsContainer.getCellEntries(EntryType.TAG)) {
            // The cast holds because the click handler adds only SuggestionBoxWidgetRemovable
            // entries.
            SuggestionBoxWidgetRemovable tagWidget = (SuggestionBoxWidgetRemovable) o;

            if (tagWidget.isKeyEventConsumer(keyCode)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Called from the click handler with null text; the box width matches WIDGET_WIDTH_PX.
     */
    private SuggestionBoxWidgetRemovable createTagEntryWidget(String itsText, Set<String>
    predefinedSuggestions, boolean boxEnabled) {

        SuggestionBoxWidgetRemovable widget = new SuggestionBoxWidgetRemovable();
        widget.setBoxEnabled(boxEnabled);
        widget.getBoxElement().getStyle().setWidth(WIDGET_WIDTH_PX, Style.Unit.PX);
        widget.setData(itsText, predefinedSuggestions);

        return widget;
    }

    // Updates removeTagsPanel summary with correct deviceIds, which will be affected by
    // removing of selected tags.
    private void setRemoveSummary(Set<String> availableRemoveCandidates) {
        if (null == availableRemoveCandidates || availableRemoveCandidates.isEmpty()) {
            removeTagsPanel.getPanelSummary().setHTML(MESSAGES.noTagsToRemove());
            return ;
        }

        // Tags, which user wants to remove.
        Set<String> selectedTags = removeTagsPanel.getTags();

        if (null == selectedTags || selectedTags.isEmpty()) {
            removeTagsPanel.getPanelSummary().setHTML(MESSAGES.noRemoveTagSelection());
            return ;
        }

        // A set, so a device holding several selected tags counts once. With {a, b} selected, d1
        // holding a and b, d2 holding b and d3 holding c, the summary lists 2 devices: d1 and d2.
        // Because it is a HashSet, the listed ids need not follow the sorted deviceIds order.
        Set<String> affectedDevices = new HashSet <String> ();

        for (String deviceId : deviceIds) {
            DeviceDescriptor device = deviceMap.get(deviceId);
            if (device == null) {
                continue;
            }

            List<String> itsTagList = device.getDeviceTagList();

            if (null != itsTagList && !itsTagList.isEmpty()) {
                for (String tag : itsTagList) {
                    if (selectedTags.contains(tag)) {
                        affectedDevices.add(deviceId);
                    }
                }
            }
        }

        removeTagsPanel.getPanelSummary().setHTML(MESSAGES.removeSummary(affectedDevices.size(),
                Joiner.on(", ").join(affectedDevices)));
    }

    /**
     * Clears the old message first so a fixed input no longer shows an error. Stops at the first
     * bad box, focuses it and explains why. It dereferences both panels, so it relies on Save
     * being hidden for an empty selection.
     */
    private boolean isValid() {
        setInfoMessage("", false);
        Set<String> tagsToRemove = removeTagsPanel.getTags();

        for (RemovableScopeWidget tagEntry : addTagsContainer.getCellEntries(EntryType.TAG)) {
            SuggestionBoxWidgetRemovable widget = (SuggestionBoxWidgetRemovable) tagEntry;
            String tagToAdd = widget.getText();
            // Blank boxes are ignored here and also skipped when the requests are built.
            if (Strings.isNullOrEmpty(tagToAdd)) {
                continue;
            }

            // A tag that is both removed and added is rejected, not resolved in either direction.
            if (tagsToRemove.contains(tagToAdd)) {
                widget.setFocus(true);
                setInfoMessage(MESSAGES.sameAddAndRemoveTags(tagToAdd), true);
                return false;
            }

            // The message names the allowed character class, while the check itself uses the
            // shared pattern in XssuiConstants.
            if (!XssuiConstants.VALID_DEVICE_TAG_REGEX.test(tagToAdd)) {
                widget.setFocus(true);
                setInfoMessage(SharedMessages.MESSAGES.invalidDeviceTag(tagToAdd, "[A-Za-z0-9_-]"), true);
                return false;
            }
        }
        return true;
    }

    /**
     * For each known device: start from its current tags, drop every selected remove tag, then add
     * every non-blank typed tag. For example, tags {a, b} with remove {a} and add {c} give {b, c}.
     * The set absorbs duplicates, so adding a tag a device already has changes nothing for it.
     */
    private void processOnConfirmation() {
        if (!isValid()) {
            return ;
        }
        List<UpdateDeviceRequest> list = new ArrayList <> ();
        for (String deviceId : deviceIds) {
            DeviceDescriptor device = deviceMap.get(deviceId);

            if (device == null) {
                continue;
            }

            Set<String> tags = new HashSet <> ();

            if (device.getDeviceTagList() != null) {
                tags.addAll(device.getDeviceTagList());
            }
            // Removal runs before the additions; isValid has already ensured the two sets do not
            // overlap.
            tags.removeAll(removeTagsPanel.getTags());

            for (RemovableScopeWidget tagEntry : addTagsContainer.getCellEntries(EntryType.TAG)) {
                String tagValue = ((SuggestionBoxWidgetRemovable) tagEntry).getText();
                if (Strings.isNullOrEmpty(tagValue)) {
                    continue;
                }

                tags.add(tagValue);
            }

            UpdateDeviceRequest request = new UpdateDeviceRequest.Builder()
                    .deviceId(Long.valueOf(device.getDeviceId()))
                    .deviceTags(new ArrayList <>(tags))
                    .build();
            list.add(request);
        }

        // Observers are notified even when every id was missing from deviceMap; the list is then
        // empty.
        updateDeviceObservable.notifyObservers(list);

        // Hidden only after notifying, and only on a valid input.
        super.hide();
    }

    /**
     * GWT generates the implementation from these defaults, and each {n} is filled from the n-th
     * argument.
     */
    public interface WidgetMessages extends Messages {

        @DefaultMessage("Edit Device Tags")
        @Description("Title for the dialog box")
        String dialogTitleEditTags();

        @DefaultMessage("Add/remove tags for selected devices.")
        @Description("Item label")
        String infoMessageEditDeviceTags();

        @DefaultMessage("Select device tag, which needs to be removed")
        @Description("Text")
        String removeTagButton();

        @DefaultMessage("Add device tag")
        @Description("Clickable label")
        String addTag();

        @DefaultMessage("List of selected devices")
        @Description("List header")
        String deviceSelectionHeader();

        @DefaultMessage("Device selection is empty.")
        @Description("Text")
        String emptySelection();

        @DefaultMessage("Tags to remove from selected devices")
        @Description("Text")
        String removeTagsHeader();

        @DefaultMessage("Tags to add to selected devices")
        @Description("Text")
        String addTagHeader();
        @DefaultMessage("Selected devices have no tags, no tags will be removed")
        @Description("Text")
        String noTagsToRemove();

        @DefaultMessage("No tags will be removed from the selected devices")
        @Description("Text")
        String noRemoveTagSelection();

        @DefaultMessage("No tags will be added to the selected devices")
        @Description("Text")
        String noAddTagSelection();

        /**
         * The result is set as HTML: removeSummary(2, "d1, d2") shows the count followed by the
         * ids in bold.
         */
        @DefaultMessage("{0} devices are affected by tag removal: <b>{1}</b>")
        @Description("Text")
        String removeSummary(int numberOfDevices, String deviceIds);

        @DefaultMessage("Unclear setup: tag <b>{0}</b> is present in both \"remove\" and \"add\" tag lists")
        @Description("Text")
        String sameAddAndRemoveTags(String tag);
    }
}
