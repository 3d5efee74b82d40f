/*
 * Serves the POLICIES RPCs over a PolicyRuleStore. Each mutating call turns its request into lists
 * of deleted, updated and created rules and passes them to apply, which rebuilds the rule list the
 * change would leave, validates it and hands one PolicyRuleChange to the store. The service
 * listens to the store, so each change the store reports is pushed through the responder to the
 * rule streams. Read calls answer straight from the store, and preset reads come from the
 * PresetRegistry.
 */
package com.peldavik.registry.policies;

import com.google.protobuf.ByteString;
import com.peldavik.common.policies.AuditUsers;
import com.peldavik.common.policies.ChangeEvent;
import com.peldavik.common.policies.PolicyListener;
import com.peldavik.common.policies.PolicyValidator;
import com.peldavik.common.subscription.SubscriptionManager;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.POLICIES;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.peldavik.proto.POLICIESServiceSkeleton;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.RpcContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * The registry's POLICIES service over its policy rule store. A change is checked as the rule
 * set it leads to, then applied as one; each committed rule set reaches the rule streams, which
 * get the rules in force first.
 */
public class PolicyService extends POLICIESServiceSkeleton implements PolicyListener {

    private final PolicyRuleStore store;
    private final PresetRegistry presets;
    private final SubscriptionManager subscriptions;
    private final PolicyRulesResponder responder;

    /**
     * The responder is built before the service registers with the store, so a change reported
     * right after registration finds it set.
     */
    public PolicyService(PolicyRuleStore store, PresetRegistry presets, Executor executor) {
        this.store = store;
        this.presets = presets;
        this.subscriptions = new SubscriptionManager("policy rules", executor);
        this.responder = new PolicyRulesResponder(this, POLICIES.StreamPolicyRulesResponse.getDefaultInstance(), store);
        store.addListener(this);
    }

    @Override
    public void deletePolicyRules(POLICIES.DeletePolicyRulesRequest request, RpcContext ctx)
            throws ErrorResponseException {
        List<POLICIESDATAMODEL.PolicyRule> deleted = new ArrayList<>();
        // Each uuid is resolved to the full rule at the version in force, since the change records
        // whole rules and apply removes them by uuid.
        for (String uuid : request.getPolicyRuleUuidList()) {
            deleted.add(store.getRule(uuid, store.getVersion()));
        }
        apply(ctx, deleted, Collections.emptyList(), Collections.emptyList());
        ctx.sendResponse(POLICIES.DeletePolicyRulesResponse.getDefaultInstance(), null);
    }

    @Override
    public void streamPolicyRules(POLICIES.StreamPolicyRulesRequest request, RpcContext ctx) {
        subscriptions.publish(request.getId(), ctx, responder, null);
    }

    @Override
    public void getPolicyRuleSets(POLICIES.GetPolicyRuleSetsRequest request, RpcContext ctx) {
        ctx.sendResponse(POLICIES.GetPolicyRuleSetsResponse.newBuilder()
                .addAllPolicyRuleSet(store.getRuleSets()).build(), null);
    }

    /** The rules of the requested version (default: the one in force); the subject narrows nothing. */
    @Override
    public void getPolicyRules(POLICIES.GetPolicyRulesRequest request, RpcContext ctx) {
        // Without a version in the request the store's current version is used, e.g. with version
        // 5 in force and none asked, the rules of version 5.
        long version = request.hasPolicyRuleSetVersion() ? request.getPolicyRuleSetVersion() : store.getVersion();
        ctx.sendResponse(POLICIES.GetPolicyRulesResponse.newBuilder()
                .addAllPolicyRule(store.getRulesAtVersion(version)).build(), null);
    }

    @Override
    public void createPolicyRule(POLICIES.CreatePolicyRuleRequest request, RpcContext ctx)
            throws ErrorResponseException {
        // A rule sent without a uuid gets a random one before validation, so it can be told apart
        // from the rules in force.
        apply(ctx, Collections.emptyList(), Collections.emptyList(),
                Collections.singletonList(withUuid(request.getPolicyRule())));
        ctx.sendResponse(POLICIES.CreatePolicyRuleResponse.getDefaultInstance(), null);
    }

    @Override
    public void updatePolicyRules(POLICIES.UpdatePolicyRulesRequest request, RpcContext ctx)
            throws ErrorResponseException {
        // Each updated rule's uuid is looked up at the version in force before anything is
        // applied; the rules themselves are passed on exactly as sent.
        for (POLICIESDATAMODEL.PolicyRule rule : request.getPolicyRuleList()) {
            store.getRule(rule.getUuid(), store.getVersion());
        }
        apply(ctx, Collections.emptyList(), request.getPolicyRuleList(), Collections.emptyList());
        ctx.sendResponse(POLICIES.UpdatePolicyRulesResponse.getDefaultInstance(), null);
    }

