package com.peldavik.ui.webconsole.server.utils;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.ui.webconsole.shared.labels.Label;

import jakarta.servlet.http.HttpServletRequest;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Static helpers for the web console server; the private constructor keeps the class from being
 * instantiated.
 */
public class ServerUtils {
  private ServerUtils() {
  }

  /**
   * Makes IP address usable in URL, i.e. encloses IPv6 addresses into square
   * brackets if needed. Keep in mind that the URL then has no protocol.
   */
  public static String handleInetAddressForURL(String address) {
    try {
      // A hostname is resolved here, so this call may block on a DNS lookup; an unresolvable name
      // leaves the input unchanged.
      InetAddress inetAddress = InetAddress.getByName(address);
      if (inetAddress instanceof Inet6Address) {
        address = "[" + address + "]";
      }
    } catch (UnknownHostException exc) {
      /* Just leave it as is. */
    }

    return address;
  }

  public static boolean isDiscCleanLabel(MGMTAPI.Label label) {
    // True only for a label named DISKS_CLEAN on a SERVICE entity with a non-empty entity id; any
    // other combination returns false.
    return !Strings.isNullOrEmpty(label.getName()) &&
        label.getName().equals(Label.LabelName.DISKS_CLEAN.getValue()) &&
        label.getEntityType() != null &&
        label.getEntityType() == MGMTAPI.Label.EntityType.SERVICE &&
        !Strings.isNullOrEmpty(label.getEntityId());
  }

  public static String extractCompleteRequestUrl(HttpServletRequest request) {
    // The query string is not part of getRequestURL, so it is appended separately to rebuild the
    // full URL.
    StringBuilder requestUrl = new StringBuilder(request.getRequestURL().toString());
    String queryString = request.getQueryString();
    if (queryString == null) {
      return requestUrl.toString();
    } else {
      return requestUrl.append('?').append(queryString).toString();
    }
  }

  /**
   * Extract client IP address from X-Forwarded-For header.
   * @param headerValue X-Forwarded-For header value
   * @return client IP address or null if X-Forwarded-For isn't set
   */
  @Nullable
  public static String extractClientIpAddressFromXForwardedForHeader(String headerValue) {
    if (Strings.isNullOrEmpty(headerValue)) {
      return null;
    }

    List<String> ipAddresses = Splitter.on(",").omitEmptyStrings().trimResults().splitToList(headerValue);
    if (ipAddresses.isEmpty()) {
      return null;
    } else {
      // The first IP address is the original client IP address
      return ipAddresses.get(0);
    }
  }

  /**
   * Extract client IP address from Forwarded header.
   * @param headerValue Forwarded header value
   * @return client IP address or null if Forwarded isn't set
   */
  @Nullable
  public static String extractClientIpAddressFromForwardedHeader(String headerValue) {
    if (Strings.isNullOrEmpty(headerValue)) {
      return null;
    }

    // Clauses are split on ";" first, then the first clause containing "for=" (case-insensitive)
    // is split on "," into hops.
    List<String> forClauses = Splitter.on(";").omitEmptyStrings().trimResults().splitToList(headerValue);
    if (forClauses.isEmpty()) {
      return null;
    }

    String ipAddress = null;
    for (String forClause: forClauses) {
      // Clauses without a for parameter, such as "proto=https", are skipped; if none match, the
      // result is null.
      if (!forClause.toLowerCase().contains("for=")) {
        continue;
      }

      List<String> hopElements = Splitter.on(",").omitEmptyStrings().trimResults().splitToList(forClause);
      if (hopElements.isEmpty()) {
        return null;
      } else {
        // The first IP address is the original client IP address
        ipAddress = hopElements.get(0).replaceAll("(?i)for=", "").replaceAll("\"", "");
        break;
      }
    }

    return ipAddress;
  }
}
