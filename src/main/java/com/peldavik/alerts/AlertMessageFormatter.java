/*
 * Turns alert templates, qualifier maps and positional parameters into readable text for
 * notifications and audit events. Everything passes through substitutePlaceholders. It replaces
 * each %(name)x or %(index)x placeholder with a qualifier value or a parameter, formatted or
 * labelled by its one-letter suffix. It then hands the result to stripTenantDetails, which may
 * drop tenant annotations and then swaps quota unit constant names for readable labels.
 * buildNotificationText and buildAuditEvent call it once per template, passing either the alert's
 * qualifiers or, for each listed entity or action, that item's own map.
 */
package com.peldavik.alerts;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.peldavik.alerts.model.AlertState;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.registry.certificate.AuditLogService;
import com.peldavik.util.UnitFormatter;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlertMessageFormatter {
	/**
	 * Indentation unit for suggested-action lines and, repeated level times, for each line of
	 * formatQualifierLines.
	 */
	public static final String INDENT = "   ";
	/**
	 * Qualifier key whose value becomes the audit event comment; putAuditComment writes it and
	 * getAuditComment reads it.
	 */
	public static final String AUDIT_COMMENT_KEY = "audit-comment";
	
	/**
	 * Resolved against the alert qualifiers target-type and target-id; the trailing s applies no
	 * formatting but gives the placeholder the suffix character the parser strips.
	 */
	private static final String GREETING_TEMPLATE = "Dear %(target-type)s %(target-id)s";
	private static final String ACTIVE_SINCE_TEMPLATE = "Active since: %(timestamp-iso)s";
	private static final String AUTOMATIC_ACTIONS_HEADER = "The following actions are taken automatically:";
	
	/**
	 * Suffix letters after the closing parenthesis: b formats as bytes, t as a duration, c as
	 * degrees Celsius; any other letter leaves the value as it is.
	 */
	private static final String BYTES_SUFFIX = "b";
	private static final String SECONDS_SUFFIX = "t";
	private static final String CELSIUS_SUFFIX = "c";
	
	/**
	 * Matches "%(", one or more characters other than ")", then ")" and an optional single word
	 * character.
	 */
	private static Pattern PARAMETER_PATTERN = Pattern.compile("%\\([^)]+\\)\\w?");
	
	/**
	 * Substitutes placeholders in both the description and the target id with the same qualifiers
	 * and parameters, and attaches the audit-comment qualifier, if present, as the event comment.
	 */
	public static DIRDATAMODEL.AuditEvent buildAuditEvent(List<String> parameters, ImmutableMap<String, String> qualifiers,
			DIRDATAMODEL.AuditEvent.SubjectType targetType, String targetId, String description, ByteString source) {
		return AuditLogService.buildEvent(
				substitutePlaceholders(description, qualifiers, parameters),
				targetType,
				substitutePlaceholders(targetId, qualifiers, parameters),
				getAuditComment(qualifiers),
				source);
	}
	
	/**
	 * Returns null rather than an empty ByteString when no comment was put.
	 */
	private static ByteString getAuditComment(ImmutableMap<String, String> qualifiers) {
		return qualifiers.containsKey(AUDIT_COMMENT_KEY) ? ByteString.copyFromUtf8(qualifiers.get(AUDIT_COMMENT_KEY)) : null;
 	}
	
	/**
	 * Guava's ImmutableMap.Builder rejects a null comment at once and fails in build() on
	 * duplicate keys, so put this at most once per builder and only if the key is not already set.
	 */
	public static void putAuditComment(ImmutableMap.Builder<String, String> qualifiers, String comment) {
		qualifiers.put(AUDIT_COMMENT_KEY, comment);
	}
	
	public static String buildNotificationText(
			String description,
			String messageEntities,
			String suggestedActionEntity,
			String automaticAction,
			ImmutableList<ImmutableMap<String, String>> entities,
			ImmutableList<ImmutableMap<String, String>> automaticActions,
			ImmutableMap<String, String> qualifiers,
			List<String> parameters,
			AlertState state) {
		
		// Trimming drops the trailing space left when target-id resolves to an empty value.
		String greeting = substitutePlaceholders(GREETING_TEMPLATE, qualifiers, parameters).trim();
		String timestamp = substitutePlaceholders(ACTIVE_SINCE_TEMPLATE, qualifiers, parameters);		
		// Only RESOLVED switches the heading to the past tense; every other state reads "Affected
		// entities".
		String affectedAction = state.equals(AlertState.RESOLVED) ? "Previously affected entities: " : "Affected entities: ";
		StringBuilder sb = new StringBuilder();
		
		sb.append(greeting);
		sb.append(",\n\n");
		sb.append(substitutePlaceholders(description, qualifiers, parameters));
		sb.append("\n");
		sb.append(timestamp);
		sb.append("\n");
		sb.append(affectedAction);
		sb.append("\n");
		
		// Each entity map acts as the qualifier map for its own bullet, so messageEntities and
		// suggestedActionEntity refer to entity keys, not alert qualifiers; the parameters are
		// shared by all bullets.
		for(ImmutableMap<String, String> e: entities) {
			sb.append(" * ");
			sb.append(substitutePlaceholders(messageEntities, e, parameters));
			sb.append("\n");
			if(!Strings.isNullOrEmpty(suggestedActionEntity)) {
				sb.append(INDENT).append("Suggested action: ");
				sb.append(substitutePlaceholders(suggestedActionEntity, e, parameters));
				sb.append("\n");
			}
		}
		sb.append("\n");
		// The automatic-actions section, header included, appears only with a non-empty template
		// and at least one action map; otherwise only the blank separator lines remain.
		if(!Strings.isNullOrEmpty(automaticAction) && automaticActions != null && !automaticActions.isEmpty()) {
			sb.append(AUTOMATIC_ACTIONS_HEADER);
			sb.append("\n");
			for(ImmutableMap<String, String> e: automaticActions) {
				sb.append(" * ");
				sb.append(substitutePlaceholders(automaticAction, e, parameters));
				sb.append("\n");
			}
		}
		sb.append("\n");
		return sb.toString();
	}
	
	/**
	 * Scans left to right and replaces each placeholder through appendReplacement; a name that
	 * parses as an integer indexes parameters, anything else is a qualifier key. With parameters
	 * ["3600", "21.5"], %(0)t becomes formatLongDuration(3600) and %(1)c becomes "21.5°C"; a
	 * non-numeric parameter is inserted unformatted. With size=1024, %(size)b becomes "1024
	 * bytes", since qualifiers get a unit label instead of formatting. An index past the end
	 * yields "(unknown parameter N)" and a missing key "(unknown qualifier name)".
	 */
	public static String substitutePlaceholders(String template, Map<String, String> qualifiers, List<String> parameters) {
		Matcher m = PARAMETER_PATTERN.matcher(template);
		StringBuffer sb = new StringBuffer();
		while(m.find()) {
			String placeholder = m.group();
			// The name comes from dropping the leading "%(" and the last two characters, so a
			// placeholder must end with ")" plus one suffix letter: in %(target-id)s the name is
			// target-id and the suffix s.
			String placeholderValue = placeholder.substring(2, placeholder.length()-2);
			String placeholderSuffix = placeholder.substring(placeholder.length()-1, placeholder.length());
			try {
				int parameterIndex = Integer.parseInt(placeholderValue);
				if(parameters.size() > parameterIndex) {
					String parameter = parameters.get(parameterIndex);
					try {
						// The long casts below truncate fractions, so 2.9 with suffix b is
						// formatted as 2 bytes.
						double parameterNumber = new Double(parameter);
						if(placeholderSuffix.equals(SECONDS_SUFFIX)) {
							parameter = UnitFormatter.formatLongDuration((long) parameterNumber);
						} else if(placeholderSuffix.equals(BYTES_SUFFIX)) {
							parameter = UnitFormatter.formatBinaryBytes((long)parameterNumber);
						} else if(placeholderSuffix.equals(CELSIUS_SUFFIX)) {
							parameter = parameterNumber + "°C";
						}
					} catch (NumberFormatException e) {
						/** probably a string. This is no problem; the parameter is used unformatted */
					}
					// quoteReplacement keeps $ and backslashes in values from being read as group
					// references or escapes by appendReplacement.
					m.appendReplacement(sb, Matcher.quoteReplacement(parameter));
				} else {
					m.appendReplacement(sb, "(unknown parameter " + parameterIndex + ")");
				}
			} catch (NumberFormatException e) {
				String placeholderSuffixLabel = "";
				if(placeholderSuffix.equals(SECONDS_SUFFIX)) {
					placeholderSuffixLabel = " seconds";
				} else if(placeholderSuffix.equals(BYTES_SUFFIX)) {
					placeholderSuffixLabel = " bytes";
				} else if(placeholderSuffix.equals(CELSIUS_SUFFIX)) {
					placeholderSuffixLabel = " degree celsius";
				}
				
				if(qualifiers.containsKey(placeholderValue)) {
					m.appendReplacement(sb, Matcher.quoteReplacement(qualifiers.get(placeholderValue) + placeholderSuffixLabel));
				} else {
					m.appendReplacement(sb, Matcher.quoteReplacement("(unknown qualifier " + placeholderValue + ")"));
				}
			}
			
		}
		m.appendTail(sb);
		// Every substituted string also goes through tenant stripping and unit renaming, so both
		// rewrites affect literal template text as well as inserted values.
		return stripTenantDetails(sb.toString());
	}

	/** 
	 * Format a map of qualifiers into several lines of "qualifierName: qualifierValue"
	 * */
	public static String formatQualifierLines(int level, ImmutableMap<String, String> attributes, ImmutableList<String> skip) {
		String s = "";
		for(String k: attributes.keySet()) {
			if(skip != null && skip.contains(k)) continue;
			
			if(!attributes.containsKey(k)) continue;
			if(Strings.isNullOrEmpty(attributes.get(k))) continue;
			
			s = s + Strings.repeat(INDENT, level); // indent
			s = s + String.format("%s: %s\n", k, attributes.get(k));
		}
		return s;
	}
	
	/**
	 * Each " (tenant …)" annotation is removed along with the whitespace before it, but only when
	 * the text mentions "volume" or splitting on "tenant" gives at least three pieces. For
	 * example, "mount by user u1 (tenant t1) of volume v (tenant t2)" becomes "mount by user u1 of
	 * volume v". Unit renaming runs in every case.
	 */
	static String stripTenantDetails(String input) {
		String tenantDetails = "(tenant";
		
		if(input.contains(tenantDetails) && (input.contains("volume") || (input.split("tenant").length >= 3))) {
			/** only strip in case of dual tenantships (i.e. a mount of a volume for which the mounter and the volume owner differ) 
			 * or in case a volume is addressed and thus a dual tenantship is possible; otherwise, the single-tenantship is not 
			 * ambiguous and we can leave it in {@code input} */
			input = input.replaceAll("\\s+\\(tenant [^)]*\\)", "");
		}
		return replaceResourceUnitNames(input);
	}
	
	/**
	 * Goes through Unit.values() in order and replaces every occurrence of a constant's name in
	 * the text with its label; constants whose label is null stay as written.
	 */
	private static String replaceResourceUnitNames(String input) {
		for(QUOTADATAMODEL.Resource.Unit u: QUOTADATAMODEL.Resource.Unit.values()) {
			if(input.contains(u.name())) {
				String unitName = getUnitLabel(u);
				if(!Strings.isNullOrEmpty(unitName)) {
					input = input.replace(u.name(), unitName);
				}
			}
		}
		
		return input;
	}
	
	/** for readable alert descriptions */
	private static String getUnitLabel(QUOTADATAMODEL.Resource.Unit unit) {
		// Any unit not listed returns null, which replaceResourceUnitNames treats as "leave
		// unchanged".
		switch (unit) {
		case FILE_COUNT:
			return "file count";
		case LOGICAL_DISK_SPACE:
			return "logical disk space";
		case OPEN_FILE_COUNT:
			return "open file count";
		case PHYSICAL_DISK_SPACE:
			return "physical disk space";
		case SPINDLE_TIME:
			return "spindle time";
		case VOLUME_COUNT:
			return "volume count";
		default:
			return null;
		}
	}

}