    /** The given rules replace the rules in force (default rules stay). */
    @Override
    public void createPolicyRuleSet(POLICIES.CreatePolicyRuleSetRequest request, RpcContext ctx)
            throws ErrorResponseException {
        // Only non-default rules enter the map, so default rules are never deleted here. Example:
        // with A, B and default D in force, a request of B' and C without a uuid gives updated B',
        // created C with a new uuid and deleted A, and leaves D alone.
        Map<String, POLICIESDATAMODEL.PolicyRule> current = new LinkedHashMap<>();
        for (POLICIESDATAMODEL.PolicyRule rule : store.getAllRules()) {
            if (!rule.getDefault()) {
                current.put(rule.getUuid(), rule);
            }
        }
        List<POLICIESDATAMODEL.PolicyRule> updated = new ArrayList<>();
        List<POLICIESDATAMODEL.PolicyRule> created = new ArrayList<>();
        for (POLICIESDATAMODEL.PolicyRule rule : request.getPolicyRuleList()) {
            if (current.remove(rule.getUuid()) != null) {
                updated.add(rule);
            } else {
                created.add(withUuid(rule));
            }
        }
        // The rules still in the map are the ones the request left out; they are deleted in store
        // order, which the LinkedHashMap keeps.
        apply(ctx, new ArrayList<>(current.values()), updated, created);
        ctx.sendResponse(POLICIES.CreatePolicyRuleSetResponse.getDefaultInstance(), null);
    }

    @Override
    public void changePolicyRulePriority(POLICIES.ChangePolicyRulePriorityRequest request, RpcContext ctx) {
        ctx.sendResponse(POLICIES.ChangePolicyRulePriorityResponse.getDefaultInstance(), null);
    }

    @Override
    public void getPolicyPresets(POLICIES.GetPolicyPresetsRequest request, RpcContext ctx) {
        POLICIES.GetPolicyPresetsResponse.Builder response = POLICIES.GetPolicyPresetsResponse.newBuilder();
        for (Object preset : presets.getAllPresets()) {
            response.addPolicyPreset((POLICIESDATAMODEL.PolicyPreset) preset);
        }
        ctx.sendResponse(response.build(), null);
    }

    @Override
    public void onPoliciesChanged(long version, Collection policies, ChangeEvent event) {
        responder.send(subscriptions, new PolicyRuleSet(version, policies));
    }

    private void apply(RpcContext ctx, List<POLICIESDATAMODEL.PolicyRule> deleted,
                       List<POLICIESDATAMODEL.PolicyRule> updated, List<POLICIESDATAMODEL.PolicyRule> created)
            throws ErrorResponseException {
        // Keys the rules in force by uuid in store order, so the validator sees the whole
        // resulting set rather than just the request.
        Map<String, POLICIESDATAMODEL.PolicyRule> result = new LinkedHashMap<>();
        for (POLICIESDATAMODEL.PolicyRule rule : store.getAllRules()) {
            result.put(rule.getUuid(), rule);
        }
        for (POLICIESDATAMODEL.PolicyRule rule : deleted) {
            result.remove(rule.getUuid());
        }
        List<POLICIESDATAMODEL.PolicyRule> checked = new ArrayList<>(result.values());
        checked.addAll(updated);
        checked.addAll(created);
        // Drops the old copy of each updated rule, matched by equality; e.g. A, B with B updated
        // gives A, B, B' and then A, B'. An updated uuid not in force yields null from the map,
        // and nothing is removed.
        for (POLICIESDATAMODEL.PolicyRule rule : updated) {
            checked.remove(result.get(rule.getUuid()));
        }
        PolicyValidator.checkPolicyRules(checked, false);

        RPC.UserCredentials user = ctx.getDelegationCredentials();
        // Calls without delegation credentials are recorded as the system user.
        ByteString username = user == null ? AuditUsers.SYSTEM_USERNAME : user.getUsernameBytes();
        // This is reached only if checkPolicyRules returns; the rule set passed carries the
        // version in force when the change was made.
        store.applyChange(PolicyRuleChange.create(username, presets, deleted, updated, created,
                POLICIESDATAMODEL.PolicyRuleSet.newBuilder().setVersion(store.getVersion()).build()));
    }

    private static POLICIESDATAMODEL.PolicyRule withUuid(POLICIESDATAMODEL.PolicyRule rule) {
        // A rule with an empty uuid gets a random UUID in a rebuilt copy; a rule that has a uuid
        // is returned as is, so a uuid chosen by the caller is kept.
        return rule.getUuid().isEmpty() ? rule.toBuilder().setUuid(UUID.randomUUID().toString()).build() : rule;
    }
}
