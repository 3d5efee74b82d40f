/*
 * Turns bucket settings and listing iterators into S3-style XML response bodies. Each public
 * builder makes a fresh DOM document, serializes it with a default Transformer into a string,
 * encodes it with the charset named by the request's encoding type, and wraps the bytes in an
 * HttpResponse that takes over the MetricTimer. The three listing builders share one shape: they
 * write header elements from the request, then pull entries until maxKeys entries are counted,
 * folding delimited keys into a set of common prefixes. They then read one more entry to decide
 * truncation and the next-page markers. buildCorsResponse gets its XML from toCorsXml.
 */
package com.peldavik.s3.acl2;

import com.peldavik.proto.DIRBUCKETS;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.DIRBUCKETS.BucketVersioning;
import com.peldavik.proto.DIRBUCKETS.CORSConfiguration;
import com.peldavik.proto.DIRBUCKETS.CORSRule;
import com.peldavik.proto.DIRBUCKETS.ObjectLockConfiguration;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.multipart.ListingIterator;
import com.peldavik.s3.multipart.ListingPage;
import com.peldavik.s3.multipart.MultipartUpload;
import com.peldavik.s3.multipart.ObjectInfo;
import com.peldavik.s3.multipart.ObjectVersionListing;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Builds XML response documents. */
public abstract class XmlResponseBuilder {
    /**
     * Hidden constructor
     */
    private XmlResponseBuilder() {}

