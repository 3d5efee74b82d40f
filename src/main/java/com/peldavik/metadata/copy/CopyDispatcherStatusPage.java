/*
 * Renders an HTML status page for copy dispatching: the slot table from the pool, then the
 * dispatched copy jobs grouped by volume. Volumes enter and leave the page through addVolume and
 * removeVolume, and only those volumes are listed on the main path. Each render walks the
 * dispatcher's job iterator once to group jobs by volume uuid. It then either lists every tracked
 * volume with a capped number of rows or, for a path ending in /all, every job of one volume.
 */
package com.peldavik.metadata.copy;

import com.google.common.html.HtmlEscapers;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class CopyDispatcherStatusPage extends StatusPage {
  private final CopyDispatcher jobs;
  private final CopyworkerSlotPool slots;
  /**
   * Volume uuids are kept in a sorted concurrent set, so the main page lists volumes in string
   * order and the set can be updated while a render iterates it.
   */
  private final Set dispatchedVolumes = new ConcurrentSkipListSet();

  /**
   * Row cap per volume on the main page; the /all view ignores it.
   */
  private static final long maxJobsPerVolume = 30;

  public CopyDispatcherStatusPage(CopyDispatcher jobs, CopyworkerSlotPool slots) {
    super();
    this.slots = slots;
    this.jobs = jobs;
  }

  public void addVolume(String volumeUuid) {
    this.dispatchedVolumes.add(volumeUuid);
  }

  public void removeVolume(String volumeUuid) {
    this.dispatchedVolumes.remove(volumeUuid);
  }

  @Override
  public void render(String hostUrl, HttpServletRequest request, HttpServletResponse response) {
    StringBuilder result = new StringBuilder();
    StatusPageTemplate.renderHeaderWithTitle(result, "Dispatched Copy Jobs");

    String requestURI = request.getRequestURI();
    // Drops one trailing slash so /dispatcher/ matches the main path; a bare root path is left as
    // is.
    if (requestURI.length() > 1 && requestURI.endsWith("/")) {
      requestURI = requestURI.substring(0, requestURI.length() - 1);
    }

    if (!requestURI.startsWith(this.getPath())) {
      result.append("URI must start with " + this.getPath());
    }

    this.slots.renderTable(result);
    result.append("<br/><br/>");

    // Built fresh on every render, so the page reflects the dispatcher's jobs at this moment.
    final Map jobMap = this.groupJobsByVolume();

    if (this.getPath().equals(requestURI)) {
      this.renderVolumes(jobMap, result);
    } else if (requestURI.endsWith("/all")) {
      /*
       * sample:
       * $uri == /dispatcher/$volumeId/all
       * ^1        ^2     ^3  ^4
       */
      String[] args = requestURI.split("/");
      // For /dispatcher/abc/all the split yields four elements with the volume id at index 2;
      // deeper or shallower paths fall through to the unknown-path message.
      if (args.length == 4) {
        String volumeId = args[2];
        renderJobs((List) jobMap.get(volumeId), volumeId, result, true);
      } else {
        result.append("<p>Unknown URI path: " + HtmlEscapers.htmlEscaper().escape(requestURI) + "</p>");
      }
    } else {
      result.append("<p>Unknown URI path: " + HtmlEscapers.htmlEscaper().escape(requestURI) + "</p>");
    }

    StatusPageTemplate.renderFooter(result);

    StatusPageTemplate.sendHtmlOrTextResponse(response, result.toString());
  }

  private Map groupJobsByVolume() {
    final Map jobMap = new HashMap();
    final Iterator iter = this.jobs.jobIterator();
    while (iter.hasNext()) {
      final CopyworkerJob job = (CopyworkerJob) iter.next();
      List volumeJobs = (List) jobMap.get(job.getVolumeUuid());
      if (volumeJobs == null) {
        volumeJobs = new LinkedList();
        jobMap.put(job.getVolumeUuid(), volumeJobs);
      }
      volumeJobs.add(job);
    }
    return jobMap;
  }

  private static void renderJobs(List jobs, String volumeUuid, StringBuilder result, boolean showAll) {
    // A volume with no jobs gets no heading and no table.
    if (jobs == null || jobs.isEmpty()) {
      return;
    }

    result.append("<h3>Volume UUID: " + volumeUuid + "</h3>\n");
    // Taken once so every row in this table is rendered against the same reference time.
    final long currentTime = System.currentTimeMillis();
    // One buffer is reused for the header and every row, and is cleared before each row is
    // written.
    final StringBuilder line = new StringBuilder();
    result.append("<table>\n");
    CopyworkerJob.appendTableHeader(line);
    result.append(line);

    // With showAll false at most 30 rows are written; for example, 45 jobs show rows 0 to 29.
    for (int i = 0; i < jobs.size() && (showAll || i < maxJobsPerVolume); i++) {
      final CopyworkerJob job = (CopyworkerJob) jobs.get(i);
      line.setLength(0);
      job.appendTableRow(currentTime, line);
      result.append(line);
    }

    result.append("</table>\n");
  }

  private void renderVolumes(Map jobMap, StringBuilder result) {
    final Iterator iter = this.dispatchedVolumes.iterator();
    while (iter.hasNext()) {
      final String volumeUuid = (String) iter.next();
      final List volumeJobs = (List) jobMap.get(volumeUuid);
      renderJobs(volumeJobs, volumeUuid, result, false);
      // The link to the full list appears only for volumes that currently have jobs, matching what
      // renderJobs printed.
      if (volumeJobs != null && !volumeJobs.isEmpty()) {
        result.append("<a href=\"" + this.getPath() + "/" + volumeUuid
            + "/all\">show all copy jobs of the volume " + volumeUuid + "</a>");
      }
    }
  }

  @Override
  public String getTitle() {
    return "Copy Dispatcher";
  }

  @Override
  public String getPath() {
    return "/dispatcher";
  }

  public boolean isDefaultPage() {
    return false;
  }
}
