/*
 * Builds the XML answer to a list-buckets request as a DOM tree and serializes it to UTF-8 bytes.
 * The owner takes its ID from the tenant domain of the request body and its display name from
 * ListBucketsRequest. Each bucket adds its name and an ISO 8601 creation date, in list order. Any
 * failure cancels the metric timer, is logged and is rethrown unchecked, so the caller gets either
 * a full response or an exception.
 */
package com.peldavik.s3.acl2;

import com.peldavik.metrics.MetricTimer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.acl.Bucket;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.List;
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
 * A factory to create HTTP responses for bucket operation requests.
 *
 */
public abstract class ListBucketsResponseFactory {

    /**
     * A private constructor on an abstract class leaves only the static method usable.
     */
    private ListBucketsResponseFactory() { }

    public static HttpResponse createListBucketsResponse(Map<String,String> headers, ListBucketsRequest request,
                                                         List<Bucket> bucketList, MetricTimer metricTimer) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();
            doc.setXmlStandalone(true);
            Element root = doc.createElement("ListAllMyBucketsResult");
            root.setAttribute("xmlns", "http://s3.amazonaws.com/doc/2006-03-01/");
            Element owner = doc.createElement("Owner");
            Element id = doc.createElement("ID");
            id.appendChild(doc.createTextNode(request.getRequest().getBody().getTenantDomain()));
            owner.appendChild(id);
            Element displayName = doc.createElement("DisplayName");
            displayName.appendChild(doc.createTextNode(request.displayName));
            owner.appendChild(displayName);
            root.appendChild(owner);
            Element buckets = doc.createElement("Buckets");
            // An empty list still yields an empty Buckets element.
            for (Bucket bucket : bucketList) {
                Element bucketEntry = doc.createElement("Bucket");
                Element name = doc.createElement("Name");
                name.appendChild(doc.createTextNode(bucket.getName()));
                bucketEntry.appendChild(name);
                Element creationDate = doc.createElement("CreationDate");
                creationDate.appendChild(doc.createTextNode(HttpDates.formatIso8601(bucket.getCreationTimestampMs())));
                bucketEntry.appendChild(creationDate);
                buckets.appendChild(bucketEntry);
            }
            root.appendChild(buckets);

            doc.appendChild(root);
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            // Content-Length is taken from the encoded byte count, not the character count, so
            // multi-byte names are measured as sent.
            byte[] responseBodyBytes = writer.toString().getBytes("UTF-8");
            headers.put("Content-Length", String.valueOf(responseBodyBytes.length));
            // A zero-length body is passed as a null stream rather than an empty one.
            return new HttpResponse(headers, responseBodyBytes.length > 0 ? new ByteArrayInputStream(responseBodyBytes) : null, metricTimer);
        } catch (Throwable t) {
            // The timer is cancelled here because no response will take it over.
            metricTimer.cancel();
            Logging.logError(Logging.LEVEL_ERROR, null, t, "Message could not be created.");
            throw new RuntimeException(t);
        }
    }
}
