/*
 * Parses the body and query of a PUT on a bucket into one operation and the data it needs. The
 * constructor picks the operation from the query parameters, reads the XML body for CORS,
 * versioning or object lock, and fills only the field that operation uses. The static helpers
 * share one parsing path: parseBody checks the root element, and children and texts walk its
 * direct children. Any malformed input raises S3Exception with MalformedXML, or NotImplemented for
 * an unknown bucket subresource.
 */
package com.peldavik.s3.acl2;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRBUCKETS;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.s3.acl.Bucket;
import com.peldavik.s3.auth.AuthProvider;
import com.peldavik.s3.request.RequestContext;
import com.peldavik.util.XmlParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A PUT on a bucket: creating it, or setting its ACL, CORS rules, versioning or object lock
 * configuration from the request's XML body (the ACL also from its headers).
 */
public class BucketConfigRequest extends BaseRequest {

    /**
     * Fixed by the constructor; callers branch on it to decide which of the getters below holds
     * data.
     */
    private final BucketConfigOperation operation;
    private final Bucket bucket;
    /**
     * Set only for PutBucketAcl and CreateBucket; the three configuration fields below are each
     * set only by their own operation, so every other getter returns null.
     */
    private AclPolicy acl;
    private DIRBUCKETS.CORSConfiguration corsConfiguration;
    private DIRBUCKETS.BucketVersioning bucketVersioning;
    private DIRBUCKETS.ObjectLockConfiguration objectLockConfiguration;

    public BucketConfigRequest(RequestContext request, AuthProvider auth) throws S3Exception {
        super(request);
        S3Errors.requireValid(request.getBucket().hasBucketName());
        bucket = request.getBucket().toBucketPath();
        // The checks run in this order and the first match wins, so a request naming both ?acl and
        // ?cors is handled as an ACL change.
        if (request.hasHeader(QueryParameter.ACL)) {
            operation = BucketConfigOperation.PutBucketAcl;
            // The ACL comes from the body when there is one, else from the ACL headers.
            acl = request.getDecodedLength() > 0 ? new AclPolicy(request)
                    : new AclPolicy(request.getHeaders(), request.getBody());
            // Email grants are turned into account ids here, with the caller's auth provider,
            // before the policy is handed out by getAcl.
            acl.resolveEmailGrants(auth);
        } else if (request.hasHeader(QueryParameter.CORS)) {
            operation = BucketConfigOperation.PutBucketCors;
            corsConfiguration = parseCors(parseBody(request, "CORSConfiguration"));
        } else if (request.hasHeader(QueryParameter.VERSIONING)) {
            operation = BucketConfigOperation.PutBucketVersioning;
            bucketVersioning = parseVersioning(parseBody(request, "VersioningConfiguration"));
        } else if (request.hasHeader(QueryParameter.OBJECT_LOCK)) {
            operation = BucketConfigOperation.PutObjectLockConfiguration;
            objectLockConfiguration = parseObjectLock(parseBody(request, "ObjectLockConfiguration"));
        } else if (request.findHeaderWithoutValue() == null) {
            // Only a request with no valueless query parameter creates the bucket; any other one
            // falls through to NotImplemented.
            operation = BucketConfigOperation.CreateBucket;
            acl = new AclPolicy(request.getHeaders(), request.getBody());
            acl.resolveEmailGrants(auth);
            // The location constraint a body may name is not used: buckets have one location.
            request.drainUnexpectedBody();
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: PUT bucket %s with operation %s",
                    request.getBucket(), request.findHeaderWithoutValue());
            throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }

    public BucketConfigOperation getOperation() {
        return operation;
    }

    public Bucket getTargetBucket() {
        return bucket;
    }

    public AclPolicy getAcl() {
        return acl;
    }

    public DIRBUCKETS.CORSConfiguration getCorsConfiguration() {
        return corsConfiguration;
    }

    public DIRBUCKETS.BucketVersioning getBucketVersioning() {
        return bucketVersioning;
    }

    public DIRBUCKETS.ObjectLockConfiguration getObjectLockConfiguration() {
        return objectLockConfiguration;
    }

    /** The body's root element, which must have the given name (MalformedXML otherwise). */
    private static Element parseBody(RequestContext request, String rootName) {
        Document document;
        // The body stream is closed by try-with-resources even when parsing fails; any Throwable
        // from reading or parsing becomes MalformedXML.
        try (InputStream body = request.getBodyStream(false)) {
            document = XmlParser.parse(body);
        } catch (Throwable e) {
            throw new S3Exception(S3ErrorCode.MalformedXML, e);
        }
        Element root = document.getDocumentElement();
        // The root name is compared exactly, without namespace handling, so <Delete> in place of
        // <CORSConfiguration> is rejected.
        if (root == null || !rootName.equals(root.getNodeName())) {
            throw new S3Exception(S3ErrorCode.MalformedXML);
        }
        return root;
    }

