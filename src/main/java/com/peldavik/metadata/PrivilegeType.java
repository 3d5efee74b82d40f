/*
 * Says whether a tenant privilege names one user or a group.
 */
package com.peldavik.metadata;

enum PrivilegeType {
    USER,
    GROUP
}
