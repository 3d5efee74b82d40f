/*
 * Draws one device's busy time as a filled area. Each sample is milliseconds busy per second, so
 * 1000 ms fills the full height. It also sets the chart tooltip to the latest sample as a
 * percentage. generatePlots draws only the first series. callArea places samples 10 s apart ending
 * at systemTimeSec and clamps values above 1000 ms while logging them. chartContainer, svg,
 * height, x, y and systemTimeSec come from GraphForDevice.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.github.gwtd3.api.D3;
import com.github.gwtd3.api.core.Value;
import com.github.gwtd3.api.functions.DatumFunction;
import com.github.gwtd3.api.scales.LinearScale;
import com.github.gwtd3.api.svg.Area;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.i18n.client.NumberFormat;

import java.util.List;

import javax.inject.Inject;

/**
 * Graph specific controller for the busy time of a device, measured in ms.
 */
public class GraphBusyTimeOsd extends GraphForDevice {

    public interface WidgetMessages extends GraphForDevice.WidgetMessages {
        @DefaultMessage("100%")
        @Description("Label for current usage in %")
        String currentUsage();

        @DefaultMessage("spindle utilization")
        @Description("Title for the graph")
        @Override
        String graphTitle();

        @DefaultMessage("spindle utilization: {0}")
        @Description("Tooltip for the graph")
        String graphTooltip(String utilization);
    }

    public interface Resources extends GraphForDevice.Resources {
        /**
         * The styles of the graph.
         */
        interface Css extends GraphForDevice.Resources.Css {
            /**
             * CSS class that defines style of graph curve.
             */
            String area();
        }

        /**
         *  Returns the custom styles.
         */
        @Override
        @Source("css/GraphBusyTimeOsd.css")
        Css css();
    }

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        // Injects the stylesheet once when the class loads, so the area class is styled before any
        // path uses it.
        CSS.ensureInjected();
    }

    // deviceID of the device shown, used in error output.
    private final String deviceId;

    @Inject
    public GraphBusyTimeOsd(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    protected String addGraphTitle() {
        return MESSAGES.graphTitle();
    }

    @Override
    protected void generatePlots(List<List<Double>> busyTimeMs) {
        // Takes the last sample of the first series divided by 1000, so 250 ms becomes 0.25 and is
        // formatted as a percentage such as 25%. The series must hold at least one sample,
        // otherwise index -1 is read.
        String utilization = NumberFormat.getPercentFormat().format(
                busyTimeMs.get(0).get(busyTimeMs.get(0).size() - 1) / 1000.0d);
        chartContainer.setTitle(MESSAGES.graphTooltip(utilization));

        // Only busyTimeMs.get(0) is drawn; any further series are ignored.
        svg.append("path")
                .attr("class", CSS.area())
                .attr("d", callArea(height, y, busyTimeMs.get(0).size()).generate(busyTimeMs.get(0)));
    }

    private Area callArea(final int bottomY, final LinearScale yScale, final int size) {
        DatumFunction<Double> x_function = new DatumFunction<Double>() {
            @Override
            public Double apply(Element element, Value d, int index) {
                // The last sample sits at systemTimeSec and each earlier one 10 s before it: with
                // size 3, indices 0, 1 and 2 map to t-20, t-10 and t.
                return x.apply(systemTimeSec - 10 * (size - (index + 1))).asDouble();
            }
        };

        DatumFunction<Double> y_function = new DatumFunction<Double>() {
            @Override
            public Double apply(Element element, Value d, int index) {
                // Values up to 1000 ms map to 0..1 on the y scale, e.g. 400 becomes 0.4.
                if (d.asDouble() <= 1.e3) {
                    return yScale.apply(d.asDouble() / 1.e3).asDouble();
                } else {
                    // Larger values are logged with the device id in seconds and drawn at 1.0, the
                    // top of the range.
                    System.out.println("BusyTimeMetric Error: device(" + deviceId
                            + ") got busy time value of " + NumberFormat.getFormat("#.0")
                            .format(d.asDouble() / 1.e3) + "s, which is larger than maximally possible 1s.");
                    return yScale.apply(1.0).asDouble();
                }
            }
        };
        // Fills from bottomY, the chart height used as the baseline, up to each scaled value;
        // BASIS interpolation smooths the curve between samples.
        return D3.svg().area()
                .interpolate(Area.InterpolationMode.BASIS)
                .x(x_function)
                .y0(bottomY)
                .y1(y_function);
    }
}
