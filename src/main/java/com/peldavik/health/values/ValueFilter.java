package com.peldavik.health.values;

import com.google.common.html.HtmlEscapers;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Map;
import java.util.TreeMap;

/**
 * An expression node over a parent selection. Subclasses compute their result in evaluate() into
 * latestData, which is kept so the last result can be shown.
 */
public abstract class ValueFilter implements AttributeSelection {
  protected final AttributeSelection parent;
  /**
   * The last result by label key, sorted for display.
   */
  protected Map<String, MetricSample> latestData = new TreeMap<>();

  public ValueFilter(AttributeSelection parent) {
    this.parent = parent;
  }

  /**
   * Appends the last result as a table of label key and value.
   */
  protected void appendData(StringBuilder buf) {
    buf.append("<table>");
    for (Map.Entry<String, MetricSample> entry : latestData.entrySet()) {
      // Both the label keys and the values come from the samples, so both are escaped.
      buf.append("<tr><td>").append(HtmlEscapers.htmlEscaper().escape(entry.getKey()))
          .append("</td><td>")
          .append(HtmlEscapers.htmlEscaper().escape(String.valueOf(entry.getValue().getValue())))
          .append("</td></tr>");
    }
    buf.append("</table>\n");
  }

  /**
   * This uses the same lock as the synchronized evaluate() of the subclasses, so latestData is
   * never shown while it is half rebuilt.
   */
  @Override
  public synchronized void appendHtml(StringBuilder buf) {
    // describe() can contain labels, for example RemoveLabel[...], so it is escaped too.
    buf.append("<strong>" + HtmlEscapers.htmlEscaper().escape(describe()) + "</strong>");
    appendData(buf);
    if (parent != null) {
      buf.append("<div style='margin-left: 1em'>");
      // The parent is nested one level deeper, so the view reads from this node down to its
      // sources.
      parent.appendHtml(buf);
      buf.append("</div>\n");
    }
  }
}
