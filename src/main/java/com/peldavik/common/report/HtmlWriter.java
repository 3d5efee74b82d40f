package com.peldavik.common.report;

import com.google.common.html.HtmlEscapers;

/**
 * Appends the HTML elements of a report page to a StringBuilder. Attribute strings are written
 * into the opening tag as given; a null attribute string writes a bare tag.
 */
public class HtmlWriter {

  public static void beginDocument(StringBuilder s) {
    s.append("<!DOCTYPE html>\n<html>\n");
  }

  public static void writeTitle(StringBuilder s, String title) {
    // The title is escaped. The page declares UTF-8, so its bytes must be written in UTF-8.
    s.append("<head>\n<meta charset=\"utf-8\">\n<title>").append(escape(title)).append("</title>\n");
    s.append("</head>\n");
  }

  public static void beginBody(StringBuilder s) {
    s.append("<body>\n");
  }

  /**
   * Nesting is not checked: callers close each element in reverse order of opening, the body
   * before closeDocument.
   */
  public static void closeBody(StringBuilder s) {
    s.append("</body>\n");
  }

  public static void closeDocument(StringBuilder s) {
    s.append("</html>\n");
  }

  public static void writeHeading(StringBuilder s, String text) {
    s.append("<h1>").append(escape(text)).append("</h1>\n");
  }

  public static void openDiv(StringBuilder s) {
    openTag(s, "div", null);
  }

  public static void openDiv(StringBuilder s, String attributes) {
    openTag(s, "div", attributes);
  }

  public static void closeDiv(StringBuilder s) {
    s.append("</div>\n");
  }

  /** A div laid out as a flex row, closed with {@link #closeDiv}. */
  public static void openFlexRow(StringBuilder s, String attributes) {
    // Only the attributes set the flex layout; without them this is a plain div.
    openTag(s, "div", attributes);
  }

  /** A container div, closed with {@link #closeDiv}. */
  public static void openContainer(StringBuilder s) {
    openTag(s, "div", "class=\"container\"");
  }

  public static void openSection(StringBuilder s, String attributes) {
    openTag(s, "section", attributes);
  }

  public static void closeSection(StringBuilder s) {
    s.append("</section>\n");
  }

  public static void openParagraph(StringBuilder s, String attributes) {
    openTag(s, "p", attributes);
  }

  public static void closeParagraph(StringBuilder s) {
    s.append("</p>\n");
  }

  public static void openTable(StringBuilder s, String attributes) {
    openTag(s, "table", attributes);
  }

  public static void closeTable(StringBuilder s) {
    s.append("</table>\n");
  }

  /** The label is escaped; the value is HTML and written as given. */
  public static void addTableRow(StringBuilder s, String label, String value) {
    // The value is appended unescaped, so any text inside it must already be escaped by the
    // caller.
    s.append("<tr><th>").append(escape(label)).append("</th><td>").append(value).append("</td></tr>\n");
  }

  /** Holds a chart's heading and its link anchor side by side. */
  public static void openAnchorContainer(StringBuilder s, String attributes) {
    // A plain div, closed by closeAnchorContainer or closeDiv alike.
    openTag(s, "div", attributes);
  }

  public static void closeAnchorContainer(StringBuilder s) {
    s.append("</div>\n");
  }

  public static void openTextBlock(StringBuilder s, String attributes) {
    openTag(s, "p", attributes);
  }

  public static void closeTextBlock(StringBuilder s) {
    s.append("</p>\n");
  }

  /** Appends HTML fragments as given. */
  public static void appendAll(StringBuilder s, String... parts) {
    // Parts are not escaped, and a null part appends the text "null".
    for (String part : parts) {
      s.append(part);
    }
  }

  private static void openTag(StringBuilder s, String tag, String attributes) {
    s.append('<').append(tag);
    // Null and empty attributes both write a bare tag, such as "<div>\n".
    if (attributes != null && !attributes.isEmpty()) {
      s.append(' ').append(attributes);
    }
    s.append(">\n");
  }

  private static String escape(String text) {
    // Guava's HTML escaper replaces &, <, >, " and '. A null text throws NullPointerException.
    return HtmlEscapers.htmlEscaper().escape(text);
  }
}
