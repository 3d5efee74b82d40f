package com.peldavik.ui.webconsole.client;

// WIP web14
public class XssuiLocalStorage {
}
