package com.peldavik.registry.database;

/**
 * The listeners told of primary changes before all others, in this order (one each, registered in
 * this order): the schema migrator, then the system state provider.
 */
public enum ListenerPriority {
    /**
     * Declaration order is notification order; moving a constant changes which listener runs
     * first.
     */
    DATABASE_SCHEMA_CONVERTER,
    SYSTEM_STATE_PROVIDER
}
