package com.peldavik.copyfiles;

import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.COPYWORKER.CopyLocation;
import com.peldavik.proto.COPYWORKER.CopyResult;
import com.peldavik.proto.MRCEXTENDED;
import com.peldavik.statusserver.StatusProvider;

/**
 * Handles copying of files and directories.
 */
public interface CopyOperations {
  /** Find the file ref of the root directory. */
  void lookupRootDirectory(ByteString path, Long volumeId, Callback<Long, ? super RPC.RPCHeader.ErrorResponse> callback);

  /**
   * Looks up the directory of the given name, giving its file id (fails with not found if it does
   * not exist yet).
   *
   * @param parentId Parent directory
   * @param directoryName Name of the new directory
   * @param callback Callback
   */
  void createDirectory(long parentId, ByteString directoryName,
      Callback<Long, RPC.RPCHeader.ErrorResponse> callback);

  /**
   * Creates a new directory and assigns the given permissions.
   *
   * @param parentId Parent directory
   * @param directoryName Name of the new directory
   * @param permissions New permission
   * @param callback Callback
   */
  void createDirectoryWithPermissions(long parentId, ByteString directoryName,
      int permissions,
      Callback<FileEntryInfo, RPC.RPCHeader.ErrorResponse> callback);

  /** Orderly remove an empty directory.
   *
   * @param fileId ID of the directory to delete.
   * @param name Name of the directory to delete.
   * @param callback Callback that is called on completion of the operation.
   */
  void removeDirectory(long fileId, ByteString name, Callback<Void, RPC.RPCHeader.ErrorResponse> callback);

  /**
   * Create a directory with full metadata.
   *
   * @param parentId Parent directory
   * @param directoryName Name of the new directory
   * @param metadata Metadata for the new directory
   * @param clearACLs Clear ACLs regardless what the metadata says
   * @param callback Callback
   */
  void createDirectoryWithMetadata(long parentId, ByteString directoryName,
      MRCEXTENDED.Metadata.Builder metadata, boolean clearACLs, Callback<FileEntryInfo, RPC.RPCHeader.ErrorResponse> callback);

  /**
   * Copy a directory entry.
   *
   * @param parentId Parent ID in target path
   * @param entry Entry to copy
   * @param copyStats Copy status and permissions
   * @param callback Callback
   */
  void copyDirectoryEntry(long parentId, FileInfo entry, boolean copyStats,
      Callback<FileEntryInfo, ? super RPC.RPCHeader.ErrorResponse> callback);

  /**
   * Copy a file entry.
   *
   * @param parent Parent on the destination.
   * @param destParentId Parent ID on the destination.
   * @param entry File info.
   * @param copyStats If true copy stats as well (permissions,
   *     owner and time related fields).
   * @param keepStripeLayout If true create file with same stripe geometry as the source.
   * @param clearAcl Clear ACLs regardless what the metadata says
   * @param callback Callback.
   */
  void copyFileEntry(long parent, long destParentId, FileInfo entry, boolean copyStats,
      boolean keepStripeLayout,
      boolean clearAcl, Callback<FileEntryInfo, RPC.RPCHeader.ErrorResponse> callback);

  /**
   * Commits the copy of the given entry.
   */
  void commitCopy(FileEntryInfo request,
      Callback<CommitRecodeResult, RPC.RPCHeader.ErrorResponse> callback);

  /**
   * Constructs the {@link CopyLocation} that describes where to copy a
   * file from.
   */
  CopyLocation getCopyLocation(FileEntryInfo copyFileEntry);

  /**
   * Copies the source file to the given destination entry.
   */
  void copyFile(FileEntryInfo fileEntry,
      FileInfo source,
      boolean clearAcl,
      Callback<CopyResult, RPC.RPCHeader.ErrorResponse> callback);

  /**
   * Copies the source file into the given destination directory.
   */
  void copyFileToDirectory(FileEntryInfo fileEntry,
      long destinationParentId,
      FileInfo source,
      Callback<CopyResult, RPC.RPCHeader.ErrorResponse> callback);

  /**
   * Status provider of the copy service.
   */
  StatusProvider getStatusServer();

  /**
   * Creates a file named fileName under destinationParentId, passing both the source and the
   * destination volume names.
   */
  void createFileOnDestination(long destinationParentId, ByteString fileName,
      ByteString sourceVolumeName,
      ByteString destinationVolumeName, Callback<FileEntryInfo, RPC.RPCHeader.ErrorResponse> callback);

  /** Set the directory metadata flags to the specific value.
   *
   * @param directoryId ID of the directory to change the flags for.
   * @param newFlags New metadata flags.
   * @param callback Called set operations completed without errors.
   */
  void setDirectoryFlags(long directoryId,
      int newFlags,
      Callback<Void, RPC.RPCHeader.ErrorResponse> callback);
}
