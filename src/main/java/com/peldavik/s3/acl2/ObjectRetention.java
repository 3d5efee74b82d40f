/*
 * Represents an object-lock retention, a mode plus a retain-until timestamp string, and converts
 * it between several forms: request headers and XML bodies, the JSON stored in a file attribute,
 * the Retention XML response, and the attribute writes of applyToFile. Both constructors validate
 * the timestamp with Instant.parse, so every built instance holds a parseable ISO-8601 instant.
 * Client-side input errors surface as S3Exception with InvalidArgument, while unparseable stored
 * JSON maps to InternalError.
 */
package com.peldavik.s3.acl2;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.peldavik.client.ClientContext;
import com.peldavik.common.XattrDataModel;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.s3.acl.MetadataKey;
import com.peldavik.s3.acl.S3Object;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ObjectRetention {

    /**
     * Package-private and final; equals reads both fields directly.
     */
    final RetentionMode mode;
    /**
     * Kept as the received string, not an Instant, so responses echo it unchanged, e.g.
     * "2030-01-01T00:00:00Z".
     */
    final String retainUntilDate;

    ObjectRetention(RetentionMode mode, String retainUntilDate) {
        this.mode = mode;
        // Instant.parse accepts only a full instant such as 2030-01-01T00:00:00Z. A bare date like
        // 2030-01-01 fails and becomes InvalidArgument.
        validateRetainUntilDate(retainUntilDate);
        this.retainUntilDate = retainUntilDate;
    }

    @SneakyThrows
    public ObjectRetention(String mode, String retainUntilDate) {
        try {
            // Enum.valueOf is exact and case-sensitive, so "GOVERNANCE" is accepted while
            // "governance" is rejected with InvalidArgument.
            this.mode = Enum.valueOf(RetentionMode.class, mode);
        } catch(IllegalArgumentException iae) {
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
        validateRetainUntilDate(retainUntilDate);
        this.retainUntilDate = retainUntilDate;
    }

    @SneakyThrows
    private static void validateRetainUntilDate(String retainUntilDate) {
        try{
            Instant.parse(retainUntilDate);
        }catch(DateTimeParseException dtpe) {
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
    }

    /** @param json parse with gson into {@link com.peldavik.common.XattrDataModel.RetentionLockXattrValue} */
    @SneakyThrows
    public static ObjectRetention fromJson(String json) {
        final Gson gson = new Gson();
        final XattrDataModel.RetentionLockXattrValue retentionLockXattrValue;
        try {
            // A malformed stored value is reported as InternalError, unlike the client-input
            // paths, which use InvalidArgument.
            retentionLockXattrValue = gson.fromJson(json, XattrDataModel.RetentionLockXattrValue.class);
        } catch (JsonSyntaxException jse) {
            throw new S3Exception(S3ErrorCode.InternalError);
        }
        if (Strings.isNullOrEmpty(retentionLockXattrValue.retention_time)) {
            return null; // no retention configured
        }
        // The mode is derived from may_modify_retention_lock alone: true gives GOVERNANCE and
        // false gives COMPLIANCE, which matches the flag applyToFile writes for GOVERNANCE.
        if (retentionLockXattrValue.may_modify_retention_lock) {
            // GOVERNANCE
            return new ObjectRetention(
                RetentionMode.GOVERNANCE,
                retentionLockXattrValue.retention_time
            );
        } else {
            // COMPLIANCE
            return new ObjectRetention(
                RetentionMode.COMPLIANCE,
                retentionLockXattrValue.retention_time
            );
        }
    }

    /** Builds the Retention XML response of an object. */
    public static HttpResponse buildRetentionXml(
        BaseRequest baseRequest,
        S3Object s3Object,
        MetricTimer metricTimer
    ) throws S3Exception {
        assert s3Object != null;
        // A missing retention fails with NoSuchObjectLockConfiguration before any XML is built.
        // This throw sits outside the try, so it is not wrapped into a RuntimeException.
        if (s3Object.getRetention() == null) {
            throw new S3Exception(S3ErrorCode.NoSuchObjectLockConfiguration);
        }
        try {

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            Document doc = docBuilder.newDocument();
            doc.setXmlStandalone(true);
            Element rootElement =
                    doc.createElement(XmlTag.RETENTION.toString());
            doc.appendChild(rootElement);

            Element modeElement = doc.createElement(XmlTag.MODE.toString());
            // The document holds Mode first, then RetainUntilDate; their text is filled in after
            // both are attached.
            Element retainUntilDateElement = doc.createElement(XmlTag.RETAIN_UNTIIL_DATE.toString());
            rootElement.appendChild(modeElement);
            rootElement.appendChild(retainUntilDateElement);

            // Mode is written through getMode, which gives the enum constant name; the date string
            // is written unchanged.
            modeElement.appendChild(doc.createTextNode(s3Object.getRetention().getMode()));
            retainUntilDateElement.appendChild(doc.createTextNode(s3Object.getRetention().getRetainUntilDate()));

            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult res = new StreamResult(writer);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(domSource, res);

            final byte[] xmlString = writer.toString().getBytes(baseRequest.encodingType.getCharset());
            return new HttpResponse(xmlString, metricTimer);
        } catch (Throwable t) {
            // Any failure, including a checked transformer error, is logged and rethrown as an
            // unchecked RuntimeException.
            Logging.logError(Logging.LEVEL_ERROR, baseRequest, t, "Message could not be created.");
            throw new RuntimeException(t);
        }
    }

    public static ObjectRetention fromXml(InputStream is) throws S3Exception {
        ObjectRetention retention;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With doctype declarations disallowed, a body containing a DOCTYPE fails to parse and
            // ends as InvalidArgument through the SAXException catch.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final Document retentionXML = factory.newDocumentBuilder().parse(is);
            String retainUnilDate = null;
            RetentionMode mode = null;
            Element rootNode = retentionXML.getDocumentElement();
            // The factory is not namespace-aware by default, so getNodeName returns the qualified
            // name. A root written with a prefix, such as s3:Retention, therefore does not match.
            if (!rootNode.getNodeName().equals("Retention")) {
                throw new S3Exception(S3ErrorCode.InvalidArgument);
            }
            int rootNodeLength = rootNode.getChildNodes().getLength();
            // Only direct children named Mode or RetainUntilDate are read; whitespace text nodes
            // and other elements fall through the switch. A repeated element overwrites the
            // earlier value, so the last one wins.
            for (int rootNodeIndex = 0; rootNodeIndex < rootNodeLength; rootNodeIndex++) {
                Node element = rootNode.getChildNodes().item(rootNodeIndex);
                switch(element.getNodeName()) {
                case "Mode":
                    // An unknown mode makes Enum.valueOf throw IllegalArgumentException, which the
                    // catch below maps to InvalidArgument.
                    mode = Enum.valueOf(RetentionMode.class, element.getFirstChild().getTextContent());
                    break;
                case "RetainUntilDate":
                    retainUnilDate = element.getFirstChild().getTextContent();
                    break;
                }
            }
            // Both values are required; a body with only a Mode element is rejected with
            // InvalidArgument.
            if (retainUnilDate != null && mode != null) {
                retention = new ObjectRetention(
                    mode,
                    retainUnilDate
                );
            } else {
                throw new S3Exception(S3ErrorCode.InvalidArgument);
            }
        } catch (ParserConfigurationException | SAXException | IOException | IllegalArgumentException ex) {
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
        return retention;
    }

    public String getRetainUntilDate() {
        return this.retainUntilDate;
    }

    public String getMode() {
        // Returns the enum constant name, which applyToFile compares against literal strings.
        return this.mode.toString();
    }

    /** Stores the retention on the file as a Peldavik system attribute. */
    @SneakyThrows
    public void applyToFile(ClientContext clientContext, String fileId) {
        // At most one attribute is written, chosen by mode, and an IOException from setXattr
        // becomes InvalidArgument.
        try {
            // COMPLIANCE writes only a timestamp attribute, while GOVERNANCE writes a JSON lock
            // value marked modifiable, which fromJson reads back as GOVERNANCE.
            if (this.getMode().equals("COMPLIANCE")) {
                clientContext.setXattr(
                    fileId,
                    MetadataKey.PELDAVIK_RETENTION_TIMESTAMP_SYSATTR.getKey(),
                    this.getRetainUntilDate(),
                    null
                );

            } else if (this.getMode().equals("GOVERNANCE")) {
                final XattrDataModel.RetentionLockXattrValue
                    value = new XattrDataModel.RetentionLockXattrValue();
                // immutable and retain_until_retention_time are also set to true, but fromJson
                // reads back only retention_time and may_modify_retention_lock.
                value.retention_time = this.getRetainUntilDate();
                value.may_modify_retention_lock = true;
                value.immutable = true;
                value.retain_until_retention_time = true;
                clientContext.setXattr(
                    fileId,
                    MetadataKey.PELDAVIK_RETENTION_LOCK_SYSATTR.getKey(),
                    new Gson().toJson(value),
                    null
                );
            }
        } catch(IOException ioe) {
            throw new S3Exception(S3ErrorCode.InvalidArgument);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares the mode and the exact date string. Two equal instants written
        // differently, e.g. with and without fractional seconds, therefore compare unequal.
        final ObjectRetention other = (ObjectRetention) obj;
        return other.mode.equals(this.mode)
            && other.retainUntilDate.equals(this.retainUntilDate);
    }
}
