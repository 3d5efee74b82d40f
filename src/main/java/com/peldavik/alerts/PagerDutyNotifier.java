/*
 * Posts PagerDuty incidents over HTTP. The constructor fixes the endpoint from the
 * alerts.pagerDuty.incidentsUrl setting. sendIncident passes a new PagerDutySendCallback to
 * sendWithCallback, which checks the inputs and fills the JSON template with escaped values. It
 * then sets token, content type, accept, sender and length headers and sends the body as a POST
 * through a RequestSender on the shared HttpClient2.
 */
package com.peldavik.alerts;

import com.google.common.base.Strings;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.HttpClient2;
import com.peldavik.http.RequestSender;
import com.peldavik.rpc.ErrorResponses;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;

/** This class is used to send incidents to PagerDuty based on an alert */
public class PagerDutyNotifier {
	/**
	 * PagerDuty endpoint to create an incident (the service's /incidents URL); no default, it must
	 * be configured.
	 */
	private static final StringConstant PAGERDUTY_INCIDENTS_URL =
			new StringConstant("alerts.pagerDuty.incidentsUrl", "");
	/**
	 * Accept header value that selects version 2 of the PagerDuty REST API.
	 */
	private static final String PAGERDUTY_ACCEPT_TYPE = "application/vnd.pagerduty+json;version=2";
	
	/**
	 * Placeholders in order: title, service id, details; urgency is always high. Values go
	 * straight into JSON string literals, so each must pass through escapeJson first.
	 */
	private static final String INCIDENT_JSON_TEMPLATE =
            "{\n"                                   +
            "  \"incident\": {\n"                   +
            "    \"type\": \"incident\",\n"         +
            "    \"title\": \"%s\",\n"              +
            "    \"service\": {\n"                      +
            "      \"id\": \"%s\",\n"               +
            "      \"type\": \"service_reference\"\n" +
            "    },\n" +
            "    \"urgency\": \"high\",\n" +
            "    \"body\": {\n"                     +
            "      \"type\": \"incident_body\",\n"  +
            "      \"details\": \"%s\"\n"           +
            "    }\n"                               +
            "  }\n"                                 +
            "}";
	
	private final HttpClient2 context;
	private final URL endpoint;
	
	private static final Callback EMPTY_CALLBACK = new PagerDutyFailureLogger();
	
	/**
	 * The incidents endpoint comes from the setting; the constructor throws if it is unset or
	 * malformed.
	 */
	PagerDutyNotifier(HttpClient2 context) throws MalformedURLException {
		this.context = context;
		// The setting is read once here; changing it later does not affect an existing notifier.
		this.endpoint = new URL(PAGERDUTY_INCIDENTS_URL.get());
	}
	
	/** 
	 * Send an alert to PagerDuty.
	 *
	 * @param subjectLine - name of the incident
	 * @param bodyText - incident body
	 */
	public void sendIncident(String auth, String subjectLine, String bodyText, String serviceId) {
		sendWithCallback(auth, subjectLine, bodyText, serviceId, new PagerDutySendCallback(this));
	}
	
	/**
	 * Subject, body and service id must each be non-empty before any request is built.
	 */
	void sendWithCallback(String auth, String subjectLine, String bodyText, String serviceId, Callback callback) {
		ErrorResponses.checkArgument(!Strings.isNullOrEmpty(subjectLine), "Incident subject/title is required to send pager duty incident");
		ErrorResponses.checkAccess(!Strings.isNullOrEmpty(bodyText), "Incident body/details required to send pager duty incident");
		ErrorResponses.checkAccess(!Strings.isNullOrEmpty(serviceId), "Pager duty service id is required to send pager duty incident");
		
		// Content-Length is taken from these bytes, so it stays correct only while the body passed
		// to sendWithBody below is formatted and encoded the same way.
		byte[] bodyContent = String.format(INCIDENT_JSON_TEMPLATE, escapeJson(subjectLine), escapeJson(serviceId), escapeJson(bodyText)).getBytes();
		Map<String, String> headers = new HashMap<>();
		// PagerDuty token authentication: the auth value follows "Token token=".
		headers.put("Authorization", "Token token=" + auth); 
		headers.put("Content-Type", "application/json");
		headers.put("Accept", PAGERDUTY_ACCEPT_TYPE);
		headers.put("From", "Acme Alerts");
		headers.put(HttpHeader.CONTENT_LENGTH.asString(), String.valueOf(bodyContent.length));
		
		// Each call creates its own RequestSender for the fixed endpoint, with method POST and the
		// headers above.
		RequestSender r = new RequestSender(context, new ResponseHandler(), endpoint, "POST", false, headers);

		r.sendWithBody(ByteBuffer.wrap(String.format(INCIDENT_JSON_TEMPLATE, escapeJson(subjectLine), escapeJson(serviceId), escapeJson(bodyText)).getBytes()), callback);
	}
	
	/** Escapes a value for use inside a JSON string literal. */
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char ch : value.toCharArray()) {
			switch (ch) {
			case '"':
				escaped.append("\\\"");
				break;
			case '\\':
				escaped.append("\\\\");
				break;
			case '\n':
				escaped.append("\\n");
				break;
			case '\r':
				escaped.append("\\r");
				break;
			case '\t':
				escaped.append("\\t");
				break;
			default:
				if (ch < 0x20) {
					escaped.append(String.format("\\u%04x", (int) ch));
				} else {
					escaped.append(ch);
				}
			}
		}
		return escaped.toString();
	}
}
