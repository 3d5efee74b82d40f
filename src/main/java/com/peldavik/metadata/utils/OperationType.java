/*
 * Operations a load test can run, chosen by upper-cased name.
 */
package com.peldavik.metadata.utils;

enum OperationType {
    GETATTR,
    LOOKUP,
    OPEN_RO,
    OPEN_RW,
    CREATE
}
