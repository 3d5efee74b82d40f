package com.peldavik.webconsole.parser.filter;

/**
 * One token read by {@link ParserTokenManager}: its kind (a constant of {@link ParserConstants}),
 * the text it was read from and where that text stands in the input (lines and columns are
 * 1-based, the end position is the last character of the token). The parser chains the tokens it
 * has looked at through {@link #next}.
 */
public class Token {

  public int kind;

  public int beginLine;
  public int beginColumn;
  public int endLine;
  public int endColumn;

  public String image;

  /**
   * Null until the parser links the token that follows.
   */
  public Token next;

  public Token() {
  }

  public Token(int kind, String image) {
    this.kind = kind;
    this.image = image;
  }

  @Override
  public String toString() {
    // EOF tokens have an empty image, so this returns "".
    return image;
  }
}
