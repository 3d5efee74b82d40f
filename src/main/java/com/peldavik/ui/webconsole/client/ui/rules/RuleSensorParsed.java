/*
 * Holds a rule's sensor description split into literal text blocks, together with the typed
 * parameter values that sit between them. The edit dialog pairs block i with parameter i. It shows
 * each block as a label, followed by an input widget chosen by the parameter's type.
 */
package com.peldavik.ui.webconsole.client.ui.rules;

import java.util.List;

/** Parsed representation of an AlertRule. */
public class RuleSensorParsed {
  public static class RuleSensorParameter {
    private String value;
    private SensorParameterType type;
    /**
     * Offset of the parameter within the full description text. The edit dialog lays its widgets
     * out by list index and does not read this value.
     */
    private int positionInSensorDescriptionText;

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }

    public SensorParameterType getType() {
      return type;
    }

    public void setType(SensorParameterType type) {
      this.type = type;
    }

    public int getPositionInSensorDescriptionText() {
      return positionInSensorDescriptionText;
    }

    public void setPositionInSensorDescriptionText(int positionInSensorDescriptionText) {
      this.positionInSensorDescriptionText = positionInSensorDescriptionText;
    }
  }

  public enum SensorParameterType {
    BYTE,
    TIME,
    COUNT,
    TEXT,
  }

  private List<String> descriptionBlocks;
  private List<RuleSensorParameter> parameters;

  public RuleSensorParsed(
      List<String> descriptionBlocks, List<RuleSensorParameter> parameters) {
    this.descriptionBlocks = descriptionBlocks;
    this.parameters = parameters;
  }

  public List<String> getDescriptionBlocks() {
    return descriptionBlocks;
  }

  public List<RuleSensorParameter> getParameters() {
    return parameters;
  }
}
