/*
 * Acts as a selection that answers every key with the same constant. containsKey always returns
 * true, and get builds a fresh sample with the fixed labels, the value and timestamp zero.
 * evaluate returns the object itself, so lookups by keys taken from another selection always
 * succeed. Iterating its entries yields nothing, because nothing is ever put into the underlying
 * map.
 */
package com.peldavik.health.values;

import com.google.common.html.HtmlEscapers;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.HashMap;
import java.util.Map;

public class ConstantSource extends HashMap implements AttributeSelection {
  private final String[] tagNames;
  private final String tagValue;

  public ConstantSource(String value) {
    this.tagValue = value;
    this.tagNames = NO_LABELS;
  }
  public ConstantSource(String[] labelNames, String value) {
    this.tagNames = labelNames;
    this.tagValue = value;
  }

  public MetricSample lookup(Object key) {
    return MetricSample.createSample(tagNames, tagValue, 0);
  }

  @Override
  public Map evaluate() {
    return this;
  }

  @Override
  public boolean containsKey(Object key) {
    return true;
  }

  @Override
  public String describe() {
    return "String(" + tagValue + ")";
  }

  @Override
  public String getLabel() {
    return describe();
  }

  @Override
  public void appendHtml(StringBuilder buf) {
    buf.append( "<strong>" + HtmlEscapers.htmlEscaper().escape(describe()) + "</strong>");
  }

  @Override
  public Object get(Object o) {
    return lookup(o);
  }
}
