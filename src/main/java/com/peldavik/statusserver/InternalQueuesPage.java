/*
 * Builds an HTML table with one row per stats source that StalledThreadDetector reports, giving
 * worker, queue and priority counters for each source. collectQueues walks the detector's entries,
 * each a key with a collection of sources. For every source it builds a preformatted block from
 * describeWorkers, describeQueue and appendPriorities. It stores the block under the entry key
 * joined with the source's class name. render then writes the sorted rows between the shared
 * template header and footer and sends them as an HTML response.
 */
package com.peldavik.statusserver;

import com.google.common.collect.Maps;
import com.peldavik.foundation.concurrent.PoolStats;
import com.peldavik.foundation.concurrent.PriorityConfig;
import com.peldavik.foundation.concurrent.RequestStats;
import com.peldavik.foundation.concurrent.StalledThreadDetector;
import com.peldavik.foundation.concurrent.StatsSource;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;

/**
 * HTTP GET request page displays internal queues.
 */
public class InternalQueuesPage extends StatusPage {
    /**
     * Turns the queue index keys of a pool's counters into the names shown after "p " in
     * appendPriorities. One instance is kept for the page's lifetime.
     */
    private final PriorityConfig priorityNames = new PriorityConfig();

    public InternalQueuesPage() { }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder stringBuilder = new StringBuilder();

        StatusPageTemplate.renderHeaderWithTitle(stringBuilder, "Queues");
        stringBuilder.append("<table class=\"mainTable\">\n");

        // The map comes back sorted by key, so rows appear in lexicographic order of "entry
        // key<br>class name".
        for (Entry<String, String> entry : collectQueues().entrySet()) {
            stringBuilder.append("<tr class=\"mainTable\"><td>");
            stringBuilder.append(entry.getKey());
            stringBuilder.append("</td><td>");
            stringBuilder.append(entry.getValue());
            stringBuilder.append("</td></tr>");
        }
        stringBuilder.append("</table>");

        StatusPageTemplate.renderFooter(stringBuilder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, stringBuilder.toString());
    }

    @Override
    public String getTitle() {
        return "Internal Queues";
    }

    @Override
    public String getPath() {
        return "/queues";
    }

    /**
     * Synchronized on the page, so concurrent requests build their maps one at a time. Each call
     * returns a fresh TreeMap, so no rows carry over between requests.
     */
    private synchronized Map<String, String> collectQueues() {
        Map<String, String> actualMap = Maps.newTreeMap();

        for (Entry<String, Collection<StatsSource>> entry : StalledThreadDetector.getEntries()) {
            final Collection<StatsSource> value = entry.getValue();
            for (StatsSource statsSource : value) {
                StringBuffer stringBuffer = new StringBuffer("<pre>");
                stringBuffer.append(describeWorkers(statsSource.getRequestStats()) + "<br>");
                stringBuffer.append(describeQueue(statsSource.getPoolStats()) + "<br>");
                appendPriorities(statsSource, stringBuffer);
                stringBuffer.append("</pre>");
                // Two sources of the same class under the same entry key give the same map key,
                // and the later one replaces the earlier. getCanonicalName returns null for
                // anonymous or local classes, which string concatenation turns into the text
                // "null".
                actualMap.put(entry.getKey() + "<br>" + statsSource.getClass().getCanonicalName(),
                              stringBuffer.toString());
            }
        }
        return actualMap;
    }

    /**
     * The stalled part is appended only when requestStats.bytes is greater than zero.
     */
    private String describeWorkers(RequestStats requestStats) {
        // Example: errors 3, requests 8, bytes 0 gives "Workers busy: 3/8". With bytes 2 and label
        // "x" it gives "Workers busy: 3/8 2 stalled: x".
        return "Workers busy: " + requestStats.errors + "/" + requestStats.requests + (requestStats.bytes > 0 ? " "
                + requestStats.bytes + " stalled: " + requestStats.label : "");
    }

    private String describeQueue(PoolStats poolStats) {
        // Prints totalCount before activeCount. Example: 10 and 4 give "Queue elements: 10/4<br>",
        // followed by shardNames only when that field is not null.
        return "Queue elements: " + poolStats.totalCount + "/" + poolStats.activeCount + "<br>" + (poolStats.shardNames != null ?
                                                                                   poolStats.shardNames : "");
    }

    private void appendPriorities(StatsSource statsSource, StringBuffer stringBuffer) {
        // The priority line is written only when there are at least two counters, so a pool with a
        // single counter shows no "p" line. The counters are read as a map from queue index to
        // count, iterated in that map's own order.
        if (statsSource.getPoolStats().counters.size() > 1) {
            for (final Entry<Integer, Integer> entry : ((Map<Integer, Integer>) statsSource.getPoolStats().counters)
                    .entrySet()) {
                stringBuffer.append("p ");
                stringBuffer.append(priorityNames.fromQueueIndex(entry.getKey()));
                stringBuffer.append(":");
                stringBuffer.append(entry.getValue());
                stringBuffer.append(" ");
            }
            stringBuffer.append("\n");
        }
    }

    @Override
    public boolean isPlainText() {
        return false;
    }
}
