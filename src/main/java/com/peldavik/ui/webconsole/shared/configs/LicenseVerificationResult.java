/*
 * Outcomes of a license check, from accepted to replaced by another license.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

public enum LicenseVerificationResult implements Serializable {
    OK, INVALID, EXPIRED, SUPERSEDED;
}
