/*
 * Turns finished object operations into HTTP responses. It produces XML bodies for part listings,
 * copies, multipart initiation and completion, batch deletes and form uploads, headers plus the
 * content stream for object reads, and an ETag header alone for plain stores. Each XML builder
 * creates a standalone DOM document through newDocument, adds elements with append and serializes
 * them with toBytes in the request's charset; createListPartsResponse builds its tree inline the
 * same way. Every builder wrapped in try catches any Throwable, cancels the metric timer, logs the
 * error and rethrows it unchecked.
 */
package com.peldavik.s3.acl2;

import com.google.common.base.Strings;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.multipart.MultipartUpload;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A factory to create object responses.
 *
 */
public abstract class ObjectResponseFactory {

    /**
     * A private constructor on an abstract class leaves only the static methods usable.
     */
    private ObjectResponseFactory() { }

    /**
     * Returns the ListParts response as specified by the AWS API.
     *
     * @param request Request to list parts of a multipart upload.
     * @param upload Multipart upload for which the parts are listed.
     * @param partIterator Iterator over upload parts.
     * @param metricTimer Timer for the metric of this operation.
     * @return Response to list parts of a multipart upload.
     */
    public static HttpResponse createListPartsResponse(GetObjectRequest request, MultipartUpload upload,
                                                       Iterator<S3Object> partIterator, MetricTimer metricTimer) {
        // The asserts act only when assertions are enabled. maxParts and partNumberMarker are read
        // from the request directly, and for operations other than ListMultipartUpload maxParts is
        // -1, so no part would be listed.
        assert request != null;
        assert upload != null;
        assert partIterator != null;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();
            doc.setXmlStandalone(true);
            Element root = doc.createElement("ListPartsResult");
            root.setAttribute("xmlns", "http://s3.amazonaws.com/doc/2006-03-01/");
            // Add the bucket name.
            Element bucket = doc.createElement("Bucket");
            bucket.appendChild(doc.createTextNode(request.getBucket().getBucketName()));
            root.appendChild(bucket);
            // Add the encoding.
            Element encodingType = doc.createElement("Encoding-Type");
            // The Encoding-Type element is always present, but it stays empty when the request's
            // encoding equals the response's default charset.
            if (!HttpResponse.CHARSET.displayName().equals(request.encodingType.getDisplayName())) {
                encodingType.appendChild(doc.createTextNode(request.encodingType.getDisplayName()));
            }
            root.appendChild(encodingType);
            // Add the key.
            Element key = doc.createElement("Key");
            key.appendChild(doc.createTextNode(request.getBucket().getObjectName()));
            root.appendChild(key);
            // Add the upload ID.
            Element uploadId = doc.createElement("UploadId");
            uploadId.appendChild(doc.createTextNode(upload.getId()));
            root.appendChild(uploadId);
            // Add the initiator.
            Element initiator = doc.createElement("Initiator");
            Element initiatorId = doc.createElement("ID");
            // Initiator and Owner both use the owner value from the upload metadata, for the ID
            // and the display name alike.
            initiatorId.appendChild(doc.createTextNode(upload.getMetadata().getOwner().getValue()));
            initiator.appendChild(initiatorId);
            Element initiatorName = doc.createElement("DisplayName");
            initiatorName.appendChild(doc.createTextNode(upload.getMetadata().getOwner().getValue()));
            initiator.appendChild(initiatorName);
            root.appendChild(initiator);
            // Add the owner.
            Element owner = doc.createElement("Owner");
            Element ownerId = doc.createElement("ID");
            ownerId.appendChild(doc.createTextNode(upload.getMetadata().getOwner().getValue()));
            owner.appendChild(ownerId);
            Element ownerName = doc.createElement("DisplayName");
            ownerName.appendChild(doc.createTextNode(upload.getMetadata().getOwner().getValue()));
            owner.appendChild(ownerName);
            root.appendChild(owner);
            // Add the storage class.
            Element storageClass = doc.createElement("StorageClass");
            storageClass.appendChild(doc.createTextNode(upload.getMetadata().getStorageClass().toString()));
            root.appendChild(storageClass);
            // Add the part number marker. (part number marker or beginning of upload listing).
            Element partNumberMarker = doc.createElement("PartNumberMarker");
            // This echoes the marker the request used; 0 means the listing started at the
            // beginning.
            partNumberMarker.appendChild(doc.createTextNode(Integer.toString(request.partNumberMarker)));
            root.appendChild(partNumberMarker);
            // Add the maximum of parts
            Element maxParts = doc.createElement("MaxParts");
            maxParts.appendChild(doc.createTextNode(Integer.toString(request.maxParts)));
            root.appendChild(maxParts);
            // Construct the part list.
            int numberOfParts = 0;
            String lastPartNumber = null;
            // The loop stops at maxParts parts, at the end of the iterator, or at a null part. For
            // example, maxParts 2 over parts 1, 2, 3 lists 1 and 2 and leaves 3 in the iterator.
            while (partIterator.hasNext() && numberOfParts < request.maxParts) {
                S3Object part = partIterator.next();
                if (part == null) {
                    break;
                }
                numberOfParts++;
                Element partElement = doc.createElement("Part");
                Element partNumber = doc.createElement("PartNumber");
                // The part number is the last path segment of the name: a name ending in a
                // separator then 7 gives 7, and a name without a separator is used whole.
                int partOffset = part.getName().lastIndexOf(File.separator);
                if (partOffset < 0) {
                    partOffset = 0;
                } else {
                    partOffset++;
                }
                lastPartNumber = part.getName().substring(partOffset);
                partNumber.appendChild(doc.createTextNode(lastPartNumber));
                partElement.appendChild(partNumber);
                // Add the last modified timestamp.
                Element lastModified = doc.createElement("LastModified");
                // Part times use ISO 8601, as XML listings do, while the read response headers use
                // RFC 1123.
                lastModified.appendChild(doc.createTextNode(HttpDates.formatIso8601(part.getLastModifiedMs())));
                partElement.appendChild(lastModified);
                // Add the ETag of the part.
                Element etag = doc.createElement("ETag");
                etag.appendChild(doc.createTextNode(part.getQuotedEtag()));
                partElement.appendChild(etag);
                Element size = doc.createElement("Size");
                size.appendChild(doc.createTextNode(Long.toString(part.getSize())));
                partElement.appendChild(size);
                root.appendChild(partElement);
            }
            // Add is truncated information.
            Element isTruncated = doc.createElement("IsTruncated");
            // Truncated if the max parts limit was hit and more parts remain to be listed.
            if (numberOfParts == request.maxParts && partIterator.hasNext()) {
                // In the 1, 2, 3 example with maxParts 2, part 3 is still pending, so IsTruncated
                // is true and NextPartNumberMarker is 2. Had only parts 1 and 2 existed, hasNext
                // would be false and IsTruncated false. NextPartNumberMarker is appended before
                // IsTruncated, so it comes first in the output.
                assert lastPartNumber != null;
                isTruncated.appendChild(doc.createTextNode(Boolean.toString(Boolean.TRUE)));
                Element nextPartNumberMarker = doc.createElement("NextPartNumberMarker");
                nextPartNumberMarker.appendChild(doc.createTextNode(lastPartNumber));
                root.appendChild(nextPartNumberMarker);
            } else {
                isTruncated.appendChild(doc.createTextNode(Boolean.toString(Boolean.FALSE)));
            }
            root.appendChild(isTruncated);
            doc.appendChild(root);

            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            // The body is encoded in the request's charset, and no Content-Length header is set by
            // this method.
            byte[] responseBodyBytes = writer.toString().getBytes(request.encodingType.getCharset());
            return new HttpResponse(responseBodyBytes, metricTimer);
        } catch (Throwable t) {
            metricTimer.cancel();
            Logging.logError(Logging.LEVEL_ERROR, request, t, "Message could not be created.");
            throw new RuntimeException(t);
        }
    }

    /**
     * Returns a response to an object request as specified by the AWS API.
     *
     * @param request Object request.
     * @param object Object whose metadata is returned.
     * @param content Content of the object.
     * @param metricTimer Timer for the metric of this operation.
     * @return Object response.
     */
    public static HttpResponse createObjectResponse(ObjectRequest request, S3Object object, InputStream content, MetricTimer metricTimer) {
        assert request != null;
        assert object != null;

        // A new header map owned by this response; nothing is taken from the caller.
        Map<String, String> headers = new HashMap<>();
        try {
            headers.put("ETag", object.getQuotedEtag());
            if (object.getStorageClass() != null) {
                headers.put("x-amz-storage-class", object.getStorageClass().toString());
            }

            // Apply a requested byte range to the response size.
            long size = object.getSize();
            // The range receives the object size before hasRange and getLength are read. For a
            // 1000-byte object and a range whose length is 100, Content-Length becomes 100,
            // Content-Range is added and the status is 206.
            final RangeHeader range = request.getConditions().getRange();
            range.setTotalLength(size);
            final boolean httpPartialContentResponse = range.hasRange();
            if(httpPartialContentResponse) {
                size = range.getLength();
            }

            // A size of zero, whether from an empty object or an empty range, omits Content-Length
            // and drops the stream.
            if(size > 0) {
                headers.put("Content-Length", Long.toString(size));
            } else if(content != null) {
                // No body is sent, so the stream is closed here.
                content.close();
                content = null;
            }

            if(httpPartialContentResponse) {
                headers.put("Content-Range", range.toContentRangeHeader());
            }

            // Last-Modified is formatted from the full stored time, while ConditionalHeaders
            // compares that time cut to whole seconds.
            headers.put("Last-Modified", HttpDates.formatRfc1123(object.getLastModifiedMs()));

            // The lock date and mode headers are both added, and only when the object has a
            // retention.
            if (object.getRetention() != null) {
                headers.put("x-amz-object-lock-retain-until-date", object.getRetention().getRetainUntilDate());
                headers.put("x-amz-object-lock-mode", object.getRetention().getMode());
            }

            // Only GetObjectRequest carries response overrides. For HEAD, or when an override is
            // null or empty, the object's own value is used. Only Content-Type falls back to
            // application/octet-stream; the other headers are simply omitted when no value exists.
            if (request instanceof GetObjectRequest && !Strings.isNullOrEmpty(((GetObjectRequest) request).responseContentType)) {
                // Override "Content-Type" header.
                headers.put("Content-Type", ((GetObjectRequest) request).responseContentType);
            } else if (!Strings.isNullOrEmpty(object.getContentType())) {
                headers.put("Content-Type", object.getContentType());
            } else {
                headers.put("Content-Type", "application/octet-stream");
            }

            if (request instanceof GetObjectRequest && !Strings.isNullOrEmpty(((GetObjectRequest) request).responseContentLanguage)) {
                // Override "Content-Language" header.
                headers.put("Content-Language", ((GetObjectRequest) request).responseContentLanguage);
            } else if (!Strings.isNullOrEmpty(object.getContentLanguage())) {
                headers.put("Content-Language", object.getContentLanguage());
            }

            if (request instanceof GetObjectRequest && !Strings.isNullOrEmpty(((GetObjectRequest) request).responseExpires)) {
                // Override "Expires" header.
                headers.put("Expires", ((GetObjectRequest) request).responseExpires);
            } else if (!Strings.isNullOrEmpty(object.getExpires())) {
                headers.put("Expires", object.getExpires());
            }

            if (request instanceof GetObjectRequest && !Strings.isNullOrEmpty(((GetObjectRequest) request).responseCacheControl)) {
                // Override "Cache-Control" header.
                headers.put("Cache-Control", ((GetObjectRequest) request).responseCacheControl);
            } else if (!Strings.isNullOrEmpty(object.getCacheControl())) {
                headers.put("Cache-Control", object.getCacheControl());
            }

            if (request instanceof GetObjectRequest && !Strings.isNullOrEmpty(((GetObjectRequest) request).responseContentDisposition)) {
                // Override "Content-Disposition" header.
                headers.put("Content-Disposition", ((GetObjectRequest) request).responseContentDisposition);
            } else if (!Strings.isNullOrEmpty(object.getContentDisposition())) {
                headers.put("Content-Disposition", object.getContentDisposition());
            }

            if (request instanceof GetObjectRequest && !Strings.isNullOrEmpty(((GetObjectRequest) request).responseContentEncoding)) {
                // Override "Content-Encoding" header.
                headers.put("Content-Encoding", ((GetObjectRequest) request).responseContentEncoding);
            } else if (!Strings.isNullOrEmpty(object.getContentEncoding())) {
                headers.put("Content-Encoding", object.getContentEncoding());
            }

            // Add metadata to HTTP headers.
            headers.putAll(object.getUserMetadata());
            // The status follows the range: 206 for a partial read and the default otherwise. User
            // metadata was merged last, so it replaces any header above that has the same name.
            if(httpPartialContentResponse) {
                return new HttpResponse(206, headers, content, metricTimer);
            } else {
                return new HttpResponse(headers, content, metricTimer);
            }
        } catch (Throwable t) {
            metricTimer.cancel();
            Logging.logError(Logging.LEVEL_ERROR, request, "Message could not be created.",  t);
            throw new RuntimeException(t);
        }
    }

    /**
     * Returns the response to a stored object or part: its ETag (RequestDispatcher adds the
     * version id).
     */
    public static HttpResponse createPutResponse(PutObjectRequest request, S3Object object,
                                                 MetricTimer metricTimer) {
        // Only the ETag header is set, and there is no body.
        Map<String, String> headers = new HashMap<>();
        headers.put("ETag", object.getQuotedEtag());
        // The cast on null selects the constructor overload that takes an InputStream.
        return new HttpResponse(headers, (InputStream) null, metricTimer);
    }

    /**
     * Returns the CopyObjectResult (or, for a part, CopyPartResult) of a copy: the target's last
     * modification and ETag.
     */
    public static HttpResponse createCopyResponse(PutObjectRequest request, S3Object object,
                                                  MetricTimer metricTimer, boolean part) {
        try {
            Document doc = newDocument();
            // The part flag picks the root: COPY_PART_RESULT for a part copy, COPY_OBJECT_RESULT
            // otherwise.
            Element root = doc.createElement(part ? XmlTag.COPY_PART_RESULT.toString()
                    : XmlTag.COPY_OBJECT_RESULT.toString());
            root.setAttribute(XmlTag.XMLNS.toString(), XmlTag.XMLNS_AWS.toString());
            // The target's last modification is written in ISO 8601, followed by its quoted ETag.
            append(doc, root, XmlTag.LAST_MODIFIED, HttpDates.formatIso8601(object.getLastModifiedMs()));
            append(doc, root, XmlTag.ETAG, object.getQuotedEtag());
            doc.appendChild(root);
            return new HttpResponse(toBytes(doc, request), metricTimer);
        } catch (Throwable t) {
            metricTimer.cancel();
            Logging.logError(Logging.LEVEL_ERROR, request, t, "Message could not be created.");
            throw new RuntimeException(t);
        }
    }

    /** Returns the InitiateMultipartUploadResult: bucket, key and the new upload's id. */
    public static HttpResponse createInitiateResponse(CompleteMultipartUploadRequest request,
                                                      MultipartUpload upload, MetricTimer metricTimer) {
        try {
            Document doc = newDocument();
            Element root = doc.createElement(XmlTag.INITIATE_MULTIPART_UPLOAD_RESULT.toString());
            root.setAttribute(XmlTag.XMLNS.toString(), XmlTag.XMLNS_AWS.toString());
            append(doc, root, XmlTag.BUCKET, request.getBucket().getBucketName());
            append(doc, root, XmlTag.KEY, request.getBucket().getObjectName());
            // The upload ID comes from the newly created upload, while the bucket and key come
            // from the request's bucket context.
            append(doc, root, XmlTag.UPLOAD_ID, upload.getId());
            doc.appendChild(root);
            return new HttpResponse(toBytes(doc, request), metricTimer);
        } catch (Throwable t) {
            metricTimer.cancel();
            Logging.logError(Logging.LEVEL_ERROR, request, t, "Message could not be created.");
            throw new RuntimeException(t);
        }
    }

    /** Returns the CompleteMultipartUploadResult: location, bucket, key and the object's ETag. */
    public static HttpResponse createCompleteResponse(MultipartUpload upload,
                                                      CompleteMultipartUploadRequest request,
                                                      MetricTimer metricTimer) {
        try {
            Document doc = newDocument();
            // The root name is a literal here, while the other builders take theirs from XmlTag.
            Element root = doc.createElement("CompleteMultipartUploadResult");
            root.setAttribute(XmlTag.XMLNS.toString(), XmlTag.XMLNS_AWS.toString());
            // Location is the request URL as received.
            append(doc, root, XmlTag.LOCATION, request.getRequest().getRequestUrl());
            append(doc, root, XmlTag.BUCKET, request.getBucket().getBucketName());
            append(doc, root, XmlTag.KEY, request.getBucket().getObjectName());
            // The ETag is the quoted ETag from the completed upload's metadata.
            append(doc, root, XmlTag.ETAG, upload.getMetadata().getQuotedEtag());
            doc.appendChild(root);
            return new HttpResponse(toBytes(doc, request), metricTimer);
        } catch (Throwable t) {
            metricTimer.cancel();
            Logging.logError(Logging.LEVEL_ERROR, request, t, "Message could not be created.");
            throw new RuntimeException(t);
        }
    }

    /**
     * Returns the DeleteResult of a DeleteObjects request: the deleted objects (not in quiet
     * mode) and the errors.
     */
    public static HttpResponse createBatchDeleteResponse(BatchDeleteRequest request,
                                                         Collection<ObjectIdentifier> deleted,
                                                         Collection<DeleteError> errors,
                                                         MetricTimer metricTimer) {
        try {
            Document doc = newDocument();
            Element root = doc.createElement(XmlTag.DELETE_RESULT.toString());
            root.setAttribute(XmlTag.XMLNS.toString(), XmlTag.XMLNS_AWS.toString());
            // Quiet mode drops only the Deleted entries; errors are listed in every mode.
            if (!request.getDeleteList().isQuiet()) {
                for (ObjectIdentifier object : deleted) {
                    Element element = doc.createElement(XmlTag.DELETED.toString());
                    append(doc, element, XmlTag.KEY, object.getKey());
                    // VersionId is written only when the entry carries a non-empty version ID; the
                    // same holds for errors below.
                    if (!Strings.isNullOrEmpty(object.getVersionId())) {
                        append(doc, element, XmlTag.VERSION_ID, object.getVersionId());
                    }
                    root.appendChild(element);
                }
            }
            for (DeleteError error : errors) {
                Element element = doc.createElement("Error");
                append(doc, element, XmlTag.KEY, error.getObject().getKey());
                if (!Strings.isNullOrEmpty(error.getObject().getVersionId())) {
                    append(doc, element, XmlTag.VERSION_ID, error.getObject().getVersionId());
                }
                Element code = doc.createElement("Code");
                // Code is the error code's constant name and Message is its message field.
                code.appendChild(doc.createTextNode(error.getErrorCode().name()));
                element.appendChild(code);
                Element message = doc.createElement("Message");
                message.appendChild(doc.createTextNode(error.getErrorCode().message));
                element.appendChild(message);
                root.appendChild(element);
            }
            doc.appendChild(root);
            return new HttpResponse(toBytes(doc, request), metricTimer);
        } catch (Throwable t) {
            metricTimer.cancel();
            Logging.logError(Logging.LEVEL_ERROR, request, t, "Message could not be created.");
            throw new RuntimeException(t);
        }
    }

    /**
     * Returns the answer to a form upload: a redirect when the form asks for one, else its success
     * status, with a PostResponse document for 201; with the bucket's CORS headers.
     */
    public static HttpResponse createPostObjectResponse(Map<String, String> headers,
                                                        BatchDeleteRequest request, S3Object object,
                                                        MetricTimer metricTimer) {
        try {
            String location = request.getRequest().getRequestUrl();
            // The caller's header map is changed in place, so the caller sees the ETag and
            // Location afterwards.
            headers.put("ETag", object.getQuotedEtag());
            headers.put("Location", location);
            // A non-empty redirect replaces Location and answers 303 with no body, before the
            // success status is consulted.
            String redirect = request.getRedirect();
            if (!Strings.isNullOrEmpty(redirect)) {
                headers.put("Location", redirect);
                return new HttpResponse(303, headers, null, metricTimer);
            }
            int status = request.getSuccessActionStatus();
            // Any status other than 201 is sent without a body. Only 201 gets the PostResponse
            // document, whose root carries no namespace attribute.
            if (status != 201) {
                return new HttpResponse(status, headers, null, metricTimer);
            }
            Document doc = newDocument();
            Element root = doc.createElement(XmlTag.POST_RESPONSE.toString());
            append(doc, root, XmlTag.LOCATION, location);
            append(doc, root, XmlTag.BUCKET, request.getBucket().getBucketName());
            append(doc, root, XmlTag.KEY, request.getBucket().getObjectName());
            append(doc, root, XmlTag.ETAG, object.getQuotedEtag());
            doc.appendChild(root);
            byte[] body = toBytes(doc, request);
            // Content-Length counts the encoded bytes of the document.
            headers.put("Content-Length", Integer.toString(body.length));
            return new HttpResponse(status, headers, new java.io.ByteArrayInputStream(body), metricTimer);
        } catch (Throwable t) {
            metricTimer.cancel();
            Logging.logError(Logging.LEVEL_ERROR, request, t, "Message could not be created.");
            throw new RuntimeException(t);
        }
    }

    private static Document newDocument() throws Exception {
        // Each call returns a new, empty standalone document, so builders never share a tree.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.setXmlStandalone(true);
        return doc;
    }

    /**
     * Adds one child element, named by the tag's text, that holds the given text.
     */
    private static void append(Document doc, Element parent, XmlTag tag, String text) {
        Element element = doc.createElement(tag.toString());
        element.appendChild(doc.createTextNode(text));
        parent.appendChild(element);
    }

    private static byte[] toBytes(Document doc, BaseRequest request) throws Exception {
        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer()
                .transform(new DOMSource(doc), new StreamResult(writer));
        // The text is encoded in the request's charset, so the same tree can yield different bytes
        // for requests with different encodings.
        return writer.toString().getBytes(request.encodingType.getCharset());
    }
}
