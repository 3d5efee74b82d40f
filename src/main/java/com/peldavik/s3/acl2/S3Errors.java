/*
 * Reads and writes the XML error bodies of S3 responses and provides checks that throw
 * InvalidArgument. toXml writes an Error element with Code, Message, Resource and RequestId
 * children. parseError reads such a body back into an S3ErrorResponse and ignores the message.
 * toErrorCode maps POSIX errors from RPC replies to S3 error codes. The class is abstract with a
 * private constructor, so it is used only through its static methods.
 */
package com.peldavik.s3.acl2;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.s3.acl.S3Path;
import com.peldavik.util.XmlParser;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class S3Errors {

  /**
   * Appended to the message text of every error that toXml writes.
   */
  private final static StringConstant USER_ERROR_MESSAGE =
      new StringConstant("peldavik.s3.userErrorMessage", "");

  /**
   * SneakyThrows lets the checked S3Exception escape although no throws clause is declared, so
   * callers need none either.
   */
  @SneakyThrows
  public static void requireValid(boolean valid) {
    if (!valid) {
      throw new S3Exception(S3ErrorCode.InvalidArgument);
    }
  }

  /**
   * Throws an InvalidArgument error, with a formatted message if arguments
   * are given, when the condition does not hold.
   */
  public static void requireFormatted(boolean valid, String format, Object ... args) throws S3Exception {
    // The format is applied only when arguments are given. With none, the error carries no message
    // even if a format is set. For example, requireFormatted(false, "bad %s", "x") gives the
    // message "bad x".
    if (!valid) {
      if (args != null && args.length > 0) {
        throw new S3Exception(S3ErrorCode.InvalidArgument, String.format(format, args));
      } else {
        throw new S3Exception(S3ErrorCode.InvalidArgument);
      }
    }
  }

  public static S3ErrorResponse parseError(byte[] responseContent) throws IOException {
    String requestId = null;
    String resource = null;
    S3ErrorCode code = null;
    try {
      String content = new String(responseContent, "UTF-8");

      // Newlines and the indentation after them are removed first, so whitespace text nodes do not
      // appear among the Error children, where the default branch would reject them.
      Document doc =
          XmlParser.parse(new StringReader(content.replaceAll("\n\\s*", "")));

      // These asserts run only when assertions are enabled; otherwise a malformed body fails
      // later, in the loop or in the checks below.
      assert doc.getChildNodes().getLength() == 1;
      Node root = doc.getChildNodes().item(0);
      assert root.getNodeName().equals("Error");

      assert root.getChildNodes().getLength() == 4;
      for (int i = 0; i < root.getChildNodes().getLength(); ++i) {
        Node child = root.getChildNodes().item(i);

        switch (child.getNodeName().toLowerCase()) {
          case "requestid":
            assert child.getChildNodes().getLength() == 1;
            requestId = child.getChildNodes().item(0).getNodeValue();
            break;
          case "resource":
            assert child.getChildNodes().getLength() == 1;
            resource = child.getChildNodes().item(0).getNodeValue();
            break;
          case "code":
            assert child.getChildNodes().getLength() == 1;
            // valueOf throws for a name that is not an S3ErrorCode constant, and the catch below
            // turns that into an IOException.
            code = S3ErrorCode.valueOf(child.getChildNodes().item(0).getNodeValue());
            break;
          // continue moves on to the next child, so the Message text is dropped.
          case "message":
            continue;
          default:
            throw new UnsupportedOperationException("Unexpected node detected: " + child.getNodeName());
        }
      }

      // All three fields are required, and a missing element ends in an IllegalArgumentException
      // that the catch wraps.
      Preconditions.checkArgument(code != null);
      Preconditions.checkArgument(!Strings.isNullOrEmpty(requestId));
      Preconditions.checkArgument(!Strings.isNullOrEmpty(resource));
      return new S3ErrorResponse(code, requestId, new S3Path(resource, null));
    } catch (Throwable th) {
      // Every failure, including an assertion error, is rethrown as an IOException that carries
      // the raw body decoded as UTF-8.
      throw new IOException("Error content could not be parsed [" +
          new String(responseContent, "UTF-8") + "]", th);
    }
  }

  private S3Errors() {
  }

  /**
   * The four children are created in the order Code, Message, Resource, RequestId and are then
   * serialized into UTF-8 bytes by a default Transformer.
   */
  public static byte[] toXml(S3ErrorResponse error) {
    assert error != null;
    try {
      Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      xml.setXmlStandalone(true);

      Element root = xml.createElement("Error");

      Element codeEl = xml.createElement("Code");
      codeEl.appendChild(xml.createTextNode(error.code.name()));
      root.appendChild(codeEl);


      Element messageEl = xml.createElement("Message");
      messageEl.appendChild(xml.createTextNode(error.code.message + USER_ERROR_MESSAGE.get()));
      root.appendChild(messageEl);

      Element resourceEl = xml.createElement("Resource");
      resourceEl.appendChild(xml.createTextNode(error.resource.toString()));
      root.appendChild(resourceEl);


      Element requestIdEl = xml.createElement("RequestId");
      requestIdEl.appendChild(xml.createTextNode(error.requestId));
      root.appendChild(requestIdEl);

      xml.appendChild(root);

      DOMSource domSource = new DOMSource(xml);
      StringWriter writer = new StringWriter();

      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer transformer = tf.newTransformer();

      transformer.transform(domSource, new StreamResult(writer));
      return writer.toString().getBytes("UTF-8");
    } catch (Throwable th) {
      // Any failure is logged with the error record and rethrown unchecked, so callers never see a
      // checked exception.
      Logging.log(Logging.LEVEL_ERROR, Logging.Category.misc, error, th, "Error content for record (%s) could not been created.", error);
      throw new RuntimeException(th);
    }
  }

  /**
   * EPERM and EACCES both become AccessDenied and EDQUOT becomes AccountProblem. Every errno not
   * listed falls back to InternalError.
   */
  static S3ErrorCode toErrorCode(RPC.POSIXErrno posixErrno) {
    switch (posixErrno) {
      case POSIX_ERROR_EINVAL:
        return S3ErrorCode.InvalidArgument;
      case POSIX_ERROR_EPERM:
      case POSIX_ERROR_EACCES:
        return S3ErrorCode.AccessDenied;
      case POSIX_ERROR_EDQUOT:
        return S3ErrorCode.AccountProblem;
      default:
        return S3ErrorCode.InternalError;
    }
  }

}
