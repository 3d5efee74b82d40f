/*
 * Names two parameter keys, ITERATIONS and HASH, as plain constants with no behavior of their own.
 */
package com.peldavik.authorization;

enum KdfParameter {
    ITERATIONS,
    HASH
}
