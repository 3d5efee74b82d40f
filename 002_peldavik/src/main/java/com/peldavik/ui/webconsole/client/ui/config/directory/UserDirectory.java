package com.peldavik.ui.webconsole.client.ui.config.directory;

// WIP web14
public class UserDirectory {
}
