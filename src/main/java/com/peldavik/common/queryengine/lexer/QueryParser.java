/*
 * Parses a query string into a QueryTree by recursive descent and, alongside the tree, rebuilds
 * the query text through appendText. parse() drives parseConditions, which alternates parseUnary
 * and parseConnector; parseUnary descends into nested groups or parseComparison, which in turn
 * uses parseNegations, parseValue and parseList. Tokens come from the lexer into a linked chain:
 * fetchKind peeks one kind into currentKind, expect consumes and checks it, and speculate scans
 * ahead on the same chain through scanPos and scanAnchor without consuming. When expect fails,
 * generateParseError combines the failed kind, the choice points reached at the current token and
 * replayed lookaheads into a ParseException2 that lists expected token sequences. Each instance
 * keeps parse state in its fields, so a reset method must run before it parses new input.
 */
package com.peldavik.common.queryengine.lexer;

import java.util.ArrayList;
import java.util.List;

/** Recursive descent parser for the query language.
 * <p>
 * <b>Grammar:</b>
 * <pre>
 * Query ::= Condition ( Connector Condition )*
 *
 * Condition ::= Not* '(' Query ')'
 *           | Not* Comparison
 *
 * Connector ::= 'and' | 'or'
 *
 * Comparison ::= Literal 'is' Not* Value
 *            | Literal 'has' Not* Value
 *            | Literal Not* 'in' List
 *            | Literal Not* 'contains' List
 *            | Literal Not* ( '=' | '*=' | '!=' | ... ) Value
 *            | Literal Not* ( '<' | '<=' | '>' | '>=' ) Value
 *            | Literal Not* 'exists'
 *
 * Value     ::= Word | Text | Quoted
 *
 * List      ::= '[' ( Value ',' )* Value? ']'
 *
 * Literal   ::= Word
 * </pre>
 */
public class  QueryParser implements QueryParsable {

        /**
         * The query tree that is built while parsing.
         */
        QueryTree query;
        /**
         * Token source for every expect, fetchKind and lookahead call; resetLexer replaces it, and
         * resetInput feeds it a new stream.
         */
        public QueryTokenManager lexer;

    /**
     * Builds a new parser for each call, so no state carries over between queries.
     */
    public static QueryTree parseQuery(String query, boolean substituteEquals) throws ParseException2 {
        // Pads "*=" and "~=" with spaces so they are lexed as separate operators even when written
        // directly after a field, e.g. "name*=foo" becomes "name *= foo".
        if (substituteEquals)
            query = query.replaceAll("\\*=", " *= ").replaceAll("\\~=", " ~= ");
        QueryParser parser = new QueryParser(query);
        return parser.parse();
    }

    /**
     * Parse the query that has been passed into the constructor.
     *
     * @return the parsed query tree
     * @throws ParseException2
     */
    public final QueryTree parse() throws ParseException2 {
        // A new tree is created on every call, so a second parse on the same instance does not
        // append to the previous result.
        query = new QueryTree();
        parseConditions();
        // Requiring kind 0 after the last condition makes any leftover token of another kind raise
        // ParseException2 instead of being silently ignored.
        expect(0);
        return query;
    }

    /**
     * Parse a condition. A condition is a boolean test. The available tests are
     * tests on values or specific attributes. Multiple conditions may be
     * combined using standard boolean operators.
     *
     * @throws ParseException2
     */
    public final void parseConditions() throws ParseException2 {
              parseUnary();
label_1:
              while (true) {
             // A currentKind of -1 means no kind is cached, so fetchKind peeks the next token
             // without consuming it; kinds 5 and 6 are the connectors that parseConnector turns
             // into AND and OR.
             switch(currentKind==-1?fetchKind() : currentKind) {
              case 5:
              case 6:
                      ;
                  break;
              default:
                      // Stamping the current tokenIndex lets generateParseError list this choice
                      // point's kinds as alternatives if the next expect fails at this same
                      // position.
                      expectedSets[0] = tokenIndex;
                      break label_1;
              }
              parseConnector();
              parseUnary();
             }
    }

