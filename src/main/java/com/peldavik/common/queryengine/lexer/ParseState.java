package com.peldavik.common.queryengine.lexer;

/**
 * A speculative scan saved by {@link QueryParser} for replay when an error message is built: the
 * token it started after, its depth and the token index it could reach. States form a chain.
 */
final class ParseState {
    int position;
    Token start;
    int depth;
    /**
     * Link to another saved scan of the chain.
     */
    ParseState next;
}
