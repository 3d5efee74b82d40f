package com.peldavik.rpc;

import com.peldavik.proto.RPC;

import java.util.Collection;

/**
 * Folds the error responses of a request sent to several targets, all of which failed, into the
 * one error response the caller gets.
 */
public interface RpcErrorHandler {

    /**
     * @param targets the targets the request went to
     * @param messages the error message (or error type) of each error response
     * @param headers the headers of the error responses
     * @return the header of the error response handed to the caller
     */
    RPC.RPCHeader mergeErrors(Collection targets, Collection messages, Collection headers);
}
