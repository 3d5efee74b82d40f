/*
 * Builds Stat replies for an inode, each including or omitting posix attributes, extended
 * attributes and the ACL. statWithFilter turns a StatFilter's exclude flags into include flags,
 * while stat uses a fixed choice. Both call buildStat, which gets an access-checked stat. When
 * xattrs are wanted, buildStat appends the system attributes listed in statXattrs, each name
 * prefixed with the volume-backend prefix.
 */
package com.peldavik.metadata.ops;

import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.MRCLOWLEVEL;
import com.google.protobuf.ByteString;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.proto.GlobalTypes.XAttr;
import com.peldavik.proto.MRCLOWLEVEL.Stat;
import com.peldavik.proto.MRCLOWLEVEL.StatFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class StatLoader {
    public MRCLOWLEVEL.Stat statWithFilter(AccessSession session, AuthContext auth,
                                           InodeMetadata inode, MRCLOWLEVEL.StatFilter filter) {
        return buildStat(session, auth, inode, !filter.getExcludePosixAttrs(),
                !filter.getExcludeXattrs(), !filter.getExcludeAcl());
    }

    public MRCLOWLEVEL.Stat stat(AccessSession session, AuthContext auth, InodeMetadata inode) {
        // stat returns null for a null inode, while buildStat asserts non-null and statWithFilter
        // passes the inode straight through.
        if (inode == null) {
            return null;
        }
        // A plain stat returns the posix attributes and the ACL part: xattrs are left out.
        return buildStat(session, auth, inode, true, false, true);
    }

    private MRCLOWLEVEL.Stat buildStat(AccessSession session, AuthContext auth, InodeMetadata inode,
                          boolean withPosixAttr, boolean withXattr, boolean withAcl) {
        assert (inode != null);
        MRCLOWLEVEL.Stat inodeStat = AclAccessChecker.getStatChecked(inode, auth, withPosixAttr, withXattr, withAcl);
        // Only attributes that return a non-null value are added. The stat is rebuilt only when at
        // least one was found.
        if (withXattr) {
            // Add system attributes to stat
            List<GlobalTypes.XAttr> xattrs = new ArrayList<>();
            for (SystemAttribute attr : (Set<SystemAttribute>) statXattrs) {
                ByteString attrValue = SystemXattrs.readSystemAttribute(session, auth, null, null, null, inode, attr.getName());
                if (attrValue != null) {
                    xattrs.add(GlobalTypes.XAttr.newBuilder().
                            setNameBytes(VolumeBackend.peldavikPrefix.concat(attr.getName())).setValue(attrValue).build());
                }
            }
            if (!xattrs.isEmpty()) {
                inodeStat = inodeStat.toBuilder().setXattrs(inodeStat.getXattrs().toBuilder().addAllXattrs(xattrs)).build();
            }
        }
        return inodeStat;
    }

    /**
     * Only retention_lock is listed, so any attribute added here appears in every stat that asks
     * for xattrs.
     */
    private static final Set statXattrs = Collections.unmodifiableSet(EnumSet.of(
            SystemAttribute.retention_lock));
}
