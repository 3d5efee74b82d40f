/*
 * Recursive-descent parser that turns a filter query into two flat lists on a shared
 * TokenizeResult: QueryTokens (AND/OR/NOT keys, nested-expression markers and condition blocks)
 * and the matched text images in input order. tokenize and tokenizePolicyQuery each build a fresh
 * parser over a string and call Input or PolicyInput. Those create the result and descend through
 * Expression, Term, Condition and the value rules, each of which appends to it as it consumes
 * tokens. Tokens are pulled lazily from ParserTokenManager into a linked chain, and jj_ntk caches
 * the next token's kind for one-token lookahead. On a mismatch, jj_gen and the jj_la1 records let
 * generateParseException list the token kinds that would have been accepted.
 */
package com.peldavik.webconsole.parser.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser class for parsing Peldavik filter queries.
 *
 */
public class Parser implements ParserConstants {

    /**
     * Output of the current parse; null until Input or PolicyInput creates it, so calling
     * Expression, Term or Condition directly on a fresh parser dereferences null.
     */
    TokenizeResult result;

    /**
     * Both lists stay null until their first add, so getTokens and getTokenImages return null
     * rather than an empty list when nothing was added.
     */
    public static class TokenizeResult  {
        private List<String> tokenImages;
        private List<QueryToken> tokens;

        public void addToken(QueryToken qToken) {
            if (null == tokens) {
                tokens = new ArrayList<>();
            }
            tokens.add(qToken);
        }
        public void addTokenImage(String tokenImage) {
            if (null == tokenImages) {
                tokenImages = new ArrayList<>();
            }
            tokenImages.add(tokenImage);
        }
        public void addAllTokenImages(List<String> tokenImages) {
            if (null == this.tokenImages) {
                this.tokenImages = new ArrayList<>();
            }
            this.tokenImages.addAll(tokenImages);
        }

        public List<QueryToken> getTokens() {
            return tokens;
        }
        /**
         * Returns null when no token was added, otherwise the latest one, e.g. the
         * CLOSE_NESTED_EXPRESSION marker right after a parenthesised group.
         */
        public QueryToken getLastToken() {
            if (tokens == null || tokens.isEmpty()) {
                return null;
            }
            return tokens.get(tokens.size() - 1);
        }

        public List<String> getTokenImages() {
            return tokenImages;
        }
    }
    /**
     * Each constructor sets one of key, action or conditionBlock and leaves the other two null, so
     * the kind of token is told by which getter returns non-null.
     */
    public static class QueryToken {
        public enum Key {
            AND, OR, NOT
        }

        public enum Action {
            OPEN_NESTED_EXPRESSION, CLOSE_NESTED_EXPRESSION
        }

        public QueryToken(Key key) {
            this.key = key;
        }

        public QueryToken(Action action) {
            this.action = action;
        }

        public QueryToken(ConditionBlock conditionBlock) {
            this.conditionBlock = conditionBlock;
        }

        private Key key;

        public Key getKey() {
            return key;
        }

        public Action getAction() {
            return action;
        }

        public ConditionBlock getConditionBlock() {
            return conditionBlock;
        }

        private Action action;
        private ConditionBlock conditionBlock;
    }

    /**
     * Has no not-equals member: Condition represents != as EQUALS with the block's negation flag
     * toggled.
     */
    public enum Operator {
        EQUALS, GREATER_THAN, GREATER_THAN_OR_EQUALS, LESS_THAN, LESS_THAN_OR_EQUALS, IS, HAS, IN
    }

    public static class ConditionBlock {
        private ConditionParameter parameter;
        private ConditionOperator operator;
        private ConditionValue value;
        /**
         * Derived in Condition from the parity of NOT tokens beside the operator and flipped once
         * more by !=; stays false when never set.
         */
        private boolean isEffectivelyNegated;
        public void setParameter(ConditionParameter parameter) {
            this.parameter = parameter;
        }

        public void setOperator(ConditionOperator operator) {
            this.operator = operator;
        }

        public void setValue(ConditionValue value) {
            this.value = value;
        }

        public void setEffectivelyNegated(boolean isEffectivelyNegated) {
            this.isEffectivelyNegated = isEffectivelyNegated;
        }

