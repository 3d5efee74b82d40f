package com.peldavik.ui.webconsole.shared.login;

// WIP web14
public class UserParameter {
}
