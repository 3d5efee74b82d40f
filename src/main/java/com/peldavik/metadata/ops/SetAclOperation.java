/*
 * Applies an access control list to an inode's mode after a permission check, then stamps the
 * inode's times with the current clock.
 */
package com.peldavik.metadata.ops;

import com.peldavik.proto.GlobalTypes;
import com.peldavik.foundation.Clock;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.GlobalTypes.AccessControlList;

public class SetAclOperation {
  public void setAcl(AccessSession session, AuthContext auth, InodeMetadata inode, GlobalTypes.AccessControlList acl) {
    assert inode != null;
    assert acl != null;
    
    // Uses the same check as setting times.
    AclAccessChecker.checkSetTimes(inode, auth);
    AclAccessChecker.applyAclToMode(inode, acl);
    long currentTimeS = Clock.currentTimeSeconds();
    EntryLookups.updateTimes(inode, currentTimeS);
  }
}
