/*
 * Renders an HTML page of collected metrics, either for every pool that MetricSystem holds or for
 * the single pool given to the constructor. For each pool, renderPool indexes streams and
 * descriptors by name and fetches the pool's help texts. It then writes one table row per
 * described metric in sorted name order, showing the value type, the help text and the samples
 * formatted by MetricsFormatter. Rows are driven by the descriptors: a stream with no descriptor
 * is never shown, and a descriptor with no stream shows "metric not found". render puts a small
 * client-side script and a search box above the tables; the script hides every row whose cells do
 * not contain the typed text.
 */
package com.peldavik.statusserver;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricPool;
import com.peldavik.metrics.MetricSystem;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.proto.Metrics.MetricStream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * HTTP GET request page that displays the collected metrics of one pool or of all pools.
 */
public class MetricsPage extends StatusPage {
    private final MetricPool metricsPool;

    /**
     * When true, render ignores metricsPool and walks all pools of MetricSystem at request time.
     * Pools added later therefore appear without rebuilding the page.
     */
    private final boolean renderAllPools;

    private final String title;

    private final String path;

    /**
     * All-pools variant. metricsPool stays null here, which is safe only because renderAllPools is
     * true and render never reads the field in that case.
     */
    public MetricsPage() {
        this.title = "Monitoring Metrics";
        this.path = "/metrics";
        this.renderAllPools = true;
        this.metricsPool = null;
    }

    /**
     * Single-pool variant. Title and path come from the caller, so several such pages can be
     * registered under different paths.
     */
    public MetricsPage(MetricPool metricsPool, String title, String path) {
        this.renderAllPools = false;
        this.metricsPool = metricsPool;
        this.title = title;
        this.path = path;
    }

    private void renderPool(MetricPool pool, StringBuilder stringBuilder) {
        try {
            Map<String, MetricStream> streamsByName = Maps.newHashMap();
            Map<String, MetricDescription> descriptionsByName = Maps.newHashMap();
            Map<String, String> helpTextsByName = Maps.newHashMap();
            // The helpers key entries by name. When two items share a name the later one wins, so
            // each name maps to exactly one stream and one descriptor.
            streamsByName.putAll(streamsByName(pool.fetchMetrics(ImmutableSet.of(), true)));
            descriptionsByName.putAll(descriptionsByName(pool.getDescriptors()));
            helpTextsByName.putAll(pool.getHelpTexts());

            stringBuilder.append("<h2>");
            stringBuilder.append(pool.getName());
            stringBuilder.append("</h2>\n");
            stringBuilder.append("<table class=\"mainTable\">\n");

            // Names come only from the descriptors and are sorted in natural String order. That
            // order is case-sensitive, so "Zeta" sorts before "alpha".
            List<String> sortedNames = Lists.newArrayList(descriptionsByName.keySet());
            Collections.sort(sortedNames);

            for (String name : sortedNames) {
                stringBuilder.append("\n<tr class=\"mainTable metricRow\">\n");
                stringBuilder.append("<td>");
                stringBuilder.append(name);
                stringBuilder.append("<br>");
                // The lookup cannot return null, because name was taken from this map's own key
                // set.
                stringBuilder.append("<span style=\"color:#A9A9A9;\">"
                                     + descriptionsByName.get(name)
                                             .getValueType()
                                             .toString() + "</span>");
                stringBuilder.append("<br>");
                stringBuilder.append("<span style=\"color:#A9A9A9;\">"
                                     + helpTextsByName.getOrDefault(name, "n/a")
                                     + "</span>");
                stringBuilder.append("</td>\n");
                stringBuilder.append("<td>");
                if (streamsByName.get(name) == null) {
                    stringBuilder.append("<i>metric not found</i>");
                } else {
                    stringBuilder.append(MetricsFormatter.formatSamples(
                            descriptionsByName.get(name), streamsByName.get(name).getSampleList()));
                }
                stringBuilder.append("</td>");
                stringBuilder.append("</tr>");
            }
            stringBuilder.append("</table>\n");
        } catch (Throwable t) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Could not render metrics pool %s: %s", pool.toString(), t);
        }
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder stringBuilder = new StringBuilder();

        StatusPageTemplate.renderHeaderWithTitle(stringBuilder, title);
        // This is the same builder under a second name, so the script and the search box land
        // after the header and before the first pool table.
        StringBuilder searchBarStringBuilder = stringBuilder;
        // The filter is a case-sensitive substring test over every cell of each metricRow. An
        // empty input matches every row, because indexOf("") returns 0.
        searchBarStringBuilder.append(
                "<script>\n" +
                        "function searchMetrics() {" +
                        "var input = document.getElementById('myInput');\n" +
                        "var filter = input.value;\n" +
                        "var rows = document.getElementsByClassName('metricRow');\n" +
                        "for (i = 0; i < rows.length; i++) {\n" +
                        "    var cols = rows[i].getElementsByTagName('td');\n" +
                        "    var found = false;\n" +
                        "    for (j = 0; j < cols.length; j++) {\n" +
                        "      var txtValue = cols[j].textContent || cols[j].innerText;\n" +
                        "      found |= txtValue.indexOf(filter) > -1;\n" +
                        "    }\n" +
                        "    if (found) {\n" +
                        "        rows[i].style.display = '';\n" +
                        "    } else {\n" +
                        "        rows[i].style.display = 'none';\n" +
                        "    }\n" +
                        "}\n" +
                        "}\n" +
                        "</script>\n");

        searchBarStringBuilder.append(
                "<input type=\"text\" id=\"myInput\" onkeyup=\"searchMetrics()\" placeholder=\"Search...\">");

        if (renderAllPools) {
            for (MetricPool pool : MetricSystem.getInstance().getPools()) {
                renderPool(pool, stringBuilder);
            }
        } else {
            renderPool(metricsPool, stringBuilder);
        }

        StatusPageTemplate.renderFooter(stringBuilder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, stringBuilder.toString());
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isPlainText() {
        return false;
    }

    /**
     * Keys each description by its name; a later description with a duplicate name replaces the
     * earlier one.
     */
    private static Map<String, MetricDescription> descriptionsByName(Iterable<MetricDescription> descriptions) {
        Map<String, MetricDescription> result = Maps.newHashMap();
        for (MetricDescription descr : descriptions) {
            result.put(descr.getName(), descr);
        }
        return result;
    }

    private static Map<String, MetricStream> streamsByName(Iterable<MetricStream> samples) {
        Map<String, MetricStream> result = Maps.newHashMap();
        for (MetricStream sample : samples) {
            result.put(sample.getName(), sample);
        }
        return result;
    }
}
