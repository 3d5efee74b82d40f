/*
 * Lists the five S3 grant permissions, each printing as its own name, and decides which permission
 * implies another.
 */
package com.peldavik.s3.acl2;

public enum Permission {
    FULL_CONTROL("FULL_CONTROL"), 
    WRITE("WRITE"), 
    READ("READ"), 
    WRITE_ACP("WRITE_ACP"), 
    READ_ACP("READ_ACP"), 
    ;

    private final String headerName;

    private Permission(String headerName) {
        this.headerName = headerName;
    }

    @Override
    public String toString() {
        return headerName;
    }

    /**
     * A permission covers itself, and FULL_CONTROL covers all. Beyond that, only READ covers
     * READ_ACP and only WRITE covers WRITE_ACP.
     */
    boolean covers(Permission other) {
        if (this != other && this != FULL_CONTROL) {
            switch (other) {
            case READ_ACP:
                return this == READ;
            case WRITE_ACP:
                return this == WRITE;
            default:
                return false;
            }
        }
        return true;
    }
}
