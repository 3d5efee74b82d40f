/*
 * Walks a version list parsed from an xattr value, returning ObjectInfo entries in list order and
 * skipping entries tied to a snapshot. Each returned version is looked up through ObjectResolver
 * to decide whether it is a delete marker, and only the first one returned is flagged as latest.
 */
package com.peldavik.s3.multipart;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.common.XattrDataModel;
import com.peldavik.s3.acl.S3Object;

import java.util.List;
import java.util.NoSuchElementException;

public class ObjectVersionIterator {

    private final List<XattrDataModel.VersionsXattrValue> pending;
    private final ObjectResolver resolver;
    private final String bucketName;
    private final String keyPrefix;
    /**
     * Starts true and is cleared after the first returned entry, so skipped snapshot entries never
     * use up the latest flag.
     */
    private boolean first;

    ObjectVersionIterator(final String bucketName, final String keyPrefix,
            final String versionsEntry, ObjectResolver resolver) {
        this.resolver = resolver;
        this.bucketName = bucketName;
        this.keyPrefix = keyPrefix;
        this.pending = Lists.newArrayList(XattrDataModel.VersionsXattrValue.parseList(versionsEntry));
        this.first = true;
    }

    public boolean hasNext() {
        return pending.size() > 0;
    }

    public ObjectInfo next() {
        while (true) {
            if (pending.isEmpty()) {
                throw new NoSuchElementException();
            }
            XattrDataModel.VersionsXattrValue value = pending.remove(0);
            // Snapshot entries are dropped and the loop moves on to the next pending value.
            if (value.snapshot_name != null) {
                continue;
            }
            String objectName = value.handle;
            assert !Strings.isNullOrEmpty(objectName);
            long size = (value.size == null) ? 0 : value.size;
            // A missing size or time defaults to zero, and the seconds are turned into
            // milliseconds below.
            long lastModified = (value.last_modified_seconds == null) ? 0 : value.last_modified_seconds;
            assert !Strings.isNullOrEmpty(bucketName);

            /*
             * Look up the version's object to tell whether it is a delete marker.
             */
            S3Object current = resolver.getObject(keyPrefix + objectName, false);
            ObjectInfo objectInfo = ObjectInfo.create(bucketName,
                    objectName, first, size, lastModified * 1000L,
                    current.isDeleteMarker() ? ObjectType.DeleteMarker : ObjectType.Version);
            first = false;
            return objectInfo;
        }
    }
}
