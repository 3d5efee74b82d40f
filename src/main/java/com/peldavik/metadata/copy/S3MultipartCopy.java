/*
 * Copies a file into an S3 object through a multipart upload. start() checks the part size, then
 * either reuses an upload id stored by an earlier run or initiates a new upload, whose id
 * InitiateCallback stores before parts are created. Each part job writes into the upload under its
 * part number, and PartUploadCallback collects the returned ETags in uploadedParts. completeWith
 * sends those parts as CompleteMultipartUpload XML. onCancelled drops the stored id and aborts the
 * upload on the S3 side; failures while cancelling are only counted and logged.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.http.HttpClient2;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.copy.RetryDispatcher;
import com.peldavik.copy.S3CompleteMultipartTask;
import com.peldavik.copy.S3InitiateMultipartTask;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.COPYWORKER.CopyLocation;
import com.peldavik.proto.COPYWORKER.CopyLocationS3Bucket;
import com.peldavik.proto.COPYWORKER.CopyLocationS3Bucket.UploadPartMetadata;
import com.peldavik.proto.MRCDATAMODEL.FileCopyStatus;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.s3.BasicAuthRequest;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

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

/**
 * Copies a file to an S3 bucket as a multipart upload, one copy job per part.
 */
class S3MultipartCopy extends AbstractMultipartCopy {
    /**
     * Smallest allowed part size, 5,000,000 bytes by default under the named setting. start()
     * fails the copy before any S3 request when partSize is below it.
     */
    private static final LongConstant minChunkSize = new LongConstant(
            "copyworker.s3.minimumAllowedChunkSize", 5_000_000L);

    private final HttpClient2 httpClient;

    private static final String COMPLETE_MULTIPART_TAG = "CompleteMultipartUpload";
    private static final String PART_TAG = "Part";
    private static final String ETAG_TAG = "ETag";
    private static final String PART_NUMBER_TAG = "PartNumber";

    /**
     * Set by start() or InitiateCallback before any part exists. createPart, buildPartKey and the
     * complete and abort requests all embed it.
     */
    String uploadId;
    /**
     * Holds UploadedPart entries, ordered by UploadedPart.compareTo on part number. The complete
     * request therefore lists parts in ascending order, as S3 requires.
     */
    Set uploadedParts;

    S3MultipartCopy(RetryDispatcher rpcClient, MetadataRequests metadataClient, HttpClient2 client,
            AccessContext ownerInfo, String volume, String copyId,
            COPYWORKER.CopyLocation source, COPYWORKER.CopyLocation destination,
            long fileSize, long chunkSize, CopyStatusStore statusStore, CopyScheduler scheduler,
            Callback callback) {
        super(rpcClient, metadataClient, ownerInfo, volume, copyId, 1, source, destination, fileSize,
                chunkSize, statusStore, scheduler, callback);
        uploadedParts = new ConcurrentSkipListSet();
        assert destination.hasLocationS3Bucket();
        httpClient = client;
    }

    @Override
    public void start() {
        try {
            ErrorResponses.checkArgument(partSize >= minChunkSize.get(),
                    "S3 requires minimum chunk size of 5MB");
            MRCDATAMODEL.FileCopyStatus status = config.getFileCopyStatus(destinationPath,
                    uploadIdKey());
            // The status's S3 part ETag field holds the upload id, so a restart with the same
            // destinationPath and uploadIdKey() reuses the upload instead of initiating a new one.
            if (status != null && status.hasS3PartEtag()) {
                // Resume the multipart upload that was already initiated.
                this.setUploadId(status.getS3PartEtag());
                setUploadIdAndResume(uploadId);
                return;
            }
        } catch (ErrorResponseException rep) {
            // A failed size check or status lookup fails the copy through its callback, and
            // nothing is sent to S3.
            callback.onFailure(rep.getErrorResponse());
            return;
        }

        // initiate multipart
        S3InitiateMultipartTask t = new S3InitiateMultipartTask(rpcClient,
                metadataClient, httpClient, ownerInfo,
                this.source.getLocationPeldavik().getVolumeBytes(),
                this.destination.getLocationS3Bucket(),
                getExternalCloudLocationId(), new InitiateCallback(this));
        // This path creates no parts itself; InitiateCallback creates them once the upload id
        // arrives.
        t.run();
    }

    /**
     * Returns null when the destination names no external cloud location. The initiate and
     * complete tasks receive it as is.
     */
    private ByteString getExternalCloudLocationId() {
        return this.destination.hasExternalCloudLocationId()
                ? this.destination.getExternalCloudLocationIdBytes() : null;
    }

    final void setUploadId(String value) {
        uploadId = value;
    }

    /**
     * createPart reads the uploadId field, so the id is stored before createParts() builds the
     * jobs; each job is then submitted to the tracker.
     */
    final void setUploadIdAndResume(String uploadId) {
        assert !Strings.isNullOrEmpty(uploadId);
        this.uploadId = uploadId;
        for (CopyworkerJob p : createParts()) {
            tracker.submitJob(p);
        }
    }

