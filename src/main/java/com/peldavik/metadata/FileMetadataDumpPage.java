/*
 * Serves a protected status page at "/fmd" that shows an inode and its file metadata as HTML.
 * render decodes the request URI and matches it against two patterns. A bare numeric id is looked
 * up on every device id the VolumeManager returns, and a "volume:id" form is looked up on that one
 * device only. Each lookup goes through dumpFile, which opens a non-isolated session, appends the
 * path, inode and metadata to the shared StringBuilder, and writes any failure into the page
 * instead of throwing.
 */
package com.peldavik.metadata;

import com.google.common.html.HtmlEscapers;
import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.IsolationMode;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileMetadataDumpPage extends StatusPage {

  private final VolumeManager metadataStore;

  /**
   * Matches a URI ending in "fmd/" plus digits only, so "/status/fmd/42" gives file id 42 while
   * "/status/fmd/vol1:42" fails here and falls to the volume pattern.
   */
  private static final Pattern fileIdPattern = Pattern.compile(".*fmd/(\\d+)$");
  /**
   * The device part is any non-empty text before the last colon whose tail is all digits, so
   * "fmd/a:b:7" yields device "a:b" and file 7.
   */
  private static final Pattern volumeFileIdPattern = Pattern.compile(
      ".*fmd/(.+):(\\d+)$");

  public FileMetadataDumpPage(VolumeManager metadataStore) {
    this.metadataStore = metadataStore;
  }

  @Override
  public String getTitle() {
    return "File Metadata Dump";
  }

  @Override
  public String getPath() {
    return "/fmd";
  }

  @Override
  public void render(String relativeUrl, HttpServletRequest request,
      HttpServletResponse response) throws IOException {
    try {
      StringBuilder res = new StringBuilder();
      StatusPageTemplate.renderHeaderWithTitle(res, getTitle());

      // Try to find the file id and volume uuid. Supported patterns:
      //  ../fmd/<volumeUuid>:<fileId>
      //  ../fmd/<fileId>
      String path = URLDecoder.decode(request.getRequestURI(),
          StandardCharsets.UTF_8.name());
      // Both matchers run on the decoded path, so an encoded colon (%3A) is already a real colon
      // and can select the volume form.
      Matcher fileIdMatcher = fileIdPattern.matcher(path);
      Matcher volumeFileIdMatcher = volumeFileIdPattern.matcher(path);

      if (fileIdMatcher.matches()) {
        long fileId = Long.parseLong(fileIdMatcher.group(1));
        boolean renderedAVolume = false;
        // Every device id gets its own heading followed by its lookup result, so one file id can
        // appear once per volume.
        for (ByteString deviceId : metadataStore.getDeviceIds()) {
          res.append("<h3>Volume "
              + HtmlEscapers.htmlEscaper().escape(deviceId.toStringUtf8())
              + "</h3>\n");
          dumpFile(deviceId, fileId, res);
          renderedAVolume = true;
        }

        // Only reached when getDeviceIds returned nothing, since the flag is set on the first loop
        // pass.
        if (!renderedAVolume) {
          res.append("No accessible volumes could be found on any local "
              + "device, possibly because none of the volumes on any device "
              + "has primary status.\n");
          res.append("<br/>\n");
          res.append("Please retry your lookup on a different metadata "
              + "service instance.\n");
        }
      } else if (volumeFileIdMatcher.matches()) {
        String deviceID = volumeFileIdMatcher.group(1);
        long fileId = Long.parseLong(volumeFileIdMatcher.group(2));
        // The device text from the URL is turned into UTF-8 bytes as given; no heading is written
        // for this single-volume form.
        dumpFile(ByteString.copyFromUtf8(deviceID), fileId, res);
      } else {
        res.append(
            "Please use one of the following URL formats:"
            + "<br/>...fmd/&lt;volume UUID&gt;:&lt;numeric file ID&gt;"
            + "<br/>...fmd/&lt;numeric file ID&gt;");
      }

      res.append("</body></html>\n");

      StatusPageTemplate.sendHtmlOrTextResponse(response, res.toString());
    } catch (Exception e) {
      // RetryableException comes from the session undeclared (SneakyThrows).
      if (e instanceof RetryableException) {
        // The try body declares only IOException, so a RetryableException is wrapped to leave this
        // method; other checked types cannot reach here and unchecked ones are rethrown unchanged
        // by the next line.
        throw new IOException(e);
      }
      throw e;
    }

  }

  /**
   * Appends one volume's result to res; the session is closed by try-with-resources on every path,
   * including the early return for a missing inode.
   */
  private void dumpFile(ByteString deviceID, long fileId, StringBuilder res) {
    try (AccessSession session = metadataStore.openOnlineVolume(deviceID,
        IsolationMode.NON_ISOLATED)) {

      // A null result means the id is unknown on this volume; a message is written and nothing
      // else is fetched.
      InodeMetadata inode = session.getFile(fileId);
      if (inode == null) {
        res.append(fileId + ": No such file or directory found.\n");
        return;
      }

      // Fetch the inode ...
      res.append("\n<h4>Path: "
          + HtmlEscapers.htmlEscaper().escape(
              session.getPath(inode).toStringUtf8()) + "</h4>");

      res.append("\n<pre>\n");
      res.append(inode.toString());

      // ... and the file metadata
      res.append(session.getFileMetadata(fileId).toString());
      res.append("\n</pre>");

    } catch (Throwable e) {
      // For ErrorResponseException nothing at all is written for this volume; any other Throwable
      // is appended as escaped text after the file id.
      if (e instanceof ErrorResponseException) {
        // ignored
        return;
      }
      res.append(fileId + ": Cannot be retrieved, because "
          + HtmlEscapers.htmlEscaper().escape(e.toString()));
    }
  }

  @Override
  public boolean isProtected() {
    return true;
  }
}
