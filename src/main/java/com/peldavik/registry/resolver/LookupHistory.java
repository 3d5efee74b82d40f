/*
 * Keeps a separate bounded history for each kind of resolver lookup (service registrations,
 * services, devices, volumes, registry targets and endpoint selections) and renders them as HTML
 * tables for a status page. Each record method writes one entry into its own HistoryBuffer, so
 * heavy traffic of one kind never evicts entries of another. toHtml takes a snapshot of each
 * buffer in turn and writes one table per buffer, newest entry first, escaping keys and values
 * before they reach the markup. Record and render calls can interleave because each buffer access
 * goes through HistoryBuffer's synchronized methods, though the six tables may come from slightly
 * different moments.
 */
package com.peldavik.registry.resolver;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.RESOLVER;
import com.peldavik.util.IsoTimestamp;
import com.google.common.html.HtmlEscapers;

import java.net.InetAddress;
import java.util.List;

class LookupHistory {

    /**
     * Number of entries each HistoryBuffer keeps, default 10; every buffer reads it once in its
     * constructor, so a later change does not resize buffers that already exist.
     */
    static final IntegerConstant statusPageHistoryLength =
            new IntegerConstant("registry.resolver.statusPageHistoryLength", 10);

    /**
     * Six independent rings, one per lookup kind, each sized with the history length current when
     * this object is built.
     */
    private final HistoryBuffer serviceRegistrationHistory = new HistoryBuffer();
    private final HistoryBuffer serviceHistory = new HistoryBuffer();
    private final HistoryBuffer deviceHistory = new HistoryBuffer();
    private final HistoryBuffer volumeHistory = new HistoryBuffer();
    private final HistoryBuffer registryTargetHistory = new HistoryBuffer();
    private final HistoryBuffer endpointHistory = new HistoryBuffer();

    /**
     * Keyed by service UUID; the registration table shows the stored description through its
     * string form.
     */
    void recordServiceRegistration(String uuid, DIRREGISTRY.ServiceDescription result) { serviceRegistrationHistory.record(uuid, result); }

    void recordService(String uuid, List l) { serviceHistory.record(uuid, l); }

    void recordDevice(String deviceID, List l) {
        deviceHistory.record(deviceID, l);
    }

    void recordVolume(String volumeUuid, List l) {
        volumeHistory.record(volumeUuid, l);
    }

    /**
     * The key is stored, but the registry target table shows only the value and the time.
     */
    void recordRegistries(String key, List l) { registryTargetHistory.record(key, l);}

    /**
     * Records one endpoint filtering decision under an empty key that the endpoint table never
     * reads, since every column of that table comes from the EndpointLookup value.
     */
    void recordSelection(List candidates,
                                 InetAddress senderAddress,
                                 InetAddress localAddress,
                                 boolean fromClient,
                                 RESOLVER.NetworkEndpoint result) {
        // A null candidate list records nothing, so such a call leaves no row; the addresses and
        // result may still be null and then print as the text "null".
        if (candidates == null) {
            return;
        }

        endpointHistory.record("", new EndpointLookup(candidates, senderAddress, localAddress, fromClient, result));
    }

    /**
     * Turns any value into text through String.valueOf, so null becomes "null", then HTML-escapes
     * it so angle brackets and quotes in keys or protobuf dumps appear as text rather than markup.
     */
    private static String escape(Object o) {
        return HtmlEscapers.htmlEscaper().escape(String.valueOf(o));
    }

