/*
 * Lists the extended-attribute names of an inode once the caller passes a traverse-permission
 * check. Stored xattrs whose names start with the internal prefix are left out, and the rest are
 * copied by name, with their values unless the caller excludes them. Virtual ACL names are then
 * appended according to the inode's ACL. The three ACL entries are built once per instance, carry
 * names only and are reused on every call.
 */
package com.peldavik.metadata.ops;

import com.google.common.collect.Lists;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.proto.GlobalTypes;

import java.util.List;

public class AclXattrLister {
  /**
   * Built protobuf messages are immutable, so these name-only entries can be added to every result
   * list without copying.
   */
  private final GlobalTypes.XAttr nfs4AclAttr =
      GlobalTypes.XAttr.newBuilder().setName("system.nfs4_acl").build();
  private final GlobalTypes.XAttr posixDefaultAclAttr =
      GlobalTypes.XAttr.newBuilder().setName("system.posix_acl_default").build();
  private final GlobalTypes.XAttr posixAccessAclAttr =
      GlobalTypes.XAttr.newBuilder().setName("system.posix_acl_access").build();

  public List<GlobalTypes.XAttr> listXattrs(AccessSession session,
                              AuthContext authContext, InodeMetadata inode,
                              boolean valuesExcluded) {
    assert inode != null;
    // check traverse permissions, no read required for metadata
    AclAccessChecker.checkTraverse(inode, authContext);

    List<GlobalTypes.XAttr> result = Lists.newArrayList();
    for (GlobalTypes.XAttr xattr : inode.getXattrs()) {
      // Prefixed names are the ones getSystemAttribute routes to the computed system attributes,
      // so they never appear in a listing.
      if (xattr.getNameBytes().startsWith(VolumeBackend.peldavikPrefix)) {
        continue;
      } else {
        // Only the name is copied into a fresh builder, so when values are excluded each entry
        // carries its name alone.
        GlobalTypes.XAttr.Builder builder = GlobalTypes.XAttr.newBuilder().setName(xattr.getName());
        if(!valuesExcluded)
          builder.setValue(xattr.getValue());
        result.add(builder.build());
      }
    }
    // An ACL with no entries adds nothing. Each POSIX mask adds its own name, so an ACL with both
    // masks lists both. An ACL with neither mask is listed once as an NFSv4 ACL.
    if(inode.getAcl() != null) {
      if(inode.getAcl().getEntriesCount() > 0) {
        if(inode.getAcl().hasPosixAccessMask())
          result.add(posixAccessAclAttr);
        if(inode.getAcl().hasPosixDefaultMask())
          result.add(posixDefaultAclAttr);
        if(!inode.getAcl().hasPosixDefaultMask() && !inode.getAcl().hasPosixAccessMask())
          result.add(nfs4AclAttr);
      }
    }

    return result;
  }
}
