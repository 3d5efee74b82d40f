/*
 * Checks that filter conditions on file errors and SMART errors, parsed from query text, match a
 * device by its own error fields, with both "has" and "has not".
 */
package com.peldavik.ui.webconsole.client.ui.devices.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.webconsole.parser.filter.Parser;

import org.junit.jupiter.api.Test;

class DeviceConditionTest {

  @Test
  void fileAndSmartErrorFactsFollowTheDevice() throws Exception {
    DeviceDescriptor withErrors = new DeviceDescriptor.Builder().deviceId("1")
        .fileWithErrorCount(2).hasSmartError(true).build();
    DeviceDescriptor clean = new DeviceDescriptor.Builder().deviceId("2").build();

    assertTrue(condition("device has \"file errors\"").evaluate(withErrors));
    assertFalse(condition("device has \"file errors\"").evaluate(clean));
    assertTrue(condition("device has \"smart errors\"").evaluate(withErrors));
    assertTrue(condition("device has not \"smart errors\"").evaluate(clean));
  }

  private static DeviceCondition condition(String query) throws Exception {
    // Tokenizes the query, takes the condition block of its first token and wraps it in a
    // DeviceCondition, passing null as the second argument; each query here holds one condition.
    return new DeviceCondition(Parser.tokenize(query).getTokens().get(0).getConditionBlock(), null);
  }
}
