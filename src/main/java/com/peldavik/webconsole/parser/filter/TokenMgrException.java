package com.peldavik.webconsole.parser.filter;

/**
 * Thrown by {@link ParserTokenManager} when the input holds text that is no token of the filter
 * language, e.g. a quote that is never closed or a lone "!".
 */
public class TokenMgrException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public TokenMgrException() {
  }

  public TokenMgrException(String message) {
    super(message);
  }

  /**
   * Message for a lexical error at the given position, naming the character that no token could
   * take (or the end of input) and the text read before it.
   */
  static TokenMgrException lexicalError(boolean eofSeen, int errorLine, int errorColumn,
      String errorAfter, char curChar) {
    // At end of input no character is printed; otherwise the character and its code, e.g. "!"
    // (33). errorAfter is whatever text the caller passes.
    return new TokenMgrException("Lexical error at line " + errorLine + ", column "
        + errorColumn + ".  Encountered: "
        + (eofSeen ? "<EOF> " : ("\"" + curChar + "\"") + " (" + (int) curChar + "), ")
        + "after : \"" + errorAfter + "\"");
  }
}
