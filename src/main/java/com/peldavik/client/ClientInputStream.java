package com.peldavik.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream over a file that can be positioned.
 */
public abstract class ClientInputStream extends InputStream {

  /**
   * Positions are byte offsets in the file; seek sets where the next read starts.
   */
  public abstract void seek(long position) throws IOException;

  public abstract long getPosition() throws IOException;
}