    /**
     * <pre>
     * Condition ::= Not* '(' Query ')'
     *           | Not* Comparison
     * </pre>
     */
    public final void parseUnary() throws ParseException2 {
        boolean inverted;
        List<Token> negations;

        negations = parseNegations();
        // Only the parity of the negations matters: "not not x" yields 2 and adds no NOT node,
        // while "not not not x" yields 3 and adds one.
        inverted = negations.size() % 2 > 0;
        if (inverted)
            // Add a NOT operator if the number of inverters is odd
            query.add(new QueryNode(Connector.NOT));
        // All negation tokens are passed on, whatever their parity.
        query.addNegations(negations);

                // Kind 21 opens a nested group that must be closed by kind 22; kind 26 is the word
                // that starts a comparison.
                switch(currentKind==-1?fetchKind() : currentKind) {
            case 21:
                      expect(21);
                      query.add(new QueryNode(Bracket.OPEN_NESTED_EXPRESSION));
                      query.appendText("(");
                      parseConditions();
                      expect(22);
                      query.add(new QueryNode(Bracket.CLOSE_NESTED_EXPRESSION));
                      query.appendText(")");
                      break;
            case 26:
                      parseComparison();
                      break;
            default:
                        // The stamp lets the exception built by expect(-1) name the kinds this
                        // point accepts; the explicit throw covers the case where expect returns.
                        expectedSets[1] = tokenIndex;
                                expect(-1);
                                {if (true) throw new ParseException2();}
                }
    }

    /**
     * Record an operator.
     *
     * @throws ParseException2 if the token is not a valid connector
     */
    public final void parseConnector() throws ParseException2 {
        Token token;

                switch(currentKind==-1?fetchKind() : currentKind) {
            case 5:
                      token = expect(5);
                                query.add(new QueryNode(Connector.AND));
                                query.appendText(token.image);
                                break;
            case 6:
                      token = expect(6);
                                query.add(new QueryNode(Connector.OR));
                                query.appendText(token.image);
                                break;
            default:
                        // Records this choice point so the error produced by expect(-1) lists the
                        // connector kinds as expected.
                        expectedSets[2] = tokenIndex;
                                expect(-1);
                                {if (true) throw new ParseException2();}
                }
    }

