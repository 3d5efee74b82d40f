/*
 * Checks the filter query parser through Parser.tokenize and Parser.tokenizePolicyQuery. Both
 * return a flat token list in which each token is a condition block (parameter, operator, typed
 * value, source coordinates), a join key (AND, OR, NOT) or a nesting action. Syntax errors raise
 * ParseException, which carries the last consumed token and the token kinds that were expected.
 * Text that forms no token at all fails earlier, with TokenMgrException. Two helpers compare a
 * condition token field by field and flatten the expected kinds.
 */
package com.peldavik.webconsole.parser.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.webconsole.parser.filter.Parser.ConditionBlock;
import com.peldavik.webconsole.parser.filter.Parser.ConditionValue;
import com.peldavik.webconsole.parser.filter.Parser.Operator;
import com.peldavik.webconsole.parser.filter.Parser.QueryToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ParserTest {

  @Test
  void tokenizesConditionsJoinedByKeys() throws ParseException {
    List<QueryToken> tokens =
        Parser.tokenize("name = \"my vol\" and NOT size >= 10GB").getTokens();

    // NOT is its own token, not a flag on the next condition, so the size condition itself is not
    // negated.
    assertEquals(4, tokens.size());
    assertCondition(tokens.get(0), "name", Operator.EQUALS, ConditionValue.Type.QUOTED_TEXT,
        "\"my vol\"", false);
    assertEquals(QueryToken.Key.AND, tokens.get(1).getKey());
    assertEquals(QueryToken.Key.NOT, tokens.get(2).getKey());
    assertCondition(tokens.get(3), "size", Operator.GREATER_THAN_OR_EQUALS,
        ConditionValue.Type.TEXT, "10GB", false);
    ConditionBlock size = tokens.get(3).getConditionBlock();
    // Coordinates are 1-based and inclusive: "size" starts at column 25, and "10GB" spans columns
    // 33 to 36.
    assertEquals(1, size.getParameter().getCoordinates().getBeginLine());
    assertEquals(25, size.getParameter().getCoordinates().getBeginColumn());
    assertEquals(36, size.getValue().getCoordinates().getEndColumn());
  }

  @Test
  void tokenizesNestingListsAndNegatedOperators() throws ParseException {
    List<QueryToken> tokens =
        Parser.tokenize("(tenant IN (a, \"b c\") OR owner!=bob) AND label IS NOT x").getTokens();

    assertEquals(QueryToken.Action.OPEN_NESTED_EXPRESSION, tokens.get(0).getAction());
    // A LIST value keeps its parentheses, commas and quotes exactly as written.
    assertCondition(tokens.get(1), "tenant", Operator.IN, ConditionValue.Type.LIST,
        "(a, \"b c\")", false);
    assertEquals(QueryToken.Key.OR, tokens.get(2).getKey());
    // "!=" gives EQUALS with negation set, and "IS NOT" at the end gives IS with negation set.
    assertCondition(tokens.get(3), "owner", Operator.EQUALS, ConditionValue.Type.TEXT, "bob",
        true);
    assertEquals(QueryToken.Action.CLOSE_NESTED_EXPRESSION, tokens.get(4).getAction());
    assertEquals(QueryToken.Key.AND, tokens.get(5).getKey());
    assertCondition(tokens.get(6), "label", Operator.IS, ConditionValue.Type.TEXT, "x", true);
  }

  @Test
  void policyQueryTakesEffectivePolicyFunctionFirst() throws ParseException {
    List<QueryToken> tokens =
        Parser.tokenizePolicyQuery("effectivePolicy = volume( 1234 ) AND policyName = p1")
            .getTokens();

    // A FUNCTION value image keeps the spaces inside its parentheses.
    assertCondition(tokens.get(0), "effectivePolicy", Operator.EQUALS,
        ConditionValue.Type.FUNCTION, "volume( 1234 )", false);
    assertEquals(QueryToken.Key.AND, tokens.get(1).getKey());
    assertCondition(tokens.get(2), "policyName", Operator.EQUALS, ConditionValue.Type.TEXT, "p1",
        false);
    // The policy form rejects an OR join after the effectivePolicy condition.
    assertThrows(ParseException.class,
        () -> Parser.tokenizePolicyQuery("effectivePolicy = global() OR name = x"));
  }

  @Test
  void missingValueReportsLastTokenAndExpectedKinds() {
    ParseException e = assertThrows(ParseException.class, () -> Parser.tokenize("name ="));

    // "name =" has six characters, so EOF sits at column 7, one past the last character.
    assertEquals("=", e.currentToken.image);
    assertEquals(ParserConstants.EOF, e.currentToken.next.kind);
    assertEquals(7, e.currentToken.next.beginColumn);
    // After an operator the parser expects plain text, quoted text or a function, in that order.
    assertEquals(Arrays.asList(ParserConstants.C_TEXT, ParserConstants.V_QUOTED_TEXT,
        ParserConstants.V_FUNCTION), expectedKinds(e));
    assertTrue(e.getMessage().startsWith("Encountered \"<EOF>\" at line 1, column 7."));
  }

  @Test
  void promptAfterConditionAsksForKeyOrEnd() {
    // ">_" after a complete condition is read as a PROMPT token, so the error lists what may
    // follow it.
    ParseException e = assertThrows(ParseException.class, () -> Parser.tokenize("name = a >_"));

    assertEquals("a", e.currentToken.image);
    assertEquals(ParserConstants.PROMPT, e.currentToken.next.kind);
    List<Integer> expected = expectedKinds(e);
    // Only a join key or the end may follow a finished condition, never another parameter.
    assertTrue(expected.containsAll(Arrays.asList(ParserConstants.AND, ParserConstants.OR,
        ParserConstants.EOF)), expected.toString());
    assertFalse(expected.contains(ParserConstants.C_TEXT));
  }

  @Test
  void textThatIsNoTokenFailsInTheTokenizer() {
    // An unclosed quote and a lone "!" fail in the tokenizer, before the parser sees them.
    assertThrows(TokenMgrException.class, () -> Parser.tokenize("name = \"open"));
    assertThrows(TokenMgrException.class, () -> Parser.tokenize("name ! x"));
  }

  @Test
  void keywordsNeedWholeWords() throws ParseException {
    // Keywords match only as whole words: ANDROID is not AND plus text, and ISO is not IS.
    List<QueryToken> tokens = Parser.tokenize("ANDROID = ISO").getTokens();

    assertEquals(1, tokens.size());
    assertCondition(tokens.get(0), "ANDROID", Operator.EQUALS, ConditionValue.Type.TEXT, "ISO",
        false);
    // A condition token has no key.
    assertNull(tokens.get(0).getKey());
  }

  private static void assertCondition(QueryToken token, String parameter, Operator operator,
      ConditionValue.Type valueType, String value, boolean negated) {
    ConditionBlock block = token.getConditionBlock();
    assertEquals(parameter, block.getParameter().getImage());
    assertEquals(operator, block.getOperator().getOperator());
    assertEquals(valueType, block.getValue().getType());
    assertEquals(value, block.getValue().getImage());
    // The expected flag is the effective negation, as "!=" and "IS NOT" set it.
    assertEquals(negated, block.isEffectivelyNegated());
  }

  /**
   * Joins all expected sequences into one list in their order, keeping duplicates.
   */
  private static List<Integer> expectedKinds(ParseException e) {
    List<Integer> kinds = new ArrayList<>();
    for (int[] sequence : e.expectedTokenSequences) {
      for (int kind : sequence) {
        kinds.add(kind);
      }
    }
    return kinds;
  }
}
