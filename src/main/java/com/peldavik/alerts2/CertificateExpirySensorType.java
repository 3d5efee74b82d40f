package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

/**
 * Alertmanager: service.certificate_expires_soon, a generic alert on /service/tls_certificate_days_left.
 * No service publishes the metric yet, so it does not fire.
 */
public class CertificateExpirySensorType extends GenericAlertDefinition {
  public CertificateExpirySensorType(MetricRegistry store) {
    // %(service-uuid)s comes from the service-uuid label of the series; %(0)s is the first
    // parameter, the day limit the message quotes.
    super(store, "service.certificate_expires_soon",
        "Alert when the TLS certificate of a service expires soon.",
        "Renew the certificate of service %(service-uuid)s.",
        "The TLS certificate of service %(service-uuid)s expires in less than %(0)s days.",
        AlertType.ANY_GAUGE_VALUE_SMALLER_ALERT, "/service/tls_certificate_days_left", new String[] {"service-uuid"});
  }
}
