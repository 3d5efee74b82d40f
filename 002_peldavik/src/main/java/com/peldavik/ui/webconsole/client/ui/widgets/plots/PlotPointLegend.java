package com.peldavik.ui.webconsole.client.ui.widgets.plots;

// WIP web14
public class PlotPointLegend {
}
