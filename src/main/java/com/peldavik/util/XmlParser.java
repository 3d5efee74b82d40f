package com.peldavik.util;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Parses XML documents (e.g. S3 request and response bodies) into DOM trees. Document type
 * declarations are refused, so a document cannot make the parser read other files or hosts.
 */
public final class XmlParser {

    private XmlParser() {}

    public static Document parse(Reader reader)
            throws ParserConfigurationException, SAXException, IOException {
        return newBuilder().parse(new InputSource(reader));
    }

    public static Document parse(InputStream stream)
            throws ParserConfigurationException, SAXException, IOException {
        return newBuilder().parse(stream);
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        // A new factory and builder per call, since neither is guaranteed to be thread-safe.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A document with a DOCTYPE fails with a SAXException; setFeature throws
        // ParserConfigurationException if the parser implementation does not know this feature.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setXIncludeAware(false);
        // Entity references are kept as nodes rather than replaced by their text.
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }
}
