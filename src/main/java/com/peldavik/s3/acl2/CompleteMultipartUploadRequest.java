/*
 * Parses a POST on an object into one of two multipart actions, chosen by query parameter in the
 * constructor: starting an upload, with object metadata built from the request headers, or
 * completing one, with the upload id from the query and the part list from the XML body. All
 * parsing happens during construction. A built instance therefore holds a valid action and, when
 * completing, a non-empty list of parts with strictly rising numbers. Any malformed input fails
 * with an S3Exception instead.
 */
package com.peldavik.s3.acl2;

import com.peldavik.foundation.logging.Logging;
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
 * A POST on an object that starts a multipart upload (?uploads; the object's metadata comes from
 * the request's headers) or completes one (?uploadId; the parts to join, in ascending order,
 * come from the XML body).
 */
public class CompleteMultipartUploadRequest extends WriteRequestBase {

    private final CompleteMultipartUploadAction action;
    private final String uploadId;
    /**
     * Filled only by parseParts, in the body's order; stays empty when an upload is started.
     */
    private final List<CompletedPart> parts = new ArrayList<>();

    public CompleteMultipartUploadRequest(RequestContext request, AuthProvider auth)
            throws S3Exception {
        super(request);
        S3Errors.requireValid(request.getBucket().hasObjectName());
        // The ?uploads parameter is checked first, so a request carrying both parameters starts an
        // upload.
        if (request.hasHeader(QueryParameter.UPLOADS)) {
            action = CompleteMultipartUploadAction.InitiateMultipartUpload;
            uploadId = null;
            // The builder gets no ACL, so the grants come from the ACL headers; size is 0 because
            // no object data is written yet.
            objectMetadata = new ObjectMetadataBuilder(request.getBucket(), request.getHeaders(),
                    null, auth, request.getBody())
                    .build(request.getBucket().toObjectPath(), request.getBody().getTenantDomain(), 0);
            request.drainUnexpectedBody();
        } else if (request.hasHeader(QueryParameter.UPLOAD_ID)) {
            action = CompleteMultipartUploadAction.CompleteMultipartUpload;
            uploadId = request.getHeader(QueryParameter.UPLOAD_ID);
            objectMetadata = request.getBucket().toObjectPath();
            parseParts(request);
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Not implemented: POST object %s with operation %s",
                    request.getBucket(), request.findHeaderWithoutValue());
            throw new S3Exception(S3ErrorCode.NotImplemented);
        }
    }

    public CompleteMultipartUploadAction getAction() {
        return action;
    }

    public CompleteMultipartUploadAction getOperation() {
        return action;
    }

    public String getUploadId() {
        return uploadId;
    }

    public List<CompletedPart> getParts() {
        return parts;
    }

    public RequestContext getRequestContext() {
        return getRequest();
    }

    private void parseParts(RequestContext request) {
        Document document;
        // Try-with-resources closes the stream; any failure to read, parse or close it, not only
        // an IOException, becomes MalformedXML.
        try (InputStream body = request.getBodyStream(false)) {
            document = XmlParser.parse(body);
        } catch (Throwable e) {
            throw new S3Exception(S3ErrorCode.MalformedXML, e);
        }
        Element root = document.getDocumentElement();
        if (root == null || !"CompleteMultipartUpload".equals(root.getNodeName())) {
            throw new S3Exception(S3ErrorCode.MalformedXML);
        }
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node part = nodes.item(i);
            // Whitespace text and any element other than Part between the parts are skipped.
            if (!(part instanceof Element) || !"Part".equals(part.getNodeName())) {
                continue;
            }
            String number = childText((Element) part, "PartNumber");
            String eTag = childText((Element) part, "ETag");
            if (number == null || eTag == null) {
                throw new S3Exception(S3ErrorCode.MalformedXML);
            }
            int partNumber;
            try {
                // A number such as "abc" or "99999999999" (beyond int range) throws
                // NumberFormatException and is answered as MalformedXML.
                partNumber = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                throw new S3Exception(S3ErrorCode.MalformedXML, e);
            }
            // Parts are to be listed in ascending order of their numbers.
            if (!parts.isEmpty() && parts.get(parts.size() - 1).getNumber() >= partNumber) {
                // Each number must exceed the previous one, which also rejects duplicates: for 1,
                // 3, 2 the check at 2 sees 3 >= 2 and fails with InvalidPart.
                throw new S3Exception(S3ErrorCode.InvalidPart);
            }
            // Every double quote is removed, so an ETag sent as "a1b2" in quotes is stored as
            // a1b2.
            parts.add(new CompletedPart(partNumber, eTag.replace("\"", "")));
        }
        if (parts.isEmpty()) {
            throw new S3Exception(S3ErrorCode.MalformedXML);
        }
    }

    private static String childText(Element parent, String name) {
        // getElementsByTagName searches all descendants, not only direct children, and the first
        // match in document order wins; its text is trimmed, and null means absent.
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
