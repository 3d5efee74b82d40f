/*
 * Decodes a POST policy document once in the constructor and keeps its conditions in two
 * multimaps, one for exact values and one for prefixes, plus a content-length range. Each check
 * method tests one form value and throws InvalidPolicyDocument through checkAny when no condition
 * for that field accepts it, so a field with no condition at all fails its check. The getters
 * expose the raw policy string and the first value of each x-amz signing condition.
 */
package com.peldavik.s3.acl2;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.peldavik.foundation.json.JSONException;
import com.peldavik.foundation.json.JSONParser;
import com.peldavik.foundation.json.JSONString;
import com.peldavik.s3.auth.SignatureVersion;
import com.peldavik.util.Codec;

import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Store and facilitate PostPolicy documents that authorize S3-POST requests.
 */
public class PostPolicy {
  /**
   * An example policy:
   * {
   *   "expiration": "2007-12-01T12:00:00.000Z",
   *   "conditions": [
   *     { "acl": "public-read" },
   *     { "bucket": "examplebucket" },
   *     [ "starts-with", "$key", "uploads/" ]
   *   ]
   * }
   */
  private static final String CONDITION_EQ = "eq";
  private static final String CONDITION_STARTS_WITH = "starts-with";
  private static final String CONDITION_CONTENT_LENGTH_RANGE = "content-length-range";
  private static final String DOLLAR_PREFIX = "$";

  /**
   * The policy exactly as received from the form, kept undecoded and returned by getPolicy.
   */
  private final String policy;
  private final String expiration;
  /**
   * Maps a condition key to its allowed exact values; a key may hold several values, and any one
   * of them matches.
   */
  private final Multimap equalConditions;
  /**
   * Maps a condition key to its allowed prefixes, filled from starts-with rules.
   */
  private final Multimap startsWithConditions;
  /**
   * Bounds from content-length-range; 0 or less means that side is unbounded, which is also the
   * value when no range is given.
   */
  private long minLength;
  private long maxLength;

  PostPolicy(String policyBase64) {
    this.policy = policyBase64;
    equalConditions = ArrayListMultimap.create();
    startsWithConditions = ArrayListMultimap.create();

    // Decode JSON policy
    String decodedPolicy = new String(Codec.decode(policyBase64), StandardCharsets.UTF_8);
    Map rootMap;
    // JSON syntax errors become MalformedPOSTRequest.
    try {
      rootMap = (Map) JSONParser.parseJSON(new JSONString(decodedPolicy));
    } catch (JSONException e) {
      throw new S3Exception(S3ErrorCode.MalformedPOSTRequest);
    }

    // Extract expiration from root
    this.expiration = (String) rootMap.get(PolicyField.EXPIRATION.toString());
    // An absent or empty expiration rejects the whole policy; its format is checked only later, in
    // checkExpiration.
    if (Strings.isNullOrEmpty(expiration)) {
      throw new S3Exception(S3ErrorCode.MalformedPOSTRequest);
    }

    // Extract conditions
    List conditions = (List) rootMap.get(PolicyField.CONDITIONS.toString());
    // A policy with no conditions is refused with InvalidArgument rather than
    // MalformedPOSTRequest.
    if (conditions == null || conditions.size() == 0) {
      throw new S3Exception(S3ErrorCode.InvalidArgument,
          new IllegalArgumentException("No conditions specified for the policy"));
    }
    for (Object entry : conditions) {
      // Object form, e.g. {"acl": "public-read"}: each entry is an exact match stored under its
      // key as written, with no $ stripping.
      if (entry instanceof Map) {
        for (Map.Entry<String, String> cond :
            ((Map<String, String>) entry).entrySet())
        {
          equalConditions.put(cond.getKey(), cond.getValue());
        }
      } else if (entry instanceof List) {
        List listEntry = (List) entry;
        // Array rules need exactly a rule name and two operands; other lengths are skipped without
        // error.
        if (listEntry.size() != 3) {
          continue;
        }
        String rule = (String) listEntry.get(0);
        Object left = listEntry.get(1);
        Object right = listEntry.get(2);

        switch (rule) {
          case CONDITION_EQ:
            if (left instanceof String && right instanceof String) {
              // e.g. ["eq", "$acl", "private"] stores acl -> private; operands that are not
              // strings are ignored.
              equalConditions.put(stripDollar((String) left),
                  (String) right);
            }
            break;
          case CONDITION_STARTS_WITH:
            if (left instanceof String && right instanceof String) {
              // e.g. ["starts-with", "$key", "uploads/"] allows any key beginning with uploads/.
              startsWithConditions.put(stripDollar((String) left),
                  (String) right);
            }
            break;
          case CONDITION_CONTENT_LENGTH_RANGE:
            // A later range overwrites an earlier one; operands may be numbers or numeric strings.
            minLength = toLong(left);
            maxLength = toLong(right);
            break;
          // Unknown rule names are ignored.
          default:
            break;
        }
      }
    }
  }

