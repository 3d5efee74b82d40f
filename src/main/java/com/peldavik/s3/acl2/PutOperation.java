/*
 * Names each kind of PUT request that the request parser distinguishes. Every constant carries a
 * name string equal to its identifier, which getName returns.
 */
package com.peldavik.s3.acl2;

public enum PutOperation {

    // @formatter:off

    UploadObject("UploadObject"),
    CopyObject("CopyObject"),
    ReplaceObject("ReplaceObject"),
    PutObjectAcl("PutObjectAcl"),
    PutObjectTagging("PutObjectTagging"),
    UploadPart("UploadPart"),
    CopyPart("CopyPart"),
    ReplacePart("ReplacePart"),
    PutObjectRetention("PutObjectRetention"),
    MergeObject("MergeObject");

    // @formatter:on

    private final String operationName;

    private PutOperation(String operationName) {
        this.operationName = operationName;
    }

    public String getName() {
        return operationName;
    }
}
