package com.peldavik.ui.webconsole.client.ui.policies;

// WIP web14
public class ScopeDetails {
}
