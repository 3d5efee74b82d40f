/*
 * Maps each token image from the filter parser's error tables to a keyword with a readable
 * description, and groups the keywords into operators, values and internal markers. The converter
 * resolves images with parseValue and builds its suggestions from getDescription.
 */
package com.peldavik.ui.webconsole.client.parser.filter;

import com.peldavik.webconsole.parser.filter.Parser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An enumeration with all supported keywords. Provides string and user readable
 * values.
 */
public enum TokenId {
  /**
   * The first argument must equal the parser's token image exactly, quotes and angle brackets
   * included, because parseValue matches it with equals; the second is the text users see.
   */
  PROMPT("\">_\"", ">_"),
  EOF("<EOF>", "<EOF>"),
  AND("\"AND\"", "AND"),
  OR("\"OR\"", "OR"),
  NOT("\"NOT\"", "NOT"),

  OPEN_PAR("\"(\"", "("),
  CLOSE_PAR("\")\"", ")"),

  PARAM_EFF_POLICY("\"effectivePolicy\"", "effectivePolicy"),

  VALUE_AS_QUOTED_TEXT("<V_QUOTED_TEXT>", "<quoted text>"),
  VALUE_AS_FUNCTION("<V_FUNCTION>", "<function>"),
  VALUE_AS_LIST("<V_LIST>", "<(comma-separated list of values)>"),

  CONDITION_TEXT("<C_TEXT>", "<textual entry>"),

  EQUALS_OPERATOR("<EQUALS>", "="),
  NOT_EQUALS_OPERATOR("\"!=\"", "!="),
  GREATER_THAN_OPERATOR("<GREATER_THAN>", ">"),
  GREATER_THAN_OR_EQUALS_OPERATOR("\">=\"", ">="),
  LESS_THAN_OPERATOR("<LESS_THAN>", "<"),
  LESS_THAN_OR_EQUALS_OPERATOR("\"<=\"", "<="),
  IN_OPERATOR("\"IN\"", "IN"),
  IS_OPERATOR("\"IS\"", "IS"),
  HAS_OPERATOR("\"HAS\"", "HAS");

  /**
   * IS and HAS count as operators here, while NOT does not.
   */
  private static final Set<TokenId> OPERATOR_TOKENS = Collections.unmodifiableSet(
      new HashSet<>(
          Arrays.asList(EQUALS_OPERATOR, NOT_EQUALS_OPERATOR,
              GREATER_THAN_OPERATOR, GREATER_THAN_OR_EQUALS_OPERATOR,
              LESS_THAN_OPERATOR, LESS_THAN_OR_EQUALS_OPERATOR, IN_OPERATOR,
              IS_OPERATOR, HAS_OPERATOR)));

  /**
   * CONDITION_TEXT is also a value kind, so it is dropped whenever concrete value suggestions
   * replace the parser's list.
   */
  private static final Set<TokenId> VALUE_TOKENS = Collections.unmodifiableSet(
      new HashSet<>(Arrays.asList(CONDITION_TEXT, VALUE_AS_QUOTED_TEXT, VALUE_AS_FUNCTION,
          VALUE_AS_LIST)));

  /**
   * Each predicate that builds suggestion descriptions filters these out.
   */
  private static final Set<TokenId> INTERNAL_TOKENS = Collections.unmodifiableSet(
      new HashSet<>(Arrays.asList(PROMPT, EOF)));

  private String literalTokenValue;
  private String description;

  TokenId(String literalTokenValue, String description) {
    this.literalTokenValue = literalTokenValue;
    this.description = description;
  }

  public String getValue() {
    return literalTokenValue;
  }

  public String getDescription() {
    return description;
  }

  public boolean isOperatorToken() {
    return OPERATOR_TOKENS.contains(this);
  }

  public boolean isValueToken() {
    return VALUE_TOKENS.contains(this);
  }

  public boolean isInternalToken() {
    return INTERNAL_TOKENS.contains(this);
  }

  /**
   * Linear scan over all constants; an unmatched image throws IllegalStateException rather than
   * returning null.
   */
  public static TokenId parseValue(String name) {
    for (TokenId tokens : TokenId.values()) {
      if (tokens.getValue().equals(name)) {
        return tokens;
      }
    }
    throw new IllegalStateException("Unknown Token identifier: " + name);
  }

  /**
   * Only the parser operators with a case here map to a kind; any other value throws
   * IllegalStateException.
   */
  public static TokenId convertOperatorToTokenId(Parser.Operator operator) {
    switch (operator) {
      case EQUALS:
        return EQUALS_OPERATOR;
      case GREATER_THAN:
        return GREATER_THAN_OPERATOR;
      case GREATER_THAN_OR_EQUALS:
        return GREATER_THAN_OR_EQUALS_OPERATOR;
      case LESS_THAN:
        return LESS_THAN_OPERATOR;
      case LESS_THAN_OR_EQUALS:
        return LESS_THAN_OR_EQUALS_OPERATOR;
      case HAS:
        return HAS_OPERATOR;
      case IN:
        return IN_OPERATOR;
      case IS:
        return IS_OPERATOR;
      default:
        throw new IllegalStateException("Unknown condition operator: " + operator);
    }
  }
}
