/*
 * Base for operators that read two input selections. The left side doubles as the single parent
 * handed to the tagged base and supplies the label. Subclasses implement evaluate, and this class
 * only renders both sides as a two-row HTML table.
 */
package com.peldavik.health.values;

import com.google.common.base.MoreObjects;
import com.google.common.html.HtmlEscapers;
import com.peldavik.monitoring.AttributeSelection;

/** Has a right and left side. */
public abstract class BinaryOperator extends TaggedOperator {
  protected AttributeSelection left;
  protected AttributeSelection right;

  public BinaryOperator(AttributeSelection left, AttributeSelection right,
                        String tagKey) {
    // The left input is also passed up as the parent, so base-class code that reads the parent
    // sees the left side.
    super(left, tagKey);
    this.left = left;
    this.right = right;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("left", left)
        .add("right", right).toString();
  }

  @Override
  public String getLabel() {
    return left.getLabel();
  }

  @Override
  public synchronized final void appendHtml(StringBuilder buf) {
    // describe() is escaped before it is wrapped in tags, so characters such as < in a description
    // cannot break the markup.
    buf.append( "<strong>" + HtmlEscapers.htmlEscaper().escape(describe()) + "</strong>");
    appendData(buf);
    buf.append("<table style='padding: 2px'>");
    buf.append("<tr><td style='border-right: solid 1px gray'>\n");
    buf.append( "<em>Left:</em>");
    buf.append("\n</td><td>");
    if (left != null) {
      left.appendHtml(buf);
    } else {
      buf.append("(left not set)");
    }
    buf.append("\n</td></tr><tr><td style='border-right: dashed 1px gray'>");
    buf.append( "<em>Right:</em>");
    buf.append("\n</td><td>");
    if (right != null) {
      right.appendHtml(buf);
    } else {
      buf.append("(right not set)");
    }
    buf.append("</td></tr></table>\n");
  }
}
