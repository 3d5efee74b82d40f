/*
 * Copies a file into an Azure block blob as numbered blocks, with one copy job per block. The base
 * class drives the work through createPart, completeWith and onCancelled. createPart tags each
 * job's destination with its block index and wraps the job callback in AzurePartCallback.
 * Completion turns the indexes in blockIds into a BlockList XML body and commits it through
 * AzureCopyWorker, with AzureCommitCallback relaying the outcome. Cancellation PUTs an empty block
 * list and drops each part's stored copy status; failures while cancelling are only counted and
 * logged.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.RPC;
import com.peldavik.azure.HttpRequest;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.http.HttpClient2;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.copy.AzureCopyWorker;
import com.peldavik.copy.RetryDispatcher;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.COPYWORKER.CopyLocation;
import com.peldavik.proto.COPYWORKER.CopyLocationAzureContainer;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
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

import org.eclipse.jetty.http.HttpHeader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Uploads a copy request to Azure block storage as blocks. In Azure
 * multi part semantics are known as block upload. Therefore we uploads multiple
 * blocks and then upload a block list which lists all uploaded blocks and
 * commits the upload.
 */
public class AzureBlockUpload extends AbstractMultipartCopy {
    /**
     * Upper bound for block indexes, checked by assertions in createPart and encodeBlockId. Any
     * index up to it fits in the five digits that encodeBlockId pads to.
     */
    private static final int MAX_BLOCK_INDEX = 49999;
    private final String blobName;
    private final HttpClient2 client;
    /**
     * Integer block indexes committed by completeWith. As a ConcurrentSkipListSet it keeps them
     * unique and iterates in ascending order, so the block list follows block order.
     */
    final Set blockIds;

    AzureBlockUpload(RetryDispatcher rpcClient, MetadataRequests metadataClient,
            HttpClient2 client, AccessContext ownerInfo, String volume,
            String copyId, COPYWORKER.CopyLocation source,
            COPYWORKER.CopyLocation destination, long fileSize, long chunkSize,
            CopyStatusStore statusStore, CopyScheduler scheduler, Callback callback) {
        super(rpcClient, metadataClient, ownerInfo, volume, copyId, source, destination, fileSize,
                chunkSize, statusStore, scheduler, callback);
        // Only Azure container destinations are valid here. The blob name is kept for the
        // cancellation-failure log messages.
        assert destination.hasLocationAzureContainer();
        blobName = destination.getLocationAzureContainer().getBlobName();
        this.client = client;

        blockIds = new ConcurrentSkipListSet();
    }

    @Override
    protected void onCancelled() {
        AzureAbortCallback callback = new AzureAbortCallback(this);
        COPYWORKER.CopyLocationAzureContainer info = destination
                .getLocationAzureContainer();
        String query = "comp=blocklist";
        try {
            // An empty set yields a BlockList element with no children. The log text in
            // onPartError names uploading this as the manual way to remove dirty blocks.
            byte[] body = buildBlockListXml(Collections.emptySet());
            Map headers = new HashMap();
            headers.put(HttpHeader.CONTENT_LENGTH.asString(),
                    String.valueOf(body.length));
            HttpRequest request = new HttpRequest(client, info.getUrl(), "PUT",
                    info.getBlobName(), info.getAccessKey(), query, headers);
            // The PUT is sent before the per-part statuses are deleted. Its outcome goes to
            // AzureAbortCallback, not to this method.
            request.sendWithBody(ByteBuffer.wrap(body), callback);

            // Drop the stored copy status of every part.
            for (CopyworkerJob p : getParts()) {
                config.deleteCopyStatus(p.getVolumeUuid(), p.getCopyId());
            }
        } catch (ErrorResponseException rep) {
            // An ErrorResponseException from any step skips the remaining steps. The failure is
            // only counted and logged and is not passed to the copy's callback.
            onPartError(rep.getErrorResponse());
        }
    }

