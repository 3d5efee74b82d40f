/*
 * Combines a file recode policy editor with a redundancy details editor held as an entry in a
 * scopes container under the DETAILS key. The add label creates the details entry and disables its
 * own click, and the container's removal observer enables it again. The label is shown only while
 * the target redundancy is something other than DO_NOT_RECODE. Changes to the recode selection are
 * passed on to the details entry, and the recode widget's remove click is passed on to this
 * widget's own observers. Callers read the three policies separately, and both details getters
 * return null when no entry exists.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import static com.peldavik.ui.webconsole.client.ui.policies.dialog.EditPolicyRuleDialogBox.FIRST_COLUMN_WIDTH;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.shared.policies.EcRedundancyDetailsPolicy;
import com.peldavik.ui.webconsole.shared.policies.FileRecodePolicy;
import com.peldavik.ui.webconsole.shared.policies.ReplicationRedundancyDetailsPolicy;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FileRecodeGroupedWidget extends PolicyWidget {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("add redundancy details")
        String addRedundancyDetails();
    }

    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Notified when the recode widget's remove click fires; addRemoveClickObserver registers
     * callers here.
     */
    private final Observable<Void> removePolicyObservable = Observable.createObservable();

    private FileRecodePolicyWidget recodeWidget;

    private ScopesContainer<RedundancyDetailsWidget.ScopeKey, RemovableScopeWidget> scopesContainer;

    private AddScopeEntryLabel addFileRedundancyLabel;

    public FileRecodeGroupedWidget(PolicyWidgetStyle style, UserPrivileges userPrivileges) {
        super(style, userPrivileges);
    }

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        return removePolicyObservable.registerObserver(observer);
    }

    @Override
    public void setDefaults() {
        // The recode editor is reset first, so the details entry, if there is one, gets the
        // default target redundancy.
        recodeWidget.setDefaults();

        RedundancyDetailsWidget redundancyDetailsWidgetOrNull = getRedundancyDetailsWidgetOrNull();
        if (redundancyDetailsWidgetOrNull != null) {
            redundancyDetailsWidgetOrNull.setDefaults();
            redundancyDetailsWidgetOrNull.updateRedundancyDetails(recodeWidget.getPolicy().getTargetRedundancy());
        }

    }

    /**
     * Loads the recode policy and rebuilds the details entry: any existing entry is removed, and a
     * new one is added only when at least one details policy is non-null. setDefaults runs on the
     * new entry before setData, so fields the given policies leave unset start from their
     * defaults.
     */
    public void setData(@Nonnull FileRecodePolicy fileRecodePolicy,
            ReplicationRedundancyDetailsPolicy replicationRedundancyDetailsPolicy,
            EcRedundancyDetailsPolicy ecRedundancyDetailsPolicy) {

        recodeWidget.setData(fileRecodePolicy);

        // Removing first keeps repeated setData calls from piling up entries.
        scopesContainer.removeScopeCellEntries(RedundancyDetailsWidget.ScopeKey.DETAILS);

        // if we need to add details entry
        if (replicationRedundancyDetailsPolicy != null || ecRedundancyDetailsPolicy != null) {
            RedundancyDetailsWidget detailsEntry = createDetailsEntry();
            scopesContainer.addScopeCellEntry(RedundancyDetailsWidget.ScopeKey.DETAILS, detailsEntry);
            // The click stays disabled while an entry exists; the container's removal observer
            // enables it again.
            addFileRedundancyLabel.disableClick(true);

            detailsEntry.setDefaults();
            detailsEntry.setData(replicationRedundancyDetailsPolicy, ecRedundancyDetailsPolicy);
            detailsEntry.maybeSetMessage(fileRecodePolicy.getTargetRedundancy());
        }

        // Visibility follows the loaded target redundancy, whether or not an entry was added.
        addFileRedundancyLabel.setVisible(
                fileRecodePolicy.getTargetRedundancy() != FileRecodePolicy.TargetRedundancy.DO_NOT_RECODE);
    }

    public FileRecodePolicy getRecodePolicy() {
        return recodeWidget.getPolicy();
    }

    public ReplicationRedundancyDetailsPolicy getReplicationPolicy() {
        RedundancyDetailsWidget redundancyDetailsWidgetOrNull = getRedundancyDetailsWidgetOrNull();
        return redundancyDetailsWidgetOrNull == null ? null : redundancyDetailsWidgetOrNull.getReplicationPolicy();
    }

    public EcRedundancyDetailsPolicy getEcPolicy() {
        RedundancyDetailsWidget redundancyDetailsWidgetOrNull = getRedundancyDetailsWidgetOrNull();
        return redundancyDetailsWidgetOrNull == null ? null : redundancyDetailsWidgetOrNull.getEcPolicy();
    }

    @Override
    public void showOperator(boolean show) {

    }

    @Override
    public void setOperatorValue(String operatorString) {

    }

    @Override
    protected Widget createPolicyWidget(PolicyWidgetStyle style) {
        FlowPanel mainPanel = new FlowPanel();

        recodeWidget = new FileRecodePolicyWidget();
        // On each recode selection, the details entry, if present, is updated to the new target,
        // and the add label is hidden when the policy is null or its target is DO_NOT_RECODE.
        recodeWidget.addSelectRecodeObserver(new Observer<FileRecodePolicy.TargetRedundancy>() {

            @Override
            public void update(@Nullable FileRecodePolicy.TargetRedundancy data) {
                RedundancyDetailsWidget redundancyDetailsWidgetOrNull = getRedundancyDetailsWidgetOrNull();
                if (redundancyDetailsWidgetOrNull != null) {
                    redundancyDetailsWidgetOrNull.updateRedundancyDetails(data);
                }

                addFileRedundancyLabel.setVisible(recodeWidget.getPolicy() != null
                    && recodeWidget.getPolicy().getTargetRedundancy()
                        != FileRecodePolicy.TargetRedundancy.DO_NOT_RECODE);
            }
        });
        recodeWidget.addRemoveClickObserver(new Observer<Void>() {

            @Override
            public void update(Void data) {
                removePolicyObservable.notifyObservers(null);
            }
        });
        recodeWidget.getElement().getStyle().setMarginBottom(5, Style.Unit.PX);
        recodeWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);

        mainPanel.add(recodeWidget);

        scopesContainer = new ScopesContainer<>(false);
        scopesContainer.addScopeCell(RedundancyDetailsWidget.ScopeKey.DETAILS, 1);
        // When the details entry is removed, the add label becomes clickable again.
        scopesContainer.addRemoveScopeCellEntryObserver(
                new Observer<EnumKeyAndValue<RedundancyDetailsWidget.ScopeKey, RemovableScopeWidget>>() {

                    @Override
                    public void update(EnumKeyAndValue<RedundancyDetailsWidget.ScopeKey, RemovableScopeWidget> data) {
                        switch (data.getKey()) {
                        case DETAILS:
                            addFileRedundancyLabel.disableClick(false);
                            break;
                        }
                    }
                });
        // The FIRST_COLUMN_WIDTH left margin, shared with the add label, indents the details under
        // the recode widget's fields.
        scopesContainer.getElement().getStyle().setMarginLeft(FIRST_COLUMN_WIDTH, Style.Unit.PX);
        mainPanel.add(scopesContainer);

        addFileRedundancyLabel = new AddScopeEntryLabel(MESSAGES.addRedundancyDetails()) {

            // Adds an entry, disables the label, then applies defaults and the current target
            // redundancy, in the same order that setData uses.
            @Override
            protected void processClick() {
                RedundancyDetailsWidget detailsWidget = createDetailsEntry();
                scopesContainer.addScopeCellEntry(RedundancyDetailsWidget.ScopeKey.DETAILS, detailsWidget);
                addFileRedundancyLabel.disableClick(true);
                detailsWidget.setDefaults();
                detailsWidget.updateRedundancyDetails(recodeWidget.getPolicy().getTargetRedundancy());
            }
        };
        addFileRedundancyLabel.getElement().getStyle().setMarginLeft(FIRST_COLUMN_WIDTH, Style.Unit.PX);
        // Hidden until setData or a recode selection shows it.
        addFileRedundancyLabel.setVisible(false);
        mainPanel.add(addFileRedundancyLabel);

        return mainPanel;
    }

    private RedundancyDetailsWidget createDetailsEntry() {
        RedundancyDetailsWidget detailsWidget = new RedundancyDetailsWidget(userPrivileges);
        detailsWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
        return detailsWidget;
    }

    /**
     * Returns the first DETAILS entry; the cast holds because the entries added to this cell here
     * all come from createDetailsEntry.
     */
    private RedundancyDetailsWidget getRedundancyDetailsWidgetOrNull() {
        List<RemovableScopeWidget> cellEntries = scopesContainer.getCellEntries(RedundancyDetailsWidget.ScopeKey.DETAILS);
        return cellEntries.isEmpty() ? null : (RedundancyDetailsWidget)cellEntries.get(0);
    }

}
