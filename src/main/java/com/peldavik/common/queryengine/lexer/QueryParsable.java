package com.peldavik.common.queryengine.lexer;

/**
 * The token kinds of the query language, shared by {@link QueryParser} and
 * {@link QueryTokenManager}: the kind numbers index tokenImage and the parser's lookahead masks.
 */
public interface QueryParsable {

    /**
     * Kinds index tokenImage; changing a number means moving its display entry too.
     */
    int EOF = 0;
    /**
     * Kinds 1 to 4 are the skipped whitespace, so keywords start at 5.
     */
    int AND = 5;
    int OR = 6;
    int NOT = 7;
    int EQUALS = 8;
    int NOT_EQUALS = 9;
    int GREATER_THAN = 10;
    int GREATER_THAN_OR_EQUALS = 11;
    int LESS_THAN = 12;
    int LESS_THAN_OR_EQUALS = 13;
    int IN = 14;
    int CONTAINS = 15;
    int EXISTS = 16;
    int IS = 17;
    int HAS = 18;
    int MATCHES_REGEX = 19;
    int MATCHES_GLOB = 20;
    int OPEN_PARENTHESIS = 21;
    int CLOSE_PARENTHESIS = 22;
    int OPEN_LIST = 23;
    int CLOSE_LIST = 24;
    int COMMA = 25;
    int WORD = 26;
    int TEXT = 27;
    /**
     * Highest kind; tokenImage has 29 entries, 0 to 28.
     */
    int QUOTED_TEXT = 28;

    /**
     * The display form of each kind, for error messages; entries 1 to 4 are the whitespace kinds,
     * which are skipped.
     */
    String[] tokenImage = {
        "<EOF>", "\" \"", "\"\\t\"", "\"\\n\"", "\"\\r\"",
        "\"and\"", "\"or\"", "\"not\"", "\"=\"", "\"!=\"", "\">\"", "\">=\"", "\"<\"", "\"<=\"",
        "\"in\"", "\"contains\"", "\"exists\"", "\"is\"", "\"has\"", "\"~=\"", "\"*=\"",
        "\"(\"", "\")\"", "\"[\"", "\"]\"", "\",\"", "<WORD>", "<TEXT>", "<QUOTED_TEXT>",
    };
}
