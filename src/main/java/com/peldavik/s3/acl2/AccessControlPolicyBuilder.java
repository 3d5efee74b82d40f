/*
 * Serializes an object's owner and permission sets into an AccessControlPolicy XML body for an
 * HTTP response. buildPolicy creates a DOM document and adds the Owner block. It then calls
 * addGrants once per permission level, and addGrants calls buildGrantee for each grantee. The
 * finished tree goes through a default Transformer and is encoded in the request's charset. Any
 * failure cancels the metric timer, is logged against the request and is rethrown unchecked.
 */
package com.peldavik.s3.acl2;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.auth.Grantee;
import com.peldavik.s3.auth.GranteeType;

import java.io.StringWriter;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * Build XML responses used by ACL requests.
 */

public abstract class AccessControlPolicyBuilder {

    /**
     * On success the caller's timer is handed to the returned HttpResponse still running; it is
     * cancelled only on the error path below.
     */
    public static HttpResponse buildPolicy(BaseRequest baseRequest,S3Object s3Object,MetricTimer metricTimer) {
        assert s3Object!=null;
        try{

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            Document doc = docBuilder.newDocument();
            doc.setXmlStandalone(true);
            Element rootElement =
                    doc.createElement(XmlTag.ACCESS_CONTROL_POLICY.toString());


            //Owner
            Element ownerElement = doc.createElement(XmlTag.OWNER.toString());
            // The Owner element holds the owner's value under an ID element, whose tag comes from
            // GranteeType.ID rather than XmlTag, and the owner's full value under DisplayName.
            Element idOwnerElement = doc.createElement(GranteeType.ID.toString());

            idOwnerElement.appendChild(doc.createTextNode(s3Object.getOwner().getValue()));
            ownerElement.appendChild(idOwnerElement);

            Element displayNameOwnerElement = doc.createElement(XmlTag.DISPLAY_NAME.toString());

            displayNameOwnerElement.appendChild(doc.createTextNode(s3Object.getOwner().getFullValue()));
            ownerElement.appendChild(displayNameOwnerElement);
            rootElement.appendChild(ownerElement);

            //Access Control List
            AclPolicy acl = s3Object.getPermissions();

            Element accessControlListElement = doc.createElement(XmlTag.ACCESS_CONTROL_LIST.toString());
            // Grants are emitted grouped by permission in this fixed order: FULL_CONTROL,
            // WRITE_ACP, WRITE, READ_ACP, READ. A grantee holding both READ and WRITE gets two
            // Grant elements, with the WRITE one first. If all five collections are null or empty,
            // an empty AccessControlList element is still written.
            addGrants(doc,accessControlListElement,acl.getFullControl(),Permission.FULL_CONTROL.toString());
            addGrants(doc,accessControlListElement,acl.getWriteAcp(),Permission.WRITE_ACP.toString());
            addGrants(doc,accessControlListElement,acl.getWrite(),Permission.WRITE.toString());
            addGrants(doc,accessControlListElement,acl.getReadAcp(),Permission.READ_ACP.toString());
            addGrants(doc,accessControlListElement,acl.getRead(),Permission.READ.toString());


            rootElement.appendChild(accessControlListElement);
            doc.appendChild(rootElement);

            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult res = new StreamResult(writer);
            // A default Transformer makes an identity copy, so the output is the DOM exactly as
            // built, without indentation.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(domSource, res);

            // The string is encoded with the charset of the request's encoding type rather than a
            // fixed one.
            final byte[] xmlString = writer.toString().getBytes(baseRequest.encodingType.getCharset());

            return new HttpResponse(xmlString,metricTimer);
        } catch (Throwable t) {
            // No HttpResponse is built on this path, so the timer is cancelled here instead of
            // being handed on. Any Throwable, Errors included, ends as a RuntimeException.
            metricTimer.cancel();
            Logging.logError(Logging.LEVEL_ERROR,baseRequest,t,"Message could not be created.");
            throw new RuntimeException(t);
        }
    }

    /**
     * Adds one Grant element per grantee, each carrying the same permission text. A null
     * collection adds nothing.
     */
    private static void addGrants(Document doc, Element accessControlListElement,Collection<Grantee> grantes,String permission) {
        if(grantes==null) {
    	    return;
        }

        for(Grantee g:grantes) {
            Element grantElement = doc.createElement(XmlTag.GRANT.toString());
            Element permissionElement = doc.createElement(XmlTag.PERMISSION.toString());

            permissionElement.appendChild(doc.createTextNode(permission));
            grantElement.appendChild(permissionElement);

            grantElement.appendChild(buildGrantee(doc,g));
            accessControlListElement.appendChild(grantElement);
        }

    }

    /**
     * Builds a Grantee element whose xsi:type value, child tag name and child text all come from
     * the grantee: the child is named by getTypeName and holds getHeaderValue. A DisplayName
     * element holding getFullValue follows it.
     */
    private static Element buildGrantee(Document doc, Grantee g) {
        Element result = doc.createElement(XmlTag.GRANTEE.toString());
        // Both attributes are set as plain named attributes from XmlTag constants through
        // setAttribute, not through namespace-aware setAttributeNS.
        result.setAttribute(XmlTag.XMLNS_XSI.toString(),XmlTag.SCHEMA.toString());
        result.setAttribute(XmlTag.XSI_TYPE.toString(),g.getXsiType());

        Element user = doc.createElement(g.getTypeName());
        user.appendChild(doc.createTextNode(g.getHeaderValue()));

        result.appendChild(user);

        Element displayName = doc.createElement(XmlTag.DISPLAY_NAME.toString());
        displayName.appendChild(doc.createTextNode(g.getFullValue()));

        result.appendChild(displayName);

        return result;
    }
}