    @Override
    public void onCancelled() {
        // The stored upload id is deleted before the abort is sent, so even if the abort fails, a
        // later start() will not resume this upload.
        try {
            COPYWORKER.CopyLocationS3Bucket location = this.destination.getLocationS3Bucket();

            // Drop the stored upload_id.
            config.deleteCopyStatus(destinationPath, uploadIdKey());

            // Cancel the upload on the S3 remote side.
            String query = "uploadId=" + uploadId;
            // AbortCallback accepts only status 204. Any other status, or a transport error, comes
            // back to onPartError.
            AbortCallback abortCallback = new AbortCallback(this);
            BasicAuthRequest multipartRequest = new BasicAuthRequest(httpClient,
                    location.getUrl(), "DELETE", location.getObjectName(),
                    location.getAccessKeyId(), location.getAccessKeySecret(),
                    query, null);
            multipartRequest.send(abortCallback);
        } catch (ErrorResponseException rep) {
            // An exception here skips the abort request; it is only counted and logged.
            onPartError(rep.getErrorResponse());
        }
    }

    @Override
    protected void completeWith(Callback completionListener) {
        // A null result means buildCompleteXml already reported its error to the copy's own
        // callback. This branch then also fails completionListener.
        byte[] b = buildCompleteXml();
        if (b == null) {
            completionListener.onFailure(ErrorResponses.invalidArguments("External upload commit "
                    + "failure: cannot commit empty body."));
            return;
        }
        // The task receives the XML body and the upload id, and CommitCallback forwards its
        // outcome to completionListener.
        S3CompleteMultipartTask task = new S3CompleteMultipartTask(rpcClient,
                metadataClient, httpClient, ownerInfo,
                source.getLocationPeldavik().getVolumeBytes(),
                destination.getLocationS3Bucket(), getExternalCloudLocationId(),
                b, uploadId, new CommitCallback(this, completionListener));
        task.run();
    }

    private Callback wrapPartCallback(Callback downstream) {
        return new PartUploadCallback(this, downstream);
    }

    /**
     * Handles failed aborts. It never fails the copy: it increments the counter and logs a
     * message, which omits the cause when the error is null.
     */
    @Override
    protected void onPartError(RPC.RPCHeader.ErrorResponse error) {
        CANCELLATION_FAILURES.increment(1.0);
        if (error == null) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Could not cancel multipart upload (upload_id: %s). " +
                    "Delete aborted multipart upload manually or configure multipart upload " +
                    "life cylce on your object storage provider side.",
                    uploadId);
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Could not cancel multipart upload (upload_id: %s) due to %s. " +
                    "Delete aborted multipart upload manually or configure multipart upload " +
                    "life cylce on your object storage provider side.",
                    uploadId, error);
        }
    }

    /**
     * Emits a CompleteMultipartUpload element with one Part per recorded part, each holding an
     * ETag and a PartNumber, in uploadedParts order. For example, parts 2 and 1 are written as
     * part 1 then part 2. With no recorded parts the root element is empty.
     */
    private byte[] buildCompleteXml() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document result = builder.newDocument();
            result.setXmlStandalone(true);

            Element root = result.createElement(COMPLETE_MULTIPART_TAG);
            Iterator<UploadedPart> it = uploadedParts.iterator();
            while (it.hasNext()) {
                UploadedPart part = it.next();
                Element partElem = result.createElement(PART_TAG);

                Element etag = result.createElement(ETAG_TAG);
                etag.appendChild(result.createTextNode(part.etag));
                partElem.appendChild(etag);

                Element partNum = result.createElement(PART_NUMBER_TAG);
                partNum.appendChild(
                        result.createTextNode(String.valueOf(part.partNumber)));
                partElem.appendChild(partNum);

                root.appendChild(partElem);
            }

            result.appendChild(root);
            DOMSource domSource = new DOMSource(result);
            StringWriter writer = new StringWriter();
            StreamResult streamResult = new StreamResult(writer);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(domSource, streamResult);
            return writer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (ParserConfigurationException | TransformerException
                | TransformerFactoryConfigurationError err) {
            callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_ARGUMENTS, err.getMessage()));
            return null;
        }
    }

    @Override
    protected CopyworkerJob createPart(int index, long offset, long size,
                                         boolean copySinglePart, Callback partCallback) {
        // S3 part numbers run from 1 to 10000, so indexes start at 1 here, unlike the Azure block
        // indexes, which start at 0.
        assert index >= 1 && index <= 10000;
        COPYWORKER.CopyLocationS3Bucket bucket = destination.getLocationS3Bucket();
        // destination is a shared field rewritten on every call. Each job keeps the message built
        // with its own upload id and part number.
        destination = destination
                .toBuilder()
                .setLocationS3Bucket(bucket.toBuilder()
                        .setUploadPartMetadata(
                                COPYWORKER.CopyLocationS3Bucket.UploadPartMetadata
                                        .newBuilder()
                                        .setUploadId(uploadId)
                                        .setPartNumber(index))
                        )
                .build();
        return new CopyworkerJob(buildPartKey(index), destinationPath, ownerInfo, source,
                destination,
                wrapPartCallback(partCallback), offset, size, false,
                copySinglePart);
    }

    /**
     * Joins the part name and upload id with ';', as in partName(3) + ";" + uploadId. Job keys
     * from different uploads of the same file therefore differ.
     */
    private String buildPartKey(int partNumber) {
        assert !Strings.isNullOrEmpty(uploadId);
        return partName(partNumber) + ";"
                + uploadId;
    }
}
