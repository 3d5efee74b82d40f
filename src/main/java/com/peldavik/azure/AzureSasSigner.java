/*
 * Signs outgoing Jetty requests with the Shared Key scheme, and creates and checks short-lived,
 * read-only blob SAS URLs. The constructor adds default version, blob-type, content-type and date
 * headers. signRequest then hashes a string built from standard headers, all x-ms headers and the
 * canonicalized resource, so header changes must come before it. createSasUrl and verifySasUrl
 * share buildStringToSign, so a URL made by one is checked against the same string by the other.
 * Every signature is HMAC-SHA256 keyed by the Base64-decoded account key, with a Base64-encoded
 * result.
 */
package com.peldavik.azure;

import com.google.common.base.Strings;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;
import com.peldavik.s3.auth.ExpiringValue;
import com.peldavik.s3.auth.HmacAlgorithm;
import com.peldavik.s3.auth.SigV4Signer;
import com.peldavik.s3.auth.SigningUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.Fields;

public class AzureSasSigner {
    private final Request request;
    private final String accountKey;
    private final String accountName;
    private static final String msDateHeader = "x-ms-date";
    private static final String msVersionHeader = "x-ms-version";
    private static final String blobTypeHeader = "x-ms-blob-type";
    private static final String charset = StandardCharsets.UTF_8.name();
    private static final String sharedKeyScheme = "SharedKey";
    private static final String apiVersion = "2021-10-04";
    private static final DateTimeFormatter rfc1123Format = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH':'mm':'ss 'GMT'", Locale.US).withZone(ZoneId.of("GMT"));
    private static final String blockBlobType = "BlockBlob";
    private static final String defaultContentType = "application/octet-stream";
    private static final String signedVersionParam = "sv";
    private static final String signedResourceParam = "sr";
    private static final String signedResourceBlob = "b";
    private static final String signedStartParam = "st";
    static final String signedExpiryParam = "se";
    private static final String signatureParam = "sig";
    static final String signedPermissionsParam = "sp";
    static final String readPermission = "r";
    private static final String sasQueryFormat = "sv=%s&sr=%s&st=%s&se=%s&sp=%s";
    private static final String sasUrlFormat = "%s?%s&sig=%s";
    /**
     * Lifetime of generated SAS URLs in seconds; expiry is start plus this value, so 600 gives ten
     * minutes. It is package-visible and not final.
     */
    static int expirySeconds = 600;

