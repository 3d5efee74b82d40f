package com.peldavik.alerts;

import com.peldavik.http.ErrorMapper;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

/** Turns an error answer of the PagerDuty API into an I/O error that carries status and body. */
class ResponseHandler implements ErrorMapper {

	@Override
	public RPC.RPCHeader.ErrorResponse mapError(String content, int status, String uri, String method,
			String contentEncoding) {
		return ErrorResponses.ioError(
				String.format("PagerDuty %s %s failed with HTTP %d: %s", method, uri, status, content));
	}
}
