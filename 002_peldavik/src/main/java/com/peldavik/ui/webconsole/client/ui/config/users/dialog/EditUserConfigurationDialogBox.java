package com.peldavik.ui.webconsole.client.ui.config.users.dialog;

// WIP web14
public class EditUserConfigurationDialogBox {
}
