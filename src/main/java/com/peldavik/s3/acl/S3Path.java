/*
 * Represents a bucket path with an optional object name inside it, plus the key string and tag it
 * was created with. The constructors strip leading slashes, always validate the bucket name,
 * validate the object name unless told not to, and treat an empty object name as absent. Equality
 * and hashing depend only on the bucket and object names, which toString renders as /bucket or
 * /bucket/object. toBucketPath, toObjectPath and objectPathFor pass this path on to Bucket and
 * S3Object.
 */
package com.peldavik.s3.acl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

/*
 * Describes a path in the paths of S3.
 * Example: {@code /bucketname/objectname}
 */
public class S3Path {
    /**
     * Every field is null, so toString gives / and toPrefixString gives //.
     */
    public static final S3Path EMPTY = new S3Path();

    public final static String SEPARATOR = "/";
    
    final String bucketName;
    final String objectName;    
    final String key;
    final String tag;

    /**
     * Validates the object name and leaves the tag null.
     */
    public S3Path(String bucketName, String objectName, String trailingSlash) {
        this(bucketName, objectName, trailingSlash, true, null);
    }
    
    public S3Path(String bucketName, String objectName, String trailingSlash, boolean validate, String tag) {
        // The assert runs only when assertions are enabled; Bucket.validateName always runs.
        assert !Strings.isNullOrEmpty(bucketName);
        Bucket.validateName(bucketName);
        this.bucketName = bucketName;
        
        // Leading slashes are removed first, so /dir/x is stored as dir/x, and a name made only of
        // slashes ends up absent.
        objectName = trimLeadingSlashes(objectName);
        
        if (!Strings.isNullOrEmpty(objectName)) {
            if (validate) {
                S3Object.validateName(objectName);
            }
            this.objectName = objectName;
        } else {
            this.objectName = null;
        }

        // The key holds the bucket name and trailingSlash but never the object name: bucket b with
        // trailingSlash / gives /b/.
        key = SEPARATOR + bucketName + trailingSlash;
        this.tag = tag;
    }

    /**
     * Creates an S3Path from a prefix and a key; bucket and object names are validated.
     * 
     * @param prefix either bucketname or bucketname + objectname prefix
     */
    public S3Path(String prefix, String key) {
        // Example: prefix /b/dir/x trims to b/dir/x, the first split part b becomes the bucket,
        // and everything after b/ (dir/x) becomes the object name. A prefix of b or b/ leaves the
        // object name null, and an empty prefix leaves both names null.
        prefix = trimLeadingSlashes(prefix);
        
        if (!Strings.isNullOrEmpty(prefix)) {
            final String[] bucketAndObject = prefix.split(SEPARATOR);
            /*
             * a bucket name may not contain a slash, so this is reversable.
             */
            Bucket.validateName(bucketAndObject[0]);
            bucketName = bucketAndObject[0];
        } else {
            bucketName = null;
        }
        
        if (!Strings.isNullOrEmpty(bucketName) && 
                prefix.length() > bucketName.length() + 1) {
            String object = prefix.substring(bucketName.length() + 1); // skip leading slash
            S3Object.validateName(object);
            objectName = object;
        } else {
            objectName = null;
        }
        
        // The key is stored as given, not rebuilt from the prefix.
        this.key = key;
        this.tag = null;
    }

    private S3Path() {
        bucketName = null;
        objectName = null;
        key = null;
        tag = null;
    }

    public boolean hasObjectName() {
        return !Strings.isNullOrEmpty(objectName);
    }
    
    public String getObjectName() {
        // Checked only when assertions are enabled; getRawObjectName returns the field without the
        // check and may give null.
        assert hasObjectName();
        
        return objectName;
    }

    public String getRawObjectName() {
        return objectName;
    }

    public boolean hasBucketName() {
        return !Strings.isNullOrEmpty(bucketName);
    }

    public String getBucketName() {
        assert hasBucketName();
        
        return bucketName;
    }
    
    public Bucket toBucketPath() {
        // Throws IllegalStateException when there is no bucket name, as for EMPTY.
        Preconditions.checkState(hasBucketName());
        return new Bucket(this);
    }
    
    public S3Object toObjectPath() {
        return new S3Object(this);
    }
    
    public S3Object objectPathFor(String moi) {
        return new S3Object(this, moi);
    }

    /**
     * @return the key this path was created with.
     */
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        // Bucket and object names are compared with null and empty treated alike; key and tag play
        // no part.
        if (!(obj instanceof S3Path)) {
            return false;
        }
        
        S3Path other = (S3Path) obj;
        
        if (hasBucketName() && !other.hasBucketName() || !hasBucketName() && other.hasBucketName()) {
            return false;
        }
        
        if (hasBucketName() && !bucketName.equals(other.bucketName)) {
            return false;
        }
        
        if (hasObjectName() && !other.hasObjectName() || !hasObjectName() && other.hasObjectName())  {
            return false;
        } 
        
        if (hasObjectName() && !objectName.equals(other.objectName)) {
            return false;
        } 
        
        return true;
    }

    @Override
    public int hashCode() {
        // toString uses the same two names as equals, so equal paths hash alike.
        return toString().hashCode();
    }
    
    @Override
    public String toString() {
        return SEPARATOR + (hasBucketName() ? 
            bucketName + 
            (hasObjectName() ? SEPARATOR + objectName : "") : 
            "");
    }
    
    /**
     * Also return an object path with trailing slash for a bucket when the 
     * object has not been assigned an object name.
     */
    public String toPrefixString() {
        // Example: /b becomes /b/, while /b/x stays /b/x.
        return toString() + (hasObjectName() ? "" : SEPARATOR);
    }
    
    /**
     * Returns null for null or empty input and strips every leading slash, so ///x becomes x and
     * /// becomes an empty string.
     */
    static String trimLeadingSlashes(String path) {
        if (Strings.isNullOrEmpty(path)) {
            return null;
        }
        
        int start = 0;
        while (start < path.length() && path.substring(start, start+1).equals(SEPARATOR)) {
            start++;
        }
        return path.substring(start);
    }
}
