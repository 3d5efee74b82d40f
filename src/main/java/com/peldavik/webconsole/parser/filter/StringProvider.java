package com.peldavik.webconsole.parser.filter;

import java.io.IOException;

/**
 * StringProvider class provides a way to consume the query string input by sequential reading using the methods from the Provider interface.
 */
public class StringProvider implements Provider {

  public StringProvider( String text ) {
    this._string = text;
    this._size = text.length();
  }

  @Override
  public int read( char[] buffer, int offset, int len ) throws IOException {
    // Returns -1 only when nothing remains; otherwise it copies as many chars as both the buffer
    // and the remaining text allow.
    int remainingInputSize = this._size - this._position;
    if (remainingInputSize == 0) {
      return -1;
    }
    int bufferRoom = buffer.length - offset;
    // The copy size is limited by the requested length and by the room after offset, so it never
    // writes past the buffer end. For example, with a buffer of 10, offset 8 and len 5, at most 2
    // chars are copied.
    int maxReadLen = bufferRoom > len ? len : bufferRoom; // Math.min
    int readLen = maxReadLen > remainingInputSize ? remainingInputSize : maxReadLen; // Math.min
    this._string.getChars( this._position, this._position + readLen, buffer, offset );
    this._position += readLen;
    return readLen;
  }

  @Override
  public void close() throws IOException {
    // After close, a further read fails unless all input was already consumed, in which case -1 is
    // returned first.
    this._string = null;
  }

  int _position = 0;
  int _size;
  String _string;
}
