/*
 * Token kind numbers shared by the parser and token manager, and tokenImage, whose entries name
 * each kind for parse error messages.
 */
package com.peldavik.webconsole.parser.filter;

/**
 * Parser constants for creating the constants in the generated parser class.
 */
public interface ParserConstants {

  int EOF = 0;
  int AND = 5;
  int OR = 6;
  int NOT = 7;
  int EQUALS = 8;
  int NOT_EQUALS = 9;
  int GREATER_THAN = 10;
  int GREATER_THAN_OR_EQUALS = 11;
  int PROMPT = 12;
  int LESS_THAN = 13;
  int LESS_THAN_OR_EQUALS = 14;
  int IN = 15;
  int IS = 16;
  int HAS = 17;
  int OPAR = 18;
  int CPAR = 19;
  int PARAM_EFF_POLICY = 20;
  int C_TEXT = 21;
  int V_QUOTED_TEXT = 22;
  int V_LIST = 23;
  int V_FUNCTION = 24;

  int DEFAULT = 0;

  /**
   * Entry k describes kind k, so order must follow the constants above; kinds 1 to 4 have images
   * but no named constant.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"AND\"",
    "\"OR\"",
    "\"NOT\"",
    "<EQUALS>",
    "\"!=\"",
    "<GREATER_THAN>",
    "\">=\"",
    "\">_\"",
    "<LESS_THAN>",
    "\"<=\"",
    "\"IN\"",
    "\"IS\"",
    "\"HAS\"",
    "\"(\"",
    "\")\"",
    "\"effectivePolicy\"",
    "<C_TEXT>",
    "<V_QUOTED_TEXT>",
    "<V_LIST>",
    "<V_FUNCTION>",
  };

}
