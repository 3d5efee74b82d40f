package com.peldavik.common.queryengine.lexer;

/**
 * One token read by {@link QueryTokenManager}: its kind (see {@link QueryParsable}), the text it
 * was read from and where that text stands in the query (lines and columns are 1-based, the end
 * position is the last character of the token). The parser chains the tokens it has looked at
 * through {@link #next}.
 */
public class Token {

    public int kind;

    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;

    public String image;

    public Token next;

    /**
     * Positions stay 0 and next null; only kind and image are set.
     */
    public static Token newToken(int kind, String image) {
        Token token = new Token();
        token.kind = kind;
        token.image = image;
        return token;
    }

    @Override
    public String toString() {
        // Printing a token shows its text as written.
        return image;
    }
}
