/*
 * A GWT composite panel where the user adds, edits and removes volume policy entries, which are
 * stacked in four cells of a ScopesContainer keyed by PolicyName. Clicking an add label builds an
 * inline policy widget through createPolicyWidget, puts it in its cell and disables that label,
 * and the container's remove observer re-enables it. The file redundancy entry controls the
 * replication and EC detail entries: each redundancy selection makes updateRedundancyDetails clear
 * both detail cells and rebuild the ones that fit. getPolicies reads every cell back into one
 * Policies object, and observers registered through addRemoveAddEntryObserver hear of each add or
 * remove.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog;

import static com.google.gwt.dom.client.Style.Unit.PX;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyName;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.EcRedundancyDetailsPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.FileRedundancyPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.PolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.ReplicationRedundancyDetailsPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.policies.widgets.VolumeEncryptionPolicyWidget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.ScopesContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.policies.FileRedundancyPolicy;
import com.peldavik.ui.webconsole.shared.policies.Policies;

import javax.annotation.Nullable;

/**
 * Make policy entries visible and updatable. All entries are stacked in <code>scopesContainer</code>.
 */
public class VolumePolicyEditPanel extends Composite {
    /**
     * Deferred-bound localized label texts for the two add labels.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);

    /**
     * The CSS is injected once in the static initializer, so the addLabel class is in the page
     * before any instance styles its labels.
     */
    private static final Resources.Css CSS = RES.css();

    static {
        CSS.ensureInjected();
    }

    /**
     * GWT i18n interface: each method returns its DefaultMessage unless a locale supplies another
     * text.
     */
    public interface WidgetMessages extends Messages {
        @Description("Label")
        @DefaultMessage("add encryption")
        String addEncryption();

        @Description("Label")
        @DefaultMessage("add file redundancy")
        String addFileRedundancy();
    }

    public interface Resources extends ClientBundle {
        @Source("../css/VolumePolicyEditPanel.css")
        Css css();

        interface Css extends CssResource {
            String addLabel();
        }
    }

    /**
     * Inform observers when adding/removing of entries is done( e.g. when a new PolicyWidget is added or
     * removed via the cross on it's range.
     */
    private final Observable<Void> removeOrAddEntryObservable = Observable.createObservable();

    /** listens clicks on the remove cross belonging to each policy. */
    private ScopesContainer<PolicyName, RemovableScopeWidget> scopesContainer;
    /** label whose click adds an entry to {@link #scopesContainer}. */
    private AddScopeEntryLabel addEncryptionScope;
    /**
     * Same role as addEncryptionScope, for the file redundancy cell; unlike the encryption label
     * it is shown to every user.
     */
    private AddScopeEntryLabel addFileRedundancyScope;

    /** user privilege, some features are not availably to all users. */
    private UserPrivileges userPrivileges;

    /**
     * The privileges are stored before createPanel runs, because createPanel reads them both for
     * the encryption feature check and to build the policy widgets.
     */
    public VolumePolicyEditPanel(UserPrivileges userPrivileges) {
        this.userPrivileges = userPrivileges;
        initWidget(createPanel());
    }

    /**
     * Observers get null on each add or remove; the returned registration detaches the observer.
     */
    public HandlerRegistration addRemoveAddEntryObserver(Observer<Void> observer) {
        return removeOrAddEntryObservable.registerObserver(observer);
    }

    /**
     * Extract all entered policies from the widgets, return null if no policy is set.
     */
    @Nullable
    public Policies getPolicies() {
        // The builder is created lazily by whichever cell yields the first entry, so it stays null
        // only when all four cells are empty. For example, with just an encryption entry, one
        // builder is made and only volumeEncryptionPolicy is set on it.
        Policies.Builder builder = null;

        // The casts in these loops depend on each cell holding only the widget type that this
        // class itself adds to it in processClick and updateRedundancyDetails.
        for (RemovableScopeWidget entry : scopesContainer.getCellEntries(PolicyName.VOLUME_ENCRYPTION)) {
            VolumeEncryptionPolicyWidget encryptionWidget = (VolumeEncryptionPolicyWidget) entry;
            if (builder == null) builder = new Policies.Builder();
            builder.volumeEncryptionPolicy(encryptionWidget.getPolicy());
        }

        for (RemovableScopeWidget entry : scopesContainer.getCellEntries(PolicyName.FILE_REDUNDANCY)) {
            FileRedundancyPolicyWidget fileRedundancyWidget = (FileRedundancyPolicyWidget) entry;
            if (builder == null) builder = new Policies.Builder();
            builder.fileRedundancy(fileRedundancyWidget.getPolicy());
        }
        for (RemovableScopeWidget entry : scopesContainer.getCellEntries(PolicyName.REPLICATION_REDUNDANCY_DETAILS)) {
            ReplicationRedundancyDetailsPolicyWidget replicationRedundancyDetailsWidget =
                    (ReplicationRedundancyDetailsPolicyWidget) entry;
            if (builder == null) builder = new Policies.Builder();
            builder.replicationRedundancyDetails(replicationRedundancyDetailsWidget.getPolicy());
        }
        for (RemovableScopeWidget entry : scopesContainer.getCellEntries(PolicyName.ERASURE_CODING_REDUNDANCY_DETAILS)) {
            EcRedundancyDetailsPolicyWidget ecRedundancyDetailsWidget =
                    (EcRedundancyDetailsPolicyWidget) entry;
            if (builder == null) builder = new Policies.Builder();
            builder.ecRedundancyDetails(ecRedundancyDetailsWidget.getPolicy());
        }

        // A null return means no policy is set at all, rather than an empty Policies object.
        if (builder == null) return null;

        return builder.build();
    }

