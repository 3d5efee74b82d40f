/*
 * Tells whether a listed version holds content or is a delete marker.
 */
package com.peldavik.s3.multipart;

public enum ObjectType {
    Version,
    DeleteMarker
}
