/*
 * Builds the editable scope section of a policy dialog, where a user restricts a policy to
 * tenants, volumes, files and clients, or leaves it global when no restriction is present. Each
 * kind of restriction has its own list of entry widgets, kept alongside the cells of a
 * PolicyScopesContainer; entries reach both through the create methods, and setData or the four
 * clickable labels call those methods. Removals come back through observers, which drop the widget
 * from its list and refresh the derived display. setScopeDynamicWidgets recomputes the global
 * label, the file operator box and the per-entry AND/OR text from the current lists. validate and
 * getScopes read the same lists to check the entries and to turn them into a PolicyScope.
 */
package com.peldavik.ui.webconsole.client.ui.policies.dialog;

import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.policies.PolicyUtils;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.EnumKeyAndValue;
import com.peldavik.ui.webconsole.shared.policies.ClientScope;
import com.peldavik.ui.webconsole.shared.policies.FileScope;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;
import com.peldavik.ui.webconsole.shared.policies.PolicyScope;
import com.peldavik.ui.webconsole.shared.policies.TenantScope;
import com.peldavik.ui.webconsole.shared.policies.VolumeScope;

import java.util.List;

public class ScopesEditPanel extends Composite {

    /**
     * Localized texts come from GWT's deferred binding; the DefaultMessage values below apply when
     * no translation is supplied.
     */
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    public static final Resources RES = GWT.create(Resources.class);
    /**
     * Assigned in the static block so the stylesheet is injected once, when the class loads,
     * before any instance adds its style names to widgets.
     */
    public static final Resources.Css CSS;

    static {
        CSS = RES.css();
        CSS.ensureInjected();
    }

    /**
     * Fires with a null payload whenever the user adds an entry through a label or the container
     * reports a removed entry; entries added by setData do not fire it.
     */
    private final Observable<Void> removeOrAddEntryObservable = Observable.createObservable();

    /**
     * The four lists are the source of truth for getScopes, validate and setScopeDynamicWidgets,
     * so every widget placed in a container cell must also be in the matching list.
     */
    private List<TenantScopeEntryWidget> tenantScopeWidgets;
    private List<VolumeScopeEntryWidget> volumeScopeWidgets;
    private List<FileScopeEntryWidget> fileScopeWidgets;
    private List<ClientScopeEntryWidget> clientScopeWidgets;

    private Label globalLabel;
    private ListBoxExtended fileScopeOperatorListBox;
    private PolicyScopesContainer scopesContainer;
    private TenantResolver tenantResolver;
    private VolumeResolver volumeResolver;

    /**
     * The lists must exist before createPanel runs, because createPanel registers observers that
     * use them.
     */
    public ScopesEditPanel(final TenantResolver tenantResolver, final VolumeResolver volumeResolver) {
        this.tenantResolver = tenantResolver;
        this.volumeResolver = volumeResolver;
        tenantScopeWidgets = Lists.newArrayList();
        volumeScopeWidgets = Lists.newArrayList();
        fileScopeWidgets = Lists.newArrayList();
        clientScopeWidgets = Lists.newArrayList();

        Widget widget = createPanel();
        initWidget(widget);
    }

    /**
     * Returns the registration so the caller can detach the observer later.
     */
    public HandlerRegistration addRemoveOrAddEntryObserver(final Observer<Void> observer) {
        return removeOrAddEntryObservable.registerObserver(observer);
    }

    /**
     * Appends one entry per scope item to the lists and cells already present; nothing is cleared
     * first. A null rule or a null scope adds nothing but still refreshes the display, which then
     * shows the global label if no entries exist.
     */
    public void setData(final PolicyRule policyRule) {
        if (policyRule != null && policyRule.getScope() != null) {

            if (policyRule.getScope().getTenants() != null) {
                for (TenantScope tenantScope : policyRule.getScope().getTenants()) {
                    scopesContainer.addScopeCellEntry(PolicyRule.PriorScope.TENANT, createTenantScopeEntryWidget(tenantScope));
                }
            }

            if (policyRule.getScope().getVolumes() != null) {
                for (VolumeScope volumeScope : policyRule.getScope().getVolumes()) {
                    scopesContainer.addScopeCellEntry(PolicyRule.PriorScope.VOLUME, createVolumeScopeEntryWidget(volumeScope));
                }
            }

            // The operator is selected before the file entries are created, because each create
            // call refreshes the AND/OR text from the list box's current selection.
            if (policyRule.getScope().getFilesOperator() != null) {
                fileScopeOperatorListBox.setSelectedValue(policyRule.getScope().getFilesOperator().name());
            }

            if (policyRule.getScope().getFiles() != null) {
                for (FileScope fileScope : policyRule.getScope().getFiles()) {
                    scopesContainer.addScopeCellEntry(PolicyRule.PriorScope.FILE, createFileScopeEntryWidget(fileScope));
                }
            }

            if (policyRule.getScope().getClients() != null) {
                for (ClientScope clientScope : policyRule.getScope().getClients()) {
                    scopesContainer.addScopeCellEntry(PolicyRule.PriorScope.CLIENT, createClientScopeEntryWidget(clientScope));
                }
            }
        }

        // A final refresh covers the case where no create method ran, such as a rule with no scope
        // entries.
        setScopeDynamicWidgets();
    }

