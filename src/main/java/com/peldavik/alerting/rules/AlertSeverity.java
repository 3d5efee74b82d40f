/*
 * Declares the three severity levels a rule can carry: info, warning and error.
 */
package com.peldavik.alerting.rules;

public enum AlertSeverity {
    INFO,
    WARNING,
    ERROR,
}
