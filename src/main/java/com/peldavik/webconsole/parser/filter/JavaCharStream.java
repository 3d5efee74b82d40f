package com.peldavik.webconsole.parser.filter;

import java.io.IOException;

/**
 * The characters of the query for {@link ParserTokenManager}, read from a {@link Provider} and
 * kept in full, with the line and column of every position (both 1-based, counted from the start
 * position given). The token manager looks ahead with {@link #lookAhead(int)}, consumes with
 * {@link #skip(int)} and takes the text between {@link #BeginToken()} and the current position
 * with {@link #GetImage()}.
 */
public class JavaCharStream {

  private static final int READ_CHUNK = 256;

  /**
   * The whole input stays buffered, so GetImage and lookAhead can reach back to the start; memory
   * grows with the length of the query.
   */
  private final StringBuilder buffer = new StringBuilder();
  private boolean inputDone;
  private Provider inputStream;

  private int position;
  private int line;
  private int column;

  private int tokenStart;
  private int beginLine;
  private int beginColumn;
  private int endLine;
  private int endColumn;

  public JavaCharStream(Provider stream, int startLine, int startColumn) {
    ReInit(stream, startLine, startColumn);
  }

  public void ReInit(Provider stream, int startLine, int startColumn) {
    inputStream = stream;
    // Drops all buffered text and restarts positions at the given line and column.
    buffer.setLength(0);
    inputDone = false;
    position = 0;
    tokenStart = 0;
    line = startLine;
    column = startColumn;
    beginLine = endLine = startLine;
    beginColumn = endColumn = startColumn;
  }

  /**
   * Returns the character {@code offset} places after the current position, or -1 past the end of
   * the input.
   */
  public int lookAhead(int offset) {
    int index = position + offset;
    // Reads chunk after chunk until the wanted index is buffered or the input ends; a large offset
    // reads that far ahead.
    while (index >= buffer.length() && !inputDone) {
      fill();
    }
    return index < buffer.length() ? buffer.charAt(index) : -1;
  }

  /**
   * Starts a token at the current position.
   */
  public void BeginToken() {
    tokenStart = position;
    beginLine = line;
    beginColumn = column;
    // Until skip is called, the token's end is its begin.
    endLine = line;
    endColumn = column;
  }

  /**
   * Consumes {@code count} characters; the last one becomes the end of the current token.
   */
  public void skip(int count) {
    // Stops at the end of input, so a count past the end consumes only what is there.
    for (int i = 0; i < count && lookAhead(0) != -1; i++) {
      char c = buffer.charAt(position++);
      // The end is taken before advancing, so it names the last character consumed, not the next
      // one.
      endLine = line;
      endColumn = column;
      // Only '\n' starts a new line; '\r' counts as one more column.
      if (c == '\n') {
        line++;
        column = 1;
      } else {
        column++;
      }
    }
  }

  /**
   * The text of the current token, from {@link #BeginToken()} to the current position.
   */
  public String GetImage() {
    return buffer.substring(tokenStart, position);
  }

  public int getBeginLine() {
    return beginLine;
  }

  public int getBeginColumn() {
    return beginColumn;
  }

  public int getEndLine() {
    return endLine;
  }

  public int getEndColumn() {
    return endColumn;
  }

  /**
   * Line and column of the next character to be read.
   */
  int getLine() {
    return line;
  }

  int getColumn() {
    return column;
  }

  private void fill() {
    char[] chunk = new char[READ_CHUNK];
    int read;
    try {
      read = inputStream.read(chunk, 0, READ_CHUNK);
    } catch (IOException e) {
      // A read error counts as end of input; the lexer then sees EOF after the text read so far.
      read = -1;
    }
    // A read of 0 characters leaves inputDone false, so lookAhead calls fill again.
    if (read < 0) {
      inputDone = true;
      return;
    }
    buffer.append(chunk, 0, read);
  }
}
