package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

/**
 * Answer to a successful test of a user directory configuration with a user's credentials; a
 * failed test is reported by an exception instead.
 */
public class TestConfigurationWithUserResponse implements Serializable {
  /**
   * No fields: reaching the caller at all is the success; the serial version is fixed at 1.
   */
  private static final long serialVersionUID = 1L;
}
