package com.peldavik.ui.webconsole.client.ui.widgets.textbox;

// WIP web14
public class PasswordTextBoxSecuredWithFocus {
}