        public ConditionParameter getParameter() {
            return parameter;
        }

        public ConditionOperator getOperator() {
            return operator;
        }

        public ConditionValue getValue() {
            return value;
        }

        public boolean isEffectivelyNegated() {
            return isEffectivelyNegated;
        }
    }

    public static class ConditionParameter {
        private String image;

        public ConditionParameter(Token t) {
            this.image = t.image;
            this.coordinates = new TokenCoordinates(t.beginLine, t.beginColumn, t.endLine, t.endColumn);
        }

        public String getImage() {
            return image;
        }

        public TokenCoordinates getCoordinates() {
            return coordinates;
        }

        private TokenCoordinates coordinates;
    }
    public static class ConditionOperator {
        private Operator operator;
        private String image;

        public ConditionOperator(Operator operator, Token t) {
            this.operator = operator;
            this.image = t.image;
            this.coordinates = new TokenCoordinates(t.beginLine, t.beginColumn, t.endLine, t.endColumn);
        }

        public Operator getOperator() {
            return operator;
        }

        public String getImage() {
            return image;
        }

        public TokenCoordinates getCoordinates() {
            return coordinates;
        }

        private TokenCoordinates coordinates;
    }

    public static class ConditionValue {

        public enum Type {
            TEXT, QUOTED_TEXT, FUNCTION, LIST
        }

        private Type type;
        private String image;

        /**
         * The image is the single matched token's text as-is; a LIST or FUNCTION value arrives as
         * one token of kind V_LIST or V_FUNCTION.
         */
        public ConditionValue(Type type, Token t) {
            this.type = type;
            this.image = t.image;
            this.coordinates = new TokenCoordinates(t.beginLine, t.beginColumn, t.endLine, t.endColumn);
        }

        public Type getType() {
            return type;
        }

        public String getImage() {
            return image;
        }

        public TokenCoordinates getCoordinates() {
            return coordinates;
        }

        private TokenCoordinates coordinates;
    }

    public static class TokenCoordinates {
        private int beginLine;
        private int beginColumn;
        private int endLine;
        private int endColumn;

        public TokenCoordinates(int beginLine, int beginColumn, int endLine, int endColumn) {
            this.beginLine = beginLine;
            this.beginColumn = beginColumn;
            this.endLine = endLine;
            this.endColumn = endColumn;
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
    }

    /**
     * A new Parser per call keeps results from sharing state between calls; throws ParseException
     * at the first token that fits no rule.
     */
    public static TokenizeResult tokenize(String input) throws ParseException {
        Parser parser = new Parser(input);
        return parser.Input();
    }

    /**
     * Same as tokenize but starts at PolicyInput, which also accepts a leading effectivePolicy
     * condition.
     */
    public static TokenizeResult tokenizePolicyQuery(String input) throws ParseException {
        Parser parser = new Parser(input);
        return parser.PolicyInput();
    }

  /**
   * Parses one Expression and then requires end of input (kind 0); an extra CPAR after a complete
   * expression stops Expression's loop and makes this consume throw.
   */
  final public TokenizeResult Input() throws ParseException {
    this.result = new TokenizeResult();
    Expression();
    jj_consume_token(0);
    {if (true) return this.result;}
    throw new Error("Missing return statement in function");
  }

