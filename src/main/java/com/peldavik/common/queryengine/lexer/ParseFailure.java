package com.peldavik.common.queryengine.lexer;

/**
 * Ends a speculative scan of {@link QueryParser} early once the scan reached its depth; thrown as
 * one shared instance, so it carries no stack trace.
 */
final class ParseFailure extends Error {

    private static final long serialVersionUID = 1L;

    ParseFailure() {
        // No message, no cause, no suppression, no stack trace: cheap to throw again and again.
        super(null, null, false, false);
    }
}