    /**
     * Checks tenant entries, then volume, then file, then client, and returns the first invalid
     * result. An empty list is skipped, and if no entry fails the result is valid.
     */
    public ValidationResult validate() {

        if (tenantScopeWidgets.size() > 0) {
            for (TenantScopeEntryWidget widget : tenantScopeWidgets) {
                ValidationResult result = widget.validate();
                if (!result.isValid()) {
                    return result;
                }
            }
        }

        if (volumeScopeWidgets.size() > 0) {
            for (VolumeScopeEntryWidget widget : volumeScopeWidgets) {
                ValidationResult result = widget.validate();
                if (!result.isValid()) {
                    return result;
                }
            }
        }

        if (fileScopeWidgets.size() > 0) {
            for (FileScopeEntryWidget widget : fileScopeWidgets) {
                ValidationResult result = widget.validate();
                if (!result.isValid()) {
                    return result;
                }
            }
        }

        if (clientScopeWidgets.size() > 0) {
            for (ClientScopeEntryWidget widget : clientScopeWidgets) {
                ValidationResult result = widget.validate();
                if (!result.isValid()) {
                    return result;
                }
            }
        }

        return ValidationResult.createValid();
    }

    /**
     * With no entries at all, the scope is marked global and carries no items. Otherwise each
     * entry's scope is added in list order. For example, one tenant and two file entries give a
     * scope with one tenant, two files and the operator chosen in the box.
     */
    public PolicyScope getScopes() {

        PolicyScope.Builder policyScopeBuilder = new PolicyScope.Builder();

        if (tenantScopeWidgets.size() == 0 && volumeScopeWidgets.size() == 0
                    && fileScopeWidgets.size() == 0 && clientScopeWidgets.size() == 0) {
            policyScopeBuilder.global(true);

        } else {

            if (tenantScopeWidgets.size() > 0) {
                for (TenantScopeEntryWidget widget : tenantScopeWidgets) {
                    policyScopeBuilder.addTenant(widget.getScope());
                }
            }

            if (volumeScopeWidgets.size() > 0) {
                for (VolumeScopeEntryWidget widget : volumeScopeWidgets) {
                    policyScopeBuilder.addVolume(widget.getScope());
                }
            }

            if (fileScopeWidgets.size() > 0) {
                for (FileScopeEntryWidget widget : fileScopeWidgets) {
                    policyScopeBuilder.addFile(widget.getScope());
                }
                // The operator is set only when file entries exist. The list box values are the
                // enum names written in createPanel, so valueOf maps the selected value back to
                // the same constant.
                policyScopeBuilder.filesOperator(PolicyScope.Operator.valueOf(fileScopeOperatorListBox.getSelectedValueAsString()));
            }

            if (clientScopeWidgets.size() > 0) {
                for (ClientScopeEntryWidget widget : clientScopeWidgets) {
                    policyScopeBuilder.addClient(widget.getScope());
                }
            }
        }

        return policyScopeBuilder.build();
    }

