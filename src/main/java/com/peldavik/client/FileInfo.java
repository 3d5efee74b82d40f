/*
 * Holds one path, split into directory and base name, plus the metadata fetched for it, if any. A
 * path-only instance has fileId 0, which hasMetadata treats as "no metadata", and most getters
 * assert that metadata is present. fromStat and fromDirectoryEntry never change the receiver. When
 * they build a result, withStat copies its path into a new instance through the private
 * constructor, filled from a protobuf Stat. Equality and toString depend only on the full path.
 */
package com.peldavik.client;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes.AccessControlList;
import com.peldavik.proto.MRCLOWLEVEL;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public class FileInfo
{
    /**
     * Path-only instance: the zero fileId keeps hasMetadata false until a stat-based copy replaces
     * it.
     */
    FileInfo(String directory, String basename)
    {
        this.directory = directory;
        this.baseName = basename;

        this.attributes = null;
        this.acl = null;
        this.owner = null;
        this.group = null;
        this.fileId = 0;
        this.atimeS = 0;
        this.ctimeS = 0;
        this.mtimeS = 0;
        this.accessMode = 0;
        this.sizeInBytes = 0;
        this.numLinks = 0;
        this.symlinkTarget = null;
    }

    /**
     * Creates a new file info object with the given values and the
     * directory and base name of the caller.
     */
    private FileInfo(final FileInfo base,
                     final Map attributes,
                     final AccessControlList acl,
                     final long fileId,
                     final String owner,
                     final String group,
                     final long atimeS,
                     final long ctimeS,
                     final long mtimeS,
                     final int accessMode,
                     final long sizeInBytes,
                     final long numLinks,
                     final String symlinkTarget)
    {
        this.directory = base.directory;
        this.baseName = base.baseName;

        this.fileId = fileId;
        this.attributes = attributes;
        this.acl = acl;
        this.owner = owner;
        this.group = group;
        this.atimeS = atimeS;
        this.ctimeS = ctimeS;
        this.mtimeS = mtimeS;
        this.accessMode = accessMode;
        this.sizeInBytes = sizeInBytes;
        this.numLinks = numLinks;
        this.symlinkTarget = symlinkTarget;

        // A symlink target is accepted only when the mode carries the S_IFLNK bits; otherwise
        // construction fails with IllegalArgumentException.
        Preconditions.checkArgument(symlinkTarget == null || isSymlink(), "Symlink should have a symlink target");
    }

    /**
     * Extended attributes become a name-to-UTF-8-string map; for a repeated name the later value
     * wins. The ACL is always taken here, unlike fromDirectoryEntry.
     */
    public FileInfo fromStat(MRCLOWLEVEL.Stat stat)
    {
        assert stat != null;

        final Map attrMap = Maps.newHashMap();
        for (GlobalTypes.XAttr attr: stat.getXattrs().getXattrsList()) {
            attrMap.put(attr.getName(), attr.getValue().toStringUtf8());
        }

        return withStat(stat, attrMap, stat.getAcl());
    }

    FileInfo fromDirectoryEntry(MRCLOWLEVEL.DirectoryEntry entry)
    {
        assert entry != null;

        if (entry.getAttrAccessDenied()) {
            // When attribute access is denied, the receiver itself is returned unchanged, so the
            // caller keeps whatever metadata it already had.
            return this;
        }

        Map attrMap = null;
        // Xattrs and ACL are each filled only when access to them was allowed; otherwise they stay
        // null, and hasAttributes or hasAcl report false.
        if (!entry.getXattrAccessDenied()) {
            attrMap = Maps.newHashMap();
            for (GlobalTypes.XAttr attr: entry.getStbuf().getXattrs().getXattrsList()) {
                attrMap.put(attr.getName(), attr.getValue().toStringUtf8());
            }
        }

        AccessControlList acl = null;
        if (!entry.getAclAccessDenied()) {
            acl = entry.getStbuf().getAcl();
        }

        return withStat(entry.getStbuf(), attrMap, acl);
    }

    private FileInfo withStat(final MRCLOWLEVEL.Stat stat,
                              final Map attrMap,
                              final AccessControlList acl)
    {
        // An empty symlink-target byte string becomes null, so the constructor's symlink check
        // passes for non-symlinks.
        return new FileInfo(this, attrMap, acl,
                stat.getFileId(), stat.getPosixAttrs().getOwner(),
                stat.getPosixAttrs().getGroup(),
                stat.getPosixAttrs().getAtimeS(),
                stat.getPosixAttrs().getCtimeS(),
                stat.getPosixAttrs().getMtimeS(),
                stat.getPosixAttrs().getMode(),
                stat.getPosixAttrs().getSize(),
                stat.getPosixAttrs().getNlinks(),
                stat.getPosixAttrs().getSymlinkTarget().isEmpty() ? null : stat.getPosixAttrs().getSymlinkTarget().toStringUtf8());
    }

    public boolean hasMetadata()
    {
        // A zero or negative id counts as no metadata.
        return fileId > 0;
    }

    public boolean hasAttributes()
    {
        return attributes != null;
    }

    public boolean hasAcl()
    {
        return acl != null;
    }

    public String getDirectory()
    {
        // A null or empty directory yields "", never null.
        return hasDirectory() ? directory : "";
    }

    @SuppressWarnings("unchecked")
    public int getAttributeCount()
    {
        assert hasMetadata();
        return attributes.size();
    }

    public boolean hasAttribute(String key)
    {
        assert hasMetadata();
        // An empty-string value counts the same as a missing key.
        return !Strings.isNullOrEmpty((String) attributes.get(key));
    }

    @SuppressWarnings("unchecked")
    public Collection<String> getAttributeNames()
    {
        assert hasMetadata();
        return attributes.keySet();
    }

    public String getAttribute(String key)
    {
        assert hasMetadata();
        return (String) attributes.get(key);
    }

    public String getOwner()
    {
        assert hasMetadata();
        return owner;
    }

    public String getGroup()
    {
        assert hasMetadata();
        return group;
    }

    public long getAtimeS()
    {
        assert hasMetadata();
        return atimeS;
    }

    public long getCtimeS()
    {
        assert hasMetadata();
        return ctimeS;
    }

    public long getMtimeS()
    {
        assert hasMetadata();
        return mtimeS;
    }

    public int getAccessMode()
    {
        assert hasMetadata();
        return accessMode;
    }

    public AccessControlList getAcl()
    {
        assert hasMetadata();
        return acl;
    }

    /**
     * @return file size in bytes
     */
    public long getSizeInBytes()
    {
        assert hasMetadata();
        return sizeInBytes;
    }

    public long getFileId()
    {
        assert hasMetadata();
        return fileId;
    }

    public boolean isDirectory()
    {
        assert hasMetadata();
        // Mask test: true only when every bit of the S_IFDIR value is set in the mode.
        return (accessMode &
                GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFDIR.getNumber())
                == GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFDIR.getNumber();
    }

    public boolean hasDirectory()
    {
        return !Strings.isNullOrEmpty(directory);
    }

    public String getBaseName()
    {
        // A null base name is reported as "".
        return Strings.isNullOrEmpty(baseName) ? "" : baseName;
    }

    public String getFullPath()
    {
        // With directory "a/b" and base name "c" this gives "/a/b/c" where the separator is '/';
        // with no directory it gives "/c".
        return File.separator + (hasDirectory() ? directory + File.separator : "")
                + getBaseName();
    }

    public String getName()
    {
        // The name is derived from the assembled full path, not read directly from baseName.
        return PathUtil.getFileName(getFullPath());
    }

    public long getNumLinks()
    {
        return numLinks;
    }

    public String getSymlinkTarget()
    {
        return symlinkTarget;
    }

    public boolean isSymlink()
    {
        // Same mask test as isDirectory, without the metadata assertion; the private constructor
        // calls it during its symlink check.
        return (accessMode &
                GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFLNK.getNumber())
                == GlobalTypes.SYSTEM_V_FCNTL.SYSTEM_V_FCNTL_H_S_IFLNK.getNumber();
    }

    public boolean equals(final Object other)
    {
        if (other instanceof FileInfo) {
            // Metadata is ignored, so a path-only instance equals a filled one for the same path.
            return this.getFullPath().equals(((FileInfo)other).getFullPath());
        }
        return false;
    }

    public int hashCode()
    {
        // Any hash-based use of an instance, such as a HashMap key, throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    public String toString()
    {
        return getFullPath();
    }
    ///////////////
    // Variables //
    ///////////////

    final private Map attributes;
    final private AccessControlList acl;
    /**
     * Zero here is the "no metadata" marker checked by hasMetadata.
     */
    final private long fileId;
    final private String owner;
    final private String group;
    final private long atimeS;
    final private long ctimeS;
    final private long mtimeS;
    final private int accessMode;

    final private long sizeInBytes;

    final private long numLinks;

    final private String baseName;
    final private String directory;
    final private String symlinkTarget;
}
