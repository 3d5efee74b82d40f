/*
 * Decides whether a requestor may read, write, traverse, rename, remove or change the attributes,
 * times, owner or group of an inode, and converts between ACLs and POSIX mode bits. Checks that
 * involve writing first apply the immutability and retention-lock rule of checkImmutable, even to
 * privileged requestors. Privileged requestors then pass; for everyone else the inode's ACL is
 * evaluated by checkAclAccess when it has entries, and otherwise the owner/group/other class of
 * its mode by checkPosixAccess. ACL entries match through matchesEntry, which weighs the tenant
 * part of each principal against the requestor's tenant scope. Denials go through
 * throwAccessDenied as EACCES errors; @SneakyThrows lets them escape methods that declare no
 * throws clause.
 */
package com.peldavik.metadata.access;

import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.Principals;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.Clock;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.GlobalTypes.AccessControlList;
import com.peldavik.proto.GlobalTypes.AccessControlList.AccessControlEntry;
import com.peldavik.proto.GlobalTypes.AccessControlList.AceType;
import com.peldavik.proto.MRCDATAMODEL.FileRetentionLock;
import com.peldavik.proto.MRCLOWLEVEL.Stat;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.util.AclPrinter;
import com.peldavik.util.ByteStrings;

import lombok.SneakyThrows;

/**
 * Multi-tenant access control based on ACLs and POSIX mode bits.
 */
public class AclAccessChecker {
  /**
   * Bits of one three-bit mode class as returned by effectivePermissions: READ_BIT 4, WRITE_BIT 2
   * and EXECUTE_BIT 1.
   */
  private static final short READ_BIT = 4;
  private static final short WRITE_BIT = 2;
  private static final short EXECUTE_BIT = 1;
  /**
   * Request bits that checkImmutable refuses on a locked directory, on top of bit 2, which it
   * refuses on any locked inode.
   */
  private static final short DIR_ACCESS_MASK = 68;

  /**
   * Request masks that toModeBits turns into exactly one mode bit each: READ_EXEC_MASK to
   * READ_BIT, WRITE_MASK to WRITE_BIT and LIST_MASK to EXECUTE_BIT; toExactModeBits needs every
   * bit of a mask before it sets the mode bit.
   */
  static final int READ_EXEC_MASK = 9;
  static final int WRITE_MASK     = 22;
  static final int LIST_MASK      = 32;
  /**
   * Mask that checkAclAccess applies to entries other than owner and everyone when the ACL carries
   * no POSIX access mask.
   */
  private static final int ALL_POSIX_BITS = 2032127;

  static final int ACL_READ_MASK      = 1179776;
  static final int ACL_WRITE_MASK = 786688;
  /**
   * ACL bit sets that modeToAclBits grants for the read, write and execute mode bits.
   */
  static final int ACL_READ_EXEC_MASK = 1179785;
  static final int ACL_WRITE_DATA_MASK   = 1179798;
  static final int ACL_APPEND_MASK   = 1179808;
  static final int ACL_FULL_MASK   = 1179839;
  
  /**
   * Covers flag bits 1, 2, 4 and 8, which deriveAcl clears together to turn an inherited entry
   * into a plain effective entry.
   */
  static final int INHERIT_FLAGS_MASK = 15;
  static final int NO_PERMISSIONS          = 0;
  /**
   * Flag bits 1, 2 and 8; deriveAcl keeps an inherit-only copy on a new directory while any of
   * them is still set.
   */
  static final int DIR_INHERIT_MASK        = 11;

  static final int OTHER_ANY_BITS          = 73;

  /**
   * All members are static, so instances are not allowed.
   */
  private AclAccessChecker() { }
  
  /**
   * Returns whether the requestor can write the inode once every bit of accessMask is granted; a
   * missing bit raises EACCES rather than returning false. The lock check runs first, so even
   * privileged requestors cannot write to a locked inode. Its result is ANDed in, so a locked
   * inode that may still be read yields false.
   */
  @SneakyThrows
  public static boolean checkAccess(InodeMetadata inode, AuthContext authInfo,
                                    final int accessMask) {
    final boolean writeAccess = checkImmutable(inode, authInfo, accessMask);
    if (authInfo.isPrivileged()) {
      // even privileged requestors need an execute bit on non-directories
      if (accessMask == LIST_MASK && 
          inode.getFileType() != FileType.DIRECTORY && 
          (inode.getMode() & 0111) == 0) {
        // Reached when LIST_MASK is requested on a non-directory whose mode has no execute bit in
        // any class (mode & 0111 is zero).
        throwAccessDenied(inode, accessMask, authInfo, false, false, null);
      }
      // For the service identity checkImmutable returns true without looking at locks, so the
      // result is true here unless the execute rule above threw.
      return writeAccess;
    }

    final GlobalTypes.AccessControlList acl = inode.getAcl();
    // An ACL that is absent or has no entries falls back to the owner/group/other bits of the
    // mode.
    if (acl == null || acl.getEntriesCount() <= 0) {
      return checkPosixAccess(inode, authInfo, accessMask) && writeAccess;
    }

    return checkAclAccess(inode, authInfo, accessMask) && writeAccess;
  }

  /**
   * Throws EACCES when the inode is immutable or retention-locked and the request includes bit 2,
   * or, on a directory, any DIR_ACCESS_MASK bit; otherwise returns whether the inode is free of
   * both locks. Example: LIST_MASK 32 on an immutable directory does not throw, since 32 & 2 and
   * 32 & 68 are both 0, but it returns false.
   */
  static boolean checkImmutable(InodeMetadata inode, AuthContext authInfo,
                                final int accessMask) {
    // The service identity skips locks only when it is privileged and both its username and its
    // whole group set equal the service constants.
    if (authInfo.isPrivileged() &&
        authInfo.getUsername().equals(AuthContext.SERVICE_USER) &&
        authInfo.getGroups().equals(AuthContext.SERVICE_GROUPS)) {
      return true;
    }
    final boolean immutable = inode.getImmutable();
    // No lock, or a lock without flags, counts as flags 0 and is therefore not retention-locked.
    final long fileRetentionLockFlags =
        inode.getFileRetentionLock() != null &&
        inode.getFileRetentionLock().hasRetentionFlags()
            ? inode.getFileRetentionLock().getRetentionFlags()
            : 0;
    // Retention holds only while flag 0x10 is set and the stored timestamp lies strictly after the
    // current time in seconds; once that time is reached the lock no longer blocks writes.
    final boolean retentionLocked =
        (fileRetentionLockFlags & 0x10L) != 0 &&
        inode.getFileRetentionLock().hasRetentionTimestampS() &&
        inode.getFileRetentionLock().getRetentionTimestampS() > Clock.currentTimeSeconds();
    if ((immutable || retentionLocked) &&
        ((accessMask & 2) != 0 ||
         (inode.getFileType() == FileType.DIRECTORY &&
          (accessMask & DIR_ACCESS_MASK) != 0))) {
      // The reason names whichever locks hold, both when the inode is immutable and
      // retention-locked; owner, mode and ACL stay hidden from the message.
      throwAccessDenied(inode, accessMask, authInfo, false, false,
                        immutable 
                            ? (retentionLocked ? "isImmutable,isRetentionLocked" : "isImmutable" ) 
                            : "isRetentionLocked");
    }
    return !immutable && !retentionLocked;
  }
  