    /**
     * Asks the tenant entries and then the volume entries whether they consume the key code, and
     * stops at the first that does. File and client entries are not asked.
     */
    public boolean isKeyEventConsumer(final int code) {

        for (final TenantScopeEntryWidget widget : tenantScopeWidgets) {
            if (widget.isKeyEventConsumer(code)) {
                return true;
            }
        }

        for (final VolumeScopeEntryWidget widget : volumeScopeWidgets) {
            if (widget.isKeyEventConsumer(code)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the UI from top to bottom: the global label, the container with one cell per scope
     * kind, and a table of clickable labels that add new entries. The fields it assigns are used
     * by setScopeDynamicWidgets, so it must run before any entry is created.
     */
    private Widget createPanel() {
        FlowPanel mainFlowPanel = new FlowPanel();

        globalLabel = new Label();
        globalLabel.addStyleName(APPStyle.getCss().label14_21_R());
        // The label's text and visibility are set later by setScopeDynamicWidgets; it starts
        // empty.
        mainFlowPanel.add(new DialogBoxEntry("", globalLabel, 0));

        scopesContainer = new PolicyScopesContainer();
        // Cells are added in the order tenant, volume, file, client, matching the order of the add
        // labels in the table below.
        scopesContainer.addScopeCell(PolicyRule.PriorScope.TENANT);
        scopesContainer.addScopeCell(PolicyRule.PriorScope.VOLUME);
        scopesContainer.addScopeCell(PolicyRule.PriorScope.FILE);
        scopesContainer.addScopeCell(PolicyRule.PriorScope.CLIENT);

        // The container reports a removed entry with its scope kind as the key. The widget is
        // taken out of the matching list, and List.remove leaves the list unchanged if the widget
        // is not in it.
        scopesContainer.addRemoveScopeCellEntryObserver(new Observer<EnumKeyAndValue<PolicyRule.PriorScope, RemovableScopeWidget>>() {
            @Override
            public void update(final EnumKeyAndValue<PolicyRule.PriorScope, RemovableScopeWidget> observable) {
                switch (observable.getKey()) {
                    case TENANT:
                        tenantScopeWidgets.remove(observable.getValue());
                        break;

                    case VOLUME:
                        volumeScopeWidgets.remove(observable.getValue());
                        break;

                    case FILE:
                        fileScopeWidgets.remove(observable.getValue());
                        break;

                    case CLIENT:
                        clientScopeWidgets.remove(observable.getValue());
                        break;
                    // Global kinds have no entry list, so a removal under these keys changes
                    // nothing here, but observers are still notified below.
                    case GLOBAL:
                    case GLOBAL_DEFAULT:
                        break;

                    default: throw new IllegalStateException("Unknown policy scope: " + observable.getKey());
                }

                // Notifies whatever the key, so observers hear of every removal the container
                // reports, global keys included.
                removeOrAddEntryObservable.notifyObservers(null);
            }
        });
        mainFlowPanel.add(scopesContainer);

        fileScopeOperatorListBox = new ListBoxExtended();
        fileScopeOperatorListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        fileScopeOperatorListBox.addStyleName(CSS.fileScopeOperatorListBox());
        // Each item shows a readable label but stores the enum name as its value, which getScopes
        // and setScopeDynamicWidgets read back.
        for (PolicyScope.Operator value : PolicyScope.Operator.values()) {
            fileScopeOperatorListBox.addItem(PolicyUtils.convertFileOperatorToHumanReadable(value), value.name());
        }
        // Changing the selection rewrites the AND/OR text on every file entry.
        fileScopeOperatorListBox.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(final ChangeEvent event) {
                setScopeDynamicWidgets();
            }
        });
        // The box sits in the file cell and is shown only once two or more file entries exist.
        scopesContainer.addWidgetToScope(PolicyRule.PriorScope.FILE, fileScopeOperatorListBox);

        FlexTableExtended restrictToTable = new FlexTableExtended();
        restrictToTable.addStyleName(CSS.restrictLabel());
        restrictToTable.getElement().getStyle().setMarginBottom(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        mainFlowPanel.add(restrictToTable);

        // Row 0 holds the prompt in column 0 and the tenant, volume, file and client labels in
        // columns 1 to 4.
        restrictToTable.setWidget(0, 0, new Label(MESSAGES.restrictPolicyTo()));
        restrictToTable.getCellFormatter().addStyleName(0, 0, APPStyle.getCss().label14_16_R());
        restrictToTable.getCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_TOP);

        final Label addTenantLabel = new Label(MESSAGES.tenant());
        addTenantLabel.addStyleName(CSS.addScopeLabel());
        addTenantLabel.addStyleName(APPStyle.getCss().label14_16_R());
        addTenantLabel.addStyleName(APPStyle.getCss().clickableLabel());
        addTenantLabel.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                // A new entry starts from a null scope, so its fields begin empty, and it gets a
                // flash style to mark it as just added.
                final TenantScopeEntryWidget widget = createTenantScopeEntryWidget(null);
                widget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
                scopesContainer.addScopeCellEntry(PolicyRule.PriorScope.TENANT, widget);
                // Only user-driven additions notify observers; setData adds entries without
                // notifying.
                removeOrAddEntryObservable.notifyObservers(null);
            }
        });
        restrictToTable.setWidget(0, 1, addTenantLabel);
        restrictToTable.getCellFormatter().setVerticalAlignment(0, 1, HasVerticalAlignment.ALIGN_TOP);

        final Label addVolumeLabel = new Label(MESSAGES.volume());
        addVolumeLabel.addStyleName(CSS.addScopeLabel());
        addVolumeLabel.addStyleName(APPStyle.getCss().label14_16_R());
        addVolumeLabel.addStyleName(APPStyle.getCss().clickableLabel());
        addVolumeLabel.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                final VolumeScopeEntryWidget widget = createVolumeScopeEntryWidget(null);
                widget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
                scopesContainer.addScopeCellEntry(PolicyRule.PriorScope.VOLUME, widget);
                removeOrAddEntryObservable.notifyObservers(null);
            }
        });
        restrictToTable.setWidget(0, 2, addVolumeLabel);
        restrictToTable.getCellFormatter().setVerticalAlignment(0, 2, HasVerticalAlignment.ALIGN_TOP);
        // The volume cell gets a left and a right border and the file cell a right border, which
        // draws one separator between each pair of labels: tenant | volume | file | client.
        restrictToTable.getCellFormatter().getElement(0, 2).getStyle().setProperty("borderLeft", "1px solid gray");
        restrictToTable.getCellFormatter().getElement(0, 2).getStyle().setProperty("borderRight", "1px solid gray");

        final Label addFileLabel = new Label(MESSAGES.file());
        addFileLabel.addStyleName(CSS.addScopeLabel());
        addFileLabel.addStyleName(APPStyle.getCss().label14_16_R());
        addFileLabel.addStyleName(APPStyle.getCss().clickableLabel());
        addFileLabel.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                final FileScopeEntryWidget widget = createFileScopeEntryWidget(null);
                widget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
                scopesContainer.addScopeCellEntry(PolicyRule.PriorScope.FILE, widget);
                removeOrAddEntryObservable.notifyObservers(null);
            }
        });
        restrictToTable.setWidget(0, 3, addFileLabel);
        restrictToTable.getCellFormatter().setVerticalAlignment(0, 3, HasVerticalAlignment.ALIGN_TOP);
        restrictToTable.getCellFormatter().getElement(0, 3).getStyle().setProperty("borderRight", "1px solid gray");

        final Label addClientLabel = new Label(MESSAGES.client());
        addClientLabel.addStyleName(CSS.addScopeLabel());
        addClientLabel.addStyleName(APPStyle.getCss().label14_16_R());
        addClientLabel.addStyleName(APPStyle.getCss().clickableLabel());
        addClientLabel.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                final ClientScopeEntryWidget widget = createClientScopeEntryWidget(null);
                widget.setStyleName(APPStyle.getCss().dialogBoxPolicyFlash(), true);
                scopesContainer.addScopeCellEntry(PolicyRule.PriorScope.CLIENT, widget);
                removeOrAddEntryObservable.notifyObservers(null);
            }
        });
        restrictToTable.setWidget(0, 4, addClientLabel);
        restrictToTable.getCellFormatter().setVerticalAlignment(0, 4, HasVerticalAlignment.ALIGN_TOP);

        return mainFlowPanel;
    }

    /**
     * Registers the entry in its list and refreshes the display before filling it from the scope.
     * The caller must still place the returned widget in the container. The widget's own remove
     * click takes it out of the list and refreshes the display.
     */
    private TenantScopeEntryWidget createTenantScopeEntryWidget(final TenantScope scope) {
        final TenantScopeEntryWidget widget = new TenantScopeEntryWidget(tenantResolver);
        widget.addRemoveClickObserver(new Observer<Void>() {
            @Override
            public void update(final Void observable) {
                tenantScopeWidgets.remove(widget);
                setScopeDynamicWidgets();
            }
        });
        tenantScopeWidgets.add(widget);
        setScopeDynamicWidgets();
        // A null scope is passed straight to the widget, which is how the add labels create empty
        // entries.
        widget.setData(scope);
        return widget;
    }

    /**
     * Same steps as the tenant factory, using the volume resolver.
     */
    private VolumeScopeEntryWidget createVolumeScopeEntryWidget(final VolumeScope scope) {
        final VolumeScopeEntryWidget widget = new VolumeScopeEntryWidget(volumeResolver);
        widget.addRemoveClickObserver(new Observer<Void>() {
            @Override
            public void update(final Void observable) {
                volumeScopeWidgets.remove(widget);
                setScopeDynamicWidgets();
            }
        });
        volumeScopeWidgets.add(widget);
        setScopeDynamicWidgets();
        widget.setData(scope);
        return widget;
    }

    /**
     * Same steps as the tenant factory. The refresh runs after the widget joins the list, so its
     * AND/OR text and the operator box's visibility already count it.
     */
    private FileScopeEntryWidget createFileScopeEntryWidget(final FileScope scope) {
        final FileScopeEntryWidget widget = new FileScopeEntryWidget();
        widget.addRemoveClickObserver(new Observer<Void>() {
            @Override
            public void update(final Void observable) {
                fileScopeWidgets.remove(widget);
                setScopeDynamicWidgets();
            }
        });
        fileScopeWidgets.add(widget);
        setScopeDynamicWidgets();
        widget.setData(scope);
        return widget;
    }

    /**
     * Same steps as the tenant factory, with a widget that needs no resolver.
     */
    private ClientScopeEntryWidget createClientScopeEntryWidget(final ClientScope scope) {
        final ClientScopeEntryWidget widget = new ClientScopeEntryWidget();
        widget.addRemoveClickObserver(new Observer<Void>() {
            @Override
            public void update(final Void observable) {
                clientScopeWidgets.remove(widget);
                setScopeDynamicWidgets();
            }
        });
        clientScopeWidgets.add(widget);
        setScopeDynamicWidgets();
        widget.setData(scope);
        return widget;
    }

    /**
     * Recomputes every display that depends on the entry counts. It runs after each add and remove
     * and on each change of the operator box.
     */
    private void setScopeDynamicWidgets() {
        if (tenantScopeWidgets.size() == 0 && volumeScopeWidgets.size() == 0 && fileScopeWidgets.size() == 0
                    && clientScopeWidgets.size() == 0) {
            globalLabel.setText(MESSAGES.isGlobalScope());
            globalLabel.setVisible(true);

        } else {
            globalLabel.setVisible(false);
            globalLabel.setText("");
        }

        // The operator only joins file entries, so with zero or one entry the box is hidden.
        fileScopeOperatorListBox.setVisible(fileScopeWidgets.size() >= 2);

        for (int i = 0; i < fileScopeWidgets.size(); i++) {

            // ALL_OF is shown as AND, and any other operator as OR.
            final String operator = fileScopeOperatorListBox.getSelectedValueAsString().equals(PolicyScope.Operator.ALL_OF.name()) ? "AND" : "OR";
            fileScopeWidgets.get(i).setOperatorValue(operator);

            // The first entry hides its operator, since nothing comes before it. For example,
            // three file entries under ALL_OF show nothing, AND, AND.
            fileScopeWidgets.get(i).showOperator(i == 0 ? false : true);
        }
    }

    /**
     * Texts for the panel; only isGlobalScope, the four scope names and restrictPolicyTo are read
     * in this class.
     */
    public interface WidgetMessages extends Messages {

        @DefaultMessage("Tenant matchers")
        String tenantScopeTitle();

        @DefaultMessage("Defines matchers for tenant, Lorem ipsum werer")
        String tenantScopeDescription();

        @DefaultMessage("Volume matchers")
        String volumeScopeTitle();

        @DefaultMessage("Defines matchers for volume, Lorem ipsum werer ")
        String volumeScopeDescription();

        @DefaultMessage("File matchers")
        String fileScopeTitle();

        @DefaultMessage("Defines matchers for volume, Lorem ipsum werer")
        String fileScopeDescription();

        @DefaultMessage("Global policy")
        String isGlobalScope();

        @DefaultMessage("volume")
        String volume();

        @DefaultMessage("tenant")
        String tenant();

        @DefaultMessage("file")
        String file();

        @DefaultMessage("client")
        String client();

        @DefaultMessage("Add policy restriction for")
        String restrictPolicyTo();

    }

    /**
     * Ties the CSS file, given by a path relative to this package, to the Css interface. Each
     * method there returns the generated class name for the CSS class of the same name.
     */
    public interface Resources extends ClientBundle {
        @Source("../css/ScopesSelectionPanel.css")
        Css css();

        public interface Css extends CssResource {
            String addScopeLabel();
            String fileScopeOperatorListBox();
            String titleLabel();
            String andOperatorLabel();
            String restrictLabel();
        }
    }
}
