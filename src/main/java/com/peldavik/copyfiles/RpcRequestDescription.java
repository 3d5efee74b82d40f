package com.peldavik.copyfiles;

/**
 * The metadata requests MrcMetadataClient sends; the name labels the tracked operation and the
 * error log line of a request.
 */
enum RpcRequestDescription {
    GET_FILE_ID,
    CREATE_TMP_DIRECTORY,
    DELETE_DIRECTORY,
    ACESS,
    GET_OR_CREATE_DIRECTORY,
    CREATE_TMP_FILE,
    SET_METADATA
}
