package com.peldavik.ui.webconsole.shared.configs;

// WIP web14
public class TestConfigurationWithUserResponse {
}
