package com.peldavik.authorization;

import com.google.protobuf.ByteString;

/** Whoever a change is attributed to in the audit log: a user or a service. */
public interface ActingPrincipal {

    /** The name the audit log records. */
    ByteString getShortPrincipalName();
}
