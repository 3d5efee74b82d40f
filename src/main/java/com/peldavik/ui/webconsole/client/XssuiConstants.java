/*
 * Holds shared client constants: contact details, OAuth paths, HTML attribute names, the
 * empty-value placeholder, validation patterns, chart and bar sizes, input delay and a number
 * format.
 */
package com.peldavik.ui.webconsole.client;

import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.regexp.shared.RegExp;

public final class XssuiConstants {

  public static final String PELDAVIK_SUPPORT_MAIL = "support@vendor.example";
  public static final String SUPPORT_PHONE_USA = "+1 555-010-0000";
  public static final String SUPPORT_PHONE_EMEA = "+49 30-000 000 000";
  public static final String PELDAVIK_REGISTER_FREE_URL = "https://www.vendor.example/register-free";
  public static final String PELDAVIK_DEMO_URL = "https://www.vendor.example/demo";
  public static final String PELDAVIK_GET_STARTED_URL =
      "https://www.vendor.example/first-steps/";

  public static final String OAUTH_INIT_PATH = "oauth/code";
  public static final String OAUTH_REDIRECT_PATH = "oauth/redirect";

  public static final String SPELLCHECK_HTML_PROPERTY = "spellcheck";
  public static final String PLACEHOLDER_HTML_PROPERTY = "placeholder";

  /**
   * Shown wherever a value is empty, for example by UserUtils.formatUserGroups.
   */
  public static final String EMPTY_VALUE_PLACEHOLDER = "—"; // \u2014 - long dash

  /**
   * Splits comma-separated lists and trims whitespace around each comma, so "a , b" splits into
   * "a" and "b".
   */
  public static final String REGEX_FOR_COMMA_WITH_ZERO_OR_MORE_SPACES = "\\s*,\\s*";
  public static final String ID_SEPARATOR = ":";

  public static final String LEFT_POSITION_FOR_VIEW_CONTENT_IN_INT = "contentLeftInInt";

  /**
   * Accepts the http, https, ftp or file scheme followed by :// and at least one more character,
   * and checks nothing else.
   */
  public static final RegExp VALID_URL_REGEX =
      RegExp.compile("^(https?|ftp|file):\\/\\/.+$");

  /**
   * Matches a single allowed tag character; the regex below anchors it and requires one or more,
   * so "rack-1_a" passes while an empty tag or "a b" fails.
   */
  public static final String VALID_DEVICE_TAG_PATTERN = "[A-Za-z0-9_-]";
  public static final RegExp VALID_DEVICE_TAG_REGEX =
      RegExp.compile("^" + VALID_DEVICE_TAG_PATTERN + "+$");

  /**
   * CIDR ranges that match every IPv4 or IPv6 address.
   */
  public static final String ALL_IP4_NETWORK = "0.0.0.0/0";
  public static final String ALL_IP6_NETWORK = "::0/0";

  public static final double USAGE_BAR_WIDTH_PX = 200;
  public static final double USAGE_BAR_HEIGHT_PX = 16;

  public static final int DONUT_CHART_WIDTH = 146;
  public static final int DONUT_CHART_HEIGHT = 146;

  public static final int INPUT_FIELD_ENTRY_DELAY_IN_MS = 500;

  /**
   * Groups thousands with separators and shows no fraction digits, so 1234567.8 renders as
   * 1,234,568 in an English locale.
   */
  public static final NumberFormat DECIMAL_SEPARATOR_NUMBER_FORMAT =
      NumberFormat.getFormat("#,##0");
  
  public static final long UNDEFINED_QUOTA_LIMIT = 1;

  /**
   * Hide default constructor.
   */
  private XssuiConstants() {}
}
