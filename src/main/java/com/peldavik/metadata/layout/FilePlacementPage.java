/*
 * Serves an unprotected HTML status page at /frpt that lists recent replica placement decisions in
 * three tables: creation of files or segments, maintenance corrections and rebalance migrations.
 * Callers record each decision through the matching record method. That method wraps the decision
 * as a PlacementRequest or PlacementSegment and adds it to the RecentQueue for its kind. render
 * later walks each queue with a row writer and builds the whole page in one StringBuilder.
 * describeCreate and describeCorrection turn one recorded entry into an HTML key/value table.
 */
package com.peldavik.metadata.layout;

import com.google.protobuf.ByteString;
import com.peldavik.common.placement.CorrectionList;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.concurrent.RecentQueue;
import com.peldavik.proto.MRCDATAMODEL.FileLayoutOrBuilder;
import com.peldavik.proto.VOLUMECONFIGURATION.PlacementConfigurationOrBuilder;
import com.peldavik.statusserver.HtmlTable;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.TreeMap;

/** Status page listing recent file replica placement decisions. */
public class FilePlacementPage extends StatusPage {

    /**
     * Capacity passed to each of the three queues, read from the named setting when the page is
     * constructed, with 50 as the default.
     */
    private static final IntegerConstant bufferLimit =
            new IntegerConstant("mrc.statusServer.placement_details.bufferLimit",
                    50);
    private final RecentQueue createQueue = new RecentQueue(bufferLimit.get());
    private final RecentQueue maintenanceQueue = new RecentQueue(
            bufferLimit.get());
    private final RecentQueue rebalanceQueue = new RecentQueue(
            bufferLimit.get());

    @Override
    public String getTitle() {
        return "File Replica Placement Table";
    }

    @Override
    public String getPath() {
        return "/frpt";
    }

    @Override
    public boolean isProtected() {
        return false;
    }

    public void recordCreate(PlacementConfigurationOrBuilder pc,
            ByteString first, ByteString last, int replication, int stripeCount,
            Iterable<?> placement){
        createQueue.add(new PlacementRequest(first, last, replication,
                stripeCount, placement, pc));
    }

    /**
     * No client address is available here, so null is passed and describeCorrection leaves out the
     * Client address row.
     */
    public void recordMaintenanceCorrection(PlacementConfigurationOrBuilder pc,
            int replication, ByteString file, long fileVersion, int segmentId,
            int stripeId, FileLayoutOrBuilder fileLayout, CorrectionList cl) {
        maintenanceQueue.add(new PlacementSegment(file, fileVersion, segmentId,
                stripeId, null, fileLayout, cl, pc, replication));
    }

    /**
     * Same entry shape as maintenance corrections, but kept in its own queue and shown in its own
     * table.
     */
    public void recordRebalance(PlacementConfigurationOrBuilder pc,
            int replication, ByteString file, long fileVersion, int segmentId,
            int stripeId, FileLayoutOrBuilder fileLayout, CorrectionList cl) {
        rebalanceQueue.add(new PlacementSegment(file, fileVersion, segmentId,
                stripeId, null, fileLayout, cl, pc, replication));
    }

    /**
     * Sections always appear in the order create, maintenance, rebalance; an empty queue still
     * produces its heading and an empty table.
     */
    @Override
    public void render(String uri, HttpServletRequest req,
            HttpServletResponse response) {
        StringBuilder page = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(page, "File Placement");

        page.append("<h2>File/Segment create</h2>");
        page.append("<table class=\"mainTable\">\n");
        createQueue.forEachItem(new CreateRowWriter(this, page));
        page.append("</table>\n");

        page.append("<h2>Maintenance file correction</h2>");
        page.append("<table class=\"mainTable\">\n");
        maintenanceQueue.forEachItem(new CorrectionRowWriter(this, page));
        page.append("</table>\n");

        page.append("<h2>Rebalance replica migration</h2>");
        page.append("<table class=\"mainTable\">\n");
        rebalanceQueue.forEachItem(new CorrectionRowWriter(this, page));
        page.append("</table>\n");

        page.append("</body></html>\n");
        StatusPageTemplate.sendHtmlOrTextResponse(response, page.toString());
    }

    /**
     * Rows come out sorted by key because describePlacement returns a TreeMap: Configuration,
     * Replication factor, Selected devices, Stripe count.
     */
    String describeCreate(PlacementRequest pr) {
        Map<String, String> summary = describePlacement(pr.configuration,
                pr.replicationFactor);
        summary.put("Stripe count", Integer.toString(pr.stripeCount));
        summary.put("Selected devices",
                HtmlTable.formatList(pr.selectedDevices, false));
        return HtmlTable.formatMap(summary, true);
    }

    /**
     * When a client address is present, the rows sort as Client address, Configuration,
     * Corrections, File layout, Replication factor, Segment Id, Stripe #.
     */
    String describeCorrection(PlacementSegment ps) {
        Map<String, String> summary = describePlacement(ps.configuration,
                ps.replicationFactor);
        summary.put("Segment Id", Integer.toString(ps.segmentId));
        summary.put("Stripe #", Integer.toString(ps.stripeNumber));
        if (ps.clientAddress != null) {
            summary.put("Client address", ps.clientAddress.toString());
        }
        summary.put("Corrections", HtmlTable.formatList(ps.corrections, true));
        summary.put("File layout", ps.fileLayout.toString());
        return HtmlTable.formatMap(summary, true);
    }

    /**
     * Builds the rows both tables share; the TreeMap also orders every row added later
     * alphabetically among them.
     */
    private Map<String, String> describePlacement(
            PlacementConfigurationOrBuilder pc, int replication) {
        Map<String, String> summary = new TreeMap<>();
        summary.put("Configuration", pc.toString());
        summary.put("Replication factor", Integer.toString(replication));
        return summary;
    }
}
