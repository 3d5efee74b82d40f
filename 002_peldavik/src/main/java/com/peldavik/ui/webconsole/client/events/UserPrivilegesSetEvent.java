package com.peldavik.ui.webconsole.client.events;

// WIP web14
public class UserPrivilegesSetEvent {
}
