package com.peldavik.ui.webconsole.client.ui.rules;

import com.google.common.collect.Lists;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor;

import java.util.List;

public class AlertRuleSensorUtility {
  /**
   * Matches one placeholder such as %(2)b: a percent sign, a decimal position in parentheses and a
   * one-letter unit from t, b, c or s.
   */
  private static final String REGEX_SPLIT = "\\%\\(\\d+\\)[tbcs]";
  private static final String REGEX_MATCH = ".*" + REGEX_SPLIT + ".*";
  private static final String REGEX_MATCH_SINGLE = "\\%\\((\\d+)\\)([tbcs])";

  private AlertRuleSensorUtility() {
    // Only static vars and methods.
  }

  public static RuleSensorParsed getParsedSensor(RuleDescriptor ruleDescriptor) {
    // Example sensor description:
    // %(0)c in time %(1)tHours and more than %(2)bytes
    String[] splitParts = ruleDescriptor.getSensorDescription().split(REGEX_SPLIT);

    // A description with N placeholders between text normally splits into N+1 parts, so N
    // parameters are expected.
    int parameterCount = splitParts.length - 1; // Validate if a parameter
    // for each placeholder is given
    if (ruleDescriptor.getSensorDescription().matches(REGEX_MATCH) && parameterCount == 0) {
      // special case 1 parameter with unit and similar measurement units
      parameterCount = 1;
    }

    // Every placeholder must have a value in getSensorParameters(); fewer values is a programming
    // error and fails here rather than with an index error later.
    if (parameterCount > ruleDescriptor.getSensorParameters().size()) {
      throw new IllegalStateException(
          "Programmatic error: Sensor has no parameters for placeholder: "
              + ruleDescriptor.getRuleIdentifier());
    }

    List<RuleSensorParsed.RuleSensorParameter> parameters = Lists.newArrayList();
    if (parameterCount > 0) {
      // The "g" flag makes each exec() continue after the previous match and return null once no
      // placeholder remains.
      RegExp regex = RegExp.compile(REGEX_MATCH_SINGLE, "g");
      MatchResult matcher = regex.exec(ruleDescriptor.getSensorDescription());

      int i = 0;
      while (null != matcher) {
        // group 0 is overall String
        // group 1 first param position in placeholder
        // group 2 first param unit in placeholder
        // group 3 second param position
        // group 4 second param unit...
        for (int j = 0; j < (matcher.getGroupCount() - 1) / 2; j++) {
          RuleSensorParsed.RuleSensorParameter parameter =
              new RuleSensorParsed.RuleSensorParameter();
          parameter.setPositionInSensorDescriptionText(Integer.parseInt(matcher
              .getGroup((j * 2) + 1)));
          parameter.setType(convertToType(matcher.getGroup((j * 2) + 2).charAt(0)));
          parameter.setValue(ruleDescriptor.getSensorParameters().get(i));
          parameters.add(parameter);
        }

        // Prepare next loop
        matcher = regex.exec(ruleDescriptor.getSensorDescription());
        i++;
      }
    }

    return new RuleSensorParsed(Lists.newArrayList(splitParts), parameters);
  }

  /**
   * 's' and any unknown letter map to TEXT.
   */
  private static RuleSensorParsed.SensorParameterType convertToType(char unit) {
    if (unit == 't') {
      return RuleSensorParsed.SensorParameterType.TIME;
    }
    if (unit == 'c') {
      return RuleSensorParsed.SensorParameterType.COUNT;
    }

    if (unit == 'b') {
      return RuleSensorParsed.SensorParameterType.BYTE;
    }

    return RuleSensorParsed.SensorParameterType.TEXT;
  }

}
