/*
 * Reads a multipart POST upload and checks each form value against the signed policy before
 * handing it out. authenticate must run first: it parses the policy field into the shared policy,
 * and until then every policy check in the getters is skipped. Field values are read as UTF-8 text
 * through getFormValue and getPart. A missing required field raises UserKeyMustBeSpecified, and
 * servlet or I/O failures become MalformedPOSTRequest. A failed policy check surfaces as the
 * S3Exception thrown by PostPolicy.
 */
package com.peldavik.s3.acl2;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.CharStreams;
import com.peldavik.s3.acl.StorageClass;
import com.peldavik.s3.auth.CannedAcl;
import com.peldavik.s3.auth.S3Principal;
import com.peldavik.s3.auth.SignatureAuthenticator;
import com.peldavik.s3.request.RequestRecord;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Parse and provide (type-safe) access to different fields in
 * a POST form upload request.
 */
public class PostFormRequest {
  /**
   * Shared by all requests; Jetty reads this request attribute to enable multipart parsing.
   */
  private static final MultipartConfigElement MULTIPART_CONFIG =
      new MultipartConfigElement("");

  private static final String FILENAME_PLACEHOLDER = "${filename}";
  private static final int DEFAULT_STATUS = 204;
  /**
   * Only 200, 201 and 204 are accepted as success_action_status values.
   */
  private static final Set SUCCESS_STATUSES = ImmutableSet.of(
      HttpServletResponse.SC_OK, HttpServletResponse.SC_CREATED,
      HttpServletResponse.SC_NO_CONTENT);

  private final HttpServletRequest request;

  /**
   * Null until authenticate finds a non-empty policy field; every check below is skipped while it
   * is null.
   */
  private PostPolicy policy;

  public PostFormRequest(HttpServletRequest request, RequestRecord record) {
    this.request = request;
    // Set before any part is read, since the record step below already parses the parts through
    // toString.
    this.request.setAttribute("org.eclipse.jetty.multipartConfig",
        MULTIPART_CONFIG);
    // A non-null record receives a readable dump of all form fields.
    if (record != null) {
      record.setFormFields(toString());
    }
  }

  public void checkBucket(String requestBucket) {
    if (policy != null) {
      policy.checkBucket(requestBucket);
    }
  }

  public String getKey() {
    String key = getFormValue(FormField.KEY, true);
    // The placeholder is replaced only at the end of the key: key uploads/${filename} with file
    // a.txt becomes uploads/a.txt, and the policy checks the resulting key.
    if (key.endsWith(FILENAME_PLACEHOLDER)) {
      try {
        key = key.substring(0, key.length() - FILENAME_PLACEHOLDER.length()) +
            getPart(FormField.FILE, true).getSubmittedFileName();
      } catch (IOException | ServletException e) {
        throw new S3Exception(S3ErrorCode.MalformedPOSTRequest);
      }
    }
    if (policy != null) {
      policy.checkKey(key);
    }
    return key;
  }

  /**
   * Reports the file part's size and, under a policy, rejects it if it falls outside
   * content-length-range.
   */
  public long getContentLength() {
    try {
      Part filePart = getPart(FormField.FILE, true);
      long size = filePart.getSize();
      if (policy != null) {
        policy.checkContentLength(size);
      }
      return size;
    } catch (IOException | ServletException e) {
      throw new S3Exception(S3ErrorCode.MalformedPOSTRequest);
    }
  }

  public ServletInputStream getFileStream() {
    try {
      Part filePart = getPart(FormField.FILE, true);
      long size = filePart.getSize();
      if (policy != null) {
        policy.checkContentLength(size);
      }
      // Limits the stream to the size the policy just checked, so reads stop at that many bytes.
      return new LengthLimitedInputStream(filePart.getInputStream(), size);
    } catch (IOException | ServletException e) {
      throw new S3Exception(S3ErrorCode.MalformedPOSTRequest);
    }
  }

  public S3Principal authenticate(SignatureAuthenticator authenticator) {
    // Stores the policy for every later getter; without a policy field, null is returned without
    // reading the key id or signature.
    policy = parsePolicy();
    if (policy != null) {
      String keyId = getFormValue(FormField.AWS_ACCESS_KEY_ID, true);
      String signature = getFormValue(FormField.SIGNATURE, true);
      return authenticator.resolvePrincipal(policy, keyId, signature);
    } else {
      return null;
    }
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    try {
      for (Part part : request.getParts()) {
        String readable;
        // The file part is summarised by name and size rather than read, so its content is not
        // dumped; any failure ends the dump with one UNABLE TO DECODE line.
        if (FormField.FILE.toString().equalsIgnoreCase(part.getName())) {
          readable = part.getSubmittedFileName() + " (" + part.getSize() + " bytes)";
        } else {
          readable = CharStreams.toString(
              new InputStreamReader(part.getInputStream(), StandardCharsets.UTF_8));
        }
        builder.append("    " + part.getName() + ": " + readable + "\n");
      }
    } catch (Throwable e) {
      builder.append("    UNABLE TO DECODE: " + e + "\n");
    }
    return builder.toString();
  }