  public String getPolicy() {
    return policy;
  }

  /**
   * Get the signature version contained inside the policy conditions.
   */
  public SignatureVersion getSignatureVersion() {
    String algorithm = null;
    Collection policyValues = equalConditions
        .get(PolicyField.X_AMZ_ALGORITHM.toString());
    // Only the first x-amz-algorithm value counts; AWS4-HMAC-SHA256 in any case selects V4, and
    // anything else or no value selects V2.
    if (policyValues.size() > 0) {
      algorithm = (String) policyValues.iterator().next();
    }
    return (algorithm != null
        && algorithm.equalsIgnoreCase("AWS4-HMAC-SHA256"))
        ? SignatureVersion.V4 : SignatureVersion.V2;
  }

  /**
   * Get the credential contained inside the policy conditions.
   */
  public String getCredential() {
    // Like the other signing getters, returns the first matching condition value, or null when the
    // key is absent.
    Collection policyValues =
        equalConditions.get(PolicyField.X_AMZ_CREDENTIAL.toString());
    if (policyValues.size() > 0) {
      return (String) policyValues.iterator().next();
    }
    return null;
  }

  /**
   * Get the date contained inside the policy conditions.
   */
  public String getDate() {
    Collection policyValues =
        equalConditions.get(PolicyField.X_AMZ_DATE.toString());
    if (policyValues.size() > 0) {
      return (String) policyValues.iterator().next();
    }
    return null;
  }

  /**
   * Get the expires contained inside the policy conditions.
   */
  public String getExpires() {
    Collection policyValues =
        equalConditions.get(PolicyField.X_AMZ_EXPIRES.toString());
    if (policyValues.size() > 0) {
      return (String) policyValues.iterator().next();
    }
    return null;
  }

  /**
   * Test whether the policy was expired.
   */
  public void checkExpiration(long currentTimeSecs) throws S3Exception {
    long expiryTimeSecs;
    try {
      expiryTimeSecs = HttpDates.parseIso8601(expiration);
    } catch (DateTimeParseException e) {
      throw new S3Exception(S3ErrorCode.InvalidArgument);
    }
    // Equal times still pass; an unparseable expiration gives InvalidArgument.
    checkAny(currentTimeSecs <= expiryTimeSecs);
  }

  /** Check whether provided length complies with the policy. */
  void checkContentLength(long requestPayloadLength) {
    // e.g. range [10, 100]: 5 fails here, 150 fails the next line, and 0 as a bound skips that
    // side.
    checkAny(minLength <= 0 || requestPayloadLength >= minLength);
    checkAny(maxLength <= 0 || requestPayloadLength <= maxLength);
  }

  /**
   * Check whether the ACL in the post mime-headers matches the policy.
   *
   * @param postPolicyAcl The value from the 'acl'-field in the post request
   */
  void checkAcl(String postPolicyAcl) {
    checkAny(matchesEqualsField(PolicyField.ACL, postPolicyAcl));
  }

  /**
   * A key passes on any exact or prefix match; with neither kind of condition for key, every key
   * is refused.
   */
  void checkKey(String postPolicyKey) {
    checkAny(
        matchesEqualsField(PolicyField.KEY, postPolicyKey),
        matchesStartsWithField(PolicyField.KEY, postPolicyKey));
  }

  /**
   * Bucket allows only exact matches; starts-with conditions on bucket are ignored.
   */
  void checkBucket(String postPolicyBucket) {
    checkAny(matchesEquals(PolicyField.BUCKET.toString(), postPolicyBucket));
  }

