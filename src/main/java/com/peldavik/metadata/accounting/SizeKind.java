/*
 * Chooses between the physical and allocated size keys per device class.
 */
package com.peldavik.metadata.accounting;

enum SizeKind {PHYSICAL, ALLOCATED}
