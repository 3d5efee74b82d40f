package com.peldavik.ui.webconsole.client.ui.widgets.tables;

// WIP web14
public class Table {
}
