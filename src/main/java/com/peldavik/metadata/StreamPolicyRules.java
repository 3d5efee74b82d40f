/*
 * A policy rule source kept current by a stream of rule sets for one policy. start sends the
 * stream request through PolicyRulesStreamer, and each response arrives in applyResponse.
 * applyResponse replaces the rules and version, stamps the time and publishes them. The
 * synchronized getters read that state under the same lock. Until the first response, the rules
 * are an empty list and version and timestampMs are 0.
 */
package com.peldavik.metadata;

import com.peldavik.proto.POLICIES;
import com.peldavik.proto.POLICIESDATAMODEL;
import com.google.common.collect.ImmutableList;
import com.peldavik.common.policies.ChangeEvent;
import com.peldavik.common.policies.PolicyRuleSource;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.POLICIES.StreamPolicyRulesRequest;
import com.peldavik.proto.POLICIES.StreamPolicyRulesResponse;
import com.peldavik.proto.POLICIESServiceClient;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class StreamPolicyRules extends PolicyRuleSource {

    private final String policyId;
    private final PolicyRulesStreamer rulesStreamer;

    private List rules;
    private long version;
    private long timestampMs;

    public StreamPolicyRules(String policyId, ScheduledExecutorService executor,
                             POLICIESServiceClient client) {
        // The stored id gets the "policy#" prefix and is what the request sends, while the
        // streamer gets the raw id; policyId "abc" gives the request id "policy#abc".
        this.policyId = "policy#" + policyId;
        this.rulesStreamer =
                new PolicyRulesStreamer(this, policyId, executor, client);

        this.rules = ImmutableList.of();
        // changeEvent is inherited and is set here from the initial empty rule list.
        this.changeEvent = new ChangeEvent(rules);
        this.version = 0;
    }

    @Override
    public synchronized long getVersion() {
        return version;
    }

    @Override
    public synchronized List<POLICIESDATAMODEL.PolicyRule> getRules() {
        return rules;
    }

    @Override
    public ChangeEvent getChangeEvent() {
        return changeEvent;
    }

    public synchronized long getTimestampMs() {
        return timestampMs;
    }

    /**
     * Responses only arrive after this call starts the stream, so awaitReady has nothing to wait
     * for before it.
     */
    public void start() {
        POLICIES.StreamPolicyRulesRequest request =
                POLICIES.StreamPolicyRulesRequest.newBuilder()
                        .setId(policyId)
                        .build();
        rulesStreamer.startStreaming(request);
    }

    /**
     * Synchronized so rules, version and timestampMs change together, and publish sees the same
     * pair a synchronized reader would.
     */
    synchronized void applyResponse(
            POLICIES.StreamPolicyRulesResponse response) {
        rules = response.getPolicyRuleList();
        version = response.getPolicyRuleSetVersion();
        timestampMs = Clock.currentTimeMillis();

        publish(version, rules);
    }

    /** Blocks until the first rules have been received. */
    public void awaitReady() {
        rulesStreamer.awaitReady();
    }

    public void stop() {
        // Delegates to the streamer's shutdown; no state here is cleared, so the last rules stay
        // readable.
        rulesStreamer.shutdown();
    }
}
