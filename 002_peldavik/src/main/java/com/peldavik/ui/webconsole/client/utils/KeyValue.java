package com.peldavik.ui.webconsole.client.utils;

// WIP web14
public class KeyValue {
}
