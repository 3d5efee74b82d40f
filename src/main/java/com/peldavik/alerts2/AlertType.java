package com.peldavik.alerts2;

/**
 * Names are used as the switch keys in GenericAlertSensor; each one needs a matching case there,
 * or creating a sensor for it throws.
 */
public enum AlertType {

    /** Alert when rate of increase of a counter metric is larger than zero for the last five
     * minutes. */
    ANY_COUNTER_RATE_GREATER_ZERO_ALERT,
    /** Alert when rate of increase of a counter metric, per value of the label given as first
     * metric argument, is larger than zero for the last five minutes. */
    ANY_COUNTER_RATE_GREATER_ZERO_ALERT_MAX_OF,
    /** Alert when rate of increase of a counter metric exceeds a value for the last five
     * minutes. */
    ANY_COUNTER_RATE_GREATER_VALUE_ALERT,
    /** Alert when gauge metric is larger than zero. */
    ANY_GAUGE_VALUE_GREATER_ZERO_ALERT,
    /** Alert when gauge metric is smaller than zero. */
    ANY_GAUGE_VALUE_SMALLER_ZERO_ALERT,
    /** Alert when gauge metric equals value. */
    ANY_GAUGE_VALUE_EQUALS_ALERT,
    /** Alert when gauge metric is greater than value. */
    ANY_GAUGE_VALUE_GREATER_ALERT,
    /** Alert when gauge metric is smaller than value. */
    ANY_GAUGE_VALUE_SMALLER_ALERT,
    /** Alert when timestamp value indicates older than the given value. */
    ANY_TIMESTAMP_MILLIS_AGE_GREATER_ALERT,
    /** Alert when counter metric is larger zero while client reports metric */
    ANY_CLIENT_COUNTER_RATE_GREATER_ZERO_ALERT,
    /** Alert when gauge metric is larger zero while client reports metric */
    ANY_CLIENT_GAUGE_VALUE_GREATER_ZERO_ALERT,
    /** Alert when gauge metric equals value. */
    GLOBAL_GAUGE_VALUE_EQUALS_ALERT,
    /** Alert when gauge metric is larger than zero. */
    GLOBAL_GAUGE_VALUE_GREATER_ZERO_ALERT,
    /** Alert when gauge metric is larger than value. */
    GLOBAL_GAUGE_VALUE_GREATER_VALUE_ALERT;

}
