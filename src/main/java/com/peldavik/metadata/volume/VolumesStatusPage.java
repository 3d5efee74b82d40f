/*
 * Serves the "/volumes" status page as HTML, with one table per device listing each of its
 * volumes. For each volume it looks the volume up and opens a non-isolated session, which
 * try-with-resources closes. It then writes counts, mode, versions, snapshots, volume connections
 * and file copy jobs into a preformatted cell. Lookup and session errors are written into that
 * cell instead of failing the page. Volume names, snapshot, connection, status and error text all
 * pass through escapeHtml. The whole page is built in one StringBuilder and sent once at the end.
 */
package com.peldavik.metadata.volume;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.MRCDATAMODEL.VolumeConnection;
import com.peldavik.proto.MRCMANAGEMENT.VolumeSnapshot;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class VolumesStatusPage extends StatusPage {
  private final VolumeManager volumes;

  public VolumesStatusPage(VolumeManager volumes) {
    this.volumes = volumes;
  }

  @Override
  public void render(String path, HttpServletRequest req, HttpServletResponse response) {
    StringBuilder buf = new StringBuilder();
    StatusPageTemplate.renderHeaderWithTitle(buf, getTitle());
    for (Map.Entry<Long, List<String>> entry: volumes.getVolumesByDevice(false).entrySet()) {
      buf.append(String.format("<h3>Device %d</h3>\n", entry.getKey()));
      buf.append("<table class=\"mainTable\">\n");
      buf.append("<tr class=\"mainTable\"><th>Volume</th><th>Information</th></tr>\n");
      for (String volumeName: entry.getValue()) {
        // The device manager looks volumes up by the UTF-8 bytes of the name.
        ByteString volumeNameBytes = ByteString.copyFromUtf8(volumeName);
        buf.append("<tr class=\"mainTable\"><td>");
        // The name is escaped both in the link anchor and in the visible text.
        buf.append(String.format("<pre><a href='/dbs#%d-%s'>%s</a></pre>", entry.getKey(),
            escapeHtml(volumeName), escapeHtml(volumeName)));
        buf.append("</td><td>");
        buf.append("<pre>");
        VolumeBackend volume;
        try {
          volume = volumes.getDeviceManager().getVolume(volumeNameBytes);
        } catch (ErrorResponseException e) {
          // For a REDIRECT error, the redirect target is shown as the current primary, and the
          // loop moves on to the next volume.
          if (e.getErrorType() == RPC.ErrorType.REDIRECT) {
            buf.append("Primary is currently "
                + escapeHtml(String.valueOf(e.getErrorResponse().getRedirectTarget())));
            continue;
          } else {
            // Any other lookup error is shown as text, and the volume is skipped.
            buf.append(escapeHtml(String.valueOf(e)));
            continue;
          }
        }
        // The session is closed by try-with-resources even when one of the reads below throws.
        try (AccessSession session = volume
            .openSession(IsolationMode.NON_ISOLATED, null)) {
          buf.append("Files:          " + session.getFileCount() + "\n");
          buf.append("  unlinked      " + session.getOrphanCount() + "\n");
          buf.append("Special files:  " + session.getSymlinkCount() + "\n");
          buf.append("Directories:    " + session.getDirectoryCount() + "\n");
          buf.append("Mode:           " + session.getVolumeMode() + "\n");
          // "Tree version" is the volume's metadata layout version.
          buf.append("Tree version:   " + session.getMetadataLayoutVersion() + "\n");
          buf.append("Current snapshot version: " + session.getCurrentSnapshotVersion() + "\n");
          Collection<MRCMANAGEMENT.VolumeSnapshot> snapshots = session.getSnapshots();
          if (snapshots.isEmpty()) {
            buf.append("Snapshots: none\n");
          } else {
            buf.append("Snapshots:\n");
            for (MRCMANAGEMENT.VolumeSnapshot snap: snapshots) {
              buf.append(escapeHtml(snap.toString()) + "\n");
            }
          }

          buf.append("Volume Connections:\n");
          // Filled by findVolumeConnection through VolumeConnectionCollector, which keeps every
          // connection it is handed.
          Collection<MRCDATAMODEL.VolumeConnection> connections = collectConnections(session);
          if (connections.isEmpty()) {
            buf.append("none\n");
          } else {
            for (MRCDATAMODEL.VolumeConnection conn: connections) {
              buf.append(escapeHtml(conn.toString()) + "\n");
            }
          }

          buf.append("\n\nFile copy status entries:\n");
          // Single-slot and three-slot arrays let FileCopyStatusCollector write results back into
          // this method's locals. The slots follow its order: 0 finished or failed, 1 queued, 2
          // running.
          boolean[] hasEntries = new boolean[1];
          int[] counts = new int[3];
          String[] prettyStatus = new String[]{"","",""};
          volume.forEachFileCopyStatus(new FileCopyStatusCollector(this, hasEntries, counts, prettyStatus));
          // hasEntries can be true while all counts are zero, when every status fell to the
          // collector's default branch.
          if (!hasEntries[0]) {
            buf.append("none\n");
          } else {
            // Counts are full totals, while each listing holds at most nine entries, so "Running
            // 25 jobs" is followed by only nine records.
            buf.append("Running " + counts[2] + " jobs:\n");
            buf.append(escapeHtml(prettyStatus[2]));
            buf.append("\nQueued " + counts[1] + " jobs:\n");
            buf.append(escapeHtml(prettyStatus[1]));
            buf.append("\nFinished/Failed " + counts[0] + " jobs:\n");
            buf.append(escapeHtml(prettyStatus[0]));

          }
        } catch (Exception e) {
          // ErrorResponseException comes from the session undeclared (SneakyThrows).
          if (!(e instanceof ErrorResponseException)) {
            // Any failure other than ErrorResponseException propagates out of render.
            throw e;
          }
          buf.append(escapeHtml(String.valueOf(e)));
        }
        buf.append("</pre>");
        buf.append("</td></tr>\n");
      }
      buf.append("</table>\n");
    }
    buf.append("</body></html>\n");
    StatusPageTemplate.sendHtmlOrTextResponse(response, buf.toString());
  }

  /**
   * Replaces the five characters that matter in HTML text and attributes, so "a<b & 'c'" becomes
   * "a&lt;b &amp; &#39;c&#39;". A null argument throws NullPointerException.
   */
  private static String escapeHtml(String text) {
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Returns a fresh list, which is empty when the session reports no connections.
   */
  private Collection<MRCDATAMODEL.VolumeConnection> collectConnections(AccessSession session) {
    ArrayList<MRCDATAMODEL.VolumeConnection> connections = new ArrayList<>();
    session.findVolumeConnection(new VolumeConnectionCollector(this, connections));
    return connections;
  }

  @Override
  public String getTitle() {
    return "Volumes";
  }

  @Override
  public String getPath() {
    return "/volumes";
  }

  @Override
  public boolean isHidden() {
    return false;
  }
}
