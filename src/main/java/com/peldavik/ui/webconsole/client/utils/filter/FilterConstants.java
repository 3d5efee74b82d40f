package com.peldavik.ui.webconsole.client.utils.filter;

public class FilterConstants {

  public static final String VALUES_SEPARATOR_IN_FILTERBOX = ",";

  private static final String VALUES_SEPARATOR_IN_URI_FRAGMENT = ",";

  private static final String PARAMETER_SEPARATOR_IN_FILTERBOX = " ";

  /**
   * "$" separates sections in URI form and is a regex metacharacter, so splits on it must escape
   * it.
   */
  private static final String PARAMETER_SEPARATOR_IN_URI_FRAGMENT = "$";

  public static final String PARAMETER_PREFIX_SEPARATOR = ":";

  /**
   * Regex used to drop whitespace after ":", turning "filter:  ready" into "filter:ready".
   */
  public static final String PARAMETER_PREFIX_SEPARATOR_WITH_FOLLOWING_WHITESPACES = PARAMETER_PREFIX_SEPARATOR + "\\s+";

  public enum Format {
    URI_FRAGMENT, FILTERBOX_TEXT;

    /**
     * @return Separator for independent parameters like search, name, destination as there are more.
     */
    public String getParameterSeparator() {
      switch (this) {
        case URI_FRAGMENT:
          return PARAMETER_SEPARATOR_IN_URI_FRAGMENT;
        case FILTERBOX_TEXT:
          return PARAMETER_SEPARATOR_IN_FILTERBOX;
      }
      // Not reached for the two constants; it only satisfies the compiler.
      return "";
    }

    /**
     * @return Separator used for separating the values after key of a parameter.
     */
    public String getValuesSeparator() {
      switch (this) {
        case URI_FRAGMENT:
          return VALUES_SEPARATOR_IN_URI_FRAGMENT;
        case FILTERBOX_TEXT:
          return VALUES_SEPARATOR_IN_FILTERBOX;
      }
      return "";
    }
    
    /**
     * @return String containing regex to detect the {@link #getValuesSeparator()} even if 
     * surrounded by whitespaces.
     */
    public String getRegexForValuesSeparatorSurroundedByWhitespaces() {
      switch (this) {
        case URI_FRAGMENT:
          // The separator is backslash-escaped so it matches literally even if changed to a regex
          // metacharacter.
          return "\\s*\\" + VALUES_SEPARATOR_IN_URI_FRAGMENT + "\\s*";
        case FILTERBOX_TEXT:
          return "\\s*\\" + VALUES_SEPARATOR_IN_FILTERBOX + "\\s*";
      }
      return "";
    }
  }

}
