package com.peldavik.ui.webconsole.shared.queries;

// WIP web14
public class TableResultRow {
}
