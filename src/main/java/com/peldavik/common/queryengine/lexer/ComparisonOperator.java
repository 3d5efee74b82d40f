package com.peldavik.common.queryengine.lexer;

/** The operators of a comparison; '!=' is EQUALS with the comparison negated. */
public enum ComparisonOperator {
    /**
     * Stands for both "=" and "!=".
     */
    EQUALS,
    GREATER_THAN,
    GREATER_THAN_OR_EQUALS,
    LESS_THAN,
    LESS_THAN_OR_EQUALS,
    MATCHES_GLOB,
    MATCHES_REGEX,
    IN,
    CONTAINS,
    EXISTS,
    IS,
    HAS
}
