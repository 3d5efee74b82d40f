package com.peldavik.common.policies;

/** What a policy rule's scope can narrow down to below a volume: files, or the clients using them. */
public enum EntityKind {
    /**
     * In appliesTo, FILE looks for file scopes and CLIENT for client scopes.
     */
    FILE,
    CLIENT
}
