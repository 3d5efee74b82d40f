package com.peldavik.ui.webconsole.client.ui.services;

// WIP web14
public class ServiceListEntry {
}
