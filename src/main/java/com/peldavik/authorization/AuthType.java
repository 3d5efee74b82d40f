/*
 * Enumerates three authentication kinds, NONE, SIMPLE and EXTERNAL, with no behavior attached.
 */
package com.peldavik.authorization;

enum AuthType {
    NONE,
    SIMPLE,
    EXTERNAL
}
