package com.peldavik.s3.acl2;

/**
 * An object of a DeleteObjects request that could not be deleted, with the error why.
 */
public class DeleteError {
    private final ObjectIdentifier object;
    private final S3ErrorCode errorCode;

    /**
     * One entry of the error list a DeleteObjects answer reports; the code gives its status and
     * message.
     */
    public DeleteError(ObjectIdentifier object, S3ErrorCode errorCode) {
        this.object = object;
        this.errorCode = errorCode;
    }

    public ObjectIdentifier getObject() {
        return object;
    }

    public S3ErrorCode getErrorCode() {
        return errorCode;
    }
}
