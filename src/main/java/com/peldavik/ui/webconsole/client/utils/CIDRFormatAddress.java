/*
 * Parses text of the form address/mask into a holder of the trimmed address, the trimmed mask text
 * and an IPv6 flag. parse is the only way to build one. It trims the input, checks for exactly one
 * slash, validates the address part with Tools as IPv4 or IPv6, then checks the mask against that
 * family's range with a regex. Each failure throws ParseCIDRException, whose error type tells
 * format, address and mask problems apart.
 */
package com.peldavik.ui.webconsole.client.utils;

import com.google.common.base.Strings;
import com.google.gwt.regexp.shared.RegExp;
import com.peldavik.ui.webconsole.shared.ParseCIDRException;
import com.peldavik.ui.webconsole.shared.ParseCIDRException.ErrorType;

public class CIDRFormatAddress {
  // Regex description for IPv4:
  // Only valid input format is [IP address/Subnetmask]
  // Valid subnetmask is [0-32]
  private static final String NETMASK_SEPARATOR = "/";
  private static final String SUBNETMASK_32 = "32";
  private static final String SUBNETMASK_128 = "128";
  /**
   * Matches only the whole text 0-9, 10-29 or 30-32, so padded values such as "08" or signed
   * values do not match.
   */
  private static final String IPV4_SUBNETMASK_REGEX = "^[0-9]$|^[1-2]\\d$|^3[0-2]$";
  private static final RegExp IPV4_SUBNETMASK = RegExp.compile(IPV4_SUBNETMASK_REGEX);
  // Regex description for IPv6:
  // Only valid input format is [IP address/Subnetmask]
  // Valid subnetmask is [0-128]
  private static final String IPV6_SUBNETMASK_REGEX = "^[0-9]$|^[1-9][0-9]$|^(?!129)[1][0-2][0-9]$";
  /**
   * The alternatives cover 0-9, 10-99 and 100-129, and the lookahead removes 129, leaving 100-128;
   * padded values such as "064" do not match.
   */
  private static final RegExp IPV6_SUBNETMASK = RegExp.compile(IPV6_SUBNETMASK_REGEX);

  private String address;
  private String netmask; // Subnetmask part after the separator.
  private boolean isIPv6Address; // Whether the IP address is IPv6 or not.

  private CIDRFormatAddress(String address, String netmask, boolean isIPv6Address) {
    this.address = address;
    this.netmask = netmask;
    this.isIPv6Address = isIPv6Address;
  }

  /**
   * @return IP address without subnetmask
   */
  public String getAddress() {
    return address;
  }

  /**
   * @return Subnetmask without IP address.
   */
  public String getNetmask() {
    return netmask;
  }

  public boolean isIPv6Address() {
    return isIPv6Address;
  }

  public static CIDRFormatAddress parse(String address) throws ParseCIDRException {
    if (address == null) {
      throw new ParseCIDRException(ErrorType.INVALID_FORMAT,
          "Invalid network format: " + address + "; expected: IP/subnetmask");
    }

    address = address.trim();

    int seperatorIndex = address.indexOf(NETMASK_SEPARATOR);

    if (address.isEmpty() || seperatorIndex < 0) {
      throw new ParseCIDRException(ErrorType.INVALID_FORMAT,
          "Invalid network format: " + address + "; expected: IP/subnetmask");
    }

    // must contain only one slash
    if ((address.length() - address.replaceAll(NETMASK_SEPARATOR, "").length()) != 1) {
      throw new ParseCIDRException(ErrorType.INVALID_FORMAT,
          "Invalid network format: " + address + "; expected: IP/subnetmask");
    }

    // The checks run in this order, so "/24" reports a missing address, and "bad/" reports an
    // invalid address before the empty mask is noticed.
    if (seperatorIndex == 0) {
      throw new ParseCIDRException(ErrorType.INVALID_ADDRESS, "Address is missing");
    }

    String ipAddress = address.substring(0, seperatorIndex).trim();

    boolean isIPv4Address = Tools.isValidIPv4Address(ipAddress);
    boolean isIPv6Address = Tools.isValidIPv6Address(ipAddress);
    if (!isIPv4Address && !isIPv6Address) {
      throw new ParseCIDRException(ErrorType.INVALID_ADDRESS, "Invalid address: " + ipAddress);
    }

    if (seperatorIndex == (address.length() - 1)) {
      throw new ParseCIDRException(ErrorType.INVALID_NETMASK, "Subnetmask is missing");
    }

    String _subnetmask = address.substring(seperatorIndex + 1).trim();
    if (Strings.isNullOrEmpty(_subnetmask)
        || (isIPv4Address && !IPV4_SUBNETMASK.test(_subnetmask.trim()))
        || (isIPv6Address && !IPV6_SUBNETMASK.test(_subnetmask.trim()))) {

      // The range shown in the message follows the family: 32 when the address passed the IPv4
      // check, otherwise 128.
      throw new ParseCIDRException(ErrorType.INVALID_NETMASK,
          "Invalid subnetmask. Valid values are [0-"
              + (isIPv4Address ? SUBNETMASK_32 : SUBNETMASK_128) + "]");
    }
    return new CIDRFormatAddress(ipAddress, _subnetmask, isIPv6Address);
  }
}
