/*
 * Chunked character source handed to the parser's JavaCharStream.
 */
package com.peldavik.webconsole.parser.filter;

import java.io.IOException;

public interface Provider {

  int read(char[] chars, int offset, int len) throws IOException;

  void close() throws IOException;

}
