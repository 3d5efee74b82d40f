package com.peldavik.common.queryengine.lexer;

import java.io.IOException;

/**
 * Character source for the query lexer. read returns the number of chars copied, or -1 at end of
 * input.
 */
public interface CharSource {

    /**
     * May return fewer than len chars; CharStream treats 0 like -1, as end of input.
     */
    int read(char[] chars, int offset, int len) throws IOException;
}
