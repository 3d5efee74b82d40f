/*
 * Each constant carries the label string that toString returns. OperationMetrics builds an
 * op=<label> metric series for every constant and stores it by ordinal, so adding, removing or
 * reordering constants changes both the label set and the array slots. Labels vary in case and
 * spelling, for example RENEWCREDENTIALS prints as renewcap and CREATE_SPECIAL_FILE as
 * CreateSpecialFile, so code that matches labels must use these exact strings.
 */
package com.peldavik.metadata;

/**
 * Names of metadata operations, used as metric labels.
 */
enum MetadataOperation {
    STAT("stat"),
    READDIR("readdir"),
    SETATTR("setattr"),
    GETATTR("getattr"),
    READLINK("readlink"),
    UNLINK("unlink"),
    MKDIR("mkdir"),
    RMDIR("rmdir"),
    SYMLINK("symlink"),
    CREATE_SPECIAL_FILE("CreateSpecialFile"),
    RENAME("rename"),
    LINK("link"),
    OPEN("open"),
    GETXATTR("getxattr"),
    SETXATTR("setxattr"),
    LISTXATTR("listxattr"),
    REMOVEXATTR("removexattr"),
    LOOKUP("lookup"),
    FORGET("forget"),
    ACCESS("access"),
    SETACL("setacl"),
    GETACL("getacl"),
    FALLOCATE("fallocate"),
    FTRUNCATE("ftruncate"),
    GETSEGMENT("getsegment"),
    UPDATEFILESIZE("updatefilesize"),
    RENEWCREDENTIALS("renewcap"),
    RENEW_EXTERNAL_URLS("RenewExternalUrls"),
    GET_OR_CREATE_DIRECTORY("GetOrCreateDirectory"),
    CREATE_TMP_FILE("CreateTmpFile"),
    REPLACE_FILE("ReplaceFile"),
    APPLY_METADATA("ApplyMetadata"),
    RESOLVE_PATH("ResolvePath"),
    COMMIT_TMP_FILE("CommitTmpFile");
    ;
    private final String label;

    private MetadataOperation(String label) {
        this.label = label;
    }

    public String toString() {
        return label;
    }
}