    @SneakyThrows
    public AzureSasSigner(Request request, String accountKey) {
        this.request = request;
        this.accountKey = accountKey;
        try {
            // The account name is derived once from the request URI and reused for the
            // Authorization header and the canonicalized resource; a URI that cannot become a URL
            // surfaces as an internal server error.
            this.accountName = getAccountName(request.getURI().toURL());
            request.headers(httpFields -> {
                // Each default is added only when the header is absent, so values set by the
                // caller win; the lambda reads current headers through this.request, which is why
                // request is assigned first.
                if (getHeaderValue(msVersionHeader).length() == 0) {
                    httpFields.put(msVersionHeader, apiVersion);
                }
                // Requests whose query contains comp=block get no blob-type header; every other
                // request, including one with no query, gets BlockBlob.
                if (request.getQuery() == null || !request.getQuery().contains("comp=block")) {
                    httpFields.put(blobTypeHeader, blockBlobType);
                }
                if (getHeaderValue(HttpHeader.CONTENT_TYPE.asString()).isEmpty()) {
                    httpFields.put(HttpHeader.CONTENT_TYPE, defaultContentType);
                }
                // A date is generated only when neither x-ms-date nor Date is present, in RFC 1123
                // form in GMT.
                if (getHeaderValue(msDateHeader).isEmpty() && getHeaderValue(HttpHeader.DATE.asString()).isEmpty()) {
                    httpFields.put(msDateHeader, ZonedDateTime.now(ZoneOffset.UTC).format(rfc1123Format));
                }
            });
        } catch (MalformedURLException e) {
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, e);
        }
    }

    static String getAccountName(URL url) {
        String host = url.getHost();
        if (host.contains(".")) {
            String substring = host.substring(0, host.indexOf("."));
            try {
                Integer.parseInt(substring);
            } catch (NumberFormatException e) {
                return substring;
            }
        }
        String path = url.getPath();
        // A bare root path has no segment to use; with assertions disabled this returns an empty
        // name.
        if (path.equals("/")) {
            assert false : "account should be part of host name or path should include account";
            return "";
        }
        int i = 1;
        assert i != -1;
        int indexOf = path.indexOf("/", i);
        // The segment runs from just after the leading slash to the next slash, or to the end, so
        // /acct gives acct.
        return indexOf == -1 ? path.substring(i) : path.substring(i, indexOf);
    }

    public static ExpiringValue createSasUrl(String resourceUrl, String accountKey) throws ErrorResponseException {
        return createSasUrlAt(resourceUrl, accountKey, null);
    }

    /**
     * A null now means the current UTC time; passing a value fixes the clock so start, expiry and
     * signature can be reproduced.
     */
    static ExpiringValue createSasUrlAt(String resourceUrl, String accountKey, ZonedDateTime now) throws ErrorResponseException {
        try {
            URL url = new URL(resourceUrl);
            if (now == null) {
                now = ZonedDateTime.now(ZoneOffset.UTC);
            }
            String start = SigV4Signer.formatAmzDate(now);
            ZonedDateTime expiryTime = now.plusSeconds(expirySeconds);
            String expiry = SigV4Signer.formatAmzDate(expiryTime);
            String stringToSign = buildStringToSign(url, start, expiry);
            // The query lists version, resource type b, start, expiry and read permission in the
            // order the format fixes. The Base64 signature is URL-encoded because it can contain
            // +, / and =.
            String sasUrl = String.format(sasUrlFormat, resourceUrl, String.format(sasQueryFormat, apiVersion, signedResourceBlob, start, expiry, readPermission), URLEncoder.encode(hmacSha256Base64(stringToSign, accountKey), charset));
            assert sasUrl.contains("sp=r&");
            // The expiry travels with the URL in epoch milliseconds so callers know when it must
            // be regenerated.
            return new ExpiringValue(sasUrl, expiryTime.toInstant().toEpochMilli());
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * Builds the newline-separated SAS string: permission, start, expiry, then /blob plus the
     * canonicalized resource, then empty slots, API version, resource type and trailing empty
     * slots. No query parameters enter the resource. The order and count of newlines must match
     * byte for byte, or the signature changes.
     */
    private static String buildStringToSign(URL url, String start, String expiry) {
        String accountName = getAccountName(url);
        String canonicalizedResource = buildCanonicalizedResource(url.getPath(), accountName, Collections.emptyMap());
        // Path-style URLs already carry the account name, so drop the duplicate prefix
        if (canonicalizedResource.startsWith("/" + accountName + "/" + accountName)) {
            canonicalizedResource = canonicalizedResource.substring(1 + accountName.length());
        }
        return readPermission + "\n" + start + "\n" + expiry + "\n/blob" + canonicalizedResource + "\n\n\n\n" + apiVersion + "\n" + signedResourceBlob + "\n\n\n\n\n\n\n";
    }

    /**
     * Must run after every header is final, because the signature covers the listed standard
     * headers, all x-ms headers and the query-derived resource; the result replaces any
     * Authorization header already set.
     */
    public void signRequest() {
        String httpMethod;
        String canonicalizedHeaders = buildCanonicalizedHeaders();
        String canonicalizedResource = buildCanonicalizedResource(this.request.getPath(), this.accountName, getQueryParams(this.request));
        // Date is signed as empty whenever x-ms-date is present, so only one of the two date
        // headers enters the signature.
        String date = !getHeaderValue(msDateHeader).isEmpty() ? "" : getHeaderValue(HttpHeader.DATE.asString());
        // A Content-Length of 0 is signed as empty, so a zero-length body signs the same as a
        // request without that header.
        String contentLength = "0".equals(getHeaderValue(HttpHeader.CONTENT_LENGTH.asString())) ? "" : getHeaderValue(HttpHeader.CONTENT_LENGTH.asString());
        httpMethod = this.request.getMethod();
        // Each standard header fills one line, with an absent header signed as empty.
        // canonicalizedHeaders already ends with a newline, so the resource follows directly.
        String signature = hmacSha256Base64(httpMethod + "\n" + getHeaderValue(HttpHeader.CONTENT_ENCODING.asString()) + "\n" + getHeaderValue(HttpHeader.CONTENT_LANGUAGE.asString()) + "\n" + contentLength + "\n" + getHeaderValue(HttpHeader.CONTENT_MD5.asString()) + "\n" + getHeaderValue(HttpHeader.CONTENT_TYPE.asString()) + "\n" + date + "\n" + getHeaderValue(HttpHeader.IF_MODIFIED_SINCE.asString()) + "\n" + getHeaderValue(HttpHeader.IF_MATCH.asString()) + "\n" + getHeaderValue(HttpHeader.IF_NONE_MATCH.asString()) + "\n" + getHeaderValue(HttpHeader.IF_UNMODIFIED_SINCE.asString()) + "\n" + getHeaderValue(HttpHeader.RANGE.asString()) + "\n" + canonicalizedHeaders + canonicalizedResource, this.accountKey);
        this.request.headers(httpFields -> {
            httpFields.put(HttpHeader.AUTHORIZATION, "SharedKey " + this.accountName + ":" + signature);
        });
    }

    /**
     * Returns false if sig, st or se is missing, or if the URL has expired. The start time is not
     * checked against now. The expiry (epoch seconds) plus the skew is converted to milliseconds.
     */
    public static boolean verifySasUrl(URL url, String accountKey, long nowMs, int clockSkewSeconds) throws ErrorResponseException {
        // Query values stay URL-encoded, which is why the recomputed signature below is
        // URL-encoded before the comparison.
        Map<String, String> queryParams = parseQuery(url.getQuery());
        assert queryParams.containsKey(signatureParam);
        assert queryParams.containsKey(signedExpiryParam);
        assert queryParams.containsKey(signedStartParam);
        // The asserts above run only when assertions are enabled; this check is what rejects
        // incomplete URLs otherwise.
        if (!queryParams.containsKey(signatureParam) || !queryParams.containsKey(signedStartParam) || !queryParams.containsKey(signedExpiryParam)) {
            return false;
        }
        assert queryParams.containsKey(signedPermissionsParam) && queryParams.get(signedPermissionsParam).equals(readPermission);
        // With se at 1,000 seconds and a 60-second skew, any nowMs above 1,060,000 is rejected.
        if (nowMs > (SigV4Signer.parseAmzDate(queryParams.get(signedExpiryParam)) + clockSkewSeconds) * 1000L) {
            return false;
        }
        // The signature is recomputed from the URL's own path, st and se, so altering any of them
        // breaks the match.
        String stringToSign = buildStringToSign(url, queryParams.get(signedStartParam), queryParams.get(signedExpiryParam));
        try {
            // MessageDigest.isEqual compares the byte arrays without stopping at the first
            // difference.
            return MessageDigest.isEqual(URLEncoder.encode(hmacSha256Base64(stringToSign, accountKey), charset).getBytes(StandardCharsets.UTF_8), queryParams.get(signatureParam).getBytes(StandardCharsets.UTF_8));
        } catch (UnsupportedEncodingException e) {
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, "Encountered error during Azure url verification");
        }
    }

    /**
     * Splits on & and then on =, where limit -1 keeps trailing empty values; a pair without = maps
     * to an empty string, and a repeated name keeps its last value. Nothing is URL-decoded.
     */
    private static Map<String, String> parseQuery(String query) {
        if (Strings.isNullOrEmpty(query)) {
            return Collections.emptyMap();
        }
        HashMap params = new HashMap();
        for (String param : query.split("&")) {
            String[] split = param.split("=", -1);
            assert split != null && split.length == 2;
            assert !params.containsKey(split[0]);
            params.put(split[0], split.length > 1 ? split[1] : "");
        }
        return params;
    }

    @SneakyThrows
    private static String hmacSha256Base64(String stringToSign, String base64Key) {
        try {
            return new String(Base64.getEncoder().encode(SigningUtils.hmac(stringToSign.getBytes(charset), Base64.getDecoder().decode(base64Key.getBytes()), HmacAlgorithm.HmacSHA256)), charset);
        } catch (Exception e) {
            // SigningUtils.hmac throws its key and algorithm exceptions without declaring them.
            if (e instanceof InvalidKeyException || e instanceof UnsupportedEncodingException
                    || e instanceof NoSuchAlgorithmException) {
                throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, e);
            }
            // Other exceptions are rethrown unchanged; @SneakyThrows lets checked ones pass
            // without a throws clause.
            throw e;
        }
    }

    @SneakyThrows
    static String buildCanonicalizedResource(String path, String accountName, Map<String, List<String>> queryParams) {
        ArrayList<String> names = new ArrayList<>();
        Iterator<String> it = queryParams.keySet().iterator();
        while (it.hasNext()) {
            names.add(it.next());
        }
        // Names are sorted before they are decoded and lowercased, so the order follows the raw
        // names.
        Collections.sort(names);
        String accountPrefix = "/" + accountName;
        try {
            String resource = accountPrefix + path;
            for (String name : names) {
                List<String> sortedValues = sortValues(queryParams.get(name));
                resource = resource + "\n" + URLDecoder.decode(name, charset).toLowerCase() + ":" + URLDecoder.decode(String.join(",", sortedValues), charset);
            }
            return resource;
        } catch (UnsupportedEncodingException e) {
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * Lists of zero or one value are returned as the same list; longer ones are sorted in a copy,
     * so the caller's list stays unchanged.
     */
    private static List<String> sortValues(List<String> values) {
        if (values.size() == 0 || values.size() == 1) {
            return values;
        }
        ArrayList sorted = new ArrayList();
        Iterator<String> it = values.iterator();
        while (it.hasNext()) {
            sorted.add(it.next());
        }
        Collections.sort(sorted);
        return sorted;
    }

    /**
     * Collects lowercased names of headers starting with x-ms, sorts them, and emits name:value
     * plus a newline for each. The result is empty when no such header exists, and otherwise
     * always ends with a newline.
     */
    private String buildCanonicalizedHeaders() {
        ArrayList<String> names = new ArrayList<>();
        for (HttpField httpField : this.request.getHeaders()) {
            if (httpField.getName().toLowerCase().startsWith("x-ms")) {
                names.add(httpField.getName().toLowerCase());
            }
        }
        Collections.sort(names);
        String headers = "";
        Iterator<String> it = names.iterator();
        while (it.hasNext()) {
            String name = it.next();
            headers = headers + name + ":" + this.request.getHeaders().getField(name).getValue() + "\n";
        }
        return headers;
    }

    private String getHeaderValue(String name) {
        // Maps missing and empty headers to an empty string so the signing code can concatenate
        // without null checks.
        return Strings.isNullOrEmpty(this.request.getHeaders().get(name)) ? "" : this.request.getHeaders().get(name);
    }

    /**
     * Groups query fields by name and appends values in iteration order, so a repeated parameter
     * yields one list, which buildCanonicalizedResource then sorts and joins.
     */
    static Map<String, List<String>> getQueryParams(Request request) {
        HashMap params = new HashMap();
        for (Fields.Field field : request.getParams()) {
            params.putIfAbsent(field.getName(), new ArrayList());
            List values = (List) params.get(field.getName());
            Iterator it = field.getValues().iterator();
            while (it.hasNext()) {
                values.add((String) it.next());
            }
        }
        return params;
    }
}
