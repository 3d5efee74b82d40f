package com.peldavik.metadata;

import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.ops.ForgottenFile;
import com.peldavik.proto.MRCMANAGEMENT.ForgetOrphanedFileResponse;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Sends the ForgetOrphanedFile response after the remote stub of the
 * forgotten file has been handled, with the file's descriptor if it has one.
 */
class ForgetOrphanedFileDescriptorCallback extends Callback {
	final ForgetOrphanedFileCallback parentCallback;
	final ForgottenFile forgottenFile;

	/**
	 * @param parentCallback
	 *            the callback holding the RPC to answer
	 * @param forgottenOrphanedFileState
	 *            the forgotten file
	 */
	ForgetOrphanedFileDescriptorCallback(ForgetOrphanedFileCallback parentCallback,
										 final ForgottenFile forgottenOrphanedFileState) {
		this.parentCallback = parentCallback;
		this.forgottenFile = forgottenOrphanedFileState;
	}

	/**
	 * Does not process the status parameter.
	 */
	public void onDescriptorFetched(Void status) {
		// The descriptor comes from the file captured at construction, not from the deletion
		// result, which is ignored.
		if (forgottenFile.hasDescriptor()) {
			parentCallback.rpcResponder
					.sendResponse(MRCMANAGEMENT.ForgetOrphanedFileResponse
							.newBuilder()
							.setFileStorageDescriptor(
									forgottenFile.getDescriptor()).build(),
							null);
		} else {
			parentCallback.rpcResponder
					.sendResponse(MRCMANAGEMENT.ForgetOrphanedFileResponse
							.getDefaultInstance(), null);

		}
	}

    public void onErrorResponse(RPC.RPCHeader.ErrorResponse response) {
		// If the remote deletion fails, that error becomes the RPC's answer and no descriptor is
		// sent.
		parentCallback.rpcResponder.sendErrorResponse(response);
    }

	@Override
	@SuppressWarnings("unchecked")
	public void handle(Object result) {
		// The result is expected to be null. Any non-Void value fails this cast.
		this.onDescriptorFetched((Void) result);
	}

	@Override
	public void onError(Object errorResponse) {
		this.onErrorResponse((RPC.RPCHeader.ErrorResponse) errorResponse);
	}
}
