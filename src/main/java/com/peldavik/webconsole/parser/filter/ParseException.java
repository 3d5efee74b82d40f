package com.peldavik.webconsole.parser.filter;

/**
 * Thrown by {@link Parser} when the tokens do not follow the filter grammar. It keeps what
 * callers need to suggest a correction: the last token consumed ({@link #currentToken}, whose
 * {@code next} is the token that failed), the token kinds that would have been accepted
 * ({@link #expectedTokenSequences}) and the display form of every kind ({@link #tokenImage}).
 */
public class ParseException extends Exception {

  private static final long serialVersionUID = 1L;

  public Token currentToken;

  public int[][] expectedTokenSequences;

  public String[] tokenImage;

  public ParseException(Token currentTokenVal, int[][] expectedTokenSequencesVal,
      String[] tokenImageVal, String lexicalStateName) {
    // The message is built from the arguments before the fields are set; lexicalStateName is not
    // used.
    super(initialise(currentTokenVal, expectedTokenSequencesVal, tokenImageVal));
    currentToken = currentTokenVal;
    expectedTokenSequences = expectedTokenSequencesVal;
    tokenImage = tokenImageVal;
  }

  /**
   * This and the next constructor leave currentToken, expectedTokenSequences and tokenImage null.
   */
  public ParseException() {
  }

  public ParseException(String message) {
    super(message);
  }

  /**
   * E.g. "Encountered " IN "IN "" at line 1, column 6. Was expecting one of: "=" ...".
   */
  private static String initialise(Token currentToken, int[][] expectedTokenSequences,
      String[] tokenImage) {
    StringBuilder expected = new StringBuilder();
    // Each expected sequence becomes one line of token images ending in "...".
    for (int[] sequence : expectedTokenSequences) {
      for (int kind : sequence) {
        expected.append(tokenImage[kind]).append(' ');
      }
      expected.append("...\n    ");
    }
    StringBuilder message = new StringBuilder("Encountered \"");
    // The failing token is the one after the last consumed; without it only an empty quoted text
    // is reported.
    Token tok = currentToken.next;
    if (tok != null) {
      // EOF has an empty image, so its display form from tokenImage[0] is printed instead.
      message.append(tok.kind == ParserConstants.EOF ? tokenImage[0] : tok.image);
      message.append("\" at line ").append(tok.beginLine).append(", column ")
          .append(tok.beginColumn);
    } else {
      message.append('"');
    }
    message.append(".\n");
    // With no expected sequences no heading is added.
    if (expectedTokenSequences.length == 1) {
      message.append("Was expecting:\n    ");
    } else if (expectedTokenSequences.length > 1) {
      message.append("Was expecting one of:\n    ");
    }
    return message.append(expected).toString();
  }
}
