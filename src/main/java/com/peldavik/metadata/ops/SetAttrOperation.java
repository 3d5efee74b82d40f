/*
 * Applies a setattr request to an inode according to a bit mask of requested attributes. Each
 * group of bits runs its own permission check through AclAccessChecker. Owner or group changes on
 * regular files are also checked against the target's quotas. Mode, owner and group updates stamp
 * the inode times, and the return value reports whether any of those three was requested.
 */
package com.peldavik.metadata.ops;

import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.RPC;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.OutOfQuotaChecker;
import com.peldavik.metadata.access.AclAccessChecker;
import com.peldavik.metadata.access.AuthContext;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.proto.MRCLOWLEVEL.PosixAttributes;
import com.peldavik.proto.MRCLOWLEVEL.Stat;
import com.peldavik.proto.QUOTADATAMODEL.Resource.Unit;
import com.peldavik.proto.RPC.ErrorType;

import lombok.SneakyThrows;

public class SetAttrOperation {
  private final OutOfQuotaChecker quotaManager;

  public SetAttrOperation(OutOfQuotaChecker quotaManager) {
    this.quotaManager = quotaManager;
  }

  @SneakyThrows
  public boolean setAttr(AccessSession session, AuthContext auth, InodeMetadata inode,
      int whichAttrs,
      MRCLOWLEVEL.Stat stat,
      boolean updateFileStat) {
    assert inode != null;

    long currentTimeS = 0;

    // Bit mask: 0x1 mode, 0x2 owner, 0x4 group, 0x8 size, 0x10 atime, 0x20 mtime, 0x40 ctime, 0x80
    // Windows attributes, 0x100 immutable. For example, 0x31 requests mode, atime and mtime.
    boolean setPosixMode = (whichAttrs & 0x1) == 0x1;
    boolean setChown = (whichAttrs & 0x2) == 0x2;
    boolean setChgrp = (whichAttrs & 0x4) == 0x4;
    boolean setSize = (whichAttrs & 0x8) == 0x8;
    boolean setAtime = (whichAttrs & 0x10) == 0x10;
    boolean setCtime = (whichAttrs & 0x40) == 0x40;
    boolean setMtime = (whichAttrs & 0x20) == 0x20;
    boolean setWindowsAttributes = (whichAttrs & 0x80) == 0x80;
    boolean setImmutable = (whichAttrs & 0x100) == 0x100;

    if (setPosixMode) {
      AclAccessChecker.checkSetAttributes(inode, auth, setImmutable);
      int mode = stat.getPosixAttrs().getMode();
      // Bits are dropped here only for unprivileged callers on non-directories, in sessions that
      // cannot set suid. For example, mode 0x5ED from a caller outside the group becomes 0x1ED.
      if (!auth.isPrivileged()
          && !session.canSetSuid()
          && inode.getFileType() != FileType.DIRECTORY) {
        if (!auth.getGroups().contains(inode.getGroup())) {
          // a caller outside the file's group may not set the set-group-ID bit
          mode &= ~0x400;
        }
      }
      AclAccessChecker.setAclMode(inode, auth, mode);
      currentTimeS = Clock.currentTimeSeconds();
      EntryLookups.updateTimes(inode, Clock.currentTimeSeconds());
    }
    if (setChown || setChgrp) {
      MRCLOWLEVEL.PosixAttributes posixAttrs = stat.getPosixAttrs();
      // True when the owner stays the same and the caller is that owner; in that case the chown
      // permission check is skipped.
      boolean isSetChownWithoutChange =
          inode.getOwner().equals(posixAttrs.getOwnerBytes())
              && inode.getOwner().equals(auth.getUsername());
      if (setChown) {
        if (!isSetChownWithoutChange) {
          AclAccessChecker.checkChown(inode, auth, !session.canChown());
        }

        // Quotas are checked only when a regular file's owner really changes: first file count,
        // then logical and physical space. A true result from checkUser aborts with OUT_OF_QUOTA.
        if (!inode.getOwner().equals(posixAttrs.getOwnerBytes())
            && inode.getFileType() == FileType.FILE) {
          if (quotaManager.checkUser(ImmutableSet.of(QUOTADATAMODEL.Resource.Unit.FILE_COUNT),
              posixAttrs.getOwnerBytes(), session.getTenantId())) {
            throw new ErrorResponseException(RPC.ErrorType.OUT_OF_QUOTA,
                "File chown aborted because the file count quota limit for the target user has been exceeded.");
          } else if (quotaManager.checkUser(
              ImmutableSet.of(QUOTADATAMODEL.Resource.Unit.LOGICAL_DISK_SPACE,
                  QUOTADATAMODEL.Resource.Unit.PHYSICAL_DISK_SPACE),
              posixAttrs.getOwnerBytes(), session.getTenantId())) {
            throw new ErrorResponseException(RPC.ErrorType.OUT_OF_QUOTA,
                "File chown aborted because the disk space quota limit for the target user has been exceeded.");
          }
        }
      }

      // Setting the same group again skips both the permission check and the quota checks.
      if (setChgrp && !inode.getGroup().equals(posixAttrs.getGroupBytes())) {
        AclAccessChecker.checkChgrp(inode, auth, !session.canChgrp(), posixAttrs.getGroupBytes());
        if (inode.getFileType() == FileType.FILE) {
          if (quotaManager.checkGroup(ImmutableSet.of(QUOTADATAMODEL.Resource.Unit.FILE_COUNT), 
              posixAttrs.getGroupBytes(), session.getTenantId())) {
            throw new ErrorResponseException(RPC.ErrorType.OUT_OF_QUOTA,
                "File chown aborted because the file count quota limit for the target group has been exceeded.");
          } else if (quotaManager.checkGroup(ImmutableSet.of(QUOTADATAMODEL.Resource.Unit.LOGICAL_DISK_SPACE,
                  QUOTADATAMODEL.Resource.Unit.PHYSICAL_DISK_SPACE),
              posixAttrs.getGroupBytes(), session.getTenantId())) {
            throw new ErrorResponseException(RPC.ErrorType.OUT_OF_QUOTA,
                "File chown aborted because the disk space quota limit for the target group has been exceeded.");
          }
        }
      }

      // At this point the inode still holds the old owner and group.
      if (updateFileStat && inode.getFileType() == FileType.FILE) {
        session.logOwnershipChange(inode, setChown, setChgrp, stat);
      }
      
      if (setChgrp) {
        inode.setGroup(posixAttrs.getGroupBytes());
      }
      if (setChown) {
        inode.setOwner(posixAttrs.getOwnerBytes());
      }
      // For example, 0xDED has execute bits (0xDED & 0x49 = 0x49) and becomes 0x1ED, while a mode
      // without any execute bit keeps its special bits.
      int mode = inode.getMode();
      // clear the set-user-ID and set-group-ID bits of executable files
      if (inode.getFileType() == FileType.FILE
          && !auth.isPrivileged()
          && !session.canSetSuid()
          &&  (mode & 0x49) != 0) { 
        inode.setMode(mode & ~0xc00);
      }
      // Reuses the mode branch's timestamp when there was one; zero means none was taken yet.
      if (currentTimeS == 0) {
        currentTimeS = Clock.currentTimeSeconds();
      }
      EntryLookups.updateTimes(inode, currentTimeS);
    }
    // A size bit is rejected only here, after mode and ownership changes have already been applied
    // to the inode.
    Preconditions.checkArgument(!setSize,
        "setattr no longer supports file size updates");

    // Times are copied verbatim from the request, not taken from the clock.
    if (setAtime || setCtime || setMtime) {
      AclAccessChecker.checkSetTimes(inode, auth);
      if (setAtime) {
        inode.setAtimeS(
            stat.getPosixAttrs().getAtimeS());
      }
      if (setCtime) {
        inode.setCtimeS(
            stat.getPosixAttrs().getCtimeS());
      }
      if (setMtime) {
        inode.setMtimeS(
            stat.getPosixAttrs().getMtimeS());
      }
    }
    // Special files ignore Windows attributes and the immutable flag without raising an error.
    if (setWindowsAttributes && !inode.isSpecialFile()) {
      AclAccessChecker.checkSetAttributes(inode, auth, false);
      inode.setWindowsAttributes(
          stat.getSystemAttrs().getWindowsAttributes());
    }

    if (setImmutable && !inode.isSpecialFile()) {
      assert stat.hasSystemAttrs();
      AclAccessChecker.checkWriteAccess(inode, auth);
      inode.setImmutable(
          stat.getSystemAttrs().getImmutable());
    }
    // True when a mode, owner or group change was requested, even if the values themselves did not
    // change.
    return setPosixMode || setChown || setChgrp;
  }

  /** Whether the flags change the mode, the owner or the group. */
  public static boolean hasPermissionFlags(int whichAttrs) {
    // Tests the same three bits as setAttr's return value; for example, 0x6 gives true and 0x30
    // gives false.
    return (whichAttrs & 0x1) == 0x1
        || (whichAttrs & 0x2) == 0x2
        || (whichAttrs & 0x4) == 0x4;
  }
}
