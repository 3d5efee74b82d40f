/*
 * Builds a zip archive entirely in memory. Each addEntry call writes one named entry from the byte
 * arrays in order and then closes that entry. Call close before getByteArray or getContentLength,
 * because ZipOutputStream writes the archive's central directory only when it is closed.
 */
package com.peldavik.ui.webconsole.server.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipperStream {

  private final ByteArrayOutputStream zipBaos = new ByteArrayOutputStream();
  private final ZipOutputStream zipOut = new ZipOutputStream(zipBaos);

  public void addEntry(String name, byte[]... content) throws IOException {
    ZipEntry zipEntry = new ZipEntry(name);
    zipOut.putNextEntry(zipEntry);
    try {
      for (byte[] bytes : content) {
        assert bytes != null;
        zipOut.write(bytes);
      }
    } finally {
      try {
        // Runs in finally so that the entry is ended even when a write fails; an IOException from
        // closing the entry is dropped.
        zipOut.closeEntry();
      } catch (IOException ignored) {
      }
    }
  }

  public void close() {
    try {
      zipOut.close();
    } catch (IOException ignored) {
    }
  }

  public int getContentLength() {
    // Copies the whole buffer just to measure it.
    return zipBaos.toByteArray().length;
  }

  public byte[] getByteArray() {
    return zipBaos.toByteArray();
  }

}