  void checkCacheControl(String postPolicyCacheControl) {
    checkAny(
        matchesEqualsField(PolicyField.CACHE_CONTROL, postPolicyCacheControl),
        matchesStartsWithField(PolicyField.CACHE_CONTROL, postPolicyCacheControl));
  }

  void checkContentType(String postPolicyContentType) {
    checkAny(
        matchesEqualsField(PolicyField.CONTENT_TYPE, postPolicyContentType),
        matchesStartsWithField(PolicyField.CONTENT_TYPE, postPolicyContentType));
  }

  void checkContentDisposition(String postPolicyContentDisposition) {
    checkAny(
        matchesEqualsField(PolicyField.CONTENT_DISPOSITION, postPolicyContentDisposition),
        matchesStartsWithField(PolicyField.CONTENT_DISPOSITION, postPolicyContentDisposition));
  }

  void checkContentEncoding(String postPolicyContentEncoding) {
    checkAny(
        matchesEqualsField(PolicyField.CONTENT_ENCODING, postPolicyContentEncoding),
        matchesStartsWithField(PolicyField.CONTENT_ENCODING, postPolicyContentEncoding));
  }

  void checkExpiresHeader(String postPolicyExpires) {
    checkAny(
        matchesEqualsField(PolicyField.EXPIRES, postPolicyExpires),
        matchesStartsWithField(PolicyField.EXPIRES, postPolicyExpires));
  }

  void checkMetadata(String metadataKey, String metadataValue) {
    // The condition key is the full field name, so $x-amz-meta-owner in a rule governs
    // x-amz-meta-owner.
    checkAny(
        matchesEquals(metadataKey, metadataValue),
        matchesStartsWith(metadataKey, metadataValue));
  }

  void checkRedirect(String postPolicyRedirect) {
    // Conditions on either redirect field may accept the value, whichever form field it came from.
    checkAny(
        matchesEqualsField(PolicyField.SUCCESS_ACTION_REDIRECT, postPolicyRedirect),
        matchesStartsWithField(PolicyField.SUCCESS_ACTION_REDIRECT, postPolicyRedirect),
        matchesEqualsField(PolicyField.REDIRECT, postPolicyRedirect),
        matchesStartsWithField(PolicyField.REDIRECT, postPolicyRedirect));
  }

  void checkSuccessActionStatus(String postPolicyActionStatus) {
    // Exact match against the raw form text, not the parsed number.
    checkAny(matchesEqualsField(PolicyField.SUCCESS_ACTION_STATUS, postPolicyActionStatus));
  }

  private boolean matchesStartsWithField(PolicyField field, String value) {
    return matchesStartsWith(field.toString(), value);
  }

  private boolean matchesStartsWith(String key, String value) {
    String startsWith;
    for (Iterator iter = startsWithConditions.get(key).iterator();
         iter.hasNext(); ) {
      startsWith = (String) iter.next();
      // An empty prefix matches every value, so ["starts-with", "$key", ""] allows any key.
      if (value.startsWith(startsWith)) {
        return true;
      }
    }
    return false;
  }

  private boolean matchesEqualsField(PolicyField field, String value) {
    return matchesEquals(field.toString(), value);
  }

  private boolean matchesEquals(String key, String value) {
    String eqValue;
    for (Iterator iter = equalConditions.get(key).iterator();
         iter.hasNext(); ) {
      eqValue = (String) iter.next();
      // Case-sensitive: a condition of Private does not accept private.
      if (eqValue.equals(value)) {
        return true;
      }
    }
    return false;
  }

  private static long toLong(Object obj) {
    // Long values and numeric strings are used; any other type becomes 0, i.e. no bound.
    if (obj instanceof Long) {
      return ((Long) obj).longValue();
    } else if (obj instanceof String) {
      return Long.parseLong((String) obj);
    } else {
      return 0;
    }
  }

  private static String stripDollar(String parameter) {
    // Only one leading $ is removed: $key becomes key, and key stays key.
    if (parameter.startsWith(DOLLAR_PREFIX)) {
      return parameter.substring(1);
    } else {
      return parameter;
    }
  }

  /**
   * Passes as soon as one statement is true; if all are false, InvalidPolicyDocument is thrown.
   */
  private static void checkAny(boolean... statements) {
    for (boolean statement : statements) {
      if (statement) {
        return;
      }
    }
    throw new S3Exception(S3ErrorCode.InvalidPolicyDocument);
  }
}
