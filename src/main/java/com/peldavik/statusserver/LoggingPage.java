/*
 * Builds a page from the tail of the configured log file. render handles the console case, parses
 * the optional level and calls read. read either takes the gzip path, where GzipFileReader gets
 * the limit, level and filter itself, or reads the last bytes of a plain file, filters them only
 * when asked, and passes them to ByteUtils.resize with limit. The bytes are decoded as UTF-8 and
 * escaped inside a pre block.
 */
package com.peldavik.statusserver;

import com.google.common.base.Strings;
import com.google.common.html.HtmlEscapers;
import com.peldavik.common.config.AbstractConfig;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.logging.sink.Level;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Shows the end of the service's log file (a .gz file is unpacked), optionally only the lines
 * of at least the level given by ?level=ERROR|WARNING|INFO|DEBUG and containing ?filter=text.
 */
public class LoggingPage extends StatusPage {
    /**
     * Returned by getPath, so each instance chooses where it is served.
     */
    private final String path;
    private final AbstractConfig config;
    /**
     * At most this many bytes are shown.
     */
    private final int limit;
    private final boolean hidden;

    public LoggingPage(String path, AbstractConfig config, int limit, boolean hidden) {
        this.path = path;
        this.config = config;
        this.limit = limit;
        this.hidden = hidden;
    }

    @Override
    public void render(String target, HttpServletRequest request, HttpServletResponse response) {
        String levelName = request.getParameter("level");
        String filterName = request.getParameter("filter");
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        String logFile = config.getLogFileName();
        // A null or empty file name means there is no file to read, so the page says so and leaves
        // out the pre block.
        if (Strings.isNullOrEmpty(logFile)) {
            builder.append("<p>The service logs to the console, not to a file.</p>\n");
        } else {
            builder.append("<p>").append(HtmlEscapers.htmlEscaper().escape(logFile)).append("</p>\n<pre>");
            try {
                // No level parameter means no level filter. A name that Level.valueOf rejects
                // throws IllegalArgumentException, which the catch turns into a logged warning and
                // an inline message instead of a failed request.
                Level level = Strings.isNullOrEmpty(levelName) ? null : Level.valueOf(levelName.toUpperCase());
                byte[] data = read(logFile, level, filterName);
                builder.append(HtmlEscapers.htmlEscaper().escape(new String(data, StandardCharsets.UTF_8)));
            } catch (IOException | IllegalArgumentException e) {
                Logging.logMessage(Logging.LEVEL_WARN, this, "Could not read log file %s: %s", logFile, e);
                builder.append("Could not read the log file: ").append(HtmlEscapers.htmlEscaper().escape(e.toString()));
            }
            builder.append("</pre>\n");
        }
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    private byte[] read(String logFile, Level level, String filterName) throws IOException {
        if (logFile.endsWith(".gz")) {
            try (GzipFileReader reader = new GzipFileReader(logFile, limit, level, filterName)) {
                return reader.read().getData();
            }
        }
        byte[] data;
        try (RandomAccessFile file = new RandomAccessFile(logFile, "r")) {
            long length = file.length();
            // For a 100 MiB file and the 64 MiB default, size is 64 MiB and the seek lands 36 MiB
            // in; a file shorter than the cap is read whole from offset 0.
            int size = (int) Math.min(length, LogReadSettings.logReadLimit);
            data = new byte[size];
            file.seek(length - size);
            file.readFully(data);
        }
        // The filter pass runs only when a level or filter text was given; otherwise the raw tail
        // goes straight to resize.
        if (level != null || !Strings.isNullOrEmpty(filterName)) {
            data = ByteUtils.tailLines(data, limit, level, filterName, new ByteArrayOutputStream());
        }
        return ByteUtils.resize(data, data.length, limit);
    }

    @Override
    public String getTitle() {
        return "Log File";
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }
}
