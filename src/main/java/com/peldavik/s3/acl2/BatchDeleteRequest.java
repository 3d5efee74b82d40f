package com.peldavik.s3.acl2;

import com.peldavik.foundation.Clock;
import com.peldavik.s3.request.RequestContext;
import com.peldavik.util.XmlParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A POST on a bucket: deleting the objects its XML body lists (?delete), or a browser form upload
 * of one object (PostObject), whose key, content and metadata come from the form fields.
 */
public class BatchDeleteRequest extends WriteRequestBase {

    /** The objects a DeleteObjects request names, and whether only failures are to be reported. */
    public static class DeleteList {
        private final List<ObjectIdentifier> objects = new ArrayList<>();
        private boolean quiet;

        public List<ObjectIdentifier> getObjects() {
            return objects;
        }

        public boolean isQuiet() {
            return quiet;
        }
    }

    private final ObjectBatchOperation operation;
    private final DeleteList deleteList = new DeleteList();

    public BatchDeleteRequest(RequestContext request) throws S3Exception {
        super(request);
        S3Errors.requireValid(request.getBucket().hasBucketName());
        // The ?delete parameter alone decides the operation; any other POST on a bucket is taken
        // as a form upload.
        if (request.hasHeader(QueryParameter.DELETE)) {
            operation = ObjectBatchOperation.DeleteObjects;
            // A delete carries no object metadata; only PostObject sets it.
            objectMetadata = null;
            parseDeleteList(request);
        } else {
            operation = ObjectBatchOperation.PostObject;
            PostFormRequest form = request.getMultipartUpload();
            // The form's key is the request path's object name (RequestContext took it from it).
            S3Errors.requireValid(request.getBucket().hasObjectName());
            objectMetadata = request.getBucket().toObjectPath().copyWith(null,
                    null,
                    request.getBody().getTenantDomain(),
                    form.getContentType(),
                    form.getContentEncoding(),
                    null,
                    form.getCacheControl(),
                    form.getContentDisposition(),
                    form.getExpires(),
                    form.getContentLength(),
                    form.getStorageClass(),
                    Clock.currentTimeMillis(),
                    form.getMetadata(),
                    new AclPolicy(request.getBody(), form.getAcl()),
                    new Encryption(Collections.emptyMap()),
                    null,
                    false);
        }
    }

    public ObjectBatchOperation getOperation() {
        return operation;
    }

    public DeleteList getDeleteList() {
        return deleteList;
    }

    /** The form's redirect on success, null for none (PostObject only). */
    public String getRedirect() {
        return getRequest().getMultipartUpload().getRedirect();
    }

    /** The status a successful form upload answers with (PostObject only). */
    public int getSuccessActionStatus() {
        return getRequest().getMultipartUpload().getSuccessActionStatus();
    }

    private void parseDeleteList(RequestContext request) {
        Document document;
        // The stream is closed on every path, also when parsing fails.
        try (InputStream body = request.getBodyStream(false)) {
            document = XmlParser.parse(body);
        } catch (Throwable e) {
            // Any failure while reading or parsing, even an Error, is answered as MalformedXML.
            throw new S3Exception(S3ErrorCode.MalformedXML, e);
        }
        Element root = document.getDocumentElement();
        if (root == null || !"Delete".equals(root.getNodeName())) {
            throw new S3Exception(S3ErrorCode.MalformedXML);
        }
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Skips whitespace text and comments between the elements.
            if (!(node instanceof Element)) {
                continue;
            }
            if ("Quiet".equals(node.getNodeName())) {
                // Only "true", in any case, sets quiet; any other text is false and does not fail
                // the request.
                deleteList.quiet = Boolean.parseBoolean(node.getTextContent().trim());
            } else if ("Object".equals(node.getNodeName())) {
                String key = childText((Element) node, "Key");
                // An Object without Key fails the whole request; a missing VersionId just gives
                // null.
                if (key == null) {
                    throw new S3Exception(S3ErrorCode.MalformedXML);
                }
                // Duplicate keys are kept as separate entries.
                deleteList.objects.add(new ObjectIdentifier(key, childText((Element) node, "VersionId")));
            }
        }
        // At most 1000 keys per request, as S3 allows.
        S3Errors.requireValid(deleteList.objects.size() <= 1000);
    }

    private static String childText(Element parent, String name) {
        // getElementsByTagName searches all descendants, not only direct children, and the first
        // in document order is taken.
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
