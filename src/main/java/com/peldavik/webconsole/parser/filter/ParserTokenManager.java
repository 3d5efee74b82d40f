package com.peldavik.webconsole.parser.filter;

/**
 * Splits a filter query into the tokens of {@link ParserConstants}. Blanks, tabs and line breaks
 * only separate tokens. At each position the longest token wins, and of two equally long ones the
 * kind with the lower number, so "AND" is the keyword while "ANDROID" is text, and "global()" is a
 * function while "global" is text. Keywords are matched without regard to case.
 * <ul>
 * <li>operators: "=" or "==", "!=", "&gt;", "&gt;=", "&lt;", "&lt;=", and the prompt "&gt;_"
 * that the web console appends to a query ending in a blank to learn what may follow;</li>
 * <li>C_TEXT: a run of characters other than blanks and ( ) " = &lt; &gt; !;</li>
 * <li>V_QUOTED_TEXT: text in double quotes, which may hold blanks;</li>
 * <li>V_LIST: "(" one or more values (text or quoted text) separated by commas ")", e.g.
 * ("a", "b") or (1,2);</li>
 * <li>V_FUNCTION: a name, other than a keyword, directly followed by an argument in parentheses,
 * e.g. global() or volume(1234).</li>
 * </ul>
 * Text that starts no token (a "!" without "=", a quote that is never closed) throws a
 * {@link TokenMgrException}.
 */
public class ParserTokenManager implements ParserConstants {

  /** Names of the lexical states; the filter language has only the default one. */
  public static final String[] lexStateNames = {"DEFAULT"};

  /**
   * Indexed by token kind, so every keyword kind must be at most PARAM_EFF_POLICY; the other slots
   * stay null and isKeyword skips them.
   */
  private static final String[] KEYWORDS = new String[PARAM_EFF_POLICY + 1];

  static {
    KEYWORDS[AND] = "AND";
    KEYWORDS[OR] = "OR";
    KEYWORDS[NOT] = "NOT";
    KEYWORDS[IN] = "IN";
    KEYWORDS[IS] = "IS";
    KEYWORDS[HAS] = "HAS";
    KEYWORDS[PARAM_EFF_POLICY] = "effectivePolicy";
  }

  public int curLexState = DEFAULT;

  protected JavaCharStream input_stream;

  public ParserTokenManager(JavaCharStream stream) {
    input_stream = stream;
  }

  public void ReInit(JavaCharStream stream) {
    input_stream = stream;
    curLexState = DEFAULT;
  }

  /**
   * Reads the next token; at the end of the input that is an EOF token with an empty image,
   * placed just after the last character.
   */
  public Token getNextToken() {
    // Blanks are consumed before BeginToken, so they never appear in a token's image.
    while (isBlank(input_stream.lookAhead(0))) {
      input_stream.skip(1);
    }
    input_stream.BeginToken();
    if (input_stream.lookAhead(0) == -1) {
      Token eof = new Token(EOF, "");
      // EOF begins and ends at the next position, one column after the last character.
      eof.beginLine = eof.endLine = input_stream.getLine();
      eof.beginColumn = eof.endColumn = input_stream.getColumn();
      return eof;
    }

    int bestKind = -1;
    int bestLength = 0;
    // Every kind from AND to V_FUNCTION is tried; the strict comparison keeps the lower kind on a
    // tie. E.g. "AND(" gives AND 3 and C_TEXT 3, and AND wins; "(1,2)" gives V_LIST 5 over OPAR 1.
    for (int kind = AND; kind <= V_FUNCTION; kind++) {
      int length = matchLength(kind);
      if (length > bestLength) {
        bestKind = kind;
        bestLength = length;
      }
    }
    if (bestKind < 0) {
      int c = input_stream.lookAhead(0);
      // No kind matches a quote only when it is never closed, since C_TEXT stops at '"'.
      boolean eofSeen = c == '"';
      int line = input_stream.getLine();
      int column = input_stream.getColumn();
      String after = "";
      if (eofSeen) {
        // The quote runs to the end of the input.
        int length = 0;
        while (input_stream.lookAhead(length) != -1) {
          length++;
        }
        // Consumes the rest of the input so the error names the end position and the unclosed
        // text.
        input_stream.skip(length);
        after = input_stream.GetImage();
        line = input_stream.getLine();
        column = input_stream.getColumn();
      }
      // For any other character nothing is consumed, so calling again throws the same error.
      throw TokenMgrException.lexicalError(eofSeen, line, column, after, (char) c);
    }
    input_stream.skip(bestLength);
    Token token = new Token(bestKind, input_stream.GetImage());
    token.beginLine = input_stream.getBeginLine();
    token.beginColumn = input_stream.getBeginColumn();
    token.endLine = input_stream.getEndLine();
    token.endColumn = input_stream.getEndColumn();
    return token;
  }