    /**
     * Builds one HTML fragment with a heading and six tables in this order: endpoints, devices,
     * volumes, services, service registrations, registry targets. Each table has a bold header row
     * and one row per snapshot entry, newest first.
     */
    String toHtml() {
        StringBuilder b = new StringBuilder();
        b.append("<h3>Lookup History</h3>");

        b.append("<p>latest endpoint filtering results:</p>");
        b.append("<table class=\"mainTable\">");
        b.append("<tr class=\"mainTable\">");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("Input").append("</td>");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("Sender IP Address").append("</td>");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("Local IP Address").append("</td>");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("from Client").append("</td>");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("Result").append("</td></td>");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("when").append("</td></tr>");

        // The raw list from snapshot is cast to HistoryEntry, and each value to EndpointLookup,
        // which holds because recordSelection is the only writer of this buffer.
        for(HistoryEntry l : (List<HistoryEntry>) endpointHistory.snapshot()) {
            b.append("<tr class=\"mainTable\">");
            b.append("<td class=\"dump\">").append(escape(((EndpointLookup)l.value).candidates)).append("</td>");
            b.append("<td class=\"dump\">").append(escape(((EndpointLookup)l.value).senderAddress)).append("</td>");
            b.append("<td class=\"dump\">").append(escape(((EndpointLookup)l.value).localAddress)).append("</td>");
            // The boolean is appended without escaping because true and false contain no markup
            // characters.
            b.append("<td class=\"dump\">").append(((EndpointLookup)l.value).fromClient).append("</td>");
            b.append("<td class=\"dump\">").append(escape(((EndpointLookup)l.value).result)).append("</td>");
            // Shows when the entry was recorded, formatted to whole seconds, not when the page is
            // rendered.
            b.append("<td class=\"dump\">").append(IsoTimestamp.getIsoTimestampWithSeconds(l.timestampMillis));
            b.append("</td>");
            b.append("</tr>");
        }

        b.append("</table>");

        // The device, volume and service tables share one layout: escaped key, escaped value dump,
        // and recording time.
        b.append("<p>latest device lookups:</p>");
        b.append("<table class=\"mainTable\">");
        b.append("<tr class=\"mainTable\">");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("Device").append("</td>");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("Network Filtering Result").append("</td>");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("when").append("</td></tr>");

        for(HistoryEntry l : (List<HistoryEntry>) deviceHistory.snapshot()) {
            b.append("<tr class=\"mainTable\">");
            b.append("<td class=\"uuid\">").append(escape(l.key)).append("</td>");
            b.append("<td class=\"dump\">").append(escape(l.value)).append("</td>");
            b.append("<td class=\"dump\">").append(IsoTimestamp.getIsoTimestampWithSeconds(l.timestampMillis));
            b.append("</td>");
            b.append("</tr>");
        }

        b.append("</table>");

        b.append("<p>latest volume lookups:</p>");
        b.append("<table class=\"mainTable\">");
        b.append("<tr class=\"mainTable\">");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("Volume UUID").append("</td>");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("Network Filtering Result").append("</td>");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("when").append("</td></tr>");

        for(HistoryEntry l : (List<HistoryEntry>) volumeHistory.snapshot()) {
            b.append("<tr class=\"mainTable\">");
            b.append("<td class=\"uuid\">").append(escape(l.key)).append("</td>");
            b.append("<td class=\"dump\">").append(escape(l.value)).append("</td>");
            b.append("<td class=\"dump\">").append(IsoTimestamp.getIsoTimestampWithSeconds(l.timestampMillis));
            b.append("</td>");
            b.append("</tr>");
        }

        b.append("</table>");

        b.append("<p>latest service lookups:</p>");
        b.append("<table class=\"mainTable\">");
        b.append("<tr class=\"mainTable\">");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("Service UUID").append("</td>");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("Network Filtering Result").append("</td>");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("Timestamp").append("</td></tr>");

        for(HistoryEntry l : (List<HistoryEntry>) serviceHistory.snapshot()) {
            b.append("<tr class=\"mainTable\">");
            b.append("<td class=\"uuid\">").append(escape(l.key)).append("</td>");
            b.append("<td class=\"dump\">").append(escape(l.value)).append("</td>");
            b.append("<td class=\"dump\">").append(IsoTimestamp.getIsoTimestampWithSeconds(l.timestampMillis));
            b.append("</td>");
            b.append("</tr>");
        }

        b.append("</table>");

        // Registration rows show the string form of the stored ServiceDescription.
        b.append("<p>latest service registration lookups:</p>");
        b.append("<table class=\"mainTable\">");
        b.append("<tr class=\"mainTable\">");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("Service UUID").append("</td>");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("Service Registration Lookup").append("</td>");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("when").append("</td></tr>");

        for(HistoryEntry l : (List<HistoryEntry>) serviceRegistrationHistory.snapshot()) {
            b.append("<tr class=\"mainTable\">");
            b.append("<td class=\"uuid\">").append(escape(l.key)).append("</td>");
            b.append("<td class=\"dump\">").append(escape(l.value)).append("</td>");
            b.append("<td class=\"dump\">").append(IsoTimestamp.getIsoTimestampWithSeconds(l.timestampMillis));
            b.append("</td>");
            b.append("</tr>");
        }

        b.append("</table>");

        b.append("<p>latest registry target lookups:</p>");
        b.append("<table class=\"mainTable\">");
        b.append("<tr class=\"mainTable\">");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("Replicas").append("</td>");
        b.append("<td style=\"font-weight:bold;font-size:16px;\">").append("when").append("</td></tr>");

        // Only the value and the time are shown; the key passed to recordRegistries never appears.
        for(HistoryEntry l : (List<HistoryEntry>) registryTargetHistory.snapshot()) {
            b.append("<tr class=\"mainTable\">");
            b.append("<td class=\"dump\">").append(escape(l.value)).append("</td>");
            b.append("<td class=\"dump\">").append(IsoTimestamp.getIsoTimestampWithSeconds(l.timestampMillis));
            b.append("</td>");
            b.append("</tr>");
        }
        b.append("</table>");

        return b.toString();
    }

}