    /**
     * Builds the stacked scope cells, then a one-row table of add labels beneath them.
     */
    private Widget createPanel() {
        FlowPanel panel = new FlowPanel();

        scopesContainer = new ScopesContainer<>(false);
        // add scope cells
        scopesContainer.addScopeCell(PolicyName.VOLUME_ENCRYPTION, 1);
        // Each policy kind has its own cell, so getPolicies and removeScopeCellEntries can work on
        // one kind without touching the others.
        scopesContainer.addScopeCell(PolicyName.FILE_REDUNDANCY, 1);
        scopesContainer.addScopeCell(PolicyName.REPLICATION_REDUNDANCY_DETAILS, 1);
        scopesContainer.addScopeCell(PolicyName.ERASURE_CODING_REDUNDANCY_DETAILS, 1);

        // give the <code>AddScopeEntryLabel</code> permission to recreate the entry when ScopeEntry is removed.
        scopesContainer.addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<PolicyName, RemovableScopeWidget>>() {
            @Override
            public void update(EnumKeyAndValue<PolicyName, RemovableScopeWidget> value) {
                // Removing the encryption or file redundancy entry re-enables its add label so the
                // entry can be created again. Removing a detail entry changes nothing here beyond
                // the notification.
                switch (value.getKey()) {
                    case VOLUME_ENCRYPTION:
                        addEncryptionScope.disableClick(false);
                        break;
                    case FILE_REDUNDANCY:
                        // Detail entries depend on the file redundancy entry, so they are dropped
                        // with it. Passing null makes updateRedundancyDetails return before its
                        // own notification, which leaves the notification below as the only one.
                        updateRedundancyDetails(null);
                        addFileRedundancyScope.disableClick(false);
                        break;
                    case REPLICATION_REDUNDANCY_DETAILS:
                        break;
                }
                // Sent after each removal, whatever its key.
                removeOrAddEntryObservable.notifyObservers(null);
            }
        });

        panel.add(scopesContainer);

