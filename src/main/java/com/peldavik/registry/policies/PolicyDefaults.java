package com.peldavik.registry.policies;

import com.google.protobuf.ByteString;
import com.peldavik.common.policies.AuditUsers;
import com.peldavik.proto.POLICIESDATAMODEL;

/** What the policy rule table starts with: the system user's empty change at the initial version. */
final class PolicyDefaults {

    static final ByteString INITIAL_USER = AuditUsers.SYSTEM_USERNAME;

    private PolicyDefaults() {
    }

    static POLICIESDATAMODEL.PolicyRuleSet initialMetadata() {
        // Only the version is set; every other field keeps its protobuf default.
        return POLICIESDATAMODEL.PolicyRuleSet.newBuilder().setVersion(PolicyRuleStore.INITIAL_VERSION).build();
    }
}
