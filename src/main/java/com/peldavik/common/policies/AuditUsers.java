package com.peldavik.common.policies;

import com.google.protobuf.ByteString;

/** User names the system records audit events under when no person made the change. */
public final class AuditUsers {

    /**
     * ByteString is immutable, so one shared instance serves every audit event.
     */
    public static final ByteString SYSTEM_USERNAME = ByteString.copyFromUtf8("System");

    private AuditUsers() {
    }
}