    @Override
    protected CopyworkerJob createPart(int index, long offset, long size, boolean singlePart,
            Callback partCallback) {
        assert index >= 0 && index <= MAX_BLOCK_INDEX;
        // destination is a shared field rewritten on every call. Protobuf messages are immutable,
        // so each job keeps the message built for its own index and later calls do not change it.
        destination = destination
                .toBuilder()
                .setLocationAzureContainer(
                        destination.getLocationAzureContainer()
                                        .toBuilder().setPartId(index))
                .build();
        return new CopyworkerJob(partName(index), destinationPath, ownerInfo, source,
                destination, wrapPartCallback(partCallback), offset, size, false, singlePart);
    }

    /**
     * Handles failed cancellations, reported by AzureAbortCallback or by onCancelled's catch. It
     * never fails the copy: it increments the counter and logs a message, which omits the cause
     * when the error is null.
     */
    @Override
    protected void onPartError(RPC.RPCHeader.ErrorResponse error) {
        CANCELLATION_FAILURES.increment(1.0);
        if (error == null) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Could not cancel blocks upload for blob: %s. " +
                    "Delete dirty blocks manually by uploading empty blocklist "
                            + "for this blob. Otherwise, dirty blocks of this "
                            + "blob will be deleted during azure cleanup run "
                            + "(check azure block blob API for more information).",
                    blobName);
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Could not cancel blocks upload for blob: %s due to %s. " +
                    "Delete dirty blocks manually by uploading empty blocklist "
                            + "for this blob. Otherwise, dirty blocks of this "
                            + "blob will be deleted during azure cleanup run "
                            + "(check azure block blob API for more information).",
                    blobName, error);
        }
    }

    /**
     * Encodes a block index as a zero-padded, Base64 encoded block id.
     */
    private static String encodeBlockId(int index) {
        assert index >= 0 && index <= MAX_BLOCK_INDEX;

        // padding
        String s = String.format("%5s", index).replace(' ', '0');
        // "%5s" pads with spaces that become zeros, so index 42 turns into "00042". Every id is
        // therefore the Base64 form of five ASCII bytes, an eight-character string; Azure requires
        // all block ids of one blob to have the same length.
        byte[] b = Base64.getEncoder().encode(s.getBytes(StandardCharsets.UTF_8));
        return new String(b, StandardCharsets.UTF_8);
    }

    private Callback wrapPartCallback(Callback downstream) {
        return new AzurePartCallback(this, downstream);
    }

    @Override
    protected void completeWith(Callback callback) {
        byte[] body;
        try {
            body = buildBlockListXml(blockIds);
        } catch (ErrorResponseException response) {
            // If the XML cannot be built, the given callback fails and nothing is sent.
            callback.onFailure(response.getErrorResponse());
            return;
        }

        if (body == null) {
            callback.onFailure(ErrorResponses.invalidArguments("External upload commit "
                    + "failure: cannot commit empty body."));
            return;
        }

        // The external cloud location id is passed only when the destination has one; otherwise
        // null is passed.
        AzureCopyWorker azureCopyWorker = new AzureCopyWorker(rpcClient, metadataClient,
                client, ownerInfo, source.getLocationPeldavik().getVolumeBytes(),
                destination.getLocationAzureContainer(), body,
                this.destination.hasExternalCloudLocationId()
                        ? this.destination.getExternalCloudLocationIdBytes()
                        : null,
                new AzureCommitCallback(this, callback));
        azureCopyWorker.run();
    }

    /**
     * Builds a BlockList element with one Latest element per id, in the set's iteration order.
     * Latest asks Azure to use the most recently uploaded version of each named block. The default
     * Transformer serializes the document, and the text is returned as UTF-8 bytes. Setup or
     * transform errors become an INVALID_ARGUMENTS ErrorResponseException.
     */
    private static byte[] buildBlockListXml(Set ids)
            throws ErrorResponseException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document result = builder.newDocument();
            result.setXmlStandalone(true);

            Element root = result.createElement("BlockList");
            Iterator it = ids.iterator();
            while (it.hasNext()) {
                // Elements must be Integer indexes; any other type throws ClassCastException here.
                int id = ((Integer) it.next()).intValue();
                Element idElem = result.createElement("Latest");
                idElem.appendChild(result.createTextNode(encodeBlockId(id)));
                root.appendChild(idElem);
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
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    err.getMessage());
        }
    }
}
