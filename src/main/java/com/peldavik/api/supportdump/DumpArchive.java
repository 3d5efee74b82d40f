package com.peldavik.api.supportdump;

import com.google.common.base.Strings;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.logging.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A zip archive of text entries in the temporary directory, and its upload:
 * an HTTP PUT of the archive to the configured upload location (none by default: no upload).
 */
class DumpArchive implements AutoCloseable {

    /**
     * Where dumps go: "<url>/<folder>/<file name>", the folder being the support ticket (support
     * dumps) or the cluster (service dumps); empty: nothing is uploaded.
     */
    static final StringConstant UPLOAD_URL = new StringConstant("api.supportDump.uploadUrl", "");

    private final File file;
    private final ZipOutputStream zip;

    DumpArchive(String prefix) throws IOException {
        // The file exists from here on. It is a readable zip only after close has written the
        // central directory.
        file = Files.createTempFile(prefix, ".zip").toFile();
        zip = new ZipOutputStream(new FileOutputStream(file));
    }

    File getFile() {
        return file;
    }

    void add(String name, String text) throws IOException {
        add(name, text.getBytes(StandardCharsets.UTF_8));
    }

    void add(String name, byte[] content) throws IOException {
        // Entry names must be unique within one archive, since ZipOutputStream refuses a duplicate
        // with an exception.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }

    /** The HTTP status of the upload, or null when there is no folder or no upload location. */
    static Integer upload(File file, Object folder) {
        if (folder == null || Strings.isNullOrEmpty(UPLOAD_URL.get())) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    UPLOAD_URL.get() + "/" + folder + "/" + file.getName()).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            // Fixed-length mode streams the file instead of buffering it in memory.
            connection.setFixedLengthStreamingMode(file.length());
            try (OutputStream out = connection.getOutputStream()) {
                Files.copy(file.toPath(), out);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            return code;
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, DumpArchive.class, "Upload of %s to %s failed: %s",
                    file.getName(), folder, e);
            // A failed transfer is reported as 502, so callers can tell it from no upload (null).
            return HttpURLConnection.HTTP_BAD_GATEWAY;
        }
    }
}
