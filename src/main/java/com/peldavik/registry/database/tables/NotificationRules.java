/*
 * Serves create, replace, delete and list calls for notification rules stored in a table keyed by
 * rule uuid. Each write opens its own batch from the table, checks or chooses the key inside it,
 * writes, and commits before answering, so the response is sent only after the commit; a failed
 * existence check throws before commit is reached and sends no response here. Listing reads the
 * whole table outside any batch and sorts it with the shared rule comparator.
 */
package com.peldavik.registry.database.tables;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.NOTIFICATIONS;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL.NotificationRule;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL.Severity;
import com.peldavik.proto.NOTIFICATIONSServiceSkeleton;
import com.peldavik.proto.RPC;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.database.accounting.NotificationRuleComparator;
import com.peldavik.rpc.RpcContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The notification rules of the registry's notification rule table (keyed by rule uuid), served
 * as the NOTIFICATIONS service; listed by their priority.
 */
public class NotificationRules extends NOTIFICATIONSServiceSkeleton {

    private final Table2<NotificationRule> rules;

    public NotificationRules(Table2 rules) {
        this.rules = rules;
    }

    /**
     * The rule a new cluster starts with: it filters on no source, so it matches notifications of
     * every source from severity WARN up.
     */
    public static NotificationRule createDefault(String uuid) {
        return NotificationRule.newBuilder().setUuid(uuid).setSeverity(Severity.WARN).build();
    }

    @Override
    public void createNotificationRule(NOTIFICATIONS.CreateNotificationRuleRequest request, RpcContext ctx) {
        String uuid;
        try (DatabaseTransaction transaction = rules.newBatch()) {
            // Draws random UUIDs until one is not yet used in this batch; any uuid set in the
            // request's rule is overwritten with the chosen one, which the response returns.
            do {
                uuid = UUID.randomUUID().toString();
            } while (rules.existsIn(uuid, transaction));
            rules.putIn(uuid, request.getRuleToCreate().toBuilder().setUuid(uuid).build(), transaction);
            transaction.commit();
        }
        ctx.sendResponse(NOTIFICATIONS.CreateNotificationRuleResponse.newBuilder().setUuid(uuid).build(), null);
    }

    @Override
    public void setNotificationRule(NOTIFICATIONS.SetNotificationRuleRequest request, RpcContext ctx)
            throws ErrorResponseException {
        // The rule to set carries its own key; the stored rule is replaced whole by the request's
        // rule, not merged with the old one.
        String uuid = request.getRuleToSet().getUuid();
        try (DatabaseTransaction transaction = rules.newBatch()) {
            checkExists(uuid, transaction);
            rules.putIn(uuid, request.getRuleToSet(), transaction);
            transaction.commit();
        }
        ctx.sendResponse(NOTIFICATIONS.SetNotificationRuleResponse.getDefaultInstance(), null);
    }

    @Override
    public void deleteNotificationRule(NOTIFICATIONS.DeleteNotificationRuleRequest request, RpcContext ctx)
            throws ErrorResponseException {
        try (DatabaseTransaction transaction = rules.newBatch()) {
            // Deleting an unknown uuid fails with ENTITY_NOT_FOUND rather than succeeding with
            // nothing removed.
            checkExists(request.getUuid(), transaction);
            rules.deleteIn(request.getUuid(), transaction);
            transaction.commit();
        }
        ctx.sendResponse(NOTIFICATIONS.DeleteNotificationRuleResponse.getDefaultInstance(), null);
    }

    @Override
    public void getNotificationRules(NOTIFICATIONS.GetNotificationRulesRequest request, RpcContext ctx) {
        List<NotificationRule> all = new ArrayList<>(rules.listAll());
        all.sort(NotificationRuleComparator.getInstance());
        ctx.sendResponse(NOTIFICATIONS.GetNotificationRulesResponse.newBuilder().addAllRule(all).build(), null);
    }

    private void checkExists(String uuid, DatabaseTransaction transaction) throws ErrorResponseException {
        // An empty uuid is rejected without a lookup, so both set and delete answer
        // ENTITY_NOT_FOUND for a rule sent without a uuid.
        if (uuid.isEmpty() || !rules.existsIn(uuid, transaction)) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Notification rule %s not found", uuid);
        }
    }
}
