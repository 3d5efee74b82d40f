/*
 * Parses a raw query string once, in the constructor, into two lookups filled together: every name
 * with its decoded values, and each recognized QueryParameter with the name exactly as written.
 * Typed lookups go through the second map to reach the first. subresourceString and
 * canonicalQueryString build sorted strings from them, the latter skipping signature parameters. A
 * value with an empty name fails with IllegalArgumentException.
 */
package com.peldavik.s3.acl2;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.peldavik.s3.auth.SigningUtils;
import lombok.SneakyThrows;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryParams {

    /**
     * The parameters subresourceString keeps; all others are left out of its output.
     */
    private static final ImmutableSet SUBRESOURCES = ImmutableSet.of(
            QueryParameter.ACL,
            QueryParameter.TORRENT,
            QueryParameter.LOGGING,
            QueryParameter.LOCATION,
            QueryParameter.POLICY,
            QueryParameter.REQUESTPAYMENT,
            QueryParameter.VERSIONING,
            QueryParameter.VERSIONS,
            QueryParameter.VERSION_ID,
            QueryParameter.NOTIFICATION,
            QueryParameter.UPLOAD_ID,
            QueryParameter.UPLOADS,
            QueryParameter.PART_NUMBER,
            QueryParameter.WEBSITE,
            QueryParameter.DELETE,
            QueryParameter.LIFECYCLE,
            QueryParameter.TAGGING,
            QueryParameter.CORS,
            QueryParameter.RESTORE,
            QueryParameter.RESPONSE_HEADER_CACHE_CONTROL,
            QueryParameter.RESPONSE_HEADER_CONTENT_DISPOSITION,
            QueryParameter.RESPONSE_HEADER_CONTENT_ENCODING,
            QueryParameter.RESPONSE_HEADER_CONTENT_LANGUAGE,
            QueryParameter.RESPONSE_HEADER_CONTENT_TYPE,
            QueryParameter.RESPONSE_HEADER_EXPIRES
    );

    private static final String QUERY_START = "?";
    private static final String PARAM_SEPARATOR = "&";
    private static final String KEY_VALUE_SEPARATOR = "=";
    private static final String EMPTY = "";
    private static final char NEWLINE = '\n';

	/**
	 * A set-based multimap: a repeated identical name and value pair is stored once, and value
	 * order is not the query order.
	 */
	private final Multimap<String, String> valuesByName = HashMultimap.create();
	/**
	 * If two spellings map to the same QueryParameter, the later one replaces the earlier here.
	 */
	private final Map<QueryParameter, String> paramsByEnum = new HashMap<>();

    @SneakyThrows
    public QueryParams(String queryString) {
        if (!Strings.isNullOrEmpty(queryString)) {
            // Empty segments, as in a&&b, are kept as an empty name with an empty value.
            String[] params = queryString.split(PARAM_SEPARATOR);
            for (String param : params) {
                // The split pattern is a regex
                String[] keyValuePair = param.split(KEY_VALUE_SEPARATOR, 2);
                Preconditions.checkArgument(keyValuePair.length == 1 || keyValuePair.length == 2);
                // Unrecognized names are still stored in valuesByName, so canonicalQueryString
                // includes them even though no enum lookup reaches them.
                QueryParameter paramKey = QueryParameter.parseFrom(keyValuePair[0]);
                if (paramKey != null) {
                	paramsByEnum.put(paramKey, keyValuePair[0]);
                }
                // A missing or empty value is stored as an empty string, so each stored name has
                // at least one value; a=b=c yields name a with value b=c, and only the value is
                // URL-decoded.
                if (keyValuePair.length == 2 && !Strings.isNullOrEmpty(keyValuePair[1])) {
                    Preconditions.checkArgument(!Strings.isNullOrEmpty(keyValuePair[0]));
                    String value = URLDecoder.decode(keyValuePair[1], StandardCharsets.UTF_8.name());
                    valuesByName.put(keyValuePair[0], value);
                } else {
                    valuesByName.put(keyValuePair[0], EMPTY);
                }
            }
        }
    }

	public boolean containsParam(QueryParameter key) {
		return paramsByEnum.containsKey(key);
	}

	/**
	 * With several values, which one is returned depends on the multimap's iteration order, not on
	 * the query.
	 */
	public String getFirstValue(QueryParameter key) {
		return paramsByEnum.containsKey(key) ? firstValueOf(paramsByEnum.get(key)) : null;
	}

	/**
	 * An unrecognized key looks up null, which gives an empty list.
	 */
	public Collection<String> getAllValues(QueryParameter key) {
		return valuesOf(paramsByEnum.get(key));
	}

	public StringBuilder subresourceString() {
		StringBuilder queryString = new StringBuilder();
		List<String> paramNames = new ArrayList<>();
		Set<QueryParameter> intersections = Sets.intersection(paramsByEnum.keySet(), SUBRESOURCES);
		for (QueryParameter param : intersections) {
			paramNames.add(paramsByEnum.get(param));
		}
		// For uploadId=abc&partNumber=2, if both names are recognized subresources, the result is
		// ?partNumber=2&uploadId=abc: raw names are sorted, values are decoded, and valueless
		// names are written bare.
		Collections.sort(paramNames);
		String queryStringSpecifier = QUERY_START;

		for (String rawParamName : paramNames) {
			queryString.append(queryStringSpecifier);
			queryString.append(rawParamName);
			String paramValue = firstValueOf(rawParamName);
			if (!Strings.isNullOrEmpty(paramValue)) {
				queryString.append(KEY_VALUE_SEPARATOR).append(paramValue);
			}
			queryStringSpecifier = PARAM_SEPARATOR;
		}

		return queryString;
	}

    /**
     * Builds the sorted, URL-encoded query string; every value of a multi-valued parameter is included.
     */
    public StringBuilder canonicalQueryString() {
        StringBuilder res = new StringBuilder();

        List<String> sortedKeys = Lists.newArrayList(valuesByName.keySet());
        Collections.sort(sortedKeys);
        // For b=2&a=1&a= the result is a=&a=1&b=2 followed by a newline, because names sort as raw
        // text before encoding and the empty value sorts first; names matching either signature
        // parameter, ignoring case, are skipped.
        for (String paramName : sortedKeys) {
            if (QueryParameter.X_AMZ_SIGNATURE.toString().equalsIgnoreCase(paramName) 
             || QueryParameter.X_GOOGLE_SIGNATURE.toString().equalsIgnoreCase(paramName)) {
                // do not sign signature key
                continue;
            }

            List<String> sortedValues = Lists.newArrayList(valuesOf(paramName));
            if (sortedValues.isEmpty()) {
                if (res.length() > 0) {
                    res.append(PARAM_SEPARATOR);
                }
                res.append(SigningUtils.urlEncode(paramName, false));
            } else {
                Collections.sort(sortedValues);
                for (String paramValue : sortedValues) {
                    if (res.length() > 0) {
                        res.append(PARAM_SEPARATOR);
                    }
                    res.append(SigningUtils.urlEncode(paramName, false) + KEY_VALUE_SEPARATOR + SigningUtils.urlEncode(paramValue, false));
                }
            }
        }

        // Appended even when no parameter was written, in which case the result is only a newline.
        res.append(NEWLINE);

        return res;
    }

    /**
     * Returns the multimap's view for the name, or an empty immutable list for null.
     */
    private Collection<String> valuesOf(String paramName) {
        return paramName == null ? ImmutableList.of() : valuesByName.get(paramName);
    }

    /**
     * Throws NoSuchElementException for a name with no stored values; callers pass only names the
     * constructor recorded.
     */
    private String firstValueOf(String rawParamName) {
        assert rawParamName != null;
        return valuesOf(rawParamName).iterator().next();
    }
}
