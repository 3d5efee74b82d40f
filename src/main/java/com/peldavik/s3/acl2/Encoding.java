/*
 * Validates the encoding name of a response and converts strings to it. An empty name means the
 * HttpResponse default charset, and "url" selects path encoding instead of a charset.
 */
package com.peldavik.s3.acl2;

import com.google.common.base.Strings;
import com.peldavik.s3.PathEncoder;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;

public class Encoding {
  static final String      URL_NAME     = "url";
  private static final Charset UTF_8 = StandardCharsets.UTF_8;
  private final String name;

  @SneakyThrows
  Encoding(String encoding) {
    if (Strings.isNullOrEmpty(encoding)) {
      this.name= HttpResponse.CHARSET.displayName();
    } else {
      this.name = encoding;
    }
    // "url" is not a charset name, so only other names are checked, and an unknown one raises
    // InvalidArgument.
    if (!URL_NAME.equals(name)) {
      if (!Charset.isSupported(name)) {
        throw new S3Exception(S3ErrorCode.InvalidArgument);
      }
    }
  }

  public String getDisplayName() {
    if (URL_NAME.equals(name)) {
      return HttpResponse.CHARSET.displayName();
    } else {
      return name;
    }
  }

  public String getName() {
    return name;
  }

  /** The charset the response text is written in. */
  public Charset getCharset() {
    return Charset.forName(getDisplayName());
  }

  /**
   * "url" text goes through PathEncoder, and UTF-8 returns the string unchanged. Any other charset
   * decodes the string's UTF-8 bytes with that charset, which can throw
   * UnsupportedEncodingException.
   */
  public String encode(String s) throws UnsupportedEncodingException {
    if (URL_NAME.equals(name)) {
      return PathEncoder.encode(s);
    }
    Charset charset = Charset.forName(name);

    if (UTF_8.equals(charset)) {
      return s;
    }

    return new String(s.getBytes(UTF_8), name);
  }
}
