/*
 * Answers a ForgetOrphanedFile RPC from the list of forgotten files passed to handle. An empty
 * list gives a default response. A single file with a remote stub is handed to
 * volumeEventSink.deleteRemoteFile, together with a ForgetOrphanedFileDescriptorCallback that
 * sends the reply later through this object's rpcResponder. Otherwise the reply is sent at once.
 * Errors from either stage go back to the caller unchanged.
 */
package com.peldavik.metadata;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.ops.ForgottenFile;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.proto.MRCMANAGEMENT.ForgetOrphanedFileResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.RpcContext;

import java.util.List;

/**
 * Answers a ForgetOrphanedFile RPC with the result of forgetting the file.
 */
class ForgetOrphanedFileCallback extends Callback {
	final MetadataManagementServiceImpl managementService;
	final RpcContext rpcResponder;

	ForgetOrphanedFileCallback(
			MetadataManagementServiceImpl metadataManagementService,
			RpcContext rpcContext) {
		this.managementService = metadataManagementService;
		this.rpcResponder = rpcContext;
	}

	/**
	 * Expects at most one forgotten file. A file with a remote stub is first
	 * passed to the remote stub handler; otherwise the response is sent
	 * directly, with the file's descriptor if it has one.
	 */
	public void processOrphanedFiles(List orphanedFiles) {
		// An empty list means nothing was forgotten, so the reply has no descriptor.
		if (orphanedFiles.isEmpty()) {
			rpcResponder.sendResponse(MRCMANAGEMENT.ForgetOrphanedFileResponse
					.getDefaultInstance(), null);
		} else {
			// Only the first element is used; with assertions off, any extra entries are ignored.
			assert orphanedFiles.size() == 1 : orphanedFiles;
			final ForgottenFile forgottenFile = (ForgottenFile) orphanedFiles
					.get(0);
			if (forgottenFile.hasRemoteStub()) {
				// Nothing is sent here; the child callback replies once the remote delete
				// completes, or forwards its error.
				managementService.volumeEventSink.deleteRemoteFile(forgottenFile.getRemoteStub(),
						forgottenFile.getExternalStorageLocation(),
						(Callback) new ForgetOrphanedFileDescriptorCallback(this,
								forgottenFile));
			} else if (forgottenFile.hasDescriptor()) {
				rpcResponder
						.sendResponse(MRCMANAGEMENT.ForgetOrphanedFileResponse
								.newBuilder()
								.setFileStorageDescriptor(
										forgottenFile.getDescriptor()).build(),
								null);
			} else {
				// A file with neither a stub nor a descriptor throws AssertionError when
				// assertions are enabled; otherwise a default response is sent.
				assert false : "Expecting a null in this case";
				rpcResponder.sendResponse(
						MRCMANAGEMENT.ForgetOrphanedFileResponse
								.getDefaultInstance(), null);
			}
        }
    }

	public void onErrorResponse(RPC.RPCHeader.ErrorResponse response) {
		rpcResponder.sendErrorResponse(response);
    }

	@Override
	@SuppressWarnings("unchecked")
	public void handle(Object result) {
		// The result must be a List whose single entry, if any, is a ForgottenFile.
		this.processOrphanedFiles((List) result);
	}

	@Override
	public void onError(Object errorResponse) {
		this.onErrorResponse((RPC.RPCHeader.ErrorResponse) errorResponse);
	}
}
