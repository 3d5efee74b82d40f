/*
 * Lists the objects of an S3 bucket under a prefix and turns the XML listing into ListingPage
 * values. The constructor wraps the caller's callback in a ListingResponseCallback and hands that
 * wrapper to the ExternalCopyTask superclass. startRequest sends a GET with the location's key
 * pair and prefix. parseListing reads a listing body into S3ObjectEntry values and the next
 * continuation token. External storage locations are not handled by this class.
 */
package com.peldavik.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.HttpClient2;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.COPYWORKER.CopyLocationS3Bucket;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.s3.BasicAuthRequest;
import com.peldavik.s3.acl2.HttpDates;
import com.peldavik.s3.acl2.XmlTag;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.function.Predicate;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** Lists the objects in an S3 bucket under a prefix. */
public class S3BucketListingTask extends ExternalCopyTask {
  private static final String HTTP_METHOD_GET = "GET";

  private final String prefix;
  private final COPYWORKER.CopyLocationS3Bucket location;

  public S3BucketListingTask(
      RetryDispatcher dispatcher,
      MetadataRequests metadataRequests,
      HttpClient2 serviceContext,
      AccessContext accessContext,
      ByteString cursor,
      COPYWORKER.CopyLocationS3Bucket source,
      String prefix,
      Predicate acceptedFilesFilter,
      Callback listener) {
    // wrapListener is static because an instance method cannot be called inside the super(...)
    // arguments; the superclass gets the wrapper, not the caller's callback.
    super(
        dispatcher,
        metadataRequests,
        serviceContext,
        accessContext,
        cursor,
        null,
        wrapListener(listener));
    this.location = source;
    this.prefix = prefix;
  }

  @Override
  protected void startRequest(Callback listener) {
    try {
      // The request uses the stored location's URL and key pair and sends the prefix; the answer
      // goes to the listener given here.
      new BasicAuthRequest(
              this.httpClient,
              this.location.getUrl(),
              HTTP_METHOD_GET,
              "",
              this.location.getAccessKeyId(),
              this.location.getAccessKeySecret(),
              this.prefix,
              null)
          .send(listener);
    } catch (ErrorResponseException e) {
      // A failure raised while building or sending the request is reported to the listener rather
      // than thrown.
      listener.onFailure(e.getErrorResponse());
    }
  }

  @Override
  protected void handleLocation(GLOBALCONFIGURATION.ExternalStorageLocation location) {
    // This fails only with assertions enabled; otherwise the call does nothing.
    assert false
        : "Bucket listing is not supported for external locations. So this should not be triggered.";
  }

  private static Callback wrapListener(Callback listener) {
    return new ListingResponseCallback(listener);
  }

  /**
   * Parses the XML document of an S3 object listing.
   *
   * <p>Only the NextContinuationToken and the Contents elements of the root <ListBucketResult>
   * element are read, all other fields are ignored.
   *
   * <p>The structure of the ListBucketResult doc is:
   *
   * <pre>
   * ListBucketResult
   *   +- NextContinuationToken
   *   +- Contents
   *   |   +- Key
   *   |   +- LastModified
   *   |   +- Size
   *   +- Contents
   *   +- ...
   * .
   * </pre>
   */
  static ListingPage parseListing(String input) throws ErrorResponseException {
    // Entries keep document order: for example, keys a then b stay a, b.
    List<S3ObjectEntry> content = Lists.newLinkedList();
    String nextContinuationToken = null;

    // A null or empty body yields an empty page with a null token, which means there are no more
    // pages.
    if (Strings.isNullOrEmpty(input)) return new ListingPage(content, nextContinuationToken);

    try {
      Document topLevelDoc =
          com.peldavik.util.XmlParser.parse(new StringReader(input));
      // The document is expected to hold exactly one node, the ListBucketResult root; both checks
      // run only with assertions enabled.
      assert topLevelDoc.getChildNodes().getLength() == 1;
      Node listBucketResultElement = topLevelDoc.getChildNodes().item(0);
      assert listBucketResultElement.getNodeName().equals(XmlTag.LIST_BUCKET_RESULT.toString());

      // Iterate over structural elements of <ListBucketResult>
      for (int i = 0; i < listBucketResultElement.getChildNodes().getLength(); i++) {
        // Nodes whose name matches no tag, such as text nodes, are skipped.
        Node listBucketResultChild = listBucketResultElement.getChildNodes().item(i);
        if (listBucketResultChild.getNodeName().equals(XmlTag.NEXT_CONTINUATION_TOKEN.toString())) {
          // If the token appears more than once, the last one wins.
          nextContinuationToken = listBucketResultChild.getTextContent();
        } else if (listBucketResultChild.getNodeName().equals(XmlTag.CONTENTS.toString())) {
          String objectKey = null;
          // A missing LastModified or Size leaves 0 in the entry.
          long lastModifiedMillisEpoch = 0;
          long sizeBytes = 0;

          // Iterate over key elements of <Contents>
          for (int j = 0; j < listBucketResultChild.getChildNodes().getLength(); j++) {
            Node contentsChild = listBucketResultChild.getChildNodes().item(j);
            if (contentsChild.getNodeName().equals(XmlTag.KEY.toString())) {
              objectKey = contentsChild.getTextContent();
            } else if (contentsChild.getNodeName().equals(XmlTag.SIZE.toString())) {
              // A non-numeric Size throws NumberFormatException, which the catch below does not
              // convert.
              sizeBytes = Long.parseLong(contentsChild.getTextContent());
            } else if (contentsChild.getNodeName().equals(XmlTag.LAST_MODIFIED.toString())) {
              lastModifiedMillisEpoch = HttpDates.parseIso8601(contentsChild.getTextContent());
            }
          }

          // With assertions disabled, a Contents element without a Key adds an entry with a null
          // key.
          assert !Strings.isNullOrEmpty(objectKey);
          content.add(new S3ObjectEntry(objectKey, lastModifiedMillisEpoch, sizeBytes));
        }
      }
    } catch (ParserConfigurationException | SAXException | IOException e) {
      // Parser and I/O failures become an invalid-arguments error response that carries the
      // cause's text.
      throw new ErrorResponseException(
          ErrorResponses.invalidArguments(
              "Invalid response during object listing from S3 location caused due to: " + e));
    }

    return new ListingPage(content, nextContinuationToken);
  }

  /**
   * This is the same URL that startRequest lists.
   */
  @Override
  protected String getBucketUrl() {
    return location.getUrl();
  }
}
