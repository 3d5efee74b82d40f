/*
 * Turns tenant menu actions into dialogs and outbound requests. processAction resolves a menu key
 * either to a generic OperationType, of which only DELETE does anything, or to a tenant-domain
 * key. It narrows the selection to tenants the TenantResolver knows, then opens the matching
 * dialog. The processor does no work itself. Each dialog result, and each data request a dialog
 * needs, is republished on one of its Observable channels for outside code to handle. Replies such
 * as a tenant config or labels come back in through setTenant and the label setters. These forward
 * the data to the dialogs last opened and kept in fields.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.menu;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Window;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.QuotaRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.config.tenantdomain.EditTenantNetworksDialogBox;
import com.peldavik.ui.webconsole.client.ui.config.tenantdomain.EditTenantPrivilegedUsersAndGroup;
import com.peldavik.ui.webconsole.client.ui.config.tenantdomain.TenantConfigurationDialogBox;
import com.peldavik.ui.webconsole.client.ui.quotas.EditQuotaDialog;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaDialogRequest;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.EditLabelsDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DeleteOperationDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.OperationType;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.labels.GetLabelsRequest;
import com.peldavik.ui.webconsole.shared.labels.Label;
import com.peldavik.ui.webconsole.shared.labels.SetLabelsRequest;
import com.peldavik.ui.webconsole.shared.queries.AnalyzeVolumeRequest;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.volumes.CreateTenantRequest;
import com.peldavik.ui.webconsole.shared.volumes.TenantConfig;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TenantActionProcessor implements ActionProcessable {

    /**
     * GWT.create builds these localized strings. The DefaultMessage values apply when no
     * translation exists.
     */
    public static final WidgetMessages MESSAGES =
            GWT.create(WidgetMessages.class);

    /**
     * Each observable below is one outbound channel. Outside code subscribes through the matching
     * add method and receives requests that dialogs or actions raise.
     */
    private final Observable<String> requestTenantObservable =
            Observable.createObservable();
    private final Observable<List<String>> deleteTenantObservable =
            Observable.createObservable();
    private final Observable<TenantConfig> updateTenantObservable =
            Observable.createObservable();
    private final Observable<CreateTenantRequest> createTenantObservable =
            Observable.createObservable();
    private final Observable<SetLabelsRequest> setLabelObservable =
            Observable.createObservable();
    private final Observable<GetLabelsRequest> requestLabelsObservable =
            Observable.createObservable();
    /**
     * Asks outside code for labels defined by policies for an entity type. The answer returns
     * through setLabelsFromPolicies.
     */
    private final Observable<Label.EntityType> requestLabelsFromPolicyObservable =
            Observable.createObservable();
    private final Observable<Quota> saveOrUpdateQuotaObservable =
            Observable.createObservable();
    private final Observable<AnalyzeVolumeRequest> requestAnalyzeObservable =
            Observable.createObservable();


    private UserPrivileges userPrivileges;
    private TenantResolver tenantResolver;
    private VolumeResolver volumeResolver;
    private QuotaRepository quotaRepository;

    /**
     * These hold the most recently opened dialog of each kind so that asynchronous replies can be
     * routed to it. They stay null until the matching action runs once.
     */
    private TenantConfigurationDialogBox addTenantDialog;
    private EditTenantNetworksDialogBox editNetwork;
    private TenantConfigurationDialogBox configBox;
    private EditLabelsDialogBox labelsDialog;
    private EditTenantPrivilegedUsersAndGroup editPrivs;

    public TenantActionProcessor(UserPrivileges userPrivileges,
            TenantResolver tenantResolver, VolumeResolver volumeResolver,
            QuotaRepository quotaRepository) {
        this.userPrivileges = userPrivileges;
        this.tenantResolver = tenantResolver;
        this.volumeResolver = volumeResolver;
        this.quotaRepository = quotaRepository;
    }

    /**
     * The returned registration lets the caller unsubscribe. The same holds for every add method
     * below.
     */
    public HandlerRegistration addRequestTenantObserver(Observer<String> observer) {
        return requestTenantObservable.registerObserver(observer);
    }

    public HandlerRegistration addDeleteTenantObserver(Observer<List<String>> observer) {
        return deleteTenantObservable.registerObserver(observer);
    }

    public HandlerRegistration addUpdateTenantObserver(Observer<TenantConfig> observer) {
        return updateTenantObservable.registerObserver(observer);
    }

    public HandlerRegistration addCreateTenantObserver(Observer<CreateTenantRequest> observer) {
        return createTenantObservable.registerObserver(observer);
    }

    public HandlerRegistration addSetLabelObserver(Observer<SetLabelsRequest> observer) {
        return setLabelObservable.registerObserver(observer);
    }

    public HandlerRegistration addRequestLabelsObserver(Observer<GetLabelsRequest> observer) {
        return requestLabelsObservable.registerObserver(observer);
    }

    public HandlerRegistration addRequestLabelsFromPoliciesObserver(Observer<Label.EntityType> observer) {
        return requestLabelsFromPolicyObservable.registerObserver(observer);
    }

    public HandlerRegistration addRequestAnalyzeQuery(Observer<AnalyzeVolumeRequest> observer) {
        return requestAnalyzeObservable.registerObserver(observer);
    }

    public HandlerRegistration addSaveOrUpdateQuotaObserver(Observer<Quota> observer) {
        return saveOrUpdateQuotaObservable.registerObserver(observer);
    }

    /**
     * Forwards the config to every tenant dialog that is set, not only the last one opened. For
     * example, after opening the network dialog and then the rename dialog, both receive the
     * tenant. Dialogs still null are skipped.
     */
    public void setTenant(@Nullable TenantConfig tenant) {
        if (editNetwork != null) {
            editNetwork.setTenant(tenant);
        }
        if(editPrivs != null){
            editPrivs.setTenant(tenant);
        }
        if (configBox != null) {
            configBox.setTenant(tenant);
        }
    }

    /**
     * Fills the labels dialog with labels returned for a GetLabelsRequest. The data is dropped if
     * that dialog was never opened.
     */
    public void setLabelsDialogBox(List<Label> tenantLabels) {
        if (labelsDialog != null) {
            labelsDialog.setDialogData(tenantLabels);
        }
    }

    /**
     * Policy labels go to both the labels dialog and the add-tenant dialog, because EDIT_LABEL and
     * ADD_TENANT each request them.
     */
    public void setLabelsFromPolicies(Set<String> labelsFromPolicies) {
        if (labelsDialog != null) {
            labelsDialog.setLabelsFromPolicies(labelsFromPolicies);
        }
        if (addTenantDialog != null) {
            addTenantDialog.setLabelsFromPolicies(labelsFromPolicies);
        }
    }

    @Override
    public void processAction(MenuKey key, String selection) {
        // Wraps the single id in a set so both overloads share one path.
        processAction(key, Sets.newHashSet(selection));
    }

    @Override
    public void processAction(MenuKey key, Set<String> selection) {
        // Generic operation keys are checked first. A key that matches neither enum is ignored.
        if (Tools.isInEnum(key.getKey(), OperationType.class)) {
            OperationType type = OperationType.valueOf(key.getKey());
            // The second argument keeps only tenants the resolver knows. The third applies the
            // per-operation rule to the raw selection; for DELETE that means tenants without
            // volumes. Each lazy Guava view is copied into a HashSet, so its predicate runs once
            // per id.
            processOperationType(type,
                    Sets.newHashSet(filterSelection(selection)),
                    Sets.newHashSet(filterSelection(selection, type)));
        } else if (Tools.isInEnum(key.getKey(),
                TenantActionKeys.OperationTypeTenantDomain.class)) {
            processOperationTypeTenant(
                    TenantActionKeys.OperationTypeTenantDomain.valueOf(key.getKey()),
                    Sets.newHashSet(filterSelection(selection)));
        }
    }

    /**
     * Only DELETE acts; NEW, EDIT and CANCEL fall through and do nothing here.
     */
    private void processOperationType(OperationType operationType, Set<String> selection,
            Set<String> selectionWithoutVolume) {
        if (operationType == OperationType.DELETE) {
            Set<IdNamePair> disableRealmIds = Sets.newHashSet();
            // Tenants that still hold volumes are dropped from the delete after confirmation
            if (selection != null && selection.size() > selectionWithoutVolume.size()) {
                // Cancelling the browser confirm aborts the whole delete before any dialog opens.
                if (!Window.confirm(MESSAGES.nonemptyTenants())) {
                    return;
                }
            }
            for (String id : selectionWithoutVolume) {
                // Each id is paired with its resolved name for display. The dialog opens even when
                // the set is empty, for example when every selected tenant held volumes.
                disableRealmIds.add(new IdNamePair(id, tenantResolver.getTenantName(id)));
            }
            new DeleteOperationDialogBox(disableRealmIds, MESSAGES.titleDeleteDialog(),
                    MESSAGES.deleteMessage(), MESSAGES.target())
                    .addDeleteObserver(new Observer<List<String>>() {
                        @Override
                        public void update(@Nullable List<String> item) {
                            // The list that the delete dialog confirms is passed on unchanged.
                            // Outside code performs the deletion.
                            deleteTenantObservable.notifyObservers(item);
                        }
                    });
        }
    }

    private void processOperationTypeTenant(
            TenantActionKeys.OperationTypeTenantDomain operationType,
            Set<String> selection) {
        // Every case except ANALYZE_TENANT_QUERY and ADD_TENANT reads the first element of the
        // selection. Those cases need at least one known tenant, otherwise iterator().next()
        // throws NoSuchElementException. With several tenants, which one comes first depends on
        // HashSet order.
        switch (operationType) {
            case SET_TENANT_NETWORK:
				// The field is assigned before the tenant is requested. If the reply comes back
				// synchronously through setTenant, the new dialog is already there to receive it.
				editNetwork = new EditTenantNetworksDialogBox();
                // Asks outside code for this tenant's config. The answer is expected through
                // setTenant.
                requestTenantObservable.notifyObservers(selection.iterator().next());
                editNetwork.addUpdateConfigObserver(new Observer<TenantConfig>() {
                    @Override
                    public void update(@Nullable TenantConfig item) {
                        updateTenantObservable.notifyObservers(item);
                    }
                });
                break;
        // Same pattern as the network dialog: assign the field, request the tenant, then relay the
        // edited config as an update.
        case SET_PRIVILEGED_USERS:
            editPrivs = new EditTenantPrivilegedUsersAndGroup();
            requestTenantObservable.notifyObservers(selection.iterator().next());
            editPrivs.addUpdateConfigObserver(new Observer<TenantConfig>() {
                @Override
                public void update(@Nullable TenantConfig item) {
                    updateTenantObservable.notifyObservers(item);
                }
            });
            break;
        case RENAME_TENANT:
				// The rename reuses the tenant configuration dialog in RENAME_TENANT mode. Edits
				// come back as a TenantConfig update, not as a create request.
				configBox = new TenantConfigurationDialogBox(
						TenantActionKeys.OperationTypeTenantDomain.RENAME_TENANT,
						tenantResolver);
                requestTenantObservable.notifyObservers(selection.iterator().next());
                configBox.addUpdateConfigObserver(new Observer<TenantConfig>() {
                    @Override
                    public void update(@Nullable TenantConfig item) {
                        updateTenantObservable.notifyObservers(item);
                    }
                });
                break;
            case EDIT_LABEL:
                // Two requests follow: the tenant's SYSTEM-namespace labels, which arrive in
                // setLabelsDialogBox, and the policy labels for tenants, which arrive in
                // setLabelsFromPolicies.
                String tenantId = selection.iterator().next();
                labelsDialog = new EditLabelsDialogBox(Label.EntityType.TENANT, tenantId);
                requestLabelsObservable.notifyObservers(
                        new GetLabelsRequest.Builder().namespace(Label.Namespace.SYSTEM)
                                .entityType(Label.EntityType.TENANT)
                                .entityId(tenantId)
                                .build());
                requestLabelsFromPolicyObservable.notifyObservers(Label.EntityType.TENANT);
                labelsDialog.addSetLabelObserver(new Observer<SetLabelsRequest>() {
                    @Override
                    public void update(@Nullable SetLabelsRequest item) {
                        setLabelObservable.notifyObservers(item);
                    }
                });
                break;
            case EDIT_QUOTA:
                String compTargetId = selection.iterator().next();
                // When the repository has no quota for the tenant, a blank one is built. It has a
                // TENANT consuming entity whose identifier and tenantId are both the tenant id, so
                // the dialog always edits a concrete quota.
                Quota quota = quotaRepository.getQuotaForTenant(compTargetId);
                if (quota == null) {
                    quota = new Quota.Builder().entity(new ConsumingEntity.Builder()
                            .entityType(ConsumingEntity.Type.TENANT)
                            .identifier(compTargetId)
                    .tenantId(compTargetId)
                    .build()).build();
                }
                EditQuotaDialog dialogBox = new EditQuotaDialog(
                        new QuotaDialogRequest(quota, QuotaDialogRequest.QuotaDialogOperationType.EDIT),
                        null, tenantResolver, userPrivileges);
                // The saved quota goes out on one channel, whether it already existed or was just
                // built above.
                dialogBox.addSaveQuotaObserver(new Observer<Quota>() {
                    @Override
                    public void update(@Nullable Quota item) {
                        saveOrUpdateQuotaObservable.notifyObservers(item);
                    }
                });
                break;
            case ADD_TENANT:
				// Only policy labels are requested, because a new tenant has no existing config or
				// labels. The dialog's result goes out as a create request.
				addTenantDialog = new TenantConfigurationDialogBox(
						TenantActionKeys.OperationTypeTenantDomain.ADD_TENANT,
						tenantResolver);
                requestLabelsFromPolicyObservable.notifyObservers(Label.EntityType.TENANT);
                addTenantDialog.addCreateConfigObserver(new Observer<CreateTenantRequest>() {
                    @Override
                    public void update(@Nullable CreateTenantRequest item) {
                        createTenantObservable.notifyObservers(item);
                    }
                });
                break;
            case ANALYZE_TENANT_QUERY:
                // Unlike the other cases, the analysis covers every known selected tenant, not
                // just the first.
                requestAnalyzeObservable.notifyObservers(
                        new AnalyzeVolumeRequest.Builder()
                                .addAllRestrictToTenants(selection)
                                .build());
                break;
            default:
                // Any tenant-domain key without its own case above ends here and throws.
                throw new IllegalStateException("Unknown operation type for tenant domain: " + operationType);
        }
    }

    /**
     * A lazy view that keeps only ids the resolver can name. Callers copy it, so the lookups are
     * not repeated.
     */
    private Iterable<String> filterSelection(Set<String> selection) {
        return Iterables.filter(selection, new Predicate<String>() {
            @Override
            public boolean apply(@Nonnull String tenantId) {
                if (tenantResolver.getTenantName(tenantId) == null) {
                    return false;
                }
                return true;
            }
        });
    }

    private Iterable<String> filterSelection(Set<String> selection,
            final OperationType operationType) {
        // A null type returns the selection itself, unfiltered.
        if (operationType == null) {
            return selection;
        }
        return Iterables.filter(selection, new Predicate<String>() {
            @Override
            public boolean apply(@Nonnull String tenantId) {
                switch (operationType) {
                    case DELETE:
                        // DELETE keeps only tenants whose volume list is null or empty. This
                        // matches the emptiness rule TenantActionEnabler uses.
                        List<String> volumeUuids = volumeResolver.getVolumeUuidsForTenantId(tenantId);
                        return volumeUuids == null || volumeUuids.isEmpty();
                    // These types keep every id.
                    case NEW:
                    case EDIT:
                    case CANCEL:
                        return true;
                    default:
                        // The exception is thrown lazily, when the view is iterated, not when
                        // filterSelection returns.
                        throw new IllegalStateException("Unknown operation type: " + operationType);
                }
            }
        });
    }

    /**
     * The strings here cover both the labels this processor uses and menu labels that other code
     * reads from MESSAGES.
     */
    public interface WidgetMessages extends Messages {

        @Messages.DefaultMessage("Tenant")
        @Messages.Description("Actions menu label")
        String tenant();

        @DefaultMessage("Delete Tenant Domain Configuration")
        @Description("Title for delete dialog box")
        String titleDeleteDialog();

        @DefaultMessage ("Do you want to delete the following tenant domain configurations?")
        @Description ("Help information for delete tenant domain configuration operation")
        String deleteMessage();

        @DefaultMessage("Delete empty tenant")
        @Description("Label for menu item")
        String deleteConfigItem();

        @DefaultMessage("Configure tenant access networks")
        @Description("Label for menu item")
        String setupRestrictToNetworkItem();

		@DefaultMessage("Configure privileged file system users")
		@Description("Label for menu item")
		String configurePrivilegedUsers();

        @DefaultMessage("Rename tenant")
        @Description("Label for menu item")
        String renameTenant();

        @DefaultMessage("Create tenant")
        @Description("Label for menu item")
        String createTenant();

        @DefaultMessage("Analyze volumes in tenant")
        @Description("Label for menu item")
        String analyzeTenant();

        @DefaultMessage("Setup volume level restriction")
        @Description("Label for menu item")
        String addVolumeRestriction();

        @DefaultMessage("Edit volume restriction")
        @Description("Menu item label")
        String editVolumeRestriction();

        @DefaultMessage("Delete volume restriction")
        @Description("Menu item label")
        String deleteVolumeRestriction();

        /**
         * This text is shown in the browser confirm before non-empty tenants are left out of a
         * delete.
         */
        @DefaultMessage("Your selection contains non-empty tenants. These will be excluded from delete operation.")
        @Description("Menu item label")
        String nonemptyTenants();

        @DefaultMessage("Edit tenant labels")
        @Description("Menu item label")
        String editLabels();

        @DefaultMessage("Edit tenant quota")
        @Description("Menu item label")
        String editTenantQuotaItem();

        @DefaultMessage("Create tenant volume")
        @Description("Menu item label")
        String createVolume();

        @DefaultMessage("Tenants")
        @Description("Menu item label")
        String target();
    }

}
