/*
 * Keeps two bounded logs of recent placement work, one of device selections and one of
 * corrections, which other code fills through recordSelection and recordCorrection. On each
 * request render writes both logs as two HTML tables in one page. Every entry becomes a nested
 * table built from a sorted map that starts with shared volume details from buildDetails and then
 * adds rows specific to that entry.
 */
package com.peldavik.registry.placement;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.peldavik.common.placement.CorrectionList;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.concurrent.RecentQueue;
import com.peldavik.statusserver.HtmlTable;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.Map;

/**
 * Simple status page to show pairs of placed volumes and resulting device
 * lists.
 */
public class PlacementStatusPage extends StatusPage {
    /**
     * Each log holds 50 entries by default; the value is read once when the queues are
     * constructed, so a later change of the setting does not resize existing queues.
     */
    private final static IntegerConstant bufferLimitSetting =
        new IntegerConstant("dir.statusServer.placement_details.bufferLimit",
            50);

    private final RecentQueue selectionLog =
        new RecentQueue(bufferLimitSetting.get());
    private final RecentQueue
        correctionLog = new RecentQueue(bufferLimitSetting.get());

    public void recordSelection(VolumePlacement request,
            Collection knownDevices,
            Collection selectedDevices) {
        this.selectionLog.add(new SelectionRecord(request, knownDevices,
                    selectedDevices));
    }

    /**
     * The correction entry keeps the passed collection and list by reference, so the page shows
     * them as they are at render time.
     */
    public void recordCorrection(VolumePlacement request,
            Collection knownDevices,
            CorrectionList correctionList) {
        this.correctionLog.add(new PlacementCorrection(request, knownDevices,
                    correctionList));
    }

    /**
     * Builds the whole page in memory before sending: header, selections table, corrections table,
     * then the closing tags that end the body.
     */
    @Override
    public void render(String requestPath, HttpServletRequest request,
                           HttpServletResponse response) {

        StringBuilder sb = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(sb, getTitle());

        sb.append("<table class=\"mainTable\">\n");
        // Each item is cast to the type its record method added, which holds because each queue is
        // only filled by its own record method.
        this.selectionLog.forEachItem(sel -> sb.append(formatSelection((SelectionRecord) sel)));
        sb.append("</table>\n");

        sb.append("<table class=\"mainTable\">\n");
        this.correctionLog.forEachItem(corr -> sb.append(formatCorrection((PlacementCorrection) corr)));
        sb.append("</table>\n");

        sb.append("</body></html>\n");

        StatusPageTemplate.sendHtmlOrTextResponse(response, sb.toString());
    }

    /**
     * Adds the selected devices to the shared details, and the UUID row only when the volume's
     * UUID is neither null nor empty.
     */
    private String formatSelection(SelectionRecord selection) {
        Map properties = buildDetails(selection.volume,
                selection.knownDevices);

        properties.put("Selected devices",
                HtmlTable.formatList(selection.selectedDevices, true));
        if (!Strings.isNullOrEmpty(selection.volume.getVolumeUuid())) {
            properties.put("UUID", selection.volume.getVolumeUuid());
        }
        
        return HtmlTable.formatMap(properties, true);
    }

    private String formatCorrection(PlacementCorrection correction) {
        Map properties = buildDetails(correction.volume,
                                correction.devices);
        // Shows the overall status of the correction list next to its individual corrections.
        properties.put("Replica set state",
                correction.state.getStatus().toString());
        properties.put("Corrections", HtmlTable.formatList(correction.state, true));

        return HtmlTable.formatMap(properties, true);
    }

    private Map buildDetails(VolumePlacement volume,
                                                       Collection devices) {
        // A tree map sorts rows by label, so every entry shows its rows in the same alphabetical
        // order whatever the insertion order.
        Map properties = Maps.newTreeMap();
        properties.put("Replication factor",
                Integer.toString(volume.getReplicationFactor()));
        properties.put("Required device tags",
                HtmlTable.formatList(volume.getRequiredDeviceTags(), true));
        properties.put("Forbidden device tags",
                HtmlTable.formatList(volume.getForbiddenDeviceTags(), true));
        // A volume without a failure domain type is displayed as MACHINE.
        properties.put("Failure domain type", volume.getFailureDomainType() != null
                ? volume.getFailureDomainType().toString() : "MACHINE");
        properties.put("Known devices", HtmlTable.formatList(devices, false));

        return properties;
    }

    @Override
    public String getTitle() {
        return "Volume Replica Placement Table";
    }

    @Override
    public String getPath() {
        return "/vrptv";
    }

    @Override
    public boolean isProtected() {
        return false;
    }
}