    /**
     * <pre>
     * Comparison ::= Literal 'is' Not* Value
     *            | Literal 'has' Not* Value
     *            | Literal Not* 'in' List
     *            | Literal Not* 'contains' List
     *            | Literal Not* ( '=' | '*=' | '!=' | ... ) Value
     *            | Literal Not* ( '<' | '<=' | '>' | '>=' ) Value
     *            | Literal Not* 'exists'
     * </pre>
     */
    public final void parseComparison() throws ParseException2 {
        Token token;
        List<Token> negations;
        ValueNode valueNode;
        QueryGroup res;

        // The group collects the literal, the operator and the operand in that order and is only
        // added to the tree once all of them are parsed.
        res = new QueryGroup();
        token = expect(26);
        res.add(new Literal(token));
        query.appendText(token.image);

                // Operators of the first group accept negations (kind 7) before the operator,
                // while 'is' and 'has' (17, 18) take their negations after it.
                switch(currentKind==-1?fetchKind() : currentKind) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 19:
            case 20:
                      negations = parseNegations();
                              // For example, "x not = 3" gives one negation and a negated group.
                              res.setNegated(negations.size() % 2 > 0);
                              query.addNegations(negations);
                      switch(currentKind==-1?fetchKind() : currentKind) {
                      case 8:
                      case 9:
                      case 10:
                      case 11:
                      case 12:
                      case 13:
                      case 19:
                      case 20:
                                      switch(currentKind==-1?fetchKind() : currentKind) {
                            case 8:
                                              token = expect(8);
                                                      res.add(new Comparison(ComparisonOperator.EQUALS, token));
                                                      query.appendText(token.image);
                                                      break;
                            case 9:
                                              token = expect(9);
                                                      res.add(new Comparison(ComparisonOperator.EQUALS, token));
                                                      // Kind 9 is stored as EQUALS with the negation
                                                      // flipped, so "x != 3" becomes a negated equality
                                                      // and "x not != 3" ends up not negated.
                                                      res.setNegated(!res.isNegated());
                                                      query.appendText(token.image);
                                                      break;
                            case 10:
                                              token = expect(10);
                                                      res.add(new Comparison(ComparisonOperator.GREATER_THAN, token));
                                                      query.appendText(token.image);
                                                      break;
                            case 11:
                                              token = expect(11);
                                                      res.add(new Comparison(ComparisonOperator.GREATER_THAN_OR_EQUALS, token));
                                                      query.appendText(token.image);
                                                      break;
                            case 12:
                                              token = expect(12);
                                                      res.add(new Comparison(ComparisonOperator.LESS_THAN, token));
                                                      query.appendText(token.image);
                                                      break;
                            case 13:
                                              token = expect(13);
                                                      res.add(new Comparison(ComparisonOperator.LESS_THAN_OR_EQUALS, token));
                                                      query.appendText(token.image);
                                                      break;
                            case 20:
                                              token = expect(20);
                                                      res.add(new Comparison(ComparisonOperator.MATCHES_GLOB, token));
                                                      query.appendText(token.image);
                                                      break;
                            case 19:
                                              token = expect(19);
                                                      res.add(new Comparison(ComparisonOperator.MATCHES_REGEX, token));
                                                      query.appendText(token.image);
                                                      break;
                            default:
                                                    expectedSets[3] = tokenIndex;
                                                            expect(-1);
                                                            {if (true) throw new ParseException2();}
                              }
                              // Every operator of this inner group takes exactly one single value,
                              // not a list.
                              valueNode = parseValue();
                                      res.add(valueNode);
                                      query.appendText(valueNode.text);
                                      break;
                      case 14:
                                      token = expect(14);
                                              res.add(new Comparison(ComparisonOperator.IN, token));
                                              query.appendText(token.image);
                                              // 'in' and 'contains' take a bracketed list instead
                                              // of a single value.
                                              valueNode = parseList();
                                              res.add(valueNode);
                                              query.appendText(valueNode.text);
                                              break;
                      case 15:
                                      token = expect(15);
                                              res.add(new Comparison(ComparisonOperator.CONTAINS, token));
                                              query.appendText(token.image);
                                              valueNode = parseList();
                                              res.add(valueNode);
                                              query.appendText(valueNode.text);
                                              break;
                      case 16:
                                      token = expect(16);
                                              res.add(new Comparison(ComparisonOperator.EXISTS, token));
                                              // 'exists' has no operand, so no value is parsed
                                              // after it.
                                              query.appendText("");
                                              break;
                      default:
                                        expectedSets[4] = tokenIndex;
                                                expect(-1);
                                                {if (true) throw new ParseException2();}
                      }
                      break;
            case 17:
            case 18:
                      switch(currentKind==-1?fetchKind() : currentKind) {
                case 17:
                              token = expect(17);
                                      res.add(new Comparison(ComparisonOperator.IS, token));
                                      query.appendText(token.image);
                                      break;
                case 18:
                              token = expect(18);
                                      res.add(new Comparison(ComparisonOperator.HAS, token));
                                      query.appendText(token.image);
                                      break;
                default:
                            expectedSets[5] = tokenIndex;
                                    expect(-1);
                                    {if (true) throw new ParseException2();}
                }
                      // Here negations come after 'is' or 'has', e.g. "x is not y" negates the
                      // group.
                      negations = parseNegations();
                              res.setNegated(negations.size() % 2 > 0);
                              query.addNegations(negations);
                      valueNode = parseValue();
                              res.add(valueNode);
                              query.appendText(valueNode.text);
                              break;
            default:
                      expectedSets[6] = tokenIndex;
                              expect(-1);
                              {if (true) throw new ParseException2();}
                }
        // If any step above throws, the group is never added, so a failed comparison leaves no
        // partial node in the tree.
        query.add(new QueryNode(res));
    }

    /**
     * Accumulates a list of 'not' tokens.
     * @return the parsed 'not' tokens
     * @throws ParseException2
     */
    public final List parseNegations() throws ParseException2 {
        List<Token> tokens;
        Token token;

        // Returns an empty list when no 'not' follows, never null, so callers can take size()
        // directly.
        tokens = new ArrayList<Token>();

                label_2:
                while (true) {
                        // Consumes 'not' tokens (kind 7) one by one for as long as the peeked kind
                        // is 7.
                        switch(currentKind==-1?fetchKind() : currentKind) {
            case 7:
                ;
                break;
            default:
                expectedSets[7] = tokenIndex;
                        break label_2;
                        }
                        token = expect(7);
                                tokens.add(token);
                }
                return tokens;
    }

    /**
     * Parses a single value: a word, a text or a quoted text.
     *
     * @return a new value node
     * @throws ParseException2 if the next token is no value
     */
    public final ValueNode parseValue() throws ParseException2 {
        Token token;

                // Kinds 26 and 27 both become TEXT values; only kind 28 becomes QUOTED_TEXT.
                switch(currentKind==-1?fetchKind() : currentKind) {
            case 26:
                      token = expect(26);
                                {if (true) return new ValueNode(ValueType.TEXT, token);}
                      break;
            case 27:
                      token = expect(27);
                                {if (true) return new ValueNode(ValueType.TEXT, token);}
                      break;
            case 28:
                      token = expect(28);
                                {if (true) return new ValueNode(ValueType.QUOTED_TEXT, token);}
                      break;
            default:
                        expectedSets[8] = tokenIndex;
                                expect(-1);
                                {if (true) throw new ParseException2();}
                }
        // Every case above returns or throws, so this line is not reached.
        throw new Error("Missing return statement in function");
    }

    /**
     * Parses a list: '[X, Y, Z]'.
     *
     * A trailing comma is accepted.
     *
     * @return A new value node.
     * @throws ParseException2
     */
    public final ValueNode parseList() throws ParseException2 {
        List<ValueNode> vnodes;
        ValueNode current;
        Token beginList;

        vnodes = new ArrayList<ValueNode>();

        // Parse a list of vnodes as long as we can follow it with a comma
        beginList = expect(23);
                // speculate(2) checks, without consuming, whether a value followed by a comma
                // comes next; for "[a, b]" the first check sees "a ," and loops, while the second
                // sees "b ]" and stops.
                while (speculate(2)) {
                        current = parseValue();
                                vnodes.add(current);
                                // The comma is consumed here, so a list like "[a,]" ends the loop
                                // with only ']' left.
                                expect(25);
                }

        // Parse trailing vnode (without comma)
        switch(currentKind==-1?fetchKind() : currentKind) {
            case 26:
            case 27:
            case 28:
                      current = parseValue();
                              vnodes.add(current);
                      break;
            default:
                        // With no trailing value, as in "[]" or "[a,]", the stamp lets an error at
                        // ']' also list the value kinds.
                        expectedSets[9] = tokenIndex;
                }
        expect(24);

        // The node keeps the opening bracket token together with the values in source order.
        return new ValueNode(ValueType.LIST, vnodes, beginList);
    }

    /**
     * Returns true when a value and a comma follow: matchItem returns false on a full match, and a
     * ParseFailure thrown once the depth is used up also counts as success.
     */
    private boolean speculate(int depth) {
        this.lookaheadDepth = depth;
        scanAnchor = scanPos = lastToken;
        try {
                {if (true) return !matchItem();}
        }
        catch(ParseFailure unused) {}
        finally {
                // Runs even after ParseFailure, saving the scan start so generateParseError can
                // replay this lookahead.
                recordState(0, depth);
        }
        return true;
    }

  private boolean matchWord() {
        {if (true) if (matchKind(26)) return true;}
    return false;
  }

  /**
   * In these match methods true means mismatch; each alternative is retried from prev, and true is
   * returned only when word, text and quoted text all fail.
   */
  private boolean matchSequence() {
        Token prev = scanPos;
        {if (true) if (matchWord()) { scanPos = prev; if (matchText()) { scanPos = prev; if (matchQuotedText()) return true;}}}
    return false;
  }

  /**
   * Returns false only if a value and then a comma (kind 25) both match.
   */
  private boolean matchItem() {
        {if (true) if (matchSequence()) return true;}
        {if (true) if (matchKind(25)) return true;}
    return false;
  }