    /**
     * Builds an XML response for getVersioningConfiguration requests.
     *
     * @param request the original request
     * @param versioning one of ON, SUSPENDED, OFF
     * @param timer the timer for the duration of this request
     * @return the HTTP response, the caller must call HttpResponse.close() exactly once.
     * @throws S3Exception for marshaling or transformation erros
     */
    public static HttpResponse buildVersioningConfiguration(GetBucketRequest request,
                                                            DIRBUCKETS.BucketVersioning versioning,
                                                            MetricTimer timer)
            throws S3Exception {
        // Any failure in building or serializing, including the unknown-enum case below, is caught
        // at the end and rethrown as an InternalError S3Exception; the timer goes to a response
        // only on success.
        try {
            // A new factory and builder are made on every call and nothing is kept in fields, so
            // the builders share no state between requests.
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            final Document doc = dBuilder.newDocument();
            // Marks the document standalone for the XML declaration that the Transformer writes.
            doc.setXmlStandalone(true);

            final Element root = doc.createElement("VersioningConfiguration");
            // The root carries the namespace value from XmlTag.XMLNS_AWS; child elements are
            // created plainly with createElement and sit under it.
            root.setAttribute(XmlTag.XMLNS.toString(), XmlTag.XMLNS_AWS.toString());

            String versioningText;
            // Maps the stored state to the status text. OFF yields an empty string, which
            // suppresses the VERSIONING_STATUS element below, so an unversioned bucket answers
            // with a bare root; ON becomes Enabled and SUSPENDED becomes Suspended.
            switch (versioning) {
                case OFF:
                    versioningText = "";
                    break;
                case ON:
                    versioningText = "Enabled";
                    break;
                case SUSPENDED:
                    versioningText = "Suspended";
                    break;
                default:
                    // Any other constant aborts; the UnsupportedOperationException is turned into
                    // an InternalError by the catch below.
                    throw new UnsupportedOperationException("Unknown versioning " + versioning);
            }
            if (!versioningText.isEmpty()) {
                final Element entry = doc.createElement(XmlTag.VERSIONING_STATUS.toString());
                entry.appendChild(doc.createTextNode(versioningText));
                root.appendChild(entry);
            }

            // The root is attached only after its children are built; DOM allows this order, and
            // the document ends up with exactly one root.
            doc.appendChild(root);

            // Serialize the DOM to the final XML result
            final DOMSource domSource = new DOMSource(doc);

            // Serializes into an in-memory StringWriter with a Transformer that has no output
            // properties set, so the output uses the Transformer's default settings.
            final StringWriter sw = new StringWriter();
            final StreamResult result = new StreamResult(sw);
            final TransformerFactory tf = TransformerFactory.newInstance();
            final Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);

            // All good. Transfer ownership of the timer to the new response object.
            final byte[] response = sw.toString().getBytes(request.encodingType.getDisplayName());
            return new HttpResponse(response, timer);
        } catch (Throwable ex) {
            // Because Throwable is caught, an unknown charset name from getBytes, or even an
            // Error, reaches the client as an InternalError S3Exception with the cause attached.
            throw new S3Exception(S3ErrorCode.InternalError, ex);
        }
    }

    /**
     * Builds an XML response for getObjectLockConfiguration requests.
     *
     * @param request the original request
     * @param config {@code null} or the config
     * @param timer the timer for the duration of this request
     * @return the HTTP response, the caller must call HttpResponse.close() exactly once.
     * @throws S3Exception for marshaling or transformation erros
     */
    public static HttpResponse buildObjectLockConfiguration(GetBucketRequest request,
                                                            DIRBUCKETS.ObjectLockConfiguration config,
                                                            MetricTimer timer)
            throws S3Exception {
        try {
            // A missing config, or one with neither days nor years set, counts as no object-lock
            // configuration. Example: days 0 and years 0 gives
            // ObjectLockConfigurationNotFoundError; days 0 and years 1 goes on to build the
            // document.
            if (config == null || (config.getDefaultRetentionDays() == 0 && config.getDefaultRetentionYears() == 0)) {
                throw new S3Exception(S3ErrorCode.ObjectLockConfigurationNotFoundError);
            }

            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            final Document doc = dBuilder.newDocument();
            doc.setXmlStandalone(true);

            final Element root = doc.createElement("ObjectLockConfiguration");
            root.setAttribute(XmlTag.XMLNS.toString(), XmlTag.XMLNS_AWS.toString());

            doc.appendChild(root);


            {
                // The OBJECT_LOCK_ENABLED element is always written; it holds Enabled when the
                // flag is set and stays empty otherwise.
                Element enabled = doc.createElement(XmlTag.OBJECT_LOCK_ENABLED.toString());
                enabled.appendChild(doc.createTextNode(config.getEnabled() ? "Enabled" : ""));
                root.appendChild(enabled);
            }

            // The nesting is root, then rule, then default retention; the default retention
            // element holds the mode and at most one period element.
            Element rule = doc.createElement(XmlTag.OBJECT_LOCK_RULE.toString());
            root.appendChild(rule);

            Element defaultRetention = doc.createElement(XmlTag.OBJECT_LOCK_DEFAULT_RETENTION.toString());
            rule.appendChild(defaultRetention);

            {
                Element retentionMode = doc.createElement(XmlTag.OBJECT_LOCK_MODE.toString());
                // The retention mode is always written as COMPLIANCE; the config is not consulted
                // for a mode.
                retentionMode.appendChild(doc.createTextNode("COMPLIANCE"));
                defaultRetention.appendChild(retentionMode);
            }

            // Days take precedence over years when both are positive. A years value is written
            // under its own Years element.
            if (config.getDefaultRetentionDays() > 0) {
                // Example: days 30 with years 2 writes only the days element, with text 30.
                Element retentionElement = doc.createElement(XmlTag.OBJECT_LOCK_DAYS.toString());
                retentionElement.appendChild(doc.createTextNode(Long.toString(config.getDefaultRetentionDays())));
                defaultRetention.appendChild(retentionElement);
            } else if (config.getDefaultRetentionYears() > 0) {
                Element retentionElement = doc.createElement(XmlTag.OBJECT_LOCK_YEARS.toString());
                retentionElement.appendChild(doc.createTextNode(Long.toString(config.getDefaultRetentionYears())));
                defaultRetention.appendChild(retentionElement);
            }

            // Serialize the DOM to the final XML result
            final DOMSource domSource = new DOMSource(doc);

            final StringWriter sw = new StringWriter();
            final StreamResult result = new StreamResult(sw);
            final TransformerFactory tf = TransformerFactory.newInstance();
            final Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);

            // All good. Transfer ownership of the timer to the new response object.
            final byte[] response = sw.toString().getBytes(request.encodingType.getDisplayName());
            return new HttpResponse(response, timer);
        } catch (S3Exception s3Exception) {
            throw s3Exception;
        } catch (Throwable ex) {
            throw new S3Exception(S3ErrorCode.InternalError, ex);
        }
    }

    /**
     * Creates th response for a get cors configuration request to give back
     * the actual set CORS policy xml.
     */
    public static HttpResponse buildCorsResponse(final GetBucketRequest request,
                                                 final DIRBUCKETS.CORSConfiguration policy,
                                                 MetricTimer timer) throws S3Exception {
        try {
            // The policy XML comes from toCorsXml; the checked exceptions it declares are caught
            // below.
            final String corsXml = toCorsXml(policy);
            final Map<String, String> headers = new HashMap<>();
            headers.put("Content-Length", String.valueOf(corsXml.length()));
            headers.put("Content-Type", ContentTypes.RESPONSE_TYPE);
            // A zero-length XML string gives a null body stream. Otherwise the bytes are encoded
            // with the request's charset name and the stream becomes the body.
            return new HttpResponse(
                    headers,
                    corsXml.length() > 0
                            ? new ByteArrayInputStream(corsXml.getBytes(request.encodingType.getDisplayName()))
                            : null,
                    timer);
        } catch (IllegalStateException | TransformerException | TransformerFactoryConfigurationError
                | ParserConfigurationException | UnsupportedEncodingException ex) {
            // No response took the timer on this path, so it is stopped here before the error is
            // raised.
            timer.stop();
            throw new S3Exception(S3ErrorCode.InternalError, ex);
        }
    }

    /**
     * Builds an XML response with an empty tag set.
     *
     * @param request the original request
     * @param timer the timer for the duration of this request
     * @return the HTTP response, the caller must call HttpResponse.close() exactly once.
     * @throws S3Exception for marshalling or transformation erros
     */
    public static HttpResponse buildTaggingResponse(GetObjectRequest request, MetricTimer timer) throws S3Exception {
        // Always answers with an empty TagSet inside Tagging; the request is used only for the
        // output charset. Unlike the other roots, this one gets no namespace attribute.
        try {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            final Document doc = dBuilder.newDocument();
            doc.setXmlStandalone(true);

            final Element root = doc.createElement("Tagging");
            {
                Element tagSet = doc.createElement("TagSet");
                root.appendChild(tagSet);
            }
            doc.appendChild(root);

            // Serialize the DOM to the final XML result
            final DOMSource domSource = new DOMSource(doc);

            final StringWriter sw = new StringWriter();
            final StreamResult result = new StreamResult(sw);
            final TransformerFactory tf = TransformerFactory.newInstance();
            final Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);

            // All good. Transfer ownership of the timer to the new response object.
            byte[] response = sw.toString().getBytes(request.encodingType.getDisplayName());
            return new HttpResponse(response, timer);
        } catch (Throwable ex) {
            throw new S3Exception(S3ErrorCode.InternalError, ex);
        }
    }

    /**
     * Builds an empty LocationConstraint XML response.
     *
     * @param request the original request
     * @param timer the timer for the duration of this request
     * @return the HTTP response, the caller must call HttpResponse.close() exactly once.
     * @throws S3Exception for marshalling or transformation erros
     */
    public static HttpResponse buildLocationConstraint(GetBucketRequest request, MetricTimer timer) throws S3Exception {
        try {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            final Document doc = dBuilder.newDocument();
            doc.setXmlStandalone(true);

            // LocationConstraint is written with only its namespace attribute and no text content.
            final Element root = doc.createElement("LocationConstraint");
            root.setAttribute(XmlTag.XMLNS.toString(), XmlTag.XMLNS_AWS.toString());

            doc.appendChild(root);

            // Serialize the DOM to the final XML result
            final DOMSource domSource = new DOMSource(doc);

            final StringWriter sw = new StringWriter();
            final StreamResult result = new StreamResult(sw);
            final TransformerFactory tf = TransformerFactory.newInstance();
            final Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);

            // All good. Transfer ownership of the timer to the new response object.
            final byte[] response = sw.toString().getBytes(request.encodingType.getDisplayName());
            return new HttpResponse(response, timer);
        } catch (Throwable ex) {
            throw new S3Exception(S3ErrorCode.InternalError, ex);
        }
    }

    /**
     * Builds an XML response for listObjects[V2] requests. The maximum number of listing entries as
     * set in the request will be read from the iterator.
     *
     * @param request the original request
     * @param listing the list of the objects contained in the bucket
     * @param listV2 {@code true} if the listV2 parameters should be applied
     * @param timer the timer for the duration of this request
     * @return the HTTP response, the caller must call HttpResponse.close() exactly once.
     * @throws S3Exception for marshalling or transformation erros
     */
    public static HttpResponse buildListObjectsResponse(GetBucketRequest request,
                                                        ListingIterator listing,
                                                        boolean listV2,
                                                        MetricTimer timer) throws S3Exception {
        // Both arguments must be non-null; these checks run only when the JVM has assertions
        // enabled.
        assert request != null;
        assert listing != null;
        try {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            final Document doc = dBuilder.newDocument();
            doc.setXmlStandalone(true);

            // Create the root element for the list
            final Element root = doc.createElement(XmlTag.LIST_BUCKET_RESULT.toString());
            root.setAttribute(XmlTag.XMLNS.toString(), XmlTag.XMLNS_AWS.toString());

            {
                final Element bucketName = doc.createElement(XmlTag.NAME.toString());
                // The bucket name is written as is, without going through the request's key
                // encoder.
                bucketName.appendChild(doc.createTextNode(request.getBucket().getBucketName()));
                root.appendChild(bucketName);
            }

            {
                final Element encodingType = doc.createElement(XmlTag.ENCODING_TYPE.toString());
                // The EncodingType element is always present. It is empty when the request's
                // encoding name equals the response charset's display name; any other encoding
                // name is echoed back.
                if (!HttpResponse.CHARSET.displayName().equals(request.encodingType.getName())) {
                    encodingType.appendChild(doc.createTextNode(request.encodingType.getName()));
                }
                root.appendChild(encodingType);
            }

            // V2 echoes ContinuationToken, empty when absent, and StartAfter only when it is
            // given, with StartAfter passed through the encoder. V1 echoes Marker instead, empty
            // when absent.
            if (listV2) {
                final Element continuationToken = doc.createElement(XmlTag.CONTINUATION_TOKEN.toString());
                if (!Strings.isNullOrEmpty(request.continuationToken)) {
                    continuationToken.appendChild(doc.createTextNode(request.continuationToken));
                }
                root.appendChild(continuationToken);

                if (!Strings.isNullOrEmpty(request.startAfter)) {
                    final Element startAfter = doc.createElement(XmlTag.START_AFTER.toString());
                    startAfter.appendChild(doc.createTextNode(request.encodingType.encode(request.startAfter)));
                    root.appendChild(startAfter);
                }
            } else {
                final Element marker = doc.createElement(XmlTag.MARKER.toString());
                if (!Strings.isNullOrEmpty(request.marker)) {
                    marker.appendChild(doc.createTextNode(request.marker));
                }
                root.appendChild(marker);
            }

            {
                // Prefix is always present, empty when the request has none, and is written
                // unencoded.
                final Element prefix = doc.createElement(XmlTag.PREFIX.toString());
                if (!Strings.isNullOrEmpty(request.prefix)) {
                    prefix.appendChild(doc.createTextNode(request.prefix));
                }
                root.appendChild(prefix);
            }

            {
                final Element maxKeys = doc.createElement(XmlTag.MAX_KEYS.toString());
                // MaxKeys echoes the requested limit, not the number of entries returned.
                maxKeys.appendChild(doc.createTextNode(Integer.toString(request.maxKeys)));
                root.appendChild(maxKeys);
            }

            // Generate the returned list.
            int nrEntries = 0;
            // A TreeSet keeps common prefixes unique and sorted, so they are emitted in
            // lexicographic order and a prefix reached twice is counted once.
            final Set<String> commonPrefixes = new TreeSet<>();
            // Tracks the last name seen, whether an object name or a common prefix; it becomes the
            // next-page token when the result is truncated.
            String lastKey = null;
            // The loop stops once nrEntries, which counts both Contents entries and distinct
            // common prefixes, reaches maxKeys. Example: with no prefix, delimiter / and maxKeys
            // 2, keys a/x, a/y and b give a/ (counted once, since a/y adds nothing new) and the
            // object b, and then the loop ends.
            ListingPageIncl: while (listing.hasNext()) {
                if (nrEntries >= request.maxKeys) {
                    break;
                }
                final ListingPage lp = listing.fetchNext();
                if (lp == null) {
                    break; // this can happen when the iterator fetched the last page, but we request more
                }

                String objId = null;
                // A page without an object carries only a common prefix, and that prefix becomes
                // lastKey.
                if (lp.getObject() == null) {
                    lastKey = lp.getCommonPrefix();
                } else {
                    objId = lp.getObject().getName();
                    lastKey = objId;
                }

                // Checked only with assertions enabled: any object name must start with the
                // requested prefix.
                assert Strings.isNullOrEmpty(request.prefix)
                        || objId == null
                        || objId.startsWith(request.prefix)
                        : "Object "
                        + objId
                        + " prefix "
                        + request.prefix
                        + " (marker "
                        + request.marker
                        + ") do not match. ["
                        + listing
                        + "]";

                // common prefixes are not filtered
                if (lp.getCommonPrefix() != null && !lp.getCommonPrefix().equals(request.prefix)) {
                    // A page's own common prefix is counted unless it equals the request prefix. A
                    // page that also carries an object goes on to be handled as an object below.
                    if (commonPrefixes.add(lp.getCommonPrefix())) {
                        ++nrEntries;
                    }
                }

                // Prefix-only pages end here once their prefix is recorded.
                if (objId == null) {
                    continue ListingPageIncl;
                }

                if (!Strings.isNullOrEmpty(request.delimiter)) {
                    // The delimiter search starts after the request prefix, so delimiters inside
                    // the prefix itself do not fold the key. Example: prefix photos/ (length 7),
                    // delimiter / and key photos/2020/a.jpg find / at index 11 and record
                    // photos/2020/ instead of a Contents entry.
                    final int delimOffset = objId.indexOf(
                            request.delimiter,
                            Strings.isNullOrEmpty(request.prefix) ? 0 : request.prefix.length());

                    if (delimOffset >= 0) {
                        if (commonPrefixes.add(objId.substring(0, delimOffset) + request.delimiter)) {
                            ++nrEntries;
                        }
                        continue ListingPageIncl;
                    }
                }

                // Only keys with no delimiter after the prefix reach here, and each one counts as
                // one Contents entry.
                ++nrEntries;
                final S3Object obj = lp.getObject();
                final Element contents = doc.createElement(XmlTag.CONTENTS.toString());

                {
                    final Element keyNode = doc.createElement("Key");
                    // The key goes through the request's encoder; Size, StorageClass and ETag
                    // below are written from the stored object without encoding.
                    keyNode.appendChild(doc.createTextNode(request.encodingType.encode(objId)));
                    contents.appendChild(keyNode);
                }

                {
                    final Element sizeNode = doc.createElement("Size");
                    sizeNode.appendChild(doc.createTextNode(Long.toString(obj.getSize())));
                    contents.appendChild(sizeNode);
                }

                {
                    final Element lastModified = doc.createElement("LastModified");
                    // LastModified is formatted as ISO 8601 from the object's millisecond
                    // timestamp.
                    lastModified.appendChild(doc.createTextNode(HttpDates.formatIso8601(obj.getLastModifiedMs())));
                    contents.appendChild(lastModified);
                }

                {
                    final Element storageClass = doc.createElement(XmlTag.STORAGE_CLASS.toString());
                    storageClass.appendChild(doc.createTextNode(obj.getStorageClass().toString()));
                    contents.appendChild(storageClass);
                }

                {
                    final Element eTag = doc.createElement("ETag");
                    eTag.appendChild(doc.createTextNode(obj.getQuotedEtag()));
                    contents.appendChild(eTag);
                }

                // Owner is written for every V1 entry, and for V2 only when fetchOwner is set; its
                // ID and DISPLAY_NAME children both carry the owner value.
                if (!listV2 || request.fetchOwner) {
                    final Element owner = doc.createElement(XmlTag.OWNER.toString());

                    {
                        final Element id = doc.createElement(XmlTag.ID.toString());
                        id.appendChild(doc.createTextNode(obj.getOwner().getValue()));
                        owner.appendChild(id);
                    }

                    {
                        final Element id = doc.createElement(XmlTag.DISPLAY_NAME.toString());
                        id.appendChild(doc.createTextNode(obj.getOwner().getValue()));
                        owner.appendChild(id);
                    }

                    contents.appendChild(owner);
                }

                root.appendChild(contents);
            }

            // KeyCount is V2-only and reports the loop's count: Contents entries plus distinct
            // common prefixes.
            if (listV2) {
                final Element keyCount = doc.createElement(XmlTag.KEY_COUNT.toString());
                keyCount.appendChild(doc.createTextNode(Integer.toString(nrEntries)));
                root.appendChild(keyCount);
            }

            // Truncation is detected by fetching one more page past the returned ones; that page
            // is taken from the iterator and discarded. When hasNext is false, the short-circuit
            // skips the fetch.
            final boolean isTruncated = listing.hasNext() && listing.fetchNext() != null;

            {
                final Element isTruncatedNode = doc.createElement("IsTruncated");
                isTruncatedNode.appendChild(
                        doc.createTextNode(isTruncated ? Boolean.TRUE.toString() : Boolean.FALSE.toString()));
                root.appendChild(isTruncatedNode);
            }

            // The V2 token is the raw lastKey, not encoded; if the last page carried only a
            // prefix, the token is that prefix.
            if (listV2 && isTruncated) {
                final Element nextContinuationToken = doc.createElement(XmlTag.NEXT_CONTINUATION_TOKEN.toString());
                nextContinuationToken.appendChild(doc.createTextNode(lastKey));
                root.appendChild(nextContinuationToken);
            }

            // Delimiter, NextMarker and CommonPrefixes appear only when a delimiter was requested.
            // Without one, prefixes collected from pages stay in the set but are not written.
            if (!Strings.isNullOrEmpty(request.delimiter)) {
                {
                    final Element delimiter = doc.createElement("Delimiter");
                    delimiter.appendChild(doc.createTextNode(request.encodingType.encode(request.delimiter)));
                    root.appendChild(delimiter);
                }

                // V1 reports NextMarker only under a delimiter, using the same raw lastKey as the
                // V2 token.
                if (!listV2 && isTruncated) {
                    final Element nextMarker = doc.createElement("NextMarker");
                    nextMarker.appendChild(doc.createTextNode(lastKey));
                    root.appendChild(nextMarker);
                }

                // Writes one CommonPrefixes element per prefix, in the TreeSet's sorted order,
                // with each prefix passed through the encoder.
                for (String commonPrefix : commonPrefixes) {
                    final Element commonPrefixesNode = doc.createElement("CommonPrefixes");
                    final Element prefix = doc.createElement("Prefix");
                    prefix.appendChild(doc.createTextNode(request.encodingType.encode(commonPrefix)));
                    commonPrefixesNode.appendChild(prefix);
                    root.appendChild(commonPrefixesNode);
                }
            }

            // Serialize the DOM to the final XML result
            doc.appendChild(root);
            final DOMSource domSource = new DOMSource(doc);

            final StringWriter sw = new StringWriter();
            final StreamResult result = new StreamResult(sw);
            final TransformerFactory tf = TransformerFactory.newInstance();
            final Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            // All good. Transfer ownership of the timer to the new response object.
            byte[] response = sw.toString().getBytes(request.encodingType.getDisplayName());
            return new HttpResponse(response, timer);
        } catch (Throwable ex) {
            // No response owns the timer on this path, so it is stopped here. An error recorded by
            // the listing iterator is rethrown in place of the caught one; anything else is logged
            // and wrapped in a RuntimeException rather than an S3Exception.
            timer.stop();
            if (listing.getLastError() != null) {
                throw listing.getLastError();
            }
            Logging.logError(Logging.LEVEL_ERROR, request, ex, "Message could not be created");
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds an XML response for listing multipart uploads.
     *
     * @param request the original request
     * @param uploads the iterator over the uploads
     * @param timer the timer for the duration of this request
     * @return the HTTP response, the caller must call HttpResponse.close() exactly once.
     */
    public static HttpResponse buildListMultipartUploadsResponse(GetBucketRequest request,
                                                                 Iterator<MultipartUpload> uploads,
                                                                 MetricTimer timer) {
        assert request != null;
        assert uploads != null;
        try {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            final Document doc = dBuilder.newDocument();
            doc.setXmlStandalone(true);

            // Create the root element for the list
            final Element root = doc.createElement("ListMultipartUploadsResult");
            root.setAttribute(XmlTag.XMLNS.toString(), XmlTag.XMLNS_AWS.toString());

            {
                // This root uses a Bucket element rather than the NAME tag that the object listing
                // uses.
                final Element bucketName = doc.createElement("Bucket");
                bucketName.appendChild(doc.createTextNode(request.getBucket().getBucketName()));
                root.appendChild(bucketName);
            }

            // KeyMarker, UploadIdMarker and Prefix are written only when the request has them, and
            // are not encoded.
            if (!Strings.isNullOrEmpty(request.marker)) {
                final Element marker = doc.createElement("KeyMarker");
                marker.appendChild(doc.createTextNode(request.marker));
                root.appendChild(marker);
            }

            if (!Strings.isNullOrEmpty(request.uploadIdMarker)) {
                final Element uploadIdMarker = doc.createElement("UploadIdMarker");
                uploadIdMarker.appendChild(doc.createTextNode(request.uploadIdMarker));
                root.appendChild(uploadIdMarker);
            }

            {
                final Element encodingType = doc.createElement(XmlTag.ENCODING_TYPE.toString());
                // Unlike the object listing, EncodingType always carries the encoding name, even
                // when it matches the response charset.
                encodingType.appendChild(doc.createTextNode(request.encodingType.getName()));
                root.appendChild(encodingType);
            }

            {
                // The request's maxKeys serves as the MaxUploads limit.
                final Element maxKeys = doc.createElement("MaxUploads");
                maxKeys.appendChild(doc.createTextNode(Integer.toString(request.maxKeys)));
                root.appendChild(maxKeys);
            }

            if (!Strings.isNullOrEmpty(request.prefix)) {
                final Element prefix = doc.createElement("Prefix");
                prefix.appendChild(doc.createTextNode(request.prefix));
                root.appendChild(prefix);
            }

            // Generate the returned list.
            int nrEntries = 0;
            // A HashSet also drops duplicate prefixes, but its iteration order is unspecified, so
            // the CommonPrefixes here come out in no defined order.
            final Set<String> commonPrefixes = Sets.newHashSet();
            // Same counting rule as the object listing: each Upload and each new common prefix
            // counts one entry toward maxKeys.
            ListEntryIncl: while (uploads.hasNext()) {
                if (nrEntries >= request.maxKeys) {
                    break;
                }

                MultipartUpload mpu = uploads.next();
                // A null upload is skipped and does not count toward maxKeys.
                if (mpu == null) {
                    continue ListEntryIncl;
                }

                if (!Strings.isNullOrEmpty(request.delimiter)) {
                    // The fold uses the destination object name and searches from the end of the
                    // request prefix. Example: prefix logs/, delimiter / and object
                    // logs/2021/app.gz record logs/2021/ and write no Upload element.
                    final int delimOffset = mpu
                            .getDestination()
                            .getObjectName()
                            .indexOf(
                                    request.delimiter,
                                    Strings.isNullOrEmpty(request.getPrefix()) ? 0 : request.getPrefix().length());

                    if (delimOffset >= 0) {
                        if (commonPrefixes.add(
                                mpu.getDestination().getObjectName().substring(0, delimOffset) + request.delimiter)) {
                            ++nrEntries;
                        }
                        continue; // we added the common prefix
                    }
                }

                ++nrEntries;

                final Element upload = doc.createElement("Upload");

                {
                    // The key is the upload's destination object name, written unencoded;
                    // Initiator and Owner below both repeat the metadata owner value as ID and
                    // DisplayName.
                    final Element e = doc.createElement("Key");
                    e.appendChild(doc.createTextNode(mpu.getDestination().getObjectName()));
                    upload.appendChild(e);
                }
                {
                    final Element e = doc.createElement("UploadId");
                    e.appendChild(doc.createTextNode(mpu.getId()));
                    upload.appendChild(e);
                }
                {
                    final Element e = doc.createElement("StorageClass");
                    e.appendChild(doc.createTextNode(mpu.getMetadata().getStorageClass().toString()));
                    upload.appendChild(e);
                }
                {
                    final Element e = doc.createElement("Initiated");
                    // The Initiated time is formatted from the upload's sequence number, its
                    // start time in microseconds.
                    e.appendChild(doc.createTextNode(HttpDates.formatIso8601(mpu.getSequenceNumber() / 1000)));
                    upload.appendChild(e);
                }

                {
                    final Element e = doc.createElement("Initiator");
                    final Element id = doc.createElement("ID");
                    id.appendChild(doc.createTextNode(mpu.getMetadata().getOwner().getValue()));
                    e.appendChild(id);
                    final Element name = doc.createElement("DisplayName");
                    name.appendChild(doc.createTextNode(mpu.getMetadata().getOwner().getValue()));
                    e.appendChild(name);
                    upload.appendChild(e);
                }

                {
                    final Element e = doc.createElement(XmlTag.OWNER.toString());
                    final Element id = doc.createElement("ID");
                    id.appendChild(doc.createTextNode(mpu.getMetadata().getOwner().getValue()));
                    e.appendChild(id);
                    final Element name = doc.createElement("DisplayName");
                    name.appendChild(doc.createTextNode(mpu.getMetadata().getOwner().getValue()));
                    e.appendChild(name);
                    upload.appendChild(e);
                }

                root.appendChild(upload);
            }

            // One more upload is read after the loop. When it is non-null, it is the first upload
            // not returned, and its object name and id become NextKeyMarker and
            // NextUploadIdMarker.
            MultipartUpload next = null;
            if (uploads.hasNext()) {
                next = uploads.next();
            }

            final Element isTruncated = doc.createElement("IsTruncated");
            // IsTruncated is true only when that extra read gave an upload; a null from next()
            // counts as not truncated. The next markers are appended before IsTruncated.
            if (next != null) {
                {
                    final Element nextKeyMarker = doc.createElement("NextKeyMarker");
                    nextKeyMarker.appendChild(doc.createTextNode(next.getDestination().getObjectName()));
                    root.appendChild(nextKeyMarker);
                }
                {
                    final Element nextUploadIdMarker = doc.createElement("NextUploadIdMarker");
                    nextUploadIdMarker.appendChild(doc.createTextNode(next.getId()));
                    root.appendChild(nextUploadIdMarker);
                }
                isTruncated.appendChild(doc.createTextNode(Boolean.toString(true)));
            } else {
                isTruncated.appendChild(doc.createTextNode(Boolean.toString(false)));
            }
            root.appendChild(isTruncated);

            // Delimiter and the collected prefixes are written raw, and only when a delimiter was
            // requested.
            if (!Strings.isNullOrEmpty(request.delimiter)) {
                final Element delimiter = doc.createElement("Delimiter");
                delimiter.appendChild(doc.createTextNode(request.delimiter));
                root.appendChild(delimiter);

                for (String commonPrefix : commonPrefixes) {
                    final Element commonPrefixesNode = doc.createElement("CommonPrefixes");
                    final Element prefix = doc.createElement("Prefix");
                    prefix.appendChild(doc.createTextNode(commonPrefix));
                    commonPrefixesNode.appendChild(prefix);
                    root.appendChild(commonPrefixesNode);
                }
            }

            // Serialize the DOM to the final XML result
            doc.appendChild(root);
            final DOMSource domSource = new DOMSource(doc);

            final StringWriter sw = new StringWriter();
            final StreamResult result = new StreamResult(sw);
            final TransformerFactory tf = TransformerFactory.newInstance();
            final Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            // All good. Transfer ownership of the timer to the new response object.
            byte[] response = sw.toString().getBytes(request.encodingType.getDisplayName());
            return new HttpResponse(response, timer);
        } catch (Throwable ex) {
            // The timer is stopped because no response took it; the failure is logged and rethrown
            // wrapped in a RuntimeException.
            timer.stop();
            Logging.logError(Logging.LEVEL_ERROR, request, ex, "Message could not be created.");
            throw new RuntimeException(ex);
        }
    }

    /** Create an xml document for a cors policy. */
    static String toCorsXml(DIRBUCKETS.CORSConfiguration policy)
            throws TransformerException, TransformerFactoryConfigurationError, ParserConfigurationException {
        // Builds and serializes the document in memory only. Encoding to bytes and timer handling
        // are left to callers such as buildCorsResponse.
        final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        final Document doc = dBuilder.newDocument();
        doc.setXmlStandalone(true);

        // Start generating the XML.
        final Element root = doc.createElement("CORSConfiguration");
        // The CORSConfiguration root has no namespace attribute; an empty rule list leaves it with
        // no children.
        doc.appendChild(root);
        // Rules are written in list order, one CORSRule each. Within a rule the element order is
        // fixed: origin, methods, headers, exposed headers, then max age.
        for (DIRBUCKETS.CORSRule rule : policy.getCorsRuleList()) {
            final Element r = doc.createElement("CORSRule");

            // AllowedOrigin and MaxAgeSeconds are written only when set. The repeated lists add
            // one element per value, and none for an empty list.
            if (rule.hasAllowedOrigin()) {
                final Element e = doc.createElement("AllowedOrigin");
                e.appendChild(doc.createTextNode(rule.getAllowedOrigin()));
                r.appendChild(e);
            }

            for (String m : rule.getAllowedMethodList()) {
                final Element e = doc.createElement("AllowedMethod");
                e.appendChild(doc.createTextNode(m));
                r.appendChild(e);
            }

            for (String m : rule.getAllowedHeaderList()) {
                final Element e = doc.createElement("AllowedHeader");
                e.appendChild(doc.createTextNode(m));
                r.appendChild(e);
            }

            for (String m : rule.getExposeHeaderList()) {
                final Element e = doc.createElement("ExposeHeader");
                e.appendChild(doc.createTextNode(m));
                r.appendChild(e);
            }

            if (rule.hasMaxAgeSeconds()) {
                final Element e = doc.createElement("MaxAgeSeconds");
                // On this new, empty element, setTextContent has the same effect as appending one
                // text node.
                e.setTextContent(String.valueOf(rule.getMaxAgeSeconds()));
                r.appendChild(e);
            }

            root.appendChild(r);
        }

        // Export the document
        final DOMSource domSource = new DOMSource(doc);
        final StringWriter sw = new StringWriter();
        final StreamResult result = new StreamResult(sw);
        final TransformerFactory tf = TransformerFactory.newInstance();
        final Transformer transformer = tf.newTransformer();
        transformer.transform(domSource, result);

        return sw.toString();
    }

    /**
     * Builds an XML response for listing object versions. The maximum number of listing entries as
     * set in the request will be read from the iterator.
     *
     * @param request the original request
     * @param listing the list of the objects or object versions from the database
     * @param timer the timer for the duration of this request
     * @return the HTTP response, the caller must call HttpResponse.close() exactly once.
     */
    public static HttpResponse buildListVersionsResponse(GetObjectRequest request,
                                                     ObjectVersionListing listing,
                                                     MetricTimer timer) {
        assert request != null;
        assert listing != null;
        try {
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            final Document doc = dBuilder.newDocument();
            doc.setXmlStandalone(true);

            // Create the root element for the list
            final Element root = doc.createElement(XmlTag.LIST_VERSIONS_RESULT.toString());
            root.setAttribute(XmlTag.XMLNS.toString(), XmlTag.XMLNS_AWS.toString());

            {
                final Element bucketName = doc.createElement(XmlTag.NAME.toString());
                // The bucket name comes from getBucketInfo here, rather than from getBucket as in
                // the other listings.
                bucketName.setTextContent(request.getBucketInfo().getName());
                root.appendChild(bucketName);
            }

            // Unlike the object listing, EncodingType is left out entirely when it matches the
            // response charset.
            if (!HttpResponse.CHARSET.displayName().equals(request.encodingType.getName())) {
                final Element encodingType = doc.createElement(XmlTag.ENCODING_TYPE.toString());
                encodingType.setTextContent(request.encodingType.getName());
                root.appendChild(encodingType);
            }

            // Prefix and Delimiter appear only when set, and both go through the encoder.
            if (!Strings.isNullOrEmpty(request.getPrefix())) {
                final Element prefix = doc.createElement(XmlTag.PREFIX.toString());
                prefix.appendChild(doc.createTextNode(request.encodingType.encode(request.getPrefix())));
                root.appendChild(prefix);
            }

            if (!Strings.isNullOrEmpty(request.getDelimiter())) {
                final Element delimiter = doc.createElement(XmlTag.DELIMITER.toString());
                delimiter.appendChild(doc.createTextNode(request.encodingType.encode(request.getDelimiter())));
                root.appendChild(delimiter);
            }

            // Generate the returned list.
            int nrEntries = 0;
            // A TreeSet again, so prefixes are unique and emitted in sorted order.
            final Set<String> commonPrefixes = new TreeSet<>();
            // Holds the last entry written as a version element; it feeds KeyMarker and
            // VersionIdMarker after the loop.
            ObjectInfo last = null;
            ListEntryIncl: while (listing.hasNext()) {
                // Counting matches the other listings: each written entry and each new common
                // prefix counts once toward getMaxKeys().
                if (nrEntries >= request.getMaxKeys()) {
                    break;
                }

                final ObjectInfo oi = listing.fetchNext();
                final String key = oi.getObjectName();

                final String prefix = oi.hasCommonPrefix() ? oi.getCommonPrefix() : null;

                assert Strings.isNullOrEmpty(request.getPrefix())
                        || key == null
                        || key.startsWith(request.getPrefix())
                        : "Object "
                        + key
                        + " prefix "
                        + request.getPrefix()
                        + " (marker "
                        + request.getPrefix()
                        + ") do not match. ["
                        + listing
                        + "]";

                // common prefixes are not filtered
                if (oi.hasCommonPrefix() && !oi.getCommonPrefix().equals(request.getPrefix())) {
                    // Unlike the object listing, an entry whose common prefix differs from the
                    // request prefix is never written as a version, even if it also has a name; it
                    // only records the prefix.
                    if (commonPrefixes.add(oi.getCommonPrefix())) {
                        ++nrEntries;
                    }
                    continue ListEntryIncl;
                }

                // An entry with no name that got past the prefix check is dropped without
                // counting.
                if (key == null) {
                    continue ListEntryIncl;
                }

                if (!Strings.isNullOrEmpty(request.getDelimiter())) {
                    // Same fold as the object listing: the delimiter is searched for after the
                    // request prefix, and a hit records key-up-to-delimiter plus the delimiter.
                    final int delimOffset = key.indexOf(
                            request.getDelimiter(),
                            Strings.isNullOrEmpty(request.getPrefix()) ? 0 : request.getPrefix().length());

                    if (delimOffset >= 0) {
                        if (commonPrefixes.add(key.substring(0, delimOffset) + request.getDelimiter())) {
                            ++nrEntries;
                        }
                        continue ListEntryIncl; // we added the common prefix
                    }
                }

                ++nrEntries;

                // The element name is taken from oi.getType().toString(), so the entry's type
                // decides which element wraps it.
                assert oi.isObject();
                Element ov = doc.createElement(oi.getType().toString());

                {
                    final Element e = doc.createElement("Key");
                    e.appendChild(doc.createTextNode(request.encodingType.encode(key)));
                    ov.appendChild(e);
                }
                {
                    final Element e = doc.createElement("VersionId");
                    // VersionId is the entry's handle; LastModified below is copied as the stored
                    // string, not reformatted.
                    e.appendChild(doc.createTextNode(oi.getHandle()));
                    ov.appendChild(e);
                }

                {
                    final Element e = doc.createElement("Size");
                    e.appendChild(doc.createTextNode(Long.toString(oi.getObjectSize())));
                    ov.appendChild(e);
                }

                {
                    final Element e = doc.createElement("LastModified");
                    e.setTextContent(oi.getLastModified());
                    ov.appendChild(e);
                }

                root.appendChild(ov);
                last = oi;
            }

            /** number of keys returned in this result */
            {
                final Element e = doc.createElement(XmlTag.MAX_KEYS.toString());
                // Example: maxKeys 3 with a listing of only two entries writes 2.
                e.setTextContent(String.valueOf(Math.min(nrEntries, request.getMaxKeys())));
                root.appendChild(e);
            }

            // Truncation here is just hasNext(). When it is true, the next entry is fetched, and
            // its handle and encoded name become NextVersionIdMarker and NextKeyMarker.
            final boolean isTruncated = listing.hasNext();
            if (isTruncated) {
                final ObjectInfo oi = listing.fetchNext();

                {
                    final Element e = doc.createElement(request.encodingType.encode(XmlTag.NEXT_VERSION_ID_MARKER.toString()));
                    e.setTextContent(oi.getHandle());
                    root.appendChild(e);
                }

                {
                    final Element e = doc.createElement(XmlTag.NEXT_KEY_MARKER.toString());
                    e.setTextContent(request.encodingType.encode(oi.getObjectName()));
                    root.appendChild(e);
                }
            }

            {
                final Element isTruncatedNode = doc.createElement("IsTruncated");
                isTruncatedNode.appendChild(doc.createTextNode(
                        isTruncated
                                ? Boolean.TRUE.toString()
                                : Boolean.FALSE.toString()));
                root.appendChild(isTruncatedNode);
            }

            // KeyMarker and VersionIdMarker describe the last version written: KeyMarker appears
            // only on truncated pages, and VersionIdMarker whenever anything was written.
            if (isTruncated && last != null) {
                final Element e = doc.createElement(XmlTag.KEY_MARKER.toString());
                e.setTextContent(request.encodingType.encode(last.getObjectName()));
                root.appendChild(e);
            }

            if (last != null) {
                final Element e = doc.createElement(XmlTag.VERSION_ID_MARKER.toString());
                e.setTextContent(last.getHandle());
                root.appendChild(e);
            }

            if (!Strings.isNullOrEmpty(request.getDelimiter())) {
                final Element delimiter = doc.createElement("Delimiter");
                delimiter.appendChild(doc.createTextNode(request.getDelimiter()));
                root.appendChild(delimiter);
            }

            // Each prefix gets its own CommonPrefixes element, as in the object listing.
            if (commonPrefixes.size() > 0) {
                for (String commonPrefix : commonPrefixes) {
                    final Element commonPrefixesNode = doc.createElement("CommonPrefixes");
                    final Element prefix = doc.createElement("Prefix");
                    // Prefixes are written raw, in the TreeSet's sorted order.
                    prefix.appendChild(doc.createTextNode(commonPrefix));
                    commonPrefixesNode.appendChild(prefix);
                    root.appendChild(commonPrefixesNode);
                }
            }

            // Serialize the DOM to the final XML result
            doc.appendChild(root);
            final DOMSource domSource = new DOMSource(doc);

            final StringWriter sw = new StringWriter();
            final StreamResult result = new StreamResult(sw);
            final TransformerFactory tf = TransformerFactory.newInstance();
            final Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            // All good. Transfer ownership of the timer to the new response object.
            byte[] response = sw.toString().getBytes(request.encodingType.getDisplayName());
            return new HttpResponse(response, timer);
        } catch (Throwable ex) {
            // Same failure path as the multipart listing: stop the unowned timer, log, and rethrow
            // wrapped in a RuntimeException.
            timer.stop();
            Logging.logError(Logging.LEVEL_ERROR, request, ex, "Message could not be created.");
            throw new RuntimeException(ex);
        }
    }
}
