package com.peldavik.common.queryengine.lexer;

/** Kinds of values: a word or text, a quoted text, a list of values. */
public enum ValueType {
    TEXT,
    /**
     * Condition cuts the first and last char of these.
     */
    QUOTED_TEXT,
    LIST
}