    /** Each CORSRule, once per AllowedOrigin it names. */
    private static DIRBUCKETS.CORSConfiguration parseCors(Element root) {
        DIRBUCKETS.CORSConfiguration.Builder configuration = DIRBUCKETS.CORSConfiguration.newBuilder();
        // A document without any CORSRule yields an empty configuration rather than an error.
        for (Element ruleElement : children(root, "CORSRule")) {
            DIRBUCKETS.CORSRule.Builder rule = DIRBUCKETS.CORSRule.newBuilder();
            rule.addAllAllowedMethod(texts(ruleElement, "AllowedMethod"));
            rule.addAllAllowedHeader(texts(ruleElement, "AllowedHeader"));
            rule.addAllExposeHeader(texts(ruleElement, "ExposeHeader"));
            // Only the first MaxAgeSeconds counts; a value such as "abc" makes parseInt fail and
            // becomes MalformedXML.
            List<String> maxAge = texts(ruleElement, "MaxAgeSeconds");
            try {
                if (!maxAge.isEmpty()) {
                    rule.setMaxAgeSeconds(Integer.parseInt(maxAge.get(0)));
                }
            } catch (NumberFormatException e) {
                throw new S3Exception(S3ErrorCode.MalformedXML, e);
            }
            List<String> origins = texts(ruleElement, "AllowedOrigin");
            // Each rule needs at least one AllowedOrigin and one AllowedMethod.
            if (origins.isEmpty() || rule.getAllowedMethodCount() == 0) {
                throw new S3Exception(S3ErrorCode.MalformedXML);
            }
            // The stored rule holds one origin, so a rule with two origins and GET becomes two
            // entries, each with GET.
            for (String origin : origins) {
                configuration.addCorsRule(rule.clone().setAllowedOrigin(origin));
            }
        }
        return configuration.build();
    }

    private static DIRBUCKETS.BucketVersioning parseVersioning(Element root) {
        List<String> status = texts(root, "Status");
        if (status.isEmpty()) {
            return DIRBUCKETS.BucketVersioning.OFF;
        }
        // Only the first Status counts, and the match is case-sensitive: "enabled" is rejected,
        // while a missing Status means versioning OFF.
        switch (status.get(0)) {
            case "Enabled":
                return DIRBUCKETS.BucketVersioning.ON;
            case "Suspended":
                return DIRBUCKETS.BucketVersioning.SUSPENDED;
            default:
                throw new S3Exception(S3ErrorCode.MalformedXML);
        }
    }

    private static DIRBUCKETS.ObjectLockConfiguration parseObjectLock(Element root) {
        // Enabled only when some ObjectLockEnabled element reads exactly "Enabled"; any other text
        // leaves it false.
        DIRBUCKETS.ObjectLockConfiguration.Builder configuration =
                DIRBUCKETS.ObjectLockConfiguration.newBuilder()
                        .setEnabled(texts(root, "ObjectLockEnabled").contains("Enabled"));
        try {
            // The setters overwrite, so when several rules or values are given, the last Mode,
            // Days and Years read win.
            for (Element rule : children(root, "Rule")) {
                for (Element retention : children(rule, "DefaultRetention")) {
                    for (String mode : texts(retention, "Mode")) {
                        configuration.setMode(DIRDATAMODEL.S3Metadata.ObjectLockMode.valueOf(mode));
                    }
                    for (String days : texts(retention, "Days")) {
                        configuration.setDefaultRetentionDays(Long.parseLong(days));
                    }
                    for (String years : texts(retention, "Years")) {
                        configuration.setDefaultRetentionYears(Long.parseLong(years));
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            throw new S3Exception(S3ErrorCode.MalformedXML, e);
        }
        return configuration.build();
    }

    /**
     * Unlike getElementsByTagName, only direct children match, kept in document order, so a nested
     * element of the same name is skipped.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(node.getNodeName())) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    private static List<String> texts(Element parent, String name) {
        List<String> texts = new ArrayList<>();
        for (Element element : children(parent, name)) {
            // Surrounding whitespace is trimmed, so " Enabled " in the XML compares equal to
            // "Enabled".
            texts.add(element.getTextContent().trim());
        }
        return texts;
    }
}
