/*
 * Forwards the policies of each accepted tagging request to the counting visitor; accept casts its
 * argument, so any other object type fails with a ClassCastException.
 */
package com.peldavik.common.policies;

import java.util.function.Consumer;

class PolicyConsumer implements Consumer {
    final PolicyTaskCounter source;
    final CountTasksVisitor handler;

    PolicyConsumer(PolicyTaskCounter source, CountTasksVisitor handler) {
        this.source = source;
        this.handler = handler;
    }

    public void acceptPolicies(TaggingRequest req) {
        handler.visitPolicies(req.getPolicies());
    }

    @Override
    public void accept(Object req) {
        acceptPolicies((TaggingRequest) req);
    }
}