  /**
   * Number of characters at the current position that form a token of the given kind, 0 if they
   * don't.
   */
  private int matchLength(int kind) {
    switch (kind) {
      case AND:
      case OR:
      case NOT:
      case IN:
      case IS:
      case HAS:
      case PARAM_EFF_POLICY:
        return matchKeyword(0, KEYWORDS[kind]);
      case EQUALS:
        // "==" is one EQUALS token, since the longer match wins.
        return is(0, '=') ? (is(1, '=') ? 2 : 1) : 0;
      case NOT_EQUALS:
        return is(0, '!') && is(1, '=') ? 2 : 0;
      case GREATER_THAN:
        return is(0, '>') ? 1 : 0;
      case GREATER_THAN_OR_EQUALS:
        return is(0, '>') && is(1, '=') ? 2 : 0;
      case PROMPT:
        // Two characters, so ">_" beats GREATER_THAN at length 1.
        return is(0, '>') && is(1, '_') ? 2 : 0;
      case LESS_THAN:
        return is(0, '<') ? 1 : 0;
      case LESS_THAN_OR_EQUALS:
        return is(0, '<') && is(1, '=') ? 2 : 0;
      case OPAR:
        return is(0, '(') ? 1 : 0;
      case CPAR:
        return is(0, ')') ? 1 : 0;
      case C_TEXT:
        return textLength(0, false);
      case V_QUOTED_TEXT:
        return quotedTextLength(0);
      case V_LIST:
        return listLength(0);
      case V_FUNCTION:
        return functionLength(0);
      default:
        return 0;
    }
  }

  private int matchKeyword(int offset, String keyword) {
    for (int i = 0; i < keyword.length(); i++) {
      int c = input_stream.lookAhead(offset + i);
      // -1 means the input ended inside the keyword. No boundary is checked after it; "ANDROID"
      // becomes text only because C_TEXT matches 7 characters.
      if (c == -1 || Character.toUpperCase((char) c) != Character.toUpperCase(keyword.charAt(i))) {
        return 0;
      }
    }
    return keyword.length();
  }

  private int textLength(int offset, boolean inList) {
    int length = 0;
    int c;
    // Outside a list a comma is text, so "a,b" is a single C_TEXT.
    while ((c = input_stream.lookAhead(offset + length)) != -1 && !isBlank(c)
        && "()\"=<>!".indexOf(c) < 0 && !(inList && c == ',')) {
      length++;
    }
    return length;
  }

  private int quotedTextLength(int offset) {
    if (!is(offset, '"')) {
      return 0;
    }
    int length = 1;
    int c;
    // No escapes: the next quote always closes. The length counts both quotes, e.g. "a b" in
    // quotes gives 5; unclosed gives 0.
    while ((c = input_stream.lookAhead(offset + length)) != -1) {
      length++;
      if (c == '"') {
        return length;
      }
    }
    return 0;
  }

  private int listLength(int offset) {
    if (!is(offset, '(')) {
      return 0;
    }
    int length = 1;
    while (true) {
      length += blanksLength(offset + length);
      int value = is(offset + length, '"')
          ? quotedTextLength(offset + length) : textLength(offset + length, true);
      // An empty value, as in "()" or "(a,)", makes the whole list fail, and "(" is then read as
      // OPAR.
      if (value == 0) {
        return 0;
      }
      length += value;
      length += blanksLength(offset + length);
      if (is(offset + length, ')')) {
        return length + 1;
      }
      // Anything but ',' or ')' after a value fails the list, so "(a AND b)" starts with OPAR, not
      // a V_LIST.
      if (!is(offset + length, ',')) {
        return 0;
      }
      length++;
    }
  }

  private int functionLength(int offset) {
    int length = 0;
    int c;
    while ((c = input_stream.lookAhead(offset + length)) != -1
        && (Character.isLetterOrDigit((char) c) || c == '_')) {
      length++;
    }
    // The name must be directly followed by '(', so "global ()" is text; an exact keyword such as
    // "IN(" is refused.
    if (length == 0 || !is(offset + length, '(') || isKeyword(offset, length)) {
      return 0;
    }
    length++;
    // The argument runs to the first ')' and may be empty; '(' or '"' inside, or no ')', is no
    // function. E.g. volume(1234) gives 12.
    while ((c = input_stream.lookAhead(offset + length)) != -1 && c != ')') {
      if (c == '(' || c == '"') {
        return 0;
      }
      length++;
    }
    return c == ')' ? length + 1 : 0;
  }

  private boolean isKeyword(int offset, int length) {
    for (String keyword : KEYWORDS) {
      // The length check makes only a whole-name match count, so "ANDY(1)" is still a function.
      if (keyword != null && keyword.length() == length && matchKeyword(offset, keyword) > 0) {
        return true;
      }
    }
    return false;
  }

  private int blanksLength(int offset) {
    int length = 0;
    while (isBlank(input_stream.lookAhead(offset + length))) {
      length++;
    }
    return length;
  }

  private boolean is(int offset, char c) {
    return input_stream.lookAhead(offset) == c;
  }

  private static boolean isBlank(int c) {
    // The same set both separates tokens and ends C_TEXT.
    return c == ' ' || c == '\t' || c == '\n' || c == '\r';
  }
}
