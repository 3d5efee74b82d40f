/*
 * Serves an HTML table at /events with each volume uuid the volume manager reports and whether
 * that volume is loaded, or an unavailable error until setVolumeManager has been called. The
 * manager sits in a volatile field that is set from outside, and each render reads it once into a
 * local. A single request therefore works with one manager even if the field is set again during
 * the render.
 */
package com.peldavik.metadata.events;

import com.google.common.html.HtmlEscapers;
import com.google.protobuf.ByteString;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Status page of the volumes whose create and delete events this service publishes: the volumes
 * of the volume manager, set once it exists, and whether their backend is loaded here.
 */
public class EventStatusPage extends StatusPage {
    private volatile VolumeManager volumeManager;

    public void setVolumeManager(VolumeManager volumeManager) {
        this.volumeManager = volumeManager;
    }

    @Override
    public String getTitle() {
        return "Volume events";
    }

    @Override
    public String getPath() {
        return "/events";
    }

    @Override
    public void render(String path, HttpServletRequest req, HttpServletResponse resp) {
        VolumeManager volumes = volumeManager;
        if (volumes == null) {
            // Returns before any HTML is built, so the client gets the error alone and no partial
            // table.
            StatusPageTemplate.sendUnavailableError(resp, "Volume manager not started yet");
            return;
        }
        StringBuilder sb = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(sb, getTitle());
        sb.append("<table class=\"mainTable\">\n<tr class=\"mainTable\"><th>Volume</th><th>Loaded</th></tr>\n");
        for (ByteString volumeUuid : volumes.getDeviceIds()) {
            // The uuid bytes are decoded as UTF-8 and escaped, so characters such as < or & show
            // as text instead of being read as markup.
            sb.append("<tr class=\"mainTable\"><td>")
                    .append(HtmlEscapers.htmlEscaper().escape(volumeUuid.toStringUtf8()))
                    .append("</td><td>").append(volumes.isVolumeLoaded(volumeUuid)).append("</td></tr>\n");
        }
        sb.append("</table>\n");
        StatusPageTemplate.renderFooter(sb);
        sb.append("</body></html>\n");
        StatusPageTemplate.sendHtmlOrTextResponse(resp, sb.toString());
    }
}
