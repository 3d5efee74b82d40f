package com.peldavik.common.queryengine.lexer;

/**
 * Thrown by {@link QueryTokenManager} when the query holds text that is no token of the query
 * language (e.g. an unclosed quote or a lone "!"), or when it is given an unknown lexical state.
 */
public class ParseException3 extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** Why the error was raised: 0 a lexical error, 2 an invalid lexical state. */
    private final int reason;

    public ParseException3(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public ParseException3(boolean eofSeen, int lexState, int errorLine, int errorColumn,
            String errorAfter, int curChar, int reason) {
        this("Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
                + (eofSeen ? "<EOF> " : ("\"" + (char) curChar + "\"") + " (" + curChar + "), ")
                + "after : \"" + errorAfter + "\"", reason);
    }

    public int getReason() {
        return reason;
    }
}
