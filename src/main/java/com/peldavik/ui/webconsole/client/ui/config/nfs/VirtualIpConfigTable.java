/*
 * Builds a configuration box that lists virtual IP groups as editable entries in one scope cell of
 * an NFS scope container, with a button that adds blank entries. setData keeps the loaded list and
 * rebuilds one VirtualIpGroupWidget per group. hasChanges and getRemovedVirtualIpGroupIds then
 * compare that kept list with the entries now in the container, matching them by group id.
 * validate and extractVirtualIpGroups read the same entries to check them and turn them back into
 * VirtualIpGroup objects. setReadOnly should be called before setData, because the stored flag
 * only reaches entries created afterwards.
 */
package com.peldavik.ui.webconsole.client.ui.config.nfs;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryButton;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.shared.configs.VirtualIpGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VirtualIpConfigTable extends Composite implements
        HasConfigurationForm<List<VirtualIpGroup>> {
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    @SuppressWarnings("WeakerAccess")
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Virtual IP configuration")
        @Description("Header")
        String virtualIpGroups();

        @DefaultMessage("Add Virtual IP group")
        @Description("Button")
        String addVirtualIpGroup();
    }

    /**
     * Holds every group entry under the VIRTUAL_IP_CONFIG key, and every read and write in this
     * class goes through that one key.
     */
    private NfsConfigScopeContainer virtualIpGroupScopeContainer;
    private AddScopeEntryButton addVirtualIpGroupLabel;

    /**
     * The list last passed to setData, kept as the baseline for the change and removal checks; it
     * is null until setData is called or after a null list is passed.
     */
    private List<VirtualIpGroup> data;
    /**
     * Used only when setData creates entries; entries added with the button are always created
     * editable.
     */
    private boolean readOnly;

    public VirtualIpConfigTable() {
        FlowPanel contentPanel = new FlowPanel();
        contentPanel.addStyleName(APPStyle.getCss().configBox());
        Label scopeHeaderLabel = new Label(MESSAGES.virtualIpGroups());
        scopeHeaderLabel.addStyleName(APPStyle.getCss().contentBoxHeader());
        contentPanel.add(scopeHeaderLabel);

        virtualIpGroupScopeContainer = new NfsConfigScopeContainer();
        virtualIpGroupScopeContainer.addScopeCell(ScopeKey.VIRTUAL_IP_CONFIG);
        contentPanel.add(virtualIpGroupScopeContainer);

        // Clicking adds an entry with no data and flashes it so the user can spot it; because it
        // matches no loaded id, hasChanges reports a change for it.
        addVirtualIpGroupLabel = new AddScopeEntryButton(MESSAGES.addVirtualIpGroup()) {
            @Override
            protected void processClick() {
                VirtualIpGroupWidget virtualIpGroupWidget = createVirtualIpGroupConfigWidget(null, false);
                virtualIpGroupScopeContainer.addScopeCellEntry(ScopeKey.VIRTUAL_IP_CONFIG, virtualIpGroupWidget);
                // Highlight new entry
                virtualIpGroupWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
            }
        };
        addVirtualIpGroupLabel.addStyleName(APPStyle.getCss().primaryButtonSmall());
        addVirtualIpGroupLabel.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        contentPanel.add(addVirtualIpGroupLabel);

        initWidget(contentPanel);
    }

    @Override
    public void setDefaults() {
        virtualIpGroupScopeContainer.clearScopeCells();
    }

    @Override
    public void setData(List<VirtualIpGroup> virtualIpGroups) {
        this.data = virtualIpGroups;

        // A null list only clears the entries and leaves data null, so hasChanges then reports
        // true exactly when entries have been added since.
        if (virtualIpGroups == null) {
            setDefaults();
            return;
        }

        // Old entries are cleared first so that a repeated call replaces the rows instead of
        // appending to them.
        virtualIpGroupScopeContainer.clearScopeCells();
        for (VirtualIpGroup virtualIpGroup : virtualIpGroups) {
            VirtualIpGroupWidget virtualIpGroupWidget = createVirtualIpGroupConfigWidget(virtualIpGroup, readOnly);
            virtualIpGroupScopeContainer.addScopeCellEntry(ScopeKey.VIRTUAL_IP_CONFIG, virtualIpGroupWidget);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // This only hides the add button; entry widgets that already exist keep the read-only
        // state they were created with.
        addVirtualIpGroupLabel.setVisible(!readOnly);
    }

    @Override
    public boolean hasChanges() {
        boolean changes = false;
        // With no baseline, any entry at all counts as a change.
        if (data == null || data.isEmpty()) {
            return virtualIpGroupScopeContainer.hasCellEntries(ScopeKey.VIRTUAL_IP_CONFIG);
        }
        List<NfsConfigEntry> entries = virtualIpGroupScopeContainer
                .getCellEntriesAsWidgets(ScopeKey.VIRTUAL_IP_CONFIG);
        // A count mismatch means groups were added or removed; for example, 2 loaded groups
        // against 3 entries returns true without comparing ids.
        if (data.size() != entries.size()) {
            return true;
        }
        // With equal counts, a change is either an entry whose config id is not among the loaded
        // ids, such as a new group replacing a deleted one, or an entry that reports its own
        // edits.
        Set<String> virtualIpGroupIds = new HashSet<>();
        for (VirtualIpGroup virtualIpGroup : data) {
            virtualIpGroupIds.add(virtualIpGroup.getId());
        }
        for (NfsConfigEntry entry : entries) {
            if (!virtualIpGroupIds.contains(entry.getConfigId())
                    || entry.hasChanges()) {
                changes = true;
                break;
            }
        }
        return changes;
    }

    /**
     * Checks entries in container order and returns the first failing result, so only one message
     * is reported at a time.
     */
    public ValidationResult validate() {
        List<NfsConfigEntry> entries = virtualIpGroupScopeContainer
                .getCellEntriesAsWidgets(ScopeKey.VIRTUAL_IP_CONFIG);
        for (NfsConfigEntry entry : entries) {
            ValidationResult result = entry.validateAndGetMessage();
            if (!result.isValid()) {
                return result;
            }
        }

        return ValidationResult.createValid();
    }

    public List<VirtualIpGroup> extractVirtualIpGroups() {
        List<VirtualIpGroup> virtualIpGroups = new ArrayList<>();
        List<NfsConfigEntry> entries = virtualIpGroupScopeContainer
                .getCellEntriesAsWidgets(ScopeKey.VIRTUAL_IP_CONFIG);
        for (NfsConfigEntry entry : entries) {
            // The cast holds because this class only ever adds VirtualIpGroupWidget entries to
            // this cell.
            virtualIpGroups.add(((VirtualIpGroupWidget) entry).extractConfig());
        }
        return virtualIpGroups;
    }

    /**
     * Returns the loaded ids that no longer have a matching entry; for example, loaded ids a, b, c
     * with entries a and c gives [b]. The order comes from a HashSet and is not stable, and the
     * list is empty when nothing was loaded.
     */
    public List<String> getRemovedVirtualIpGroupIds() {
        if (data == null || data.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> virtualIpGroupIds = new HashSet<>();
        for (VirtualIpGroup virtualIpGroup : data) {
            virtualIpGroupIds.add(virtualIpGroup.getId());
        }
        List<NfsConfigEntry> entries = virtualIpGroupScopeContainer
                .getCellEntriesAsWidgets(ScopeKey.VIRTUAL_IP_CONFIG);
        for (NfsConfigEntry entry : entries) {
            virtualIpGroupIds.remove(entry.getConfigId());
        }
        return new ArrayList<>(virtualIpGroupIds);
    }

    /**
     * The read-only state is applied before the data is set, and a null group gives a blank entry.
     */
    private static VirtualIpGroupWidget createVirtualIpGroupConfigWidget(VirtualIpGroup data,
                                                              boolean readOnly) {
        VirtualIpGroupWidget widget = new VirtualIpGroupWidget();
        widget.setReadOnly(readOnly);
        widget.setData(data);
        return widget;
    }
}