private boolean matchQuotedText() {
        {if (true) if (matchKind(28)) return true;}
    return false;
  }

private boolean matchText() {
        {if (true) if (matchKind(27)) return true;}
    return false;
  }

  /**
   * Per choice point, the tokenIndex at which it was last reached; -1 never equals a tokenIndex,
   * which starts at 0.
   */
  private final int[] expectedSets = new int[10];
  /**
   * Bit j of entry i marks token kind j as expected at choice point i.
   */
  private static int[]  expectedMasks;
  private static void initExpectedMasks() {

            expectedMasks = new int[] {
                0x60,0x4200000,0x60,0x183f00,0x19ff00,0x60000,0x1fff80,0x80,0x1c000000,0x1c000000
                };
        }
  /**
   * A single chain of saved lookahead states, used by speculate and replayLookahead.
   */
  private final ParseState[] recoveryStates = new ParseState[1];

  /**
   * Tokens still to be matched before a speculative scan counts as successful.
   */
  private int lookaheadDepth;
  private int tokenIndex;
  /**
   * True only while replayLookahead runs, which makes matchKind record expected kinds.
   */
  private boolean inLookahead = false;

/**
 * Successful expect calls since the last cleanup of saved states.
 */
private int loopCounter = 0;

        static {
                initExpectedMasks();
        }

        /**
         * One shared, preallocated instance thrown to end a lookahead early once it has matched
         * enough tokens.
         */
        private static final ParseFailure lookaheadFailure = new ParseFailure();

  /** Constructor with a CharSource. */
  public QueryParser(CharSource stream) {
    // Line and column numbering start at 1.
    input = new CharStream(stream, 1, 1);
    lexer = new QueryTokenManager(input);
    // An empty token serves as the head of the chain; real tokens hang off its next link.
    lastToken = new Token();
    currentKind = -1;
    tokenIndex = 0;

    // -1 marks every choice point as not reached.
    for (int i = 0; i < 10; i++) expectedSets[i] = -1;
    for (int i = 0; i < recoveryStates.length; i++)
      recoveryStates[i] = new ParseState();
  }

    public QueryParser(String query) {
        this(new StringCharSource(query));
    }

  /** Resets the parser to parse the given query. */
  public void resetFromString(String query) {
      resetInput(new StringCharSource(query));
  }

    /**
     * Reuses the existing stream and lexer when present, which covers parsers built from a token
     * manager with no stream.
     */
    public void resetInput(CharSource source) {
        if (input == null) {
            input = new CharStream(source, 1, 1);
        } else {
            input.reset(source, 1, 1);
        }

        if (lexer == null) {
            lexer = new QueryTokenManager(input);
        }

        lexer.setInput(input);
        // Dropping the old token chain and counters makes the next parse start from the new
        // source.
        lastToken = new Token();
        currentKind = -1;
        tokenIndex = 0;

        for (int i = 0; i < 10; i++) expectedSets[i] = -1;
        for (int i = 0; i < recoveryStates.length; i++)
            recoveryStates[i] = new ParseState();
  }

  /** Constructor with a token manager. */
  public QueryParser(QueryTokenManager tm) {
    lexer = tm;
    lastToken = new Token();
    currentKind = -1;
    tokenIndex = 0;
    for (int i = 0; i < 10; i++) expectedSets[i] = -1;
    for (int i = 0; i < recoveryStates.length; i++)
      recoveryStates[i] = new ParseState();
  }

  /** reset the parser. */
  public void resetLexer(QueryTokenManager tm) {
    // Unlike resetInput, the character stream is left untouched.
    lexer = tm;
    lastToken = new Token();
    currentKind = -1;
    tokenIndex = 0;
    for (int i = 0; i < 10; i++) expectedSets[i] = -1;
  for (int i = 0; i < recoveryStates.length; i++)
      recoveryStates[i] = new ParseState();
  }

  private Token expect(int kind) throws ParseException2 {
    // t is kept so the chain position can be restored on a mismatch.
    Token t = lastToken;
    // Tokens already lexed by lookahead are reused from the chain instead of lexing them again.
    if (lastToken.next != null) {
      lastToken = lastToken.next;
    }
    else {
      lastToken = lastToken.next = lexer.getNextToken();
    }
    currentKind = -1;
    if (lastToken.kind == kind) {
      tokenIndex++;
      // If we've done this 100 times we clear out the stored parse states
      // that aren't needed.  Otherwise they grow very large.
      if (++loopCounter > 100) {
        loopCounter = 0;
        for (int i = 0; i < recoveryStates.length; i++) {
          ParseState tmp = recoveryStates[i];
          // Loop through the list and clean up any with position less than
          // current tokenIndex.
          while (tmp != null) {
            if (tmp.position < tokenIndex) { tmp.start = null; }
            tmp = tmp.next;
          }
        }
      }
      return lastToken;
    }
    // On a mismatch the bad token stays unconsumed, and the exception receives the last good
    // token, whose next link is the offending one.
    lastToken = t;
    failedKind = kind;
    {if (true) throw generateParseError();}
  throw new Error("Missing return statement in function");
  }

  /**
   * Returns true on mismatch. At the scan frontier it spends one unit of lookaheadDepth and lexes
   * a new token if needed; behind the frontier it just follows the chain.
   */
  private boolean matchKind(int kind) {
    if (scanPos == scanAnchor) {
      lookaheadDepth--;
      if (scanPos.next == null) {
        Token t = scanPos;
        Token tmp = lexer.getNextToken();
          t.next = tmp;
        scanAnchor = tmp;
        scanPos = tmp;
      }
      else {
          scanAnchor = scanPos = scanPos.next;
      }
    }
    else {
      scanPos = scanPos.next;
    }
    if (inLookahead) {
        int index = 0;
        Token tok = lastToken;
        // Counts how far the scan position is past lastToken, so the kind is recorded at its
        // position in the expected sequence.
        while (tok != null && tok != scanPos) {
            index++;
            tok = tok.next;
        }
        if (tok != null) recordExpansion(kind, index);
    }
    if (scanPos.kind != kind) {
        return true;
    }
    // A match that uses up the depth at the frontier ends the lookahead as a success by throwing,
    // which speculate catches.
    if (lookaheadDepth == 0 && scanPos == scanAnchor) { throw lookaheadFailure; }
    return false;
  }

