package com.peldavik.common.queryengine.lexer;

/** Boolean operators between (and before) conditions. */
public enum Connector {
    /**
     * A query with OR or NOT has no conjunction form; see QueryTree.toConjunction.
     */
    AND,
    OR,
    NOT
}
