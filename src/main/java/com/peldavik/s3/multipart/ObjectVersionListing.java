package com.peldavik.s3.multipart;

import com.peldavik.client.ClientContext;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.s3.acl.S3Object;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The versions of the objects a listing yields, in its order: a common prefix as it is; an
 * object as the versions its "peldavik.versions" system attribute lists (ObjectVersionIterator),
 * or as its one current version when it has none; a page with both gives the object's versions,
 * then the common prefix. Versions of the marker key up to the version id marker are skipped.
 */
public class ObjectVersionListing {
    private static final String VERSIONS_SYSATTR = "peldavik.versions";

    private final ClientContext client;
    private final ObjectResolver resolver;
    private final ListingIterator objects;
    private final String keyMarker;
    private String versionIdMarker;
    private ObjectVersionIterator versions;
    private ObjectInfo next;
    private String commonPrefix;

    ObjectVersionListing(ClientContext client, ObjectResolver resolver, ListingIterator objects,
            String keyMarker, String versionIdMarker) {
        this.client = client;
        this.resolver = resolver;
        this.objects = objects;
        this.keyMarker = keyMarker;
        this.versionIdMarker = versionIdMarker;
    }

    public boolean hasNext() {
        if (next == null) {
            next = advance();
        }
        return next != null;
    }

    /** The next version or common prefix, null at the end. */
    public ObjectInfo fetchNext() {
        hasNext();
        ObjectInfo current = next;
        next = null;
        return current;
    }

    private ObjectInfo advance() {
        while (true) {
            if (versions != null && versions.hasNext()) {
                ObjectInfo version = versions.next();
                if (versionIdMarker != null && version.getObjectName().equals(keyMarker)) {
                    if (version.getHandle().equals(versionIdMarker)) {
                        versionIdMarker = null;
                    }
                    continue;
                }
                return version;
            }
            versions = null;
            if (commonPrefix != null) {
                ObjectInfo prefix = ObjectInfo.empty(commonPrefix, null);
                commonPrefix = null;
                return prefix;
            }
            if (!objects.hasNext()) {
                return null;
            }
            ListingPage page = objects.fetchNext();
            if (page == null) {
                return null;
            }
            if (page.getObject() == null) {
                return ObjectInfo.empty(page.getCommonPrefix(), null);
            }
            S3Object object = page.getObject();
            commonPrefix = page.getCommonPrefix();
            String versionsEntry = readVersions(object.getName());
            if (versionsEntry == null) {
                return ObjectInfo.create(object.getName(), object.getRawVersionId(), true,
                        object.getSize(), object.getLastModifiedMs(),
                        object.isDeleteMarker() ? ObjectType.DeleteMarker : ObjectType.Version);
            }
            String parent = object.getParentPath();
            versions = new ObjectVersionIterator(object.getName(),
                    parent == null ? "" : parent + ClientContext.SEPARATOR, versionsEntry, resolver);
        }
    }

    private String readVersions(String path) {
        ReusableBuffer buffer = null;
        try {
            buffer = client.readSysAttr(path, VERSIONS_SYSATTR);
            return buffer == null ? null
                    : new String(buffer.array(), 0, buffer.limit(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } finally {
            BufferPool.free(buffer);
        }
    }
}