  CannedAcl getAcl() {
    String value = getFormValue(FormField.ACL, false);
    CannedAcl cannedAcl = CannedAcl.fromString(value);
    // When fromString yields null, PRIVATE is used, and its string form is what the policy must
    // allow.
    if (cannedAcl == null) {
      // Use the default value
      cannedAcl = CannedAcl.PRIVATE;
      value = cannedAcl.toString();
    }
    if (policy != null) {
      policy.checkAcl(value);
    }
    return cannedAcl;
  }

  String getCacheControl() {
    String value = getFormValue(FormField.CACHE_CONTROL, false);
    // Empty or absent values skip the policy check and are returned as they are; the getters below
    // follow the same rule.
    if (policy != null && !Strings.isNullOrEmpty(value)) {
      policy.checkCacheControl(value);
    }
    return value;
  }

  String getContentType() {
    String value = getFormValue(FormField.CONTENT_TYPE, false);
    if (policy != null && !Strings.isNullOrEmpty(value)) {
      policy.checkContentType(value);
    }
    return value;
  }

  String getContentDisposition() {
    String value = getFormValue(FormField.CONTENT_DISPOSITION, false);
    if (policy != null && !Strings.isNullOrEmpty(value)) {
      policy.checkContentDisposition(value);
    }
    return value;
  }

  String getContentEncoding() {
    String value = getFormValue(FormField.CONTENT_ENCODING, false);
    if (policy != null && !Strings.isNullOrEmpty(value)) {
      policy.checkContentEncoding(value);
    }
    return value;
  }

  String getExpires() {
    String value = getFormValue(FormField.EXPIRES, false);
    if (policy != null && !Strings.isNullOrEmpty(value)) {
      policy.checkExpiresHeader(value);
    }
    return value;
  }

  StorageClass getStorageClass() {
    String value = getFormValue(FormField.X_AMZ_STORAGE_CLASS, false);
    // Not checked against the policy; conversion of the raw value, including null, is left to
    // StorageClass.fromString.
    return StorageClass.fromString(value);
  }

  Map getMetadata() {
    Map result = new HashMap<>();
    try {
      Iterator iter = request.getParts().iterator();
      while (iter.hasNext()) {
        Part part = (Part) iter.next();
        String name = part.getName();
        // Every part whose name starts with x-amz-meta- is kept under its full field name, e.g.
        // x-amz-meta-owner, which is also the policy condition key it must match.
        if (name.startsWith(FormField.X_AMZ_META.toString())) {
          String value = CharStreams.toString(
              new InputStreamReader(part.getInputStream(), StandardCharsets.UTF_8));
          if (policy != null && !Strings.isNullOrEmpty(value)) {
            policy.checkMetadata(name, value);
          }
          result.put(name, value);
        }
      }
    } catch (IOException | ServletException e) {
      throw new S3Exception(S3ErrorCode.MalformedPOSTRequest);
    }
    return result;
  }

  String getRedirect() {
    String value = getFormValue(FormField.SUCCESS_ACTION_REDIRECT, false);
    // success_action_redirect wins; redirect is read only when it is absent or empty.
    if (Strings.isNullOrEmpty(value)) {
      value = getFormValue(FormField.REDIRECT, false);
    }
    if (policy != null && !Strings.isNullOrEmpty(value)) {
      policy.checkRedirect(value);
    }
    return value;
  }

  int getSuccessActionStatus() {
    try {
      String value = getFormValue(FormField.SUCCESS_ACTION_STATUS, false);
      if (Strings.isNullOrEmpty(value)) {
        return DEFAULT_STATUS;
      } else {
        int successStatus = Integer.parseInt(value);
        // Parsing, range and policy failures all land in the catch below, so any bad value yields
        // 204 rather than an error.
        S3Errors.requireValid(SUCCESS_STATUSES.contains(successStatus));
        if (policy != null) {
          policy.checkSuccessActionStatus(value);
        }
        return successStatus;
      }
    } catch (Throwable t) {
      return DEFAULT_STATUS;
    }
  }

  private PostPolicy parsePolicy() {
    String policy = getFormValue(FormField.POLICY, false);
    // An absent or empty policy field gives null, which leaves the request without a policy.
    if (!Strings.isNullOrEmpty(policy)) {
      return new PostPolicy(policy);
    }
    return null;
  }

  private String getFormValue(FormField field, boolean required) {
    try {
      Part part = getPart(field, required);
      if (part == null) {
        return null;
      }
      String value =
          CharStreams.toString(new InputStreamReader(part.getInputStream(), StandardCharsets.UTF_8));
      // A required field that is present but empty is treated like a missing one.
      if (required && Strings.isNullOrEmpty(value)) {
          throw new S3Exception(S3ErrorCode.UserKeyMustBeSpecified);
      }
      return value;
    } catch (IOException | ServletException e) {
      throw new S3Exception(S3ErrorCode.MalformedPOSTRequest);
    }
  }

  private Part getPart(FormField field, boolean required)
      throws IOException, ServletException {
    // Looked up by the field's exact wire name; optional fields may come back null.
    Part part = request.getPart(field.toString());
    if (required && part == null) {
      throw new S3Exception(S3ErrorCode.UserKeyMustBeSpecified);
    }
    return part;
  }
}
