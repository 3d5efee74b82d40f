package com.peldavik.common.queryengine.lexer;

/**
 * Thrown by {@link QueryParser} when the tokens do not follow the query grammar. It keeps the last
 * token consumed ({@link #currentToken}, whose {@code next} is the token that failed), the token
 * kinds that would have been accepted and the display form of every kind.
 */
public class ParseException2 extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Its next is the token that could not be parsed.
     */
    public Token currentToken;

    /**
     * Each row is a sequence of token kinds; every kind must be an index of tokenImage.
     */
    public int[][] expectedTokenSequences;

    public String[] tokenImage;

    /**
     * The lexical state name is neither kept nor shown in the message.
     */
    public ParseException2(Token currentToken, int[][] expectedTokenSequences,
            String[] tokenImage, String lexicalStateName) {
        super(describe(currentToken, expectedTokenSequences, tokenImage));
        this.currentToken = currentToken;
        this.expectedTokenSequences = expectedTokenSequences;
        this.tokenImage = tokenImage;
    }

    /**
     * Leaves every field null and the message null.
     */
    public ParseException2() {
    }

    /**
     * E.g. "Encountered "in" at line 1, column 6. Was expecting one of: "=" ...".
     */
    private static String describe(Token currentToken, int[][] expectedTokenSequences,
            String[] tokenImage) {
        StringBuilder expected = new StringBuilder();
        for (int[] sequence : expectedTokenSequences) {
            for (int kind : sequence) {
                expected.append(tokenImage[kind]).append(' ');
            }
            expected.append("...\n    ");
        }
        StringBuilder message = new StringBuilder("Encountered \"");
        // The failing token is the one after the last consumed.
        Token tok = currentToken.next;
        if (tok != null) {
            // End of input has no useful text, so its display form is shown.
            message.append(tok.kind == QueryParsable.EOF ? tokenImage[0] : tok.image);
            message.append("\" at line ").append(tok.beginLine).append(", column ")
                    .append(tok.beginColumn);
        } else {
            // Without a next token the message reads: Encountered "".
            message.append('"');
        }
        message.append(".\n");
        // With no expected sequences the message ends after the position line.
        if (expectedTokenSequences.length == 1) {
            message.append("Was expecting:\n    ");
        } else if (expectedTokenSequences.length > 1) {
            message.append("Was expecting one of:\n    ");
        }
        return message.append(expected).toString();
    }
}
