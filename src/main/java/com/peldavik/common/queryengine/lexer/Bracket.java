package com.peldavik.common.queryengine.lexer;

/** The brackets around a nested query. */
public enum Bracket {
    /**
     * Kept as a node of a QueryTree, in the order written.
     */
    OPEN_NESTED_EXPRESSION,
    CLOSE_NESTED_EXPRESSION
}
