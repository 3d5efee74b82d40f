/*
 * Fixed set of two vendor identifiers, with no attached data.
 */
package com.peldavik.ui.webconsole.shared;

public enum VendorName {
    PELDAVIK, STYLEV1
}
