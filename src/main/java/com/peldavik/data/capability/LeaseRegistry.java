/*
 * Keeps the open file table of each local device under its device id and renders them all as one
 * HTML or text status page at /openfiles. A second register with the same id replaces the earlier
 * table.
 */
package com.peldavik.data.capability;

import com.peldavik.statusserver.HtmlTable;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The open file tables of the local devices, registered by each device while it is up; its status
 * page lists the open files of every device with their open handles.
 */
public class LeaseRegistry extends StatusPage {
  /**
   * The skip list map keeps device ids sorted, so the page lists devices in ascending id order,
   * and devices may register or unregister while a page is rendered.
   */
  private final Map<Long, OpenFileTable> tables = new ConcurrentSkipListMap<>();

  public void register(long deviceId, OpenFileTable table) {
    tables.put(deviceId, table);
  }

  public void unregister(long deviceId) {
    tables.remove(deviceId);
  }

  @Override
  public void render(String path, HttpServletRequest request, HttpServletResponse response) {
    StringBuilder stringBuilder = new StringBuilder();
    StatusPageTemplate.renderHeaderWithTitle(stringBuilder, getTitle());
    for (Map.Entry<Long, OpenFileTable> entry : tables.entrySet()) {
      // The count in the heading comes from the same map that the table below is formatted from.
      Map fileStates = entry.getValue().getFileStates();
      stringBuilder.append("<h2>Device ").append(entry.getKey()).append(" (")
          .append(fileStates.size()).append(" open files)</h2>");
      stringBuilder.append(HtmlTable.formatMap(fileStates, false));
    }
    StatusPageTemplate.renderFooter(stringBuilder);
    StatusPageTemplate.sendHtmlOrTextResponse(response, stringBuilder.toString());
  }

  @Override
  public String getTitle() {
    return "Open Files";
  }

  @Override
  public String getPath() {
    return "/openfiles";
  }
}