        // One row holds the add labels side by side; the next free cell index is read before each
        // label is placed.
        FlexTableExtended addScopesToAdd = new FlexTableExtended(0);
        // creates spaces between config entry rows.
        addScopesToAdd.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), PX);
        // compensate for invisible widget in the row.
        addScopesToAdd.getElement().getStyle().setMarginLeft(-5, PX);
        panel.add(addScopesToAdd);

        // add encryption label
        int flexCellIndex = addScopesToAdd.getCellCountOrZero(0);
        // Each click builds a fresh encryption widget, adds it to its cell, adds the flash style
        // name (setStyleName with true adds a class rather than replacing the others) and disables
        // the label until the entry is removed.
        addEncryptionScope = new AddScopeEntryLabel(MESSAGES.addEncryption()) {
            @Override
            protected void processClick() {
                PolicyWidget volumeEncryptionWidget = createPolicyWidget(PolicyName.VOLUME_ENCRYPTION,
                        new VolumeEncryptionPolicyWidget(PolicyWidget.PolicyWidgetStyle.INLINE,
                                userPrivileges));

                scopesContainer.addScopeCellEntry(PolicyName.VOLUME_ENCRYPTION, volumeEncryptionWidget);

                volumeEncryptionWidget.setStyleName(
                        APPStyle.getCss().dialogBoxPolicyFlash(), true);


                addEncryptionScope.disableClick(true);
                removeOrAddEntryObservable.notifyObservers(null);

            }
        };
        // Without the encryption feature the label is built but never placed, so it cannot be
        // clicked and no encryption entry can appear.
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.FEATURE_ENCRYPTION)) {
            addEncryptionScope.addStyleName(CSS.addLabel());
            addScopesToAdd.setWidget(0, flexCellIndex, addEncryptionScope);
        }

        // add file redundancy label
        flexCellIndex = addScopesToAdd.getCellCountOrZero(0);
        // createPolicyWidget runs before the entry joins its cell, and for file redundancy it
        // already adds the detail entries that match the default selection and notifies observers.
        // Observers are therefore told twice about a single click, once there and once below.
        addFileRedundancyScope =
                new AddScopeEntryLabel(MESSAGES.addFileRedundancy()) {
                    @Override
                    protected void processClick() {
                        FileRedundancyPolicyWidget fileRedundancyPolicyWidget =
                                new FileRedundancyPolicyWidget(PolicyWidget.PolicyWidgetStyle.INLINE, userPrivileges);
                        PolicyWidget policyWidget =
                                createPolicyWidget(PolicyName.FILE_REDUNDANCY, fileRedundancyPolicyWidget);

                        scopesContainer.addScopeCellEntry(PolicyName.FILE_REDUNDANCY, policyWidget);

                        policyWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);

                        addFileRedundancyScope.disableClick(true);

                        removeOrAddEntryObservable.notifyObservers(null);
                    }
                };
        // The file redundancy label gets the add label style whatever the user's privileges are.
        addFileRedundancyScope.addStyleName(CSS.addLabel());

        addScopesToAdd.setWidget(0, flexCellIndex, addFileRedundancyScope);
        // Draws a separator only when a label precedes this one. With the encryption feature,
        // flexCellIndex is 1 and a gray left border splits the two labels; without it, the index
        // is 0 and the label stands alone with no border.
        if (flexCellIndex > 0) {
            addScopesToAdd.getCellFormatter().getElement(0, flexCellIndex).getStyle()
                    .setProperty("borderLeft", "1px solid gray");
        }

        return panel;
    }

    /**
     * Apply styles, remove borders and fix widget positions.
     */
    private PolicyWidget createPolicyWidget(PolicyName policyName, PolicyWidget policyWidget) {
        // Defaults are applied first, so the file redundancy case below reads its default
        // redundancy from them.
        policyWidget.setDefaults();
        // The 5px bottom margin spaces the stacked entries.
        policyWidget.getElement().getStyle().setMarginBottom(5, PX);
        // Widths are set per widget type so the entries line up: each first column is 180px wide,
        // and the detail grids are shifted 180px to the right so they sit under the value column.
        switch (policyName) {
            case VOLUME_ENCRYPTION:
                VolumeEncryptionPolicyWidget volumeEncryptionPolicyWidget =
                        (VolumeEncryptionPolicyWidget) policyWidget;
                FlexTableExtended grid =
                        volumeEncryptionPolicyWidget.getInlineGrid();
                // Assumes cell (0,0) of the inline grid holds a Label; its text is shown with its
                // first letter in capitals.
                Label label = (Label) grid.getWidget(0, 0);
                label.getElement().getStyle().setWidth(180, PX);
                label.setText(Tools.capitalizeFirstLetter(label.getText()));

                grid.getWidget(0, 1).getElement().getStyle().setWidth(389, PX);
                break;
            case REPLICATION_REDUNDANCY_DETAILS:
                ReplicationRedundancyDetailsPolicyWidget replicationRedundancyDetailsPolicyWidget =
                        (ReplicationRedundancyDetailsPolicyWidget) policyWidget;

                grid = replicationRedundancyDetailsPolicyWidget.getInlineGrid();

                // Indenting by 180px places the replication settings under the file redundancy
                // selector.
                grid.getElement().getStyle().setMarginLeft(180, PX);
                grid.getCellFormatter().getElement(0, 0).getStyle().setWidth(120, PX);
                grid.getWidget(0, 1).getElement().getStyle().setWidth(99, PX);
                grid.getWidget(0, 2).getElement().getStyle().setPaddingLeft(35, PX);
                grid.getWidget(0, 2).getElement().getStyle().setWidth(96, PX);
                grid.getWidget(0, 3).getElement().getStyle().setWidth(31, PX);
                // Visibility hidden keeps the cell's space in the layout while showing nothing, so
                // the columns keep their positions.
                grid.getWidget(0, 4).getElement().getStyle().setVisibility(Style.Visibility.HIDDEN);
                break;
            case ERASURE_CODING_REDUNDANCY_DETAILS:
                EcRedundancyDetailsPolicyWidget ecRedundancyDetailsPolicyWidget =
                        (EcRedundancyDetailsPolicyWidget) policyWidget;

                grid = ecRedundancyDetailsPolicyWidget.getInlineGrid();

                grid.getElement().getStyle().setMarginLeft(180, PX);
                grid.getCellFormatter().getElement(0, 0).getStyle().setWidth(120, PX);
                grid.getWidget(0, 1).getElement().getStyle().setWidth(64, PX);
                // Hides the EC grid's third cell the same way, keeping its space in the row.
                grid.getWidget(0, 2).getElement().getStyle().setVisibility(Style.Visibility.HIDDEN);
                break;
            case FILE_REDUNDANCY:
                FileRedundancyPolicyWidget fileRedundancyPolicyWidget =
                        (FileRedundancyPolicyWidget) policyWidget;
                // Each change of the selected redundancy rebuilds the detail entries through
                // updateRedundancyDetails.
                fileRedundancyPolicyWidget.addSelectRedundancyObserver(new Observer<FileRedundancyPolicy.Redundancy>() {
                    @Override
                    public void update(FileRedundancyPolicy.Redundancy redundancy) {
                        updateRedundancyDetails(redundancy);
                    }
                });

                grid = fileRedundancyPolicyWidget.getInlineGrid();
                grid.getCellFormatter().getElement(0, 0).getStyle().setWidth(180, PX);
                grid.getWidget(0, 1).getElement().getStyle().setWidth(389, PX);

                // Builds the first detail entries from the default redundancy, since the observer
                // above fires only on later selections.
                updateRedundancyDetails(fileRedundancyPolicyWidget.getPolicy().getRedundancy());
                break;
        }

        return policyWidget;
    }

    /**
     * Both detail cells are always emptied first, so detail entries never pile up when the user
     * switches redundancy, for example from replication to EC.
     */
    private void updateRedundancyDetails(FileRedundancyPolicy.Redundancy selectedRedundancy) {
        // update sub redundancy entries
        scopesContainer.removeScopeCellEntries(PolicyName.REPLICATION_REDUNDANCY_DETAILS);
        scopesContainer.removeScopeCellEntries(PolicyName.ERASURE_CODING_REDUNDANCY_DETAILS);
        // Null means the details are only cleared: there are no new entries and no notification.
        if (selectedRedundancy == null) return;

        switch (selectedRedundancy) {
            case REPLICATION:
                // Replication creates entry for Replication settings.
                ReplicationRedundancyDetailsPolicyWidget replicationWidget = new ReplicationRedundancyDetailsPolicyWidget(PolicyWidget.PolicyWidgetStyle.INLINE);
                // Each detail widget goes through createPolicyWidget for its layout, then into its
                // cell, then gets the flash style name.
                PolicyWidget policyWidget =
                        createPolicyWidget(PolicyName.REPLICATION_REDUNDANCY_DETAILS, replicationWidget);
                scopesContainer.addScopeCellEntry(PolicyName.REPLICATION_REDUNDANCY_DETAILS, policyWidget);
                policyWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
                break;
            case EC:
                // EC creates entry for EC settings.
                EcRedundancyDetailsPolicyWidget ecWidget =
                        new EcRedundancyDetailsPolicyWidget(PolicyWidget.PolicyWidgetStyle.INLINE);
                policyWidget = createPolicyWidget(PolicyName.ERASURE_CODING_REDUNDANCY_DETAILS, ecWidget);
                scopesContainer.addScopeCellEntry(PolicyName.ERASURE_CODING_REDUNDANCY_DETAILS, policyWidget);
                policyWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
                break;
            // Auto write sequential needs both kinds of settings, so it fills both detail cells
            // with new widgets.
            case AUTO_WRITE_SEQUENTIAL:
                // AutoWriteSequential creates entry for Replication settings and EC settings at the same time.
                replicationWidget = new ReplicationRedundancyDetailsPolicyWidget(PolicyWidget.PolicyWidgetStyle.INLINE);
                policyWidget = createPolicyWidget(PolicyName.REPLICATION_REDUNDANCY_DETAILS, replicationWidget);
                scopesContainer.addScopeCellEntry(PolicyName.REPLICATION_REDUNDANCY_DETAILS, policyWidget);
                policyWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
                ecWidget =
                        new EcRedundancyDetailsPolicyWidget(PolicyWidget.PolicyWidgetStyle.INLINE);
                policyWidget = createPolicyWidget(PolicyName.ERASURE_CODING_REDUNDANCY_DETAILS, ecWidget);
                scopesContainer.addScopeCellEntry(PolicyName.ERASURE_CODING_REDUNDANCY_DETAILS, policyWidget);
                policyWidget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
                break;
        }

        // A single notification covers the removals and additions together; it is not reached when
        // the selection is null.
        removeOrAddEntryObservable.notifyObservers(null);
    }
}
