/*
 * Serves the /lucene status page. When Lucene indexing is enabled the page shows a query form and,
 * if the request has a query string, the parameters and results of a query. It also lists every
 * volume with a note on whether it has an indexer. A volume's indexer is looked up through the
 * VolumeManager's device manager, and a lookup failing with ErrorResponseException counts as
 * having no indexer. When indexing is disabled the page shows only a message. The page is built in
 * a StringBuilder and sent through StatusPageTemplate.
 */
package com.peldavik.metadata.lucene;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.html.HtmlEscapers;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.VolumeStream;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.lucene.queryparser.flexible.core.QueryNodeException;

public class LuceneStatusPage extends StatusPage {
    private final VolumeManager store;
    private final VolumeStream volumeRegistry;

    public LuceneStatusPage(VolumeManager store, VolumeStream volumeRegistry) {
        this.store = store;
        this.volumeRegistry = volumeRegistry;
    }

    @Override
    public void render(String uri, HttpServletRequest req, HttpServletResponse resp) {
        StringBuilder content = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(content, "Lucene Volume Indexing");
        content.append("<h1>Lucene Volume Indexing</h1>");
        if (!LuceneIndexManager.ENABLED.get()) {
            content.append("Lucene is disabled, activate by setting LuceneManager.ENABLE_LUCENE to true");
        } else {
            content.append(
                "<form action=\"/lucene\" method=\"get\">\n" +
                    "<label for=\"uuid\">Volume-Uuid</label><br>" +
                    "<input type=\"text\" id=\"uuid\" name=\"uuid\"><br>" +

                    "<label for=\"query\">Query</label><br>" +
                    "<input type=\"text\" id=\"query\" name=\"query\"><br><br>" +

                    "<input type=\"submit\" value=\"Run Query\">" +
                    "</form>");
            if (req.getQueryString() != null) {
                // Parameters are parsed from the request's query string.
                Map<String, String> queryParameter = parseQueryParams(req.getQueryString());
                // The values are escaped before they are written into the page; a missing
                // parameter shows as the text "null".
                content.append("uuid=" + escapeHtml(queryParameter.get("uuid")) + "<br>");
                content.append("query=" + escapeHtml(queryParameter.get("query")) + "<br>");
                // The raw values go to renderSearchResults, which escapes the uuid it echoes and
                // passes the query to the parser.
                content.append(renderSearchResults(queryParameter.get("uuid"), queryParameter.get("query")));
            }
            content.append(renderVolumeTable());
        }
        StatusPageTemplate.renderFooter(content);
        StatusPageTemplate.sendHtmlOrTextResponse(resp, content.toString());
    }

    @Override
    public String getTitle() {
        return "Lucene";
    }

    @Override
    public String getPath() {
        return "/lucene";
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @SneakyThrows
    public static Map<String, String> parseQueryParams(String query) {
        Map<String, String> queryStringPageSpecificArgs = Maps.newHashMap();
        if (!Strings.isNullOrEmpty(query)) {
            // The whole string is decoded before the split, so values cannot contain & or =, even
            // percent-encoded: "query=a%26b" yields query=a plus a key "b" mapped to null.
            String utf8Decoded = URLDecoder.decode(query, "UTF-8");
            for (String queryComponent : utf8Decoded.split("&")) {
                // Need to specify a limit to stop Java's stupid regex "optimizer"
                // from removing the last empty token.
                String[] components = queryComponent.split("=", 2);
                Preconditions.checkArgument(components.length == 1 || components.length == 2);
                // A key with an empty or missing value maps to null. A non-empty value with an
                // empty key, as in "=x", fails the check below with IllegalArgumentException.
                if (components.length == 2 && !Strings.isNullOrEmpty(components[1])) {
                    Preconditions.checkArgument(!Strings.isNullOrEmpty(components[0]));
                    queryStringPageSpecificArgs.put(components[0], components[1]);
                } else {
                    queryStringPageSpecificArgs.put(components[0], null);
                }
            }
        }
        return queryStringPageSpecificArgs;
    }

    /** Escapes request values before they are written into the page; null stays null. */
    private static String escapeHtml(String value) {
        return value == null ? null : HtmlEscapers.htmlEscaper().escape(value);
    }

    private String renderVolumeTable() {
        StringBuilder table = new StringBuilder();
        table.append("<table class=\"mainTable\"><tr class=\"mainTable\">");
        table.append("<th>Volume</th>");
        table.append("<th>Uuid</th>");
        table.append("<th>Lucene</th>");
        // Each device id known to the store gets one row.
        for (ByteString volumeUuid : store.getDeviceIds()) {
            LuceneIndexer indexer = null;
            try {
                // The value of getMirrorSettings is the volume's LuceneIndexer; null shows the
                // volume as disabled.
                indexer = store.getDeviceManager().getBackend(volumeUuid).getMirrorSettings();
            } catch (Exception ignore) { // getBackend throws its ErrorResponseException undeclared (sneaky)
                // Java's precise rethrow lets this compile without a throws clause, since the try
                // body declares no checked exception. Any exception other than
                // ErrorResponseException passes on; an ErrorResponseException leaves the indexer
                // null.
                if (!(ignore instanceof ErrorResponseException)) throw ignore;
            }
            table.append("<tr>");
            table.append("<td>" + escapeHtml(volumeRegistry.getVolume(volumeUuid).getName()) + "</td>");
            table.append("<td>" + escapeHtml(volumeUuid.toStringUtf8()) + "</td>");
            if (indexer != null) {
                table.append("<td>" + "enabled" + "</td>");
            } else {
                table.append("<td>" + "disabled" + "</td>");
            }
            table.append("</tr>");
        }
        table.append("</table>");
        return table.toString();
    }

    private String renderSearchResults(String volumeUuid, String query) {

        LuceneIndexer indexer = null;
        StringBuilder output = new StringBuilder();
        try {
            // A missing uuid skips the lookup and is reported as having no index.
            indexer = volumeUuid == null ? null : store.getDeviceManager().getBackend(ByteString.copyFromUtf8(volumeUuid)).getMirrorSettings();
        } catch (Exception ignore) { // getBackend throws its ErrorResponseException undeclared (sneaky)
            if (!(ignore instanceof ErrorResponseException)) throw ignore;
        }
        if (indexer == null) {
            // When the uuid parameter was missing, this prints "null has no LuceneIndex.".
            output.append(escapeHtml(volumeUuid) + " has no LuceneIndex.");
            return output.toString();
        }

        output.append("<table class=\"mainTable\"><tr class=\"mainTable\">");
        output.append("<th>" +  "</th>");
        output.append("<th>" + "FileId" + "</th>");
        List<Long> files = null;
        try {
            // At most 100 ids are shown. Parse or IO failures are swallowed and leave only the
            // table header.
            files = indexer.search(query, 100);
        } catch (IOException | QueryNodeException ignore) {
        }
        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                output.append("<tr>");
                // Rows are numbered from 1 in the order the hits came back.
                output.append("<td>" + (i + 1) + "</td>");
                output.append("<td>" + files.get(i) + "</td>");
                output.append("</tr>");
            }
        }
        output.append("</table>");
        return output.toString();
    }
}
