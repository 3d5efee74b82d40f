/*
 * Turns quota menu actions into observer notifications. setProcessor loads the quotas that
 * selected ids are resolved against. processAction maps a menu key to an operation, keeps only the
 * selected ids whose quotas fit that operation, and the matching branch notifies the edit, delete
 * or go-to observers. For deletes, the delete observers are notified from the confirmation
 * dialog's callback, not from processAction. Ids not loaded by setProcessor are filtered out, so
 * every action except NEW and SET_GLOBAL_TENANT_DEFAULT does nothing until quotas are loaded.
 */
package com.peldavik.ui.webconsole.client.ui.quotas.menu;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaDialogRequest;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DeleteOperationDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.Quota;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuotaActionProcessor implements ActionProcessable {

    /**
     * GWT.create supplies the localized implementation of the messages interface, falling back to
     * the DefaultMessage texts.
     */
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Each observable has its own observers, added through the add methods below; the returned
     * HandlerRegistration removes one again.
     */
    private final Observable<QuotaDialogRequest> editQuotaObservable = Observable.createObservable();
    private final Observable<List<Quota>> deleteQuotaObservable = Observable.createObservable();
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();

    /**
     * Shared by the filter predicate, the operation branches and the delete dialog callback. The
     * callback reads it only when the user confirms, so it sees whatever setProcessor loaded last.
     */
    private Map<String, Quota> quotaMap = Maps.newHashMap();
    private Quota globalTenantDefaultQuota;

    public HandlerRegistration addEditQuotaObserver(Observer<QuotaDialogRequest> observer) {
        return editQuotaObservable.registerObserver(observer);
    }

    public HandlerRegistration addDeleteQuotaObserver(Observer<List<Quota>> observer) {
        return deleteQuotaObservable.registerObserver(observer);
    }

    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    public void setProcessor(Map<String, Quota> quotas, Map<String, Quota> otherQuotas, Quota globalTenantDefaultQuota) {
        this.globalTenantDefaultQuota = globalTenantDefaultQuota;
        // Clearing first makes quotas from an earlier load disappear; for an id in both maps,
        // otherQuotas overrides quotas.
        quotaMap.clear();
        quotaMap.putAll(quotas);
        quotaMap.putAll(otherQuotas);
    }

    @Override
    public void processAction(MenuKey key, String id) {
        processAction(key, Sets.newHashSet(id));
    }

    @Override
    public void processAction(MenuKey key, Set<String> ids) {
        // A key whose string names no constant of this enum is ignored, so valueOf is only reached
        // with a valid name.
        if (Tools.isInEnum(key.getKey(), QuotaActionKeys.OperationTypeQuota.class)) {
            QuotaActionKeys.OperationTypeQuota operationType = QuotaActionKeys.OperationTypeQuota.valueOf(key.getKey());
            // Iterables.filter is lazy; copying into a new set evaluates the predicate once,
            // against the current quotaMap.
            processOperationTypeQuota(operationType, Sets.newHashSet(filterSelection(ids, operationType)));
        }
    }

    private void processOperationTypeQuota(QuotaActionKeys.OperationTypeQuota operation, Set<String> ids) {
        switch(operation){
            case NEW:
                // Creating ignores the selection and sends a null quota.
                editQuotaObservable.notifyObservers(new QuotaDialogRequest(null, QuotaDialogRequest.QuotaDialogOperationType.NEW));
                break;
            case SET_GLOBAL_TENANT_DEFAULT:
                // The local copy shadows the field. When no global default is loaded, a new quota
                // holding only a TENANT entity is sent instead.
                Quota globalTenantDefaultQuota = this.globalTenantDefaultQuota;
                if(globalTenantDefaultQuota == null){
                    globalTenantDefaultQuota = new Quota.Builder()
                            .entity(new ConsumingEntity.Builder().entityType(ConsumingEntity.Type.TENANT).build())
                            .build();
                }
                editQuotaObservable.notifyObservers(new QuotaDialogRequest(globalTenantDefaultQuota, QuotaDialogRequest.QuotaDialogOperationType.SET_GLOBAL_TENANT_DEFAULT));
                break;
            case EDIT_NON_TENANT:
            case EDIT_TENANT:
                // The filter can empty the selection, for example EDIT_TENANT with only non-tenant
                // quotas selected; then nothing is sent.
                if(ids.isEmpty()){
                    return;
                }
                // Only one id is edited; with several selected, the hash set's iteration order
                // decides which one.
                String id = ids.iterator().next();
                // A quota whose entity has no identifier is sent as EDIT_DEFAULT, any other as
                // EDIT.
                editQuotaObservable.notifyObservers(new QuotaDialogRequest(quotaMap.get(id), Strings.isNullOrEmpty(quotaMap.get(id).getEntity().getIdentifier()) ? QuotaDialogRequest.QuotaDialogOperationType.EDIT_DEFAULT : QuotaDialogRequest.QuotaDialogOperationType.EDIT));
                break;
            case DELETE_NON_TENANT:
            case DELETE_TENANT:
                if(ids.isEmpty()){
                    return;
                }

                // Pairs carry the quota id and an empty name.
                Set<IdNamePair> idNamePairs = Sets.newHashSet();
                for (String selectedId : ids) {
                    if (quotaMap.containsKey(selectedId)) {
                        idNamePairs.add(new IdNamePair(selectedId, ""));
                    }
                }
                String title = operation == QuotaActionKeys.OperationTypeQuota.DELETE_TENANT ? MESSAGES.titleDeleteTenantDialog() : MESSAGES.titleDeleteDialog();
                // Nothing is deleted here; delete observers hear only when the dialog calls back
                // with the confirmed ids.
                new DeleteOperationDialogBox(idNamePairs, title, MESSAGES.deleteHelpInfo(), MESSAGES.target()).addDeleteObserver(new Observer<List<String>>() {
                    @Override
                    public void update(List<String> ids) {
                        List<Quota> quotasToDelete = Lists.newArrayList();
                        // This ids is the callback's parameter and shadows the method's ids.
                        for (String id : ids) {
                            Quota quota = quotaMap.get(id);
                            // Quotas with an empty id are skipped; each one passed on is rebuilt
                            // carrying only its id. The list is sent even when nothing is left in
                            // it.
                            if (quota != null && !Strings.isNullOrEmpty(quota.getId())) {
                                quotasToDelete.add(new Quota.Builder().id(quota.getId()).build());
                            }
                        }
                        deleteQuotaObservable.notifyObservers(quotasToDelete);
                    }
                });
                break;
            case GO_TO_VOLUME:
            case GO_TO_TENANT:
                if(ids.isEmpty()){
                    return;
                }

                // Like edit, only the first id in iteration order is used.
                Quota selectedQuota = quotaMap.get(ids.iterator().next());
                if(selectedQuota != null) {
                    // Only GO_TO_VOLUME and GO_TO_TENANT reach this branch, so anything other than
                    // GO_TO_VOLUME means TENANT.
                    GoToTargetObserver.TargetType type = operation == QuotaActionKeys.OperationTypeQuota.GO_TO_VOLUME ? GoToTargetObserver.TargetType.VOLUME : GoToTargetObserver.TargetType.TENANT;
                    goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(type, selectedQuota.getEntity().getIdentifier()));
                }
                break;
            default:
                // Every current constant has a case above, so this is thrown only for a constant
                // that has no branch.
                throw new IllegalStateException("Unknown quota type operation:" + operation);
        }
    }

    private Iterable<String> filterSelection(Set<String> ids, final QuotaActionKeys.OperationTypeQuota operation) {
        // With a null operation the ids pass unfiltered; processAction never passes null, because
        // valueOf either returns a constant or throws.
        if(operation == null){
            return ids;
        }

        return Iterables.filter(ids, new Predicate<String>() {
            @Override
            public boolean apply(String id) {
                Quota quota = quotaMap.get(id);
                if (quota == null) {
                    return false;//Filter out if quota doesn't exist
                }

                // The rules differ per operation. A tenant quota with an empty id passes
                // EDIT_TENANT and GO_TO_TENANT but not DELETE_TENANT, matching the id check in the
                // delete callback.
                switch (operation) {
                    case NEW:
                    case SET_GLOBAL_TENANT_DEFAULT:
                        return true;
                    case EDIT_NON_TENANT:
                        return quota.getEntity().getEntityType() != ConsumingEntity.Type.TENANT;
                    case EDIT_TENANT:
                        return quota.getEntity().getEntityType() == ConsumingEntity.Type.TENANT;
                    case DELETE_NON_TENANT:
                        return quota.getEntity().getEntityType() != ConsumingEntity.Type.TENANT && !Strings.isNullOrEmpty(quota.getId());
                    case DELETE_TENANT:
                        return quota.getEntity().getEntityType() == ConsumingEntity.Type.TENANT && !Strings.isNullOrEmpty(quota.getId());
                    case GO_TO_VOLUME:
                        // Needs exactly VOLUME, while EDIT_NON_TENANT and DELETE_NON_TENANT accept
                        // any non-tenant type.
                        return quota.getEntity().getEntityType() == ConsumingEntity.Type.VOLUME;
                    case GO_TO_TENANT:
                        return quota.getEntity().getEntityType() == ConsumingEntity.Type.TENANT;
                    default:
                        throw new IllegalStateException("Unknown quota type operation: "+operation);
                }
            }
        });
    }

    /**
     * Localized labels, dialog titles, help text and warnings for the quota menu. GWT builds the
     * implementation behind MESSAGES from the DefaultMessage and Description annotations.
     */
    public interface WidgetMessages extends Messages {

        @DefaultMessage("Quota")
        @Description("Action button label")
        String quota();

        @DefaultMessage("Delete quota")
        @Description("Title for delete dialog")
        String titleDeleteDialog();

        @DefaultMessage("Delete tenant quota")
        @Description("Title for delete dialog")
        String titleDeleteTenantDialog();

        @DefaultMessage("Do you want to delete the following quotas?")
        @Description("Help information for delete quota operation")
        String deleteHelpInfo();

        @DefaultMessage("Edit quota")
        @Description("Label for menu item")
        String editQuotaItem();

        @DefaultMessage("Delete quota")
        @Description("Label for menu item")
        String deleteSelectedQuotasItem();

        @DefaultMessage("Create quota")
        @Description("Label for menu item")
        String createQuota();

        @DefaultMessage("Setup default quota for all tenants")
        @Description("Label for menu item")
        String editDefaultTenantQuotaItem();

        @DefaultMessage("Edit tenant quota")
        @Description("Label for menu item")
        String editTenantQuotaItem();

        @DefaultMessage("Delete tenant quota")
        @Description("Label for menu item")
        String deleteSelectedTenantQuotasItem();

        @DefaultMessage("Some of the selected quotas are automatically generated quotas and cannot be deleted. They will be filtered out from this selection. Continue?")
        @Description("Warning")
        String containsDerivedQuotas();

        @DefaultMessage("Your selection contains only automatically generated quotas, which cannot be deleted.")
        @Description("Warning")
        String containsOnlyDerivedQuotas();

        @DefaultMessage("Show volume")
        @Description("Label for menu item")
        String showVolume();

        @DefaultMessage("Show tenant")
        @Description("Label for menu item")
        String showTenant();

        @DefaultMessage("Edit default quota")
        @Description("Label for menu item")
        String editDefaultQuotaItem();

        @DefaultMessage("Delete default quota")
        @Description("Label for menu item")
        String deleteDefaultQuota();

        @DefaultMessage("Quotas")
        @Description("Target name")
        String target();
    }
}