  /**
   * Grants only when the ACL bits derived from the requestor's mode class cover every bit of mask,
   * otherwise throws EACCES with attributes and ACL shown. Example: a read-only class (4) expands
   * to ACL_READ_EXEC_MASK, which shares none of WRITE_MASK 22's bits, so writing is denied; a
   * class with write (2) expands to ACL_WRITE_DATA_MASK, which contains all of 22.
   */
  private static boolean checkPosixAccess(InodeMetadata inode, AuthContext authInfo,
                                          final int mask) {
    // A requestor outside the inode's tenant gets 0 here, so any nonzero mask is denied.
    final int effectivePermissions = effectivePermissions(inode, authInfo);
    final int effectiveACL =
        modeToAclBits(
            effectivePermissions, inode.getFileType() == FileType.DIRECTORY);
    if ((effectiveACL & mask) != mask) {
      throwAccessDenied(inode, mask, authInfo, true, true, null);
    }
    
    // The result tells callers whether the requestor's class allows writing; checkAccess ANDs it
    // with the lock result.
    return (effectivePermissions & 0x80) != 0
        || (effectivePermissions & 0x10) != 0
        || (effectivePermissions & WRITE_BIT) != 0;
  }

    /**
     * Raises EROFS rather than EACCES, so callers can tell a read-only snapshot from a permission
     * failure.
     */
    public static void throwSnapshotReadOnly() throws ErrorResponseException {
        throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EROFS, "access denied, snapshot not writable");
    }

    /**
     * Refuses only requests that toModeBits maps to WRITE_BIT, that is, requests holding any of
     * the bits 0x16. Example: WRITE_MASK 22 is refused, while READ_EXEC_MASK 9 and LIST_MASK 32
     * pass.
     */
    public static void checkSnapshotWritable(int accessMask) throws ErrorResponseException {
        // Check whether the requested access includes writing.
        int requestedModeBits = toModeBits(accessMask);
        if ((requestedModeBits & WRITE_BIT) != 0) {
            throwSnapshotReadOnly();
        }
    }

    /**
     * Delegates to throwSnapshotReadOnly, so both raise the same EROFS error.
     */
    public static void throwSnapshotReadOnlyError() throws ErrorResponseException {
        throwSnapshotReadOnly();
    }

    /**
     * Check if rename is permitted according to ACLs or POSIX mode bits.
     */
  @SneakyThrows
  public static void checkRename(InodeMetadata oldParent,
      InodeMetadata newParent, AuthContext authInfo) {
    
    // Lock checks come first and also bind privileged requestors: the old parent is refused for
    // WRITE_MASK, and the new parent for bit 64, which checkImmutable refuses only when the new
    // parent is a directory.
    checkImmutable(oldParent, authInfo, WRITE_MASK);
    checkImmutable(newParent, authInfo, 64);

    if (authInfo.isPrivileged()) {
      return;
    }
    // Without an ACL on the new parent, the requestor's mode class on it must allow writing.
    if (newParent.getAcl() == null ||
        newParent.getAcl().getEntriesCount() <= 0) {
      checkPosixAccess(newParent, authInfo, WRITE_BIT);
      
      // sticky bit: only owners of the parent directories may rename
      if ((newParent.getMode() & 01000) != 0  &&
          !newParent.getOwner().equals(authInfo.getUsername()) &&
          !oldParent.getOwner().equals(authInfo.getUsername())) {
        // When the new parent has the sticky bit (01000), a requestor who owns neither parent is
        // refused even if the mode grants write.
        throwAccessDenied(oldParent, 2, authInfo, true, true, null);
      }
    } else {
      // With an ACL, the new parent must grant bit 64. If that check or the sticky-bit rule fails
      // with an errno error, bit 65536 granted by the old parent's ACL can still allow the rename.
      try {
        if ((newParent.getMode() & 01000) != 0  &&
            !newParent.getOwner().equals(authInfo.getUsername()) &&
            !oldParent.getOwner().equals(authInfo.getUsername())) {
          throwAccessDenied(oldParent, 64, authInfo, true, true, null);
        }
        checkAclAccess(newParent, authInfo, 64);
      } catch (ErrorResponseException ex) {
        // Errors of another type are not permission denials and propagate unchanged.
        if (ex.getErrorType() != RPC.ErrorType.ERRNO) {
          throw ex;
        }
        
        final GlobalTypes.AccessControlList oldAcl = oldParent.getAcl();
        // Without an ACL on the old parent there is nothing to fall back to, so the original
        // denial is rethrown.
        if (oldAcl == null || oldAcl.getEntriesCount() <= 0) {
          throw ex;
        }
        // fall back to the delete permission on the old parent directory
        checkAclAccess(oldParent, authInfo, 65536);
      }
    }
  }
  
  /**
   * Fills attributes and ACL but not extended attributes, with sync id 0, so no traverse check
   * runs.
   */
  public static MRCLOWLEVEL.Stat getStat(InodeMetadata inode, AuthContext authInfo) {
      return getStatAt(inode, 0, authInfo, true, false, true);
  }
  
  /**
   * Same as getStat but with the parts chosen by the caller; asking for extended attributes
   * requires traverse permission first.
   */
  public static MRCLOWLEVEL.Stat getStatChecked(InodeMetadata inode, AuthContext authInfo,
      final boolean checkAttr, final boolean checkXattr, final boolean checkAcl) {
      return getStatAt(inode, 0, authInfo, checkAttr, checkXattr, checkAcl);
  }
  
  /**
   * Fills in the stat of a directory entry and flags the parts
   * (attributes, extended attributes, ACL) that the requestor may not read.
   */
  public static void fillDirectoryEntryStat(MRCLOWLEVEL.DirectoryEntry.Builder b,
                                            InodeMetadata inode,
                                            long syncId,
                                            AuthContext authInfo,
                                            boolean checkAttr, boolean checkXattr, boolean checkAcl,
                                            boolean posixIgnoresAcl) {
    
    // With nothing to check, the stat is built with every part off, and the three denied flags are
    // left unset on the builder.
    if (!checkAttr && !checkXattr && !checkAcl) {
      b.setStbuf(AclAccessChecker.getStatChecked(inode, authInfo, false, false, false));
      return;
    }
    // Attributes count as denied unless posixIgnoresAcl is set (the caller's hasAccessToAll: the
    // requestor may traverse every directory of the path; always so for a privileged requestor).
    // Only the ACL branch below changes this, so for an inode without an ACL it stays as it is.
    boolean deniedAttr = !posixIgnoresAcl;
    boolean deniedExtAttr = false;
    boolean deniedAcl = false;
    if(!authInfo.isPrivileged()) {
      
      final GlobalTypes.AccessControlList acl = inode.getAcl();
      if(acl != null && acl.getEntriesCount() > 0) {
        // attributes (0x80), extended attributes (0x8) and ACL (0x20000) still to be granted
        int allowedMask = 0x20088;
        boolean deniedAttrFound = false;
        boolean deniedExtAttrFound = false;
        boolean deniedAclFound = false;
        
        // Entries count in order: an ALLOW clears its bits from allowedMask, while a DENY counts
        // only for bits still outstanding, so a DENY after an ALLOW for the same bit has no
        // effect. Example: ALLOW 0x80 followed by DENY 0x88 leaves attributes granted and marks
        // extended attributes denied.
        for(GlobalTypes.AccessControlList.AccessControlEntry e : acl.getEntriesList()) {
          // Inherit-only entries (flag 8) do not apply to this inode itself.
          if ((e.getFlags() & 8) != 0) {
            continue;
          }
          
          if(!matchesEntry(e, inode, authInfo)) {
            continue;
          }
          
          if (e.getType() == GlobalTypes.AccessControlList.AceType.ALLOW) {
            allowedMask &= ~e.getPermissions();    // granted by this entry
          } else {
            final int mask = allowedMask & e.getPermissions();
            if ((mask & 0x80) != 0) {
              deniedAttrFound = true;
            }
            if ((mask & 8) != 0) {
              deniedExtAttrFound = true;
            }
            if ((mask & 0x20000) != 0) {
              deniedAclFound = true;
            }
          }

          // Once all three bits are granted, no later entry can add a denial, so the scan stops.
          if(allowedMask == NO_PERMISSIONS) {
            break;
          }
        }
        
        // A bit counts as denied if a DENY hit it first or no ALLOW ever granted it.
        deniedAttr = deniedAttrFound || ((allowedMask & 0x80) != 0);
        deniedExtAttr = deniedExtAttrFound || ((allowedMask & 8) != 0);
        deniedAcl = deniedAclFound || ((allowedMask & 0x20000) != 0);
      } else {
        // otherwise, use POSIX permissions
        final int effectiveMode = effectivePermissions(inode, authInfo);
        // toModeBits(READ_EXEC_MASK) is READ_BIT, so extended attributes are denied when the
        // requestor's mode class lacks read; the attribute and ACL flags keep their earlier
        // values.
        final int required = toModeBits(READ_EXEC_MASK);
        deniedExtAttr = (effectiveMode & required) != required;
      }
    }
        
    // A part is flagged as denied only if it was requested, and it is filled into the stat only if
    // it was requested and not denied.
    b.setAttrAccessDenied(checkAttr && deniedAttr);
    b.setXattrAccessDenied(checkXattr && deniedExtAttr);
    b.setAclAccessDenied(checkAcl && deniedAcl);
    
    b.setStbuf(inode.toStat(syncId, checkAttr && !deniedAttr, checkXattr && !deniedExtAttr, checkAcl && !deniedAcl));
  }
  
  /**
   * Only a request for extended attributes triggers a permission check (traverse); attributes and
   * ACL are filled without one.
   */
  public static MRCLOWLEVEL.Stat getStatAt(InodeMetadata inode, long syncId, AuthContext authInfo,
                                   boolean checkAttr, boolean checkXattr, boolean checkAcl) {
    if (checkXattr) {
      AclAccessChecker.checkTraverse(inode, authInfo);
    }
    return inode.toStat(syncId, checkAttr, checkXattr, checkAcl);
  }
  
  /**
   * The owner, privileged requestors and anyone the ACL grants bit 256 may set attributes; without
   * an ACL, any other requestor is refused with attributes shown and the ACL hidden. During an
   * exclusive create the lock check is skipped, privileged requestors pass, and everyone else is
   * refused, the owner included.
   */
  @SneakyThrows
  public static void checkSetAttributes(InodeMetadata inode,
                                        AuthContext authInfo,
                                        boolean exclusiveCreate) {
    if (!exclusiveCreate) {
      checkImmutable(inode, authInfo, WRITE_MASK);
    }
    
    if (authInfo.isPrivileged()) {
      return;
    }
    if (exclusiveCreate) {
      // Non-privileged requestors may not set attributes during an
      // exclusive create.
      throwAccessDenied(inode, WRITE_MASK, authInfo, false, false, null);
    }
    if (inode.getOwner().equals(authInfo.getUsername())) {
      return;
    }
    
    final GlobalTypes.AccessControlList acl = inode.getAcl();
    if (acl == null ||
        acl.getEntriesCount() <= 0) {
      throwAccessDenied(inode, 256, authInfo, true, false, null);
    } else {
      checkAclAccess(inode, authInfo, 256);
    }
  }
  
  /**
   * Follows the pattern of checkSetAttributes with ACL bit 262144, except that the lock check
   * always runs and there is no exclusive-create case.
   */
  @SneakyThrows
  public static void checkSetTimes(InodeMetadata inode,
                                   AuthContext authInfo) {
    checkImmutable(inode, authInfo, WRITE_MASK);
    
    if (authInfo.isPrivileged()) {
      return;
    }

    if (inode.getOwner().equals(authInfo.getUsername())) {
      return;
    }
    
    final GlobalTypes.AccessControlList acl = inode.getAcl();
    if (acl == null ||
        acl.getEntriesCount() <= 0) {
      throwAccessDenied(inode, 262144, authInfo, true, false, null);
    } else {
      checkAclAccess(inode, authInfo, 262144);
    }
  }
  
  /**
   * Runs no lock check. An ACL must grant bit 8; otherwise checkPosixAccess checks the mode class
   * with mask 1.
   */
  @SneakyThrows
  public static void checkTraverse(InodeMetadata inode, AuthContext authInfo) {
    if (authInfo.isPrivileged()) {
      return;
    }
    
    final GlobalTypes.AccessControlList acl = inode.getAcl();
    if(acl != null && acl.getEntriesCount() > 0) {
      checkAclAccess(inode, authInfo, 8);
    } else {
      checkPosixAccess(inode, authInfo, 1);
    }
  
  }

  /**
   * The lock check runs only for set-size operations. An ACL must grant bit 16; without one, the
   * mode class must cover mask 2, which only WRITE_BIT's expansion contains.
   */
  @SneakyThrows
  public static void checkTruncate(InodeMetadata inode, AuthContext authInfo, boolean isSetSizeOp) {
    if (isSetSizeOp) {
      checkImmutable(inode, authInfo, WRITE_MASK);
    }
    if (authInfo.isPrivileged()) {
      return;
    }

    final GlobalTypes.AccessControlList acl = inode.getAcl();
    if(acl != null && acl.getEntriesCount() > 0) {
      checkAclAccess(inode, authInfo, 16);
    } else {
      checkPosixAccess(inode, authInfo, 2);
    }
  }
  
  /**
   * The restriction applies to every non-privileged requestor, the owner included, and raises
   * EPERM instead of EACCES. When unrestricted, the owner passes; anyone else needs ACL bit
   * 524288, and without an ACL is refused.
   */
  @SneakyThrows
  public static void checkChown(InodeMetadata inode,
                                AuthContext authInfo,
                                boolean chownRestricted) {
    checkImmutable(inode, authInfo, WRITE_MASK);
    if (authInfo.isPrivileged()) {
      return;
    }
    if (chownRestricted) {
      throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EPERM,
          "changing the owner of a file is restricted to superusers");
    }
    if (inode.getOwner().equals(authInfo.getUsername())) {
      return;
    }
    
    final GlobalTypes.AccessControlList acl = inode.getAcl();
    if (acl == null ||
        acl.getEntriesCount() <= 0) {
      throwAccessDenied(inode, 524288, authInfo, true, false, null);
    } else {
      checkAclAccess(inode, authInfo, 524288);
    }
  }
  
  /**
   * Unlike checkChown, the owner gets no shortcut when the inode has an ACL: the ACL itself must
   * grant bit 524288. The restriction runs after the permission check, so a requestor who passes
   * it must still hold newGroup among its own groups.
   */
  @SneakyThrows
  public static void checkChgrp(InodeMetadata inode, AuthContext authInfo,
                         boolean chgrpRestricted, ByteString newGroup) {
    checkImmutable(inode, authInfo, WRITE_MASK);
    if (authInfo.isPrivileged()) {
      return;
    }
    
    final GlobalTypes.AccessControlList acl = inode.getAcl();
    if (acl == null ||
        acl.getEntriesCount() <= 0) {
      if (!inode.getOwner().equals(authInfo.getUsername())) {
        throwAccessDenied(inode, 524288, authInfo, true, false, null);
      }
    } else {
      checkAclAccess(inode, authInfo, 524288);
    }
    
    // when restricted, the new group must be one of the requestor's groups
    if (chgrpRestricted && (!authInfo.getGroups().contains(newGroup))) {
      throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EPERM,
          "changing owning groups is restricted to superusers or file owners "
          + "who are in the group that is supposed to be assigned");
    }
  }

  /**
   * Checks LIST_MASK on every element but the last; arrays of length 0 or 1 check nothing. Each
   * call also runs the lock check, which does not refuse LIST_MASK.
   */
  public static void checkRemoveEntries(InodeMetadata[] inodePath, AuthContext authInfo) {
    if (authInfo.isPrivileged()) {
      return;
    }

    for (int i = 0; i < inodePath.length - 1; ++i) {
      checkAccess(inodePath[i], authInfo, LIST_MASK);
    }
  }

  /**
   * A denial throws; the write flag that checkAccess returns is discarded.
   */
  public static void checkRemove(InodeMetadata inode, AuthContext authInfo) {
    if (authInfo.isPrivileged()) {
      return;
    }
    checkAccess(inode, authInfo, LIST_MASK);
  }

  /**
   * Reports a denial as false instead of throwing; with no inodes the result is true. Every inode
   * must pass, and an ACL that has no deciding entry yields false.
   */
  public static boolean hasAccessToAll(AuthContext authInfo, InodeMetadata... inodes) {
    if (authInfo.isPrivileged()) {
      return true;
    }
    for (InodeMetadata inode : inodes) {
      final GlobalTypes.AccessControlList acl = inode.getAcl();
      if (acl != null && acl.getEntriesCount() > 0) {
        boolean allowed = false;
        for (GlobalTypes.AccessControlList.AccessControlEntry e : inode.getAcl().getEntriesList()) {
          if ((e.getFlags() & 8) != 0) {
            continue;
          }
          if (!matchesEntry(e, inode, authInfo)) {
            continue;
          }

          // Matching entries that do not mention LIST_MASK are passed over; the first one that
          // does decides, granting for ALLOW and refusing for DENY.
          if (e.getType() == GlobalTypes.AccessControlList.AceType.ALLOW &&
                  (LIST_MASK & e.getPermissions()) != 0) {
            allowed = true;
            break;
          } else {
            if ((LIST_MASK & e.getPermissions()) != 0) {
              return false;
            }
          }
        }
        if (!allowed) {
          return false;
        }
      } else {
        // Without an ACL, the requestor's mode class needs EXECUTE_BIT, which is what toModeBits
        // gives for LIST_MASK.
        final int effectivePermissions =
            effectivePermissions(inode, authInfo);
        final int requiredPermissions = toModeBits(LIST_MASK);
        if ((effectivePermissions & requiredPermissions) == 0) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Bit 1 wins over bit 2 when both are set, and bit 8 adds 4. Example: flags 9 yields 2 | 4 = 6,
   * and flags 0 yields 1.
   */
  public static int modeFromFlags(int flags) {
    int mode;
    if ((flags & 1) != 0) {
      mode = 2;
    } else if ((flags & 2) != 0) {
      mode = 3;
    } else {
      mode = 1;
    }
    if ((flags & 8) != 0) {
      mode |= 4;
    }
    return mode;
  }
  
  /**
   * Stores the ACL and rebuilds the three permission classes from it, keeping bits above 0777 such
   * as 01000. Example: an owner DENY 2 followed by EVERYONE ALLOW 0x3F collects 0x3D for the
   * owner; 0x3D covers masks 9 and 32 but not 22, so the owner class becomes 5.
   */
  public static void applyAclToMode(InodeMetadata inode, GlobalTypes.AccessControlList acl) {
    inode.setAcl(acl);
    int newMode = inode.getMode() & ~0777;
  
    newMode |= toExactModeBits(collectPermissions(acl, Principals.OWNER)) << 6;
    newMode |= toExactModeBits(collectPermissions(acl, Principals.GROUP)) << 3;
    newMode |= toExactModeBits(collectPermissions(acl, Principals.EVERYONE));
    inode.setMode(newMode);
  }
  
  /**
   * Applies the given mode to the inode and, if present, to its ACL.
   */
  public static void setAclMode(InodeMetadata inode, AuthContext authInfo, int mode) {
    final AclModeMapper aclMapper = new AclModeMapper(inode.getFileType());
    // Without an ACL only the mode changes; with one, the ACL is rebuilt through
    // AclModeMapper.buildWithDefault from its current entries and the new mode before the mode is
    // stored.
    if(inode.getAcl() != null) {
      aclMapper.addEntries(inode.getAcl());
      final GlobalTypes.AccessControlList.Builder newAclBuilder = AclModeMapper.buildWithDefault(aclMapper, mode);
      inode.setAcl(newAclBuilder.build());
    }
    
    inode.setMode(mode);
  }
  
  /**
   * Derives the ACL of a new item of the given type from the inheritable
   * entries of its parent's ACL and applies the given mode.
   * Returns null if the parent's ACL yields none.
   */
  public static GlobalTypes.AccessControlList deriveAcl(InodeMetadata parent, int modeToApply, FileType newFileType) {
    // Inheritance runs only when the parent has entries and isValidAcl returns false for them:
    // an ACL that a mode can represent has no inheritable entries (isValidAcl allows no flag but
    // 0x40). Otherwise the result is null.
    if (parent.getAcl() != null &&
        parent.getAcl().getEntriesCount() != 0 &&
        !AclModeMapper.isValidAcl(parent.getAcl(), FileType.DIRECTORY)) {

      // applyDefaultMask receives the parent's ACL before any entry is added.
      final AclModeMapper aclMapper = new AclModeMapper(newFileType);
      aclMapper.applyDefaultMask(parent.getAcl());

      // Examples for a new directory: flags 3 yields an inherit-only copy with flags 11 and an
      // effective entry without inherit bits; flags 1 yields only the inherit-only copy with flags
      // 9; flags 5 yields nothing, because bit 4 clears every inherit bit and applyEntry is false.
      for (GlobalTypes.AccessControlList.AccessControlEntry ace : parent.getAcl().getEntriesList()) {
        int inheritFlags = ace.getFlags();
        // file inherit (1) and directory inherit (2)
        final int inheritance = inheritFlags & 3;
        if (inheritance == 0) {
          // neither file nor directory inherit
          continue;
        }
        if (newFileType == FileType.FILE &&
            (inheritFlags & 1) == 0) {
          // files only inherit entries with file inherit
          continue;
        }
        if (inheritance == 1 && newFileType != FileType.FILE) {
          // file inherit only: keep it as inherit-only entry
          inheritFlags |= 8;
        }

        final GlobalTypes.AccessControlList.AccessControlEntry.Builder newAceBuilder = ace.toBuilder();
        boolean applyEntry = true;
        // Files keep the entry with all four inherit bits cleared.
        if (newFileType == FileType.FILE) {
          applyEntry = inheritance != 2;
          inheritFlags &= ~(INHERIT_FLAGS_MASK);
          
        } else if (newFileType == FileType.DIRECTORY) {
          if ((newAceBuilder.getFlags() & 4) != 0) {
            // no further propagation
            inheritFlags = inheritFlags & ~(INHERIT_FLAGS_MASK);
          }
          if ((inheritFlags & DIR_INHERIT_MASK) != 0) {
            // keep an inherit-only copy for further inheritance
            aclMapper.addEntry(ace
                .toBuilder()
                .setFlags(inheritFlags | 8));
          }
          applyEntry = inheritance != 1;
          if ((inheritFlags & 2) != 0) {
            inheritFlags = inheritFlags & ~(INHERIT_FLAGS_MASK);
          }
        }
        // For types other than FILE and DIRECTORY, applyEntry stays true and the entry keeps its
        // flags, plus 8 when only file inherit was set.
        if (applyEntry) {
          newAceBuilder.setFlags(inheritFlags);
          aclMapper.addEntry(newAceBuilder);
        }
      }
      final GlobalTypes.AccessControlList.Builder newAclBuilder = AclModeMapper.buildFromMode(aclMapper, modeToApply);
      // The parent's POSIX default mask is carried over, after buildFromMode, only to new
      // directories.
      if (parent.getAcl().hasPosixDefaultMask() && newFileType == FileType.DIRECTORY) {
        newAclBuilder.setPosixDefaultMask(parent.getAcl().getPosixDefaultMask());
      }
      return newAclBuilder.build();
    } else {
      return null;
    }
  }
  
  /**
   * Without an ACL the mode is simply masked by umask, so 0666 with umask 022 gives 0644. With an
   * ACL the umask is ignored: only ALLOW entries count, the last OWNER, GROUP or EVERYONE entry
   * sets its class, and bits above 0777 come from mode.
   */
  public static int computeModeBits(GlobalTypes.AccessControlList acl,
                                    final int mode,
                                    final int umask) {
    if(acl != null) {
      int newMode = 0;
      int ownerBits = 0;
      int groupBits = 0;
      int otherAnyBits = 0;
      
      // The GROUP entry sets the group class only while the ACL has no POSIX access mask and no
      // named principal; otherwise the mask sets it.
      boolean equivalent = !acl.hasPosixAccessMask();
      
      for(GlobalTypes.AccessControlList.AccessControlEntry e : acl.getEntriesList()) {
        if(e.getType() != GlobalTypes.AccessControlList.AceType.ALLOW) {
          continue;
        }
        final ByteString principal = e.getPrincipalBytes();
        if(Principals.OWNER.equals(principal)) {
          // toModeBits sets a bit if any bit of its group is present; for example, permissions
          // 0x21 give read and execute, 5.
          ownerBits = toModeBits(e.getPermissions());
        } else if(Principals.GROUP.equals(principal)) {
          groupBits = toModeBits(e.getPermissions());
        } else if(Principals.EVERYONE.equals(principal)) {
          otherAnyBits = toModeBits(e.getPermissions());
        } else {
          equivalent = false;
        }
      }
      
      newMode |= (mode & ~0777) | (ownerBits << 6);
      if(equivalent) {
        newMode |= groupBits << 3;
      } else {
        // the POSIX group class is separate info in the ACL.
        newMode |= toModeBits(acl.getPosixAccessMask()) << 3;
      }
      newMode |= otherAnyBits;
      
      return newMode;
    } else {
      return mode & ~umask;
    }
  }
  
  /**
   * Refuses every non-privileged requestor regardless of mode or ACL; the message reports access
   * mask 0 and hides attributes and ACL.
   */
  public static void checkWriteAccess(InodeMetadata immutableInode,
                                      AuthContext authInfo) {
    // Only administrators are allowed!
    if (!authInfo.isPrivileged()) {
      throwAccessDenied(immutableInode, 0, authInfo, false, false, null);
    }

  }
  
  /**
   * Both rules apply to privileged requestors too. An existing lock can be changed only if it
   * carries flag 32, and a new lock without bit 0x20 is refused; a null new lock passes the second
   * rule.
   */
  public static void checkRetentionChange(InodeMetadata immutableInode,
      AuthContext authInfo, MRCDATAMODEL.FileRetentionLock fileRetentionLock) {
    if (immutableInode.getFileRetentionLock() != null &&
        !hasRetentionFlag(immutableInode, 32)) {
      // the current lock does not allow modifications
      throwAccessDenied(immutableInode, 0, authInfo, false, false,
          "mayNotModifyRetention");
    }
    if (fileRetentionLock != null && (fileRetentionLock.getRetentionFlags() &
        0x20L) == 0) {
      // the new lock must stay modifiable
      throwAccessDenied(immutableInode, 0, authInfo, false, false,
          "mustBeModifiable");
    }
  }

  /**
   * Applies only when a lock with a nonzero timestamp exists. Moving the timestamp earlier needs
   * flag 8 and moving it later needs flag 4, while an equal value passes. Example: a stored 1000
   * with a requested 500 requires flag 8.
   */
  public static void checkRetentionTimestamp(InodeMetadata immutableInode,
      AuthContext authInfo, long retentionTimestampS) {
    if (immutableInode.getFileRetentionLock() != null && 
        immutableInode.getFileRetentionLock().getRetentionTimestampS() != 0) {
      if (immutableInode.getFileRetentionLock().getRetentionTimestampS() >
          retentionTimestampS &&
          !hasRetentionFlag(immutableInode, 8)) {
        // shortening the retention is not allowed
        throwAccessDenied(immutableInode, 0, authInfo, false, false,
            "mayNotShortenRetention");
      }
      if (immutableInode.getFileRetentionLock().getRetentionTimestampS() <
        retentionTimestampS &&
        !hasRetentionFlag(immutableInode, 4)) {
        // extending the retention is not allowed
        throwAccessDenied(immutableInode, 0, authInfo, false, false,
            "mayNotExtendRetention");
      }
    }
  }

  /**
   * Callers must make sure the inode has a retention lock; both callers check for null first.
   */
  private static boolean hasRetentionFlag(InodeMetadata immutableInode,
                                          int flag) {
    return (immutableInode.getFileRetentionLock().getRetentionFlags() &
        flag) != 0;
  }
  
  /**
   * Starts with the requested bits outstanding. Each matching ALLOW clears the bits it grants
   * after masking, and a matching DENY counts only if it hits a bit still outstanding, so entry
   * order matters. Any bit left over, or any such DENY, throws EACCES. Returns whether a matching
   * ALLOW granted bit 2 after masking.
   */
  private static boolean checkAclAccess(InodeMetadata inode, AuthContext authInfo, final int mask)
      throws ErrorResponseException {
    int allowedMask = mask;
    boolean deniedFound = false;
    boolean writeGranted = false;
    // GROUP and named entries are limited by the POSIX access mask when the ACL has one. Example:
    // with mask 8, a named-user ALLOW 0x18 leaves only 8 granted, so a request for 0x10 is denied.
    final int aclMask = 
        inode.getAcl().hasPosixAccessMask()
            ? inode.getAcl().getPosixAccessMask()
            : ALL_POSIX_BITS;

    for (GlobalTypes.AccessControlList.AccessControlEntry e : inode.getAcl().getEntriesList()) {
      final int permissions = maskEntryPermissions(e, aclMask);

      if ((e.getFlags() & 8) != 0) {
        continue;
      }
      if (!matchesEntry(e, inode, authInfo)) {
        continue;
      }

      if (e.getType() == GlobalTypes.AccessControlList.AceType.ALLOW) {
        allowedMask &= ~permissions; // granted by this entry
        // Uses the masked permissions, so bit 2 does not count as granted when the access mask
        // removes it.
        writeGranted |= (permissions & 2) != 0;
      } else if ((allowedMask & e.getPermissions()) != 0) {
        // The DENY test uses the entry's unmasked permissions.
        deniedFound = true;
      }
    }
    if (allowedMask != NO_PERMISSIONS || deniedFound) {
      // Attributes are shown only when bit 0x80 is not outstanding, and the ACL only when 0x20000
      // is not, meaning each was granted or never requested.
      throwAccessDenied(
          inode, mask, authInfo, (allowedMask & 0x80) == 0, (allowedMask & 0x20000) == 0, null);
    }
    return writeGranted;
  }

  private static int maskEntryPermissions(GlobalTypes.AccessControlList.AccessControlEntry e, int aclMask) {
    // Never mask Owner or OTHER_ANY entries
    if (e.getPrincipalBytes().equals(Principals.OWNER) ||
        e.getPrincipalBytes().equals(Principals.EVERYONE)) {
      return e.getPermissions();
    }
    // Every other entry, GROUP and named principals included, is ANDed with aclMask.
    return e.getPermissions() & aclMask;
  }

  /**
   * Decides whether entry e applies, first by the tenant part of its principal and then by
   * principal kind. An all-tenants entry matches everyone; a requestor allowed the all-tenants
   * scope matches nothing else; a superuser-tenant entry matches everyone except the service user.
   * Any other entry must be in a tenant the requestor may access, which is the inode's own tenant
   * when getTenant returns null.
   */
  static boolean matchesEntry(GlobalTypes.AccessControlList.AccessControlEntry e, InodeMetadata inode, AuthContext authInfo) {
    final ByteString p = Principals.getTenant(e.getPrincipalBytes());
    if(Principals.ALL_TENANTS.equals(p)) {
      // matches for all-tenants
      return true;
    } else {
      // requestors of the all-tenants scope only match all-tenants entries
      if (authInfo.allowsTenant(Principals.ALL_TENANTS)) {
        return false;
      }
      
      if(Principals.SUPERUSER.equals(p)) {
        // matches for super-user, but not for the 'service' user
        if(!Principals.SERVICE_USER.equals(authInfo.getUsername())) {
          return true;
        }
      }
    }

    // not applicable to other tenants
    if (! checkTenantMember(p, authInfo, inode.getDbKey())) {
      return false;
    }
    
    if(Principals.OWNER.equals(e.getPrincipalBytes())) {
      // OWNER compares the inode owner with the requestor's username.
      return inode.getOwner().equals(authInfo.getUsername());
    } else if (Principals.GROUP.equals(e.getPrincipalBytes())) {
      // GROUP matches when the inode's owning group is among the requestor's groups; otherwise it
      // falls through to false.
      for(ByteString g : authInfo.getGroups()) {
        if(inode.getGroup().equals(g)) {
          return true;
        }
      }
    } else if (Principals.EVERYONE.equals(e.getPrincipalBytes())) {
      return true;
    } else if(e.getPrincipalBytes().startsWith(Principals.EVERYONE)) {
      return true;
    } else {
      ByteString principal = Principals.idOf(e.getPrincipalBytes());
      
      // user principal
      if((e.getFlags() & 0x40) == 0) {
        if(principal.equals(authInfo.getUsername())) {
          return true;
        } else {
          return false;
        }
      } else {
        // group principal
        for(ByteString g : authInfo.getGroups()) {
          
          if(principal.equals(g)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Checks whether the requestor may access the tenant of the given entity,
   * or the inode's tenant if no entity tenant is given.
   *
   * @return true if supplied entity is valid within client's tenant scope
   */
  static boolean checkTenantMember(ByteString entity, AuthContext authInfo, ByteString parentDbKey) {
    // With assertions enabled, a null or empty inode key fails here even when entity is given.
    assert !ByteStrings.isNullOrEmpty(parentDbKey);

    if (entity == null) {
      return authInfo.allowsTenant(parentDbKey);
    } else {
      // The tenant from the acl entity can be != parentDbKey.
      return authInfo.allowsTenant(entity);
    }
  }

  /**
   * Collects what principal is granted, in entry order: its own ALLOW entries add permissions not
   * yet denied by its earlier DENY entries, and EVERYONE entries add the same way; a DENY after an
   * ALLOW removes nothing. For GROUP, a nonzero POSIX access mask replaces the ALLOW entry's
   * permissions. When principal is EVERYONE, its entries take the first branch.
   */
  private static int collectPermissions(GlobalTypes.AccessControlList acl, ByteString principal) {
    int denyDirectMask  = 0;
    int allowDirectMask = 0;
    int allowAnyMask    = 0;

    final boolean collectForPosixGroupClass =
        principal.equals(Principals.GROUP);
    for (GlobalTypes.AccessControlList.AccessControlEntry e : acl.getEntriesList()) {
      if ((e.getFlags() & 8) != 0) {
        // skip inherit-only entries
        continue;
      }
      if (e.getPrincipalBytes().equals(principal)) {
        if (e.getType() == GlobalTypes.AccessControlList.AceType.ALLOW) {
          if (collectForPosixGroupClass && acl.getPosixAccessMask() != 0) {
            allowDirectMask |= acl.getPosixAccessMask();
          } else {
            allowDirectMask |= e.getPermissions() & ~denyDirectMask;
          }
        } else {
          denyDirectMask |= e.getPermissions();
        }
      } else if (e.getPrincipalBytes().equals(Principals.EVERYONE)) {
        allowAnyMask |= e.getPermissions() & ~denyDirectMask;
      }
    }
    
    return allowDirectMask | allowAnyMask;
  }

  private static GlobalTypes.AccessControlList.AccessControlEntry.Builder mergeAllowEntry(
      GlobalTypes.AccessControlList.AccessControlEntry.Builder dstEntry,
      ByteString principal, boolean isGroup,
      int permissions, boolean doNotModifyOriginalPermissions) {
    GlobalTypes.AccessControlList.AccessControlEntry.Builder inheritedEntry = null;
    if(dstEntry == null) {
      inheritedEntry =
          GlobalTypes.AccessControlList.AccessControlEntry.newBuilder()
              .setPrincipalBytes(principal)
              .setType(GlobalTypes.AccessControlList.AceType.ALLOW)
              .setPermissions(permissions);
      if(isGroup) {
        inheritedEntry.setFlags(64);
      }
    } else if(hasInheritFlags(dstEntry) && doNotModifyOriginalPermissions) {
      assert dstEntry.getPrincipalBytes().equals(principal) :
             "mismatching principal: " + principal.toStringUtf8() + " != " +
                                         dstEntry.getPrincipalBytes().toStringUtf8();
      
      // keep the original as inherit-only entry and add an effective copy
      dstEntry.setFlags(dstEntry.getFlags() | 8);
      inheritedEntry =
          GlobalTypes.AccessControlList.AccessControlEntry.newBuilder()
              .setPrincipalBytes(dstEntry.getPrincipalBytes())
              .setType(GlobalTypes.AccessControlList.AceType.ALLOW)
              .setPermissions(
                  (dstEntry.getPermissions() & ~ACL_FULL_MASK) | permissions)
              .setFlags(dstEntry.getFlags() & ~INHERIT_FLAGS_MASK);
    } else {
      dstEntry.setPermissions(
          (dstEntry.getPermissions() & ~ACL_FULL_MASK) | permissions);
      dstEntry.setFlags(dstEntry.getFlags() & ~8);
    }
    return inheritedEntry;
  }
  
  private static GlobalTypes.AccessControlList.AccessControlEntry.Builder mergeDenyEntry(
      GlobalTypes.AccessControlList.AccessControlEntry.Builder dstEntry,
      int principalDenyPermMask,
      boolean doNotModifyOriginalPermissions) {
    GlobalTypes.AccessControlList.AccessControlEntry.Builder inheritedDenyEntry = null;
    if(dstEntry != null) {
      if(hasInheritFlags(dstEntry) && doNotModifyOriginalPermissions) {
        dstEntry.setFlags(dstEntry.getFlags() | 8);
        
        // deny the remaining permissions in an effective copy
        final int inheritedDenyMask =
            dstEntry.getPermissions() & ~principalDenyPermMask;
        if(inheritedDenyMask != 0) {
          inheritedDenyEntry =
              GlobalTypes.AccessControlList.AccessControlEntry.newBuilder()
                  .setPrincipalBytes(dstEntry.getPrincipalBytes())
                  .setType(GlobalTypes.AccessControlList.AceType.DENY)
                  .setPermissions(inheritedDenyMask)
                  .setFlags(dstEntry.getFlags() & ~INHERIT_FLAGS_MASK);
        }
      } else {
        dstEntry.setPermissions(dstEntry.getPermissions() & ~principalDenyPermMask);
        dstEntry.setFlags(dstEntry.getFlags() & ~8);
      }
    }
    return inheritedDenyEntry;
  }
  
  /** Returns true if any inherit flag is set, otherwise false. */
  private static boolean hasInheritFlags(GlobalTypes.AccessControlList.AccessControlEntry.Builder entry) {
    return (entry.getFlags() & 3) != 0;
  }

  /**
   * Picks exactly one class, owner before group before other, so an owner lacking a bit does not
   * get it from the group or other class. Example: mode 0754 gives a group member who is not the
   * owner 5.
   */
  private static int effectivePermissions(InodeMetadata inode,
                                          AuthContext authInfo) {
    if (! authInfo.allowsTenant(inode.getDbKey())) {
      return 0;
    }
    if (authInfo.getUsername().equals(inode.getOwner())) {
      return (inode.getMode() & 0700) >> 6;
    } else if (authInfo.getGroups().contains(inode.getGroup())) {
      return (inode.getMode() & 0070) >> 3;
    } else {
      return inode.getMode() & 007;
    }
  }
  
  /**
   * Sets a mode bit if any bit of its ACL group is present: 9 for read, 0x16 for write, 0x20 for
   * execute. Example: 0x12 gives WRITE_BIT only.
   */
  private static int toModeBits(int aclPermissions) {
    int permissions = 0;
    if ((aclPermissions & 9) != 0) {
      permissions |= READ_BIT;
    }
    if ((aclPermissions & 0x16) != 0) {
      permissions |= WRITE_BIT;
    }
    if ((aclPermissions & 0x20) != 0) {
      permissions |= EXECUTE_BIT;
    }
    return permissions;
  }
  
  /**
   * Stricter than toModeBits, since every bit of the mask must be present. Example: 0x12 gives 0
   * here, because WRITE_MASK 22 (0x16) also needs bit 4.
   */
  private static int toExactModeBits(int aclPermissions) {
    int permissions = 0;
    
    if ((aclPermissions & READ_EXEC_MASK) == READ_EXEC_MASK) {
      permissions |= READ_BIT;
    }
    if ((aclPermissions & WRITE_MASK) == WRITE_MASK) {
      permissions |= WRITE_BIT;
    }
    if ((aclPermissions & LIST_MASK) == LIST_MASK) {
      permissions |= EXECUTE_BIT;
    }

    return permissions;
  }
  
  /**
   * Each mode bit adds a fixed ACL bit set; on directories, write also adds bit 64.
   */
  static int modeToAclBits(int effectivePermissions, boolean isDir) {
    int permissions = 0;
    if ((effectivePermissions & READ_BIT) != 0) {
      permissions |= ACL_READ_EXEC_MASK;
    }
    if ((effectivePermissions & WRITE_BIT) != 0) {
      permissions |= ACL_WRITE_DATA_MASK |
          (isDir ? 64 : 0);
    }
    if ((effectivePermissions & EXECUTE_BIT) != 0) {
      permissions |= ACL_APPEND_MASK;
    }
    return permissions;
  }

  /**
   * Always throws EACCES. The message carries volume, inode id and name, adds owner, group, octal
   * mode and formatted ACL only as showAttr and showAcl permit, and appends the inode's tenant key
   * when the requestor may not access that tenant.
   */
  @SneakyThrows
  private static void throwAccessDenied(InodeMetadata inode,
                                        int mask,
                                        AuthContext authInfo,
                                        boolean showAttr,
                                        boolean showAcl,
                                        String reason) {
    StringBuilder sb =
        new StringBuilder()
            .append("access denied, volumeId=").append(
            inode.getVolumeName().toStringUtf8())
            .append(", inode=").append(inode.getId())
            .append(", name=").append(inode.getFileName().toStringUtf8());
    if(showAttr) {
      sb.append(", owner=").append(inode.getOwner().toStringUtf8())
          .append(", owning group=").append(inode.getGroup().toStringUtf8())
          .append(", mode=").append(Integer.toOctalString(inode.getMode()));
    } else {
      sb.append(", owner/owning group/mode=hidden");
    }
    
    if(showAcl) {
      // With showAcl set and no ACL, nothing about the ACL is written.
      if (inode.getAcl() != null) {
        sb.append(", acl=").append(AclPrinter.format(inode.getAcl()));
      }
    } else {
      sb.append(", acl=hidden");
    }
    
    if (reason != null) {
      sb.append(", ").append(reason);
    }
    sb.append(", requestor=").append(authInfo.toString());
    sb.append(", requestorAccessMask=").append(mask);
    final boolean crossTenant =
        !authInfo.allowsTenant(inode.getDbKey());
    if (crossTenant) {
      sb.append(", crossTenantAccessToTenantId=");
      sb.append(inode.getDbKey().toStringUtf8());
    }
    throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_EACCES, sb.toString());
  }
}