  /**
   * Accepts either an ordinary Expression, or PARAM_EFF_POLICY EQUALS V_FUNCTION optionally
   * followed by AND and an Expression; both forms must then reach end of input. With OR instead of
   * AND after the policy condition, the AND path is skipped and the final EOF consume fails.
   */
  final public TokenizeResult PolicyInput() throws ParseException {
      this.result = new TokenizeResult();
      // NOT, OPAR and C_TEXT are the tokens that can start a Term, so they select the plain
      // Expression branch.
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case NOT:
      case OPAR:
      case C_TEXT: {
          Expression();
          break;
      }
      case PARAM_EFF_POLICY: {
          PrimaryConditionPolicy();
          switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
          case AND:
              And();
              Expression();
              // This path consumes EOF and returns itself, so the shared EOF check below runs only
              // for the other branches.
              jj_consume_token(0);
              {if (true) return this.result;}
              break;
          default:
              // Recording jj_gen here lets a later EOF failure also report this choice point's
              // alternatives.
              jj_la1[0] = jj_gen;
              ;
          }
          break;
      }
      default:
          jj_la1[1] = jj_gen;
          // Consuming kind -1 routes into jj_consume_token's mismatch path, which builds the
          // exception from the choice points recorded at the current jj_gen; the plain
          // ParseException below is reached only if that consume succeeds.
          jj_consume_token(-1);
          throw new ParseException();
      }
      jj_consume_token(0);
      {if (true) return this.result;}
      throw new Error("Missing return statement in function");
  }

  final public void PrimaryConditionPolicy() throws ParseException {
      ConditionBlock  conditionBlock = new ConditionBlock();
      Token t;
      ConditionValue qValue;
      t = jj_consume_token(PARAM_EFF_POLICY);
      conditionBlock.setParameter(new ConditionParameter(t));
      // The policy condition is never negated; its parameter, operator and function images are
      // appended before its single condition token.
      conditionBlock.setEffectivelyNegated(false);
      result.addTokenImage(t.image);
      t = jj_consume_token(EQUALS);
      conditionBlock.setOperator(new ConditionOperator(Operator.EQUALS, t));
      result.addTokenImage(t.image);
      qValue = FunctionTypeValue();
      conditionBlock.setValue(qValue);
      result.addTokenImage(qValue.image);
      result.addToken(new QueryToken(conditionBlock));
  }

  /**
   * Parses Term followed by any number of (AND|OR) Term with no precedence: a chain of three
   * conditions joined by AND then OR yields condition, AND, condition, OR, condition, with
   * grouping shown only by nested-expression markers.
   */
  final public void Expression() throws ParseException {
    Term();
    label_1:
    while (true) {
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case OR:
      case AND:{
        break;
        }
      default:
        // Any token other than AND or OR ends the loop; the recorded jj_gen lets a following EOF
        // or CPAR failure list AND and OR as alternatives too.
        jj_la1[2] = jj_gen;
        break label_1;
      }
      Key();
      Term();
    }
  }

  final public void Term() throws ParseException {
    List<String> notTokens;
    // NOT prefixes collapse by parity: three NOTs give 3 % 2 = 1, so one NOT key goes before the
    // group or condition, while all three NOT images are still kept; two NOTs add no key.
    notTokens = AnyNOT();
    if (notTokens.size() % 2 > 0) {
      result.addToken(new QueryToken(QueryToken.Key.NOT));
    }
    result.addAllTokenImages(notTokens);
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case OPAR:{
      jj_consume_token(OPAR);
      // The open marker goes before the inner Expression's tokens and the close marker after, so
      // they bracket exactly the nested tokens; a missing CPAR makes the consume below throw.
      result.addToken(new QueryToken(QueryToken.Action.OPEN_NESTED_EXPRESSION));
      // The literal parentheses are recorded, not the consumed tokens' images.
      result.addTokenImage("(");
      Expression();
      jj_consume_token(CPAR);
      result.addToken(new QueryToken(QueryToken.Action.CLOSE_NESTED_EXPRESSION));
      result.addTokenImage(")");
      break;
      }
    case C_TEXT:{
      Condition();
      break;
      }
    default:
      jj_la1[3] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  final public void Key() throws ParseException {
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case AND:{
      And();
      break;
      }
    case OR:{
      Or();
      break;
      }
    default:
      jj_la1[4] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  final public void And() throws ParseException {
    Token t = jj_consume_token(AND);
    result.addToken(new QueryToken(QueryToken.Key.AND));
    result.addTokenImage(t.image);
  }

  final public void Or() throws ParseException {
        Token t = jj_consume_token(OR);
        result.addToken(new QueryToken(QueryToken.Key.OR));
        result.addTokenImage(t.image);
  }

  /**
   * The condition token is appended only at the end, so a failure midway leaves just the images
   * appended so far in result.
   */
  final public void Condition() throws ParseException {
      ConditionBlock  conditionBlock = new ConditionBlock();
      Token t;
      ConditionValue qValue;
    List<String> notTokens;
    t = jj_consume_token(C_TEXT);
    conditionBlock.setParameter(new ConditionParameter(t));
    result.addTokenImage(t.image);
    // Three shapes follow the parameter: optional NOTs, a comparison operator and a text or
    // function value; optional NOTs, IN and a list; or IS/HAS, optional NOTs and a text or
    // function value. NOTs precede the operator in the first two shapes but follow it for IS/HAS.
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case NOT:
    case GREATER_THAN_OR_EQUALS:
    case LESS_THAN:
    case LESS_THAN_OR_EQUALS:
    case EQUALS:
    case IN:
    case NOT_EQUALS:
    case GREATER_THAN:{
      notTokens = AnyNOT();
      // One NOT gives true, two give false.
      conditionBlock.setEffectivelyNegated(notTokens.size() % 2 > 0);
      result.addAllTokenImages(notTokens);
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case EQUALS:
      case NOT_EQUALS:
      case GREATER_THAN:
      case GREATER_THAN_OR_EQUALS:
      case LESS_THAN:
      case LESS_THAN_OR_EQUALS:{
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case EQUALS:{
          t = jj_consume_token(EQUALS);
          conditionBlock.setOperator(new ConditionOperator(Operator.EQUALS, t));
          result.addTokenImage(t.image);
          break;
        }
        case NOT_EQUALS:{
          t = jj_consume_token(NOT_EQUALS);
          conditionBlock.setOperator(new ConditionOperator(Operator.EQUALS, t));
          // != keeps EQUALS and flips the NOT prefix's result: one NOT sets true, != flips it to
          // false, giving a plain equality.
          conditionBlock.setEffectivelyNegated(!conditionBlock.isEffectivelyNegated());
          result.addTokenImage(t.image);
          break;
        }
        case GREATER_THAN:{
          t = jj_consume_token(GREATER_THAN);
          conditionBlock.setOperator(new ConditionOperator(Operator.GREATER_THAN, t));
          result.addTokenImage(t.image);
          break;
        }
        case GREATER_THAN_OR_EQUALS:{
          t = jj_consume_token(GREATER_THAN_OR_EQUALS);
          conditionBlock.setOperator(new ConditionOperator(Operator.GREATER_THAN_OR_EQUALS, t));
          result.addTokenImage(t.image);
          break;
        }
        case LESS_THAN:{
          t = jj_consume_token(LESS_THAN);
          conditionBlock.setOperator(new ConditionOperator(Operator.LESS_THAN, t));
          result.addTokenImage(t.image);
          break;
        }
        case LESS_THAN_OR_EQUALS:{
          t = jj_consume_token(LESS_THAN_OR_EQUALS);
          conditionBlock.setOperator(new ConditionOperator(Operator.LESS_THAN_OR_EQUALS, t));
          result.addTokenImage(t.image);
          break;
        }
        default:
          jj_la1[5] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
        }
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case C_TEXT:
        case V_QUOTED_TEXT:{
          qValue = TextTypeValue();
          break;
        }
        case V_FUNCTION:{
          qValue = FunctionTypeValue();
          break;
        }
        default:
          jj_la1[6] = jj_gen;
          jj_consume_token(-1);
          throw new ParseException();
        }
        conditionBlock.setValue(qValue);
        result.addTokenImage(qValue.image);
        break;
        }
      // IN takes only a list value, with or without preceding NOTs; their negation still applies.
      case IN:{
        t = jj_consume_token(IN);
        conditionBlock.setOperator(new ConditionOperator(Operator.IN, t));
        result.addTokenImage(t.image);
        qValue = ListTypeValue();
        conditionBlock.setValue(qValue);
        result.addTokenImage(qValue.image);
        break;
        }
      default:
        jj_la1[7] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      break;
      }
    case IS:
    case HAS:{
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case IS:{
        t = jj_consume_token(IS);
        conditionBlock.setOperator(new ConditionOperator(Operator.IS, t));
        result.addTokenImage(t.image);
        break;
        }
      case HAS:{
        t = jj_consume_token(HAS);
        conditionBlock.setOperator(new ConditionOperator(Operator.HAS, t));
        result.addTokenImage(t.image);
        break;
        }
      default:
        jj_la1[8] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      // For IS and HAS the NOTs come after the operator, so HAS followed by one NOT marks the
      // block negated.
      notTokens = AnyNOT();
      conditionBlock.setEffectivelyNegated(notTokens.size() % 2 > 0);
      result.addAllTokenImages(notTokens);
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case C_TEXT:
      case V_QUOTED_TEXT:{
        qValue = TextTypeValue();
        break;
        }
      case V_FUNCTION:{
        qValue = FunctionTypeValue();
        break;
        }
      default:
        jj_la1[9] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      conditionBlock.setValue(qValue);
      result.addTokenImage(qValue.image);
      break;
      }
    default:
      jj_la1[10] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    // Reached only when parameter, operator and value all parsed; any ParseException above skips
    // it.
    result.addToken(new QueryToken(conditionBlock));
  }

  /**
   * Greedily consumes consecutive NOT tokens and returns their images, an empty list when the next
   * token is not NOT; callers use its size parity and the images.
   */
  final public List<String> AnyNOT() throws ParseException {
    List<String> notTokens = new ArrayList<>();
    Token t;
    label_2:
    while (true) {
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case NOT:{
        break;
        }
      default:
        jj_la1[11] = jj_gen;
        break label_2;
      }
      t = jj_consume_token(NOT);
      notTokens.add(t.image);
    }
    {if (true) return notTokens;}
    throw new Error("Missing return statement in function");
  }

  /**
   * C_TEXT maps to TEXT and V_QUOTED_TEXT to QUOTED_TEXT; the same C_TEXT kind serves as parameter
   * name and as unquoted value.
   */
  final public ConditionValue TextTypeValue() throws ParseException {
  Token t;
    ConditionValue value;
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case C_TEXT:{
      t = jj_consume_token(C_TEXT);
      value = new ConditionValue(ConditionValue.Type.TEXT, t);
      break;
    }
    case V_QUOTED_TEXT:{
      t = jj_consume_token(V_QUOTED_TEXT);
      value = new ConditionValue(ConditionValue.Type.QUOTED_TEXT, t);
      break;
    }
    default:
      jj_la1[12] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    {if (true) return value;}
    throw new Error("Missing return statement in function");
  }

  /**
   * Anything but V_FUNCTION makes jj_consume_token throw with that kind as the expected token.
   */
  final public ConditionValue FunctionTypeValue() throws ParseException {
  Token t = jj_consume_token(V_FUNCTION);
    {if (true) return new ConditionValue(ConditionValue.Type.FUNCTION, t);}
    throw new Error("Missing return statement in function");
  }

  final public ConditionValue ListTypeValue() throws ParseException {
  Token t = jj_consume_token(V_LIST);
    {if (true) return new ConditionValue(ConditionValue.Type.LIST, t);}
    throw new Error("Missing return statement in function");
  }

  /** Generated Token Manager. */
  public ParserTokenManager token_source;
  /**
   * Stays null when the parser is built from a ParserTokenManager; ReInit(Provider) then creates
   * it.
   */
  JavaCharStream jj_input_stream;
  /** Current token. */
  public Token token;
  /** Next token. */
  public Token jj_nt;
  /**
   * Kind of the next token, or -1 when not yet looked up; every consume resets it so the next
   * lookahead reads the new next token.
   */
  private int jj_ntk;
  /**
   * Counts consumed tokens; a jj_la1 entry equal to it marks a decision made since the last
   * consume.
   */
  private int jj_gen;
  /**
   * One slot per choice point (indexes 0 to 12 in the methods above), holding the jj_gen at which
   * that point last took its default branch; -1 means not since the last reset.
   */
  final private int[] jj_la1 = new int[13];
  /**
   * Per choice point, a mask whose bit k is set when token kind k was acceptable there;
   * generateParseException turns set bits into expected kinds.
   */
  static private int[] jj_la1_0;
  static {
      jj_la1_init_0();
   }
   private static void jj_la1_init_0() {
      jj_la1_0 = new int[] {0x20,0x340080,0x60,0x240000,0x60,0x6f00,0x1600000,0xef00,0x30000,0x1600000,0x3ef80,0x80,0x600000,};
   }

  /** Constructor with Provider. */
  public Parser(Provider stream) {
    jj_input_stream = new JavaCharStream(stream, 1, 1);
    token_source = new ParserTokenManager(jj_input_stream);
    // An empty placeholder before the first real token; lookahead and consumption go through its
    // next link.
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    // jj_gen starts at 0, so slots at -1 never match and no choice point is reported before it is
    // reached.
    for (int i = 0; i < 13; i++) jj_la1[i] = -1;
  }

  /** Constructor with String. */
  public Parser(String dsl) throws ParseException, TokenMgrException {
    this(new StringProvider(dsl));
  }

  /** Reinitialise. */
  public void ReInit(String s) {
    ReInit(new StringProvider(s));
  }

  /** Reinitialise. */
  public void ReInit(Provider stream) {
    // Reuses the existing stream and token manager when present; result is not reset here and is
    // replaced by the next Input or PolicyInput call.
    if (jj_input_stream == null) {
       jj_input_stream = new JavaCharStream(stream, 1, 1);
    } else {
       jj_input_stream.ReInit(stream, 1, 1);
    }
    if (token_source == null) {
      token_source = new ParserTokenManager(jj_input_stream);
    }

    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 13; i++) jj_la1[i] = -1;
  }

  /** Constructor with generated Token Manager. */
  public Parser(ParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 13; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(ParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 13; i++) jj_la1[i] = -1;
  }

  /**
   * Moves to the next token, reusing one already fetched by lookahead or fetching a new one. On a
   * kind match it bumps jj_gen and returns it; on mismatch it restores the previous token, records
   * the expected kind and throws, leaving the position unchanged.
   */
  private Token jj_consume_token(int kind) throws ParseException {
    Token oldToken;
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    if (token.kind == kind) {
      jj_gen++;
      return token;
    }
    token = oldToken;
    jj_kind = kind;
    throw generateParseException();
  }

  /** Get the next Token. */
  final public Token getNextToken() {
    // Advances with no kind check and counts it as a consumed token.
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }

  /** Get the specific Token. */
  final public Token getToken(int index) {
    // Index 0 returns the current token, index 1 the next; tokens fetched on the way stay linked
    // for later consumption and the position does not move.
    Token t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  /**
   * Peeks one token without consuming: fetches and links it after token if needed and caches its
   * kind in jj_ntk.
   */
  private int jj_ntk_f() {
    if ((jj_nt=token.next) == null)
      return (jj_ntk = (token.next=token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

  /**
   * jj_kind holds the kind a failed jj_consume_token expected, or -1.
   */
  private List<int[]> jj_expentries = new ArrayList<int[]>();
  private int[] jj_expentry;
  private int jj_kind = -1;

  /** Generate ParseException. */
  public ParseException generateParseException() {
    // Expected kinds are the failed consume's kind (skipped when -1) plus every bit set for choice
    // points recorded at the current jj_gen; after an extra CPAR, Input's failed EOF consume
    // reports kind 0 plus index 2's kinds.
    jj_expentries.clear();
    boolean[] la1tokens = new boolean[25];
    if (jj_kind >= 0) {
      la1tokens[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 13; i++) {
      if (jj_la1[i] == jj_gen) {
        for (int j = 0; j < 32; j++) {
          if ((jj_la1_0[i] & (1<<j)) != 0) {
            la1tokens[j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 25; i++) {
      if (la1tokens[i]) {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        jj_expentries.add(jj_expentry);
      }
    }
    int[][] exptokseq = new int[jj_expentries.size()][];
    for (int i = 0; i < jj_expentries.size(); i++) {
      exptokseq[i] = jj_expentries.get(i);
    }
    // token is the last consumed token, so its next is the offending one; tokenImage supplies the
    // names.
    return new ParseException(token, exptokseq, tokenImage, token_source == null ? null : ParserTokenManager.lexStateNames[token_source.curLexState]);
  }

  /** Trace enabled. */
  final public boolean trace_enabled() {
    return trace_enabled;
  }

  private boolean trace_enabled;

  /** Enable tracing. */
  final public void enable_tracing() {
  }

  /** Disable tracing. */
  final public void disable_tracing() {
  }

}