/**
 * Get the next Token.
 */
  public final Token advance() {
    // Consumes without checking the kind, and unlike expect it does not run the saved-state
    // cleanup.
    if (lastToken.next != null) {
      lastToken = lastToken.next;
    }
    else {
      lastToken = lastToken.next = lexer.getNextToken();
    }
    currentKind = -1;
    tokenIndex++;
    return lastToken;
  }

/**
 * Get a non-destructive view ahead. For the next Token, you can call 
 * <code>lookAhead(1)</code>.
 */
  public final Token lookAhead(int index) {
    // lookAhead(0) returns lastToken; larger indexes lex tokens into the chain as needed without
    // moving lastToken or touching currentKind.
    Token tok = lastToken;
    for (int i = 0; i < index; i++) {
      if (tok.next != null) {
        tok = tok.next;
      }
      else {
        tok = tok.next = lexer.getNextToken();
      }
    }
    return tok;
  }

private int fetchKind() {
    // Peeks without consuming; the kind stays cached in currentKind until expect or advance resets
    // it to -1.
    peekToken = lastToken.next;
    if (peekToken == null) {
      return (currentKind = (lastToken.next = lexer.getNextToken()).kind);
    } else {
      return (currentKind = peekToken.kind);
    }
  }

  private int[] currentExpansion;
  private List<int[]> expansions = new ArrayList<int[]>();
  /**
   * Holds the kinds of the expected sequence being built; positions of 100 or more are ignored.
   */
  private int[] expansionBuffer = new int[100];
  private int expansionLength;
  private int failedKind = -1;
  private boolean errorFlag;

  /**
   * Extends the buffer while indexes arrive in order (index equals length plus one); otherwise it
   * snapshots the buffer into currentExpansion, compares it with the collected expansions and
   * restarts the buffer at index.
   */
  private void recordExpansion(int kind, int index) {
    if (index >= 100) { return; }
    if (index == expansionLength + 1) {
      expansionBuffer[ expansionLength++ ] = kind;
      return;
    } else if (expansionLength == 0) {
      return;
    } else {
      currentExpansion = new int[expansionLength];
      for (int i = 0; i < expansionLength; i++) {
        currentExpansion[i] = expansionBuffer[i];
      }

      OUTER:
      for (int[] curExpArray : expansions) {
        if (curExpArray.length == currentExpansion.length) {
          for (int i = 0; i < currentExpansion.length; i++) {
            if (curExpArray[i] != currentExpansion[i]) {
              continue OUTER;
            }
          }
          expansions.add(currentExpansion);
          break;
        }
      }

      if (index != 0) {
        expansionBuffer[ (expansionLength = index) - 1 ] = kind;
      }
    }
  }

  /**
   * Generate ParseException2. 
   */
  public ParseException2 generateParseError() {

    // Each call rebuilds the expected-token list from scratch.
    expansions.clear();
    int[][] exptokseq;
    boolean[] la1tokens = new boolean[29];

    if (failedKind >= 0) {
      // The kind expect was looking for is always listed, then reset so it does not leak into a
      // later error.
      la1tokens[failedKind] = true;
      failedKind = -1;
    }
    for (int i = 0; i < 10; i++) {
      // Only choice points reached at the current tokenIndex contribute their mask bits.
      if (expectedSets[i] == tokenIndex) {
        for (int j = 0; j < 32; j++) {
          if ((expectedMasks[i] & (1<<j)) != 0) {
            la1tokens[j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 29; i++) {
      if (la1tokens[i]) {
        // Each expected kind becomes a one-token sequence.
        currentExpansion = new int[1];
        currentExpansion[0] = i;
        expansions.add(currentExpansion);
      }
    }
    expansionLength = 0;
    // Replaying saved lookaheads adds longer sequences, such as a value followed by a comma.
    replayLookahead();
    // Index 0 breaks the sequence, flushing whatever the replay left in the buffer.
    recordExpansion(0, 0);

    exptokseq = new int[expansions.size()][];
    for (int i = 0; i < expansions.size(); i++) {
      exptokseq[i] = expansions.get(i);
    }
    // The lexer's current lexical state name is passed along when a lexer exists.
    return new ParseException2(lastToken, exptokseq, tokenImage, lexer==null?null:QueryTokenManager.lexStateNames[lexer.lexicalState]);
  }

  /** Returns the error flag if any */
  public final boolean getErrorFlag() { return errorFlag; }

  public final void onStart() {}

  public final void onEnd() {}

        /**
         * Reruns each saved lookahead whose recorded position lies past the current token, with
         * inLookahead set so matchKind records the kinds it meets; a ParseFailure ends the replay.
         */
        private void replayLookahead() {
                inLookahead = true;
                try {
                        for (int index = 0; index < 1; index++) {
                                ParseState state = recoveryStates[index];
                                while (true) {
                                        // States at or before the current token are skipped but
                                        // still walked, since later states may follow them.
                                        if (state.position > tokenIndex) {
                                                lookaheadDepth = state.depth;
                                                scanAnchor = scanPos = state.start;
                                                switch (index) {
                                                case 0:
                                                        matchItem();
                                                        break;
                                                default:
                                                }

                                        }
                                        if (state.next == null) break;

                                        // if this assignment is missed, the loop never ends
                                        state = state.next;

                                }
                        }
                }
                catch(ParseFailure unused3) {}
                inLookahead = false;
        }

  /**
   * Reuses the first state in the chain whose position is not past tokenIndex, or appends a new
   * one when all are.
   */
  private void recordState(int index, int queryLevel) {
        ParseState state = recoveryStates[index];
    while (state.position > tokenIndex) {
      if (state.next == null) {
        state = state.next = new ParseState();
        break;
      }
      state = state.next;
    }
    // The position is tokenIndex plus the tokens actually scanned; e.g. tokenIndex 5, depth 2 and
    // a scan stopped with depth 1 left gives 6.
    state.position = queryLevel + tokenIndex - lookaheadDepth;
    state.start = lastToken;
    state.depth = queryLevel;
   }

/**
 * Null for parsers built from a token manager until resetInput creates it.
 */
CharStream input;
    /**
     * Last consumed token; tokens after it on its next chain have been peeked or scanned but not
     * consumed.
     */
    public Token lastToken;
    public Token peekToken;
/**
 * Cached kind of the next token, or -1 when fetchKind must look again.
 */
private int currentKind;
/**
 * Scan cursor and frontier of a speculative lookahead; the frontier marks the furthest token
 * reached, where lexing and depth counting happen.
 */
private Token scanPos, scanAnchor;
}
