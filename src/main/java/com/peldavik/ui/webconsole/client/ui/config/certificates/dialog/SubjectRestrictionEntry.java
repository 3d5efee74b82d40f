/*
 * Builds the subject restriction form of the certificate dialog: a scope container with tenant,
 * volume, user and group cells, two switches for read-only and no privileged access, and an Add
 * row with one clickable label per scope. setData fills the container from a DelegationSubject,
 * and getDelegationSubject reads the entry widgets back into a new one. Adding through a label,
 * removing an entry, or a non-null setData each fire containerUpdatedObservable and then call
 * updateAddScopeLabels, which keeps the add labels and switches in line with what is selected. The
 * container also reports per-key limit changes, which toggle the tenant, volume and user labels
 * directly.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.dialog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.shared.certificates.DelegationSubject;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class SubjectRestrictionEntry extends Composite {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    static {
        // Injects the stylesheet once, when the class loads, so the addScopeLabel class set on the
        // add labels has rules behind it before any instance is built.
        CSS.ensureInjected();
    }

    /**
     * Fixed pixel width of the panel that holds the two switches.
     */
    private static final double WIDGET_WIDTH = 600;

    /**
     * Fires with null after each add, removal or non-null setData; the owning widget relays it to
     * its own observers.
     */
    private final Observable<Void> containerUpdatedObservable = Observable.createObservable();

    private SwitchEntry readOnlySwitch;
    private SwitchEntry forbidRootSwitch;
    /**
     * Holds the entry widgets per SubjectKey; every read of the current selection, in
     * getDelegationSubject and updateAddScopeLabels alike, goes through it.
     */
    private SubjectScopeContainer scopeContainer;

    /**
     * Both resolvers are passed unchanged to each entry widget created here; volumeResolver is
     * also used by getDelegationSubject to find the tenant of a volume.
     */
    private TenantResolver tenantResolver;
    private VolumeResolver volumeResolver;

    /**
     * The enabled state of these labels is set both by updateAddScopeLabels and by the container's
     * limit observer; each disableClick call overrides the previous one.
     */
    private AddScopeEntryLabel addUser;
    private AddScopeEntryLabel addTenant;
    private AddScopeEntryLabel addVolume;
    private AddScopeEntryLabel addGroup;

    public SubjectRestrictionEntry(final TenantResolver tenantResolver, VolumeResolver volumeResolver) {
        this.tenantResolver = tenantResolver;
        this.volumeResolver = volumeResolver;

        // Main layout: row 0 holds the scope entries, row 1 the switches and row 2 the Add row.
        final FlexTableExtended mainTable = new FlexTableExtended(0);
        mainTable.setCellPaddingBottomPx(APPStyle.getCss().marginItemAndTopLabel());
        FlowPanel scrollPanel = new FlowPanel();
        mainTable.setWidget(0, 0, scrollPanel);
        scopeContainer = new SubjectScopeContainer();
        scrollPanel.add(scopeContainer);
        // TENANT, VOLUME and USER are registered with a second argument of 1 and GROUP without
        // one; GROUP is also the only key the limit observer below leaves alone.
        scopeContainer.addScopeCell(SubjectKey.TENANT, 1);
        scopeContainer.addScopeCell(SubjectKey.VOLUME, 1);
        scopeContainer.addScopeCell(SubjectKey.USER, 1);
        scopeContainer.addScopeCell(SubjectKey.GROUP);
        // When an entry's delete label removes it, listeners are told first and the labels are
        // then recomputed, so removing the only tenant or volume disables user, group and both
        // switches again.
        scopeContainer.addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<SubjectKey, RemovableScopeWidget>>() {
            @Override
            public void update(EnumKeyAndValue<SubjectKey, RemovableScopeWidget> newValue) {
                containerUpdatedObservable.notifyObservers(null);
                updateAddScopeLabels();
            }
        });

        FlowPanel switchPanel = new FlowPanel();
        switchPanel.getElement().getStyle().setWidth(WIDGET_WIDTH, Style.Unit.PX);
        mainTable.setWidget(1, 0, switchPanel);

        FlexTableExtended switchTable = new FlexTableExtended(0);
        switchPanel.add(switchTable);

        // Both switches are enabled only while a tenant or volume entry exists, as set by
        // updateAddScopeLabels.
        readOnlySwitch = new SwitchEntry(MESSAGES.readOnly());
        readOnlySwitch.getElement().getStyle().setMarginRight(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        switchTable.setWidget(0, 0, readOnlySwitch);

        forbidRootSwitch = new SwitchEntry(MESSAGES.forbidRoot());
        switchTable.setWidget(0, 1, forbidRootSwitch);

        FlexTableExtended addScopeTable = new FlexTableExtended();
        addScopeTable.getElement().getStyle().setMarginTop(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        addScopeTable.getElement().getStyle().setMarginBottom(APPStyle.getCss().marginBetweenConfigEntryColumns(),
                Style.Unit.PX);
        mainTable.setWidget(2, 0, addScopeTable);

        // Add row: this label sits in column 0, then tenant, volume, user and group in columns 1
        // to 4; columns 2 to 4 get a gray left border as separators.
        Label add = new Label(MESSAGES.add());
        addScopeTable.setWidget(0, 0, add);
        addScopeTable.getCellFormatter().addStyleName(0, 0, APPStyle.getCss().label14_16_R());
        addScopeTable.getCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_TOP);

        // Each add label creates an empty entry from null data, puts it in its cell, flashes and
        // focuses it, then notifies and recomputes the labels; the volume, user and group labels
        // repeat this for their own key.
        addTenant = new AddScopeEntryLabel(MESSAGES.tenant()) {

            @Override
            protected void processClick() {
                TenantSubjectEntry newEntry = createTenantEntryWidget(null);
                scopeContainer.addScopeCellEntry(SubjectKey.TENANT, newEntry);
                // With true, setStyleName adds the flash class next to the existing ones instead
                // of replacing them.
                newEntry.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
                newEntry.setFocus(true);

                // After this recompute the tenant and volume labels are both disabled, because one
                // of them is now selected.
                containerUpdatedObservable.notifyObservers(null);
                updateAddScopeLabels();
            }
        };
        addTenant.addStyleName(CSS.addScopeLabel());
        addTenant.addStyleName(APPStyle.getCss().label14_16_R());
        addScopeTable.setWidget(0, 1, addTenant);
        addScopeTable.getCellFormatter().setVerticalAlignment(0, 1, HasVerticalAlignment.ALIGN_TOP);

        addVolume = new AddScopeEntryLabel(MESSAGES.volume()) {

            @Override
            protected void processClick() {
                VolumeSubjectEntry newEntry = createVolumeEntryWidget(null);
                scopeContainer.addScopeCellEntry(SubjectKey.VOLUME, newEntry);
                newEntry.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
                newEntry.setFocus(true);

                containerUpdatedObservable.notifyObservers(null);
                updateAddScopeLabels();
            }
        };
        addVolume.addStyleName(CSS.addScopeLabel());
        addVolume.addStyleName(APPStyle.getCss().label14_16_R());
        addScopeTable.setWidget(0, 2, addVolume);
        addScopeTable.getCellFormatter().setVerticalAlignment(0, 2, HasVerticalAlignment.ALIGN_TOP);
        addScopeTable.getCellFormatter().getElement(0, 2).getStyle().setProperty("borderLeft", "1px solid gray");

        addUser = new AddScopeEntryLabel(MESSAGES.user()) {

            @Override
            protected void processClick() {
                UserSubjectEntry newEntry = createUserEntryWidget(null);
                scopeContainer.addScopeCellEntry(SubjectKey.USER, newEntry);
                newEntry.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
                newEntry.setFocus(true);

                containerUpdatedObservable.notifyObservers(null);
                updateAddScopeLabels();
            }
        };
        addUser.addStyleName(CSS.addScopeLabel());
        addUser.addStyleName(APPStyle.getCss().label14_16_R());
        addScopeTable.setWidget(0, 3, addUser);
        addScopeTable.getCellFormatter().setVerticalAlignment(0, 3, HasVerticalAlignment.ALIGN_TOP);
        addScopeTable.getCellFormatter().getElement(0, 3).getStyle().setProperty("borderLeft", "1px solid gray");

        addGroup = new AddScopeEntryLabel(MESSAGES.group()) {

            @Override
            protected void processClick() {
                GroupSubjectEntry newEntry = createGroupEntryWidget(null);
                scopeContainer.addScopeCellEntry(SubjectKey.GROUP, newEntry);
                newEntry.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
                newEntry.setFocus(true);

                containerUpdatedObservable.notifyObservers(null);
                updateAddScopeLabels();
            }
        };
        addGroup.addStyleName(CSS.addScopeLabel());
        addGroup.addStyleName(APPStyle.getCss().label14_16_R());
        addScopeTable.setWidget(0, 4, addGroup);
        addScopeTable.getCellFormatter().setVerticalAlignment(0, 4, HasVerticalAlignment.ALIGN_TOP);
        addScopeTable.getCellFormatter().getElement(0, 4).getStyle().setProperty("borderLeft", "1px solid gray");

        // The container reports per key whether its limit is reached; true disables the matching
        // label and false passes false to disableClick. GROUP is ignored, and any other key throws
        // IllegalStateException.
        scopeContainer.addLimitIsReachedObserver(new Observer<EnumKeyAndValue<SubjectKey, Boolean>>() {
            @Override
            public void update(EnumKeyAndValue<SubjectKey, Boolean> newValue) {
                switch (newValue.getKey()) {
                case GROUP:
                    break;
                case TENANT:
                    addTenant.disableClick(newValue.getValue());
                    break;
                case USER:
                    addUser.disableClick(newValue.getValue());
                    break;
                case VOLUME:
                    addVolume.disableClick(newValue.getValue());
                    break;
                default:
                    throw new IllegalStateException("Unknown subject key: " + newValue.getKey());
                }
            }
        });

        // Wraps the finished main table as this composite's widget.
        initWidget(mainTable);
    }

    /**
     * Registers for the notifications described on containerUpdatedObservable; the returned
     * registration removes the observer.
     */
    public HandlerRegistration addContainerUpdatedObservable(Observer<Void> observer) {
        return containerUpdatedObservable.registerObserver(observer);
    }

    /**
     * Adds entries for the subject's values to whatever the container already holds and sets both
     * switches; with null it only recomputes the labels and does not notify.
     */
    public void setData(DelegationSubject subject) {
        if (subject == null) {
            updateAddScopeLabels();
            return;
        }
        readOnlySwitch.setSwitchOn(subject.isReadOnly());
        forbidRootSwitch.setSwitchOn(subject.isForbidRoot());
        // A tenant gets its own entry only when no volume is given, because getDelegationSubject
        // derives the tenant from the volume: tenant t1 with volume v1 yields just a volume entry
        // for v1.
        if (!Strings.isNullOrEmpty(subject.getTenant())
                && Strings.isNullOrEmpty(subject.getVolume())) {
            scopeContainer.addScopeCellEntry(SubjectKey.TENANT,createTenantEntryWidget(subject.getTenant()));
        }
        if (!Strings.isNullOrEmpty(subject.getVolume())) {
            scopeContainer.addScopeCellEntry(SubjectKey.VOLUME, createVolumeEntryWidget(subject.getVolume()));
        }
        if (!Strings.isNullOrEmpty(subject.getUser())) {
            scopeContainer.addScopeCellEntry(SubjectKey.USER, createUserEntryWidget(subject.getUser()));
        }
        // Each non-empty group name gets its own entry; null or empty names are skipped, and a
        // repeated name gets a second entry.
        if(subject.getGroups() != null && !subject.getGroups().isEmpty()) {
            for (String group : subject.getGroups()) {
                if (Strings.isNullOrEmpty(group)) {
                    continue;
                }
                scopeContainer.addScopeCellEntry(SubjectKey.GROUP, createGroupEntryWidget(group));
            }
        }
        containerUpdatedObservable.notifyObservers(null);
        updateAddScopeLabels();
    }

    /**
     * Builds a new subject from the current widgets; for tenant, volume and user only the first
     * entry with a non-empty value counts.
     */
    public DelegationSubject getDelegationSubject() {
        DelegationSubject.Builder builder = new DelegationSubject.Builder();
        builder.readOnly(readOnlySwitch.getValue());
        builder.forbidRoot(forbidRootSwitch.getValue());

        List<SubjectScopeWidget> tenantWidgets = scopeContainer.getCellEntriesAsWidgets(SubjectKey.TENANT);
        if (tenantWidgets != null) {
            for (SubjectScopeWidget widget : tenantWidgets) {
                TenantSubjectEntry entry = (TenantSubjectEntry) widget;
                if (!Strings.isNullOrEmpty(entry.getTenant())) {
                    builder.tenant(entry.getTenant());
                    break;
                }
            }
        }
        // Runs after the tenant step. A volume is kept only if volumeResolver maps it to a tenant,
        // and that tenant is also passed to builder.tenant; if the lookup gives null or empty,
        // neither is set, yet the loop still stops at this first non-empty volume.
        List<SubjectScopeWidget> volumeWidgets = scopeContainer.getCellEntriesAsWidgets(SubjectKey.VOLUME);
        if (volumeWidgets != null) {
            for (SubjectScopeWidget widget : volumeWidgets) {
                VolumeSubjectEntry entry = (VolumeSubjectEntry) widget;
                if (!Strings.isNullOrEmpty(entry.getVolume())) {
                    String tenantId = volumeResolver.getTenantIdByVolumeUuid(entry.getVolume());
                    if(!Strings.isNullOrEmpty(tenantId)) {
                        builder.tenant(tenantId);
                        builder.volume(entry.getVolume());
                    }
                    break;
                }
            }
        }
        List<SubjectScopeWidget> userWidgets = scopeContainer.getCellEntriesAsWidgets(SubjectKey.USER);
        if (userWidgets != null) {
            for (SubjectScopeWidget widget : userWidgets) {
                UserSubjectEntry entry = (UserSubjectEntry) widget;
                if (!Strings.isNullOrEmpty(entry.getUser())) {
                    builder.user(entry.getUser());
                    break;
                }
            }
        }
        // Groups pass through a HashSet, so duplicates collapse and list order need not match
        // entry order: entries a, a and an empty one give the list [a]. No groups call is made
        // when none remain.
        List<SubjectScopeWidget> groupWidgets = scopeContainer.getCellEntriesAsWidgets(SubjectKey.GROUP);
        if (groupWidgets != null) {
            Set<String> groups = Sets.newHashSet();
            for (SubjectScopeWidget widget : groupWidgets) {
                GroupSubjectEntry entry = (GroupSubjectEntry) widget;
                if (!Strings.isNullOrEmpty(entry.getGroup())) {
                    groups.add(entry.getGroup());
                }
            }
            if(!groups.isEmpty()) {
                builder.groups(Lists.newArrayList(groups));
            }
        }
        return builder.build();
    }

    /**
     * Asks only the tenant and volume entries, in that order, and returns true at the first that
     * consumes keyCode; user and group entries are never asked.
     */
    public boolean isKeyEventConsumer(int keyCode){
        List<SubjectScopeWidget> tenantWidgets = scopeContainer.getCellEntriesAsWidgets(SubjectKey.TENANT);
        if (tenantWidgets != null) {
            for (SubjectScopeWidget widget : tenantWidgets) {
                TenantSubjectEntry entry = (TenantSubjectEntry) widget;
                if(entry.isKeyEventConsumer(keyCode)) {
                    return true;
                }
            }
        }
        List<SubjectScopeWidget> volumeWidgets = scopeContainer.getCellEntriesAsWidgets(SubjectKey.VOLUME);
        if (volumeWidgets != null) {
            for (SubjectScopeWidget widget : volumeWidgets) {
                VolumeSubjectEntry entry = (VolumeSubjectEntry) widget;
                if(entry.isKeyEventConsumer(keyCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each create helper builds an entry with both resolvers and sets its data; null gives the
     * empty entry used by the add labels.
     */
    private TenantSubjectEntry createTenantEntryWidget(@Nullable String tenant) {
        TenantSubjectEntry tenantEntry = new TenantSubjectEntry(tenantResolver, volumeResolver);
        tenantEntry.setData(tenant);
        return tenantEntry;
    }

    private VolumeSubjectEntry createVolumeEntryWidget(@Nullable String volume) {
        VolumeSubjectEntry volumeEntry = new VolumeSubjectEntry(tenantResolver, volumeResolver);
        volumeEntry.setData(volume);
        return volumeEntry;
    }

    private UserSubjectEntry createUserEntryWidget(@Nullable String user) {
        UserSubjectEntry userEntry = new UserSubjectEntry(tenantResolver, volumeResolver);
        userEntry.setData(user);
        return userEntry;
    }

    private GroupSubjectEntry createGroupEntryWidget(@Nullable String group) {
        GroupSubjectEntry groupEntry = new GroupSubjectEntry(tenantResolver, volumeResolver);
        groupEntry.setData(group);
        return groupEntry;
    }

    /**
     * Enables or disables the add labels and switches depending on which scopes are selected.
     * User and group scopes need a tenant or volume scope first.
     */
    private void updateAddScopeLabels() {
        // Example: with nothing selected only tenant and volume are clickable and both switches
        // are disabled; once a tenant exists, tenant and volume are blocked, group is open, and
        // user is open until one user entry exists.
        final boolean isTenantSelect = !scopeContainer.getCellEntriesAsWidgets(SubjectKey.TENANT).isEmpty();
        final boolean isVolumeSelect = !scopeContainer.getCellEntriesAsWidgets(SubjectKey.VOLUME).isEmpty();
        final boolean isUserSelect = !scopeContainer.getCellEntriesAsWidgets(SubjectKey.USER).isEmpty();

        // Tenant and volume exclude each other, so at most one of them can be added through the
        // labels.
        addTenant.disableClick(isTenantSelect || isVolumeSelect);
        addVolume.disableClick(isTenantSelect || isVolumeSelect);

        // User needs a tenant or volume and allows one entry; group needs only a tenant or volume.
        addUser.disableClick(!(isTenantSelect || isVolumeSelect) || isUserSelect);
        addGroup.disableClick(!(isTenantSelect || isVolumeSelect) );

        readOnlySwitch.setEnabled(isTenantSelect || isVolumeSelect);
        forbidRootSwitch.setEnabled(isTenantSelect || isVolumeSelect);
    }

    /**
     * Translatable messages for this module.
     */
    public interface WidgetMessages extends Messages {

        @DefaultMessage("Add")
        @Description("Item label")
        String add();

        @DefaultMessage("user")
        @Description("Item placeholder text")
        String user();

        @DefaultMessage("tenant")
        @Description("Item placeholder text")
        String tenant();

        @DefaultMessage("volume")
        @Description("Item placeholder text")
        String volume();

        @DefaultMessage("group")
        @Description("Item placeholder text")
        String group();

        @DefaultMessage("Read-only")
        @Description("Item label")
        String readOnly();

        @DefaultMessage("No privileged access")
        @Description("Item label")
        String forbidRoot();
    }

    public interface Resources extends ClientBundle {
        @Source("../css/SubjectRestrictionEntry.css")
        Css css();

        interface Css extends CssResource {
            String addScopeLabel();

            String addScopeGrid();
        }
    }
}
