/*
 * Wraps one copy location message and turns it into a chunked reader or writer for a byte range.
 * Depending on which location kind the message carries, it opens a Peldavik file by id through a
 * pooled client with a fixed I/O policy, an S3 object through the S3 streams, or an Azure blob
 * through the blob reader and writer. Failures from the Peldavik client are turned into
 * ErrorResponseException with a POSIX errno or an error type that name the volume and file id. The
 * open methods and getters test the kind flags in the order Peldavik, S3, Azure, and the
 * kind-specific getters only assert their kind, so they rely on validate() or a flag check having
 * been done first.
 */
package com.peldavik.data.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.MRCLOWLEVEL;
import com.peldavik.proto.RPC;
import static com.peldavik.rpc.ErrorResponses.checkArgument;

import com.peldavik.client.ChunkedReader;
import com.peldavik.client.ChunkedWriter;
import com.peldavik.data.azure.AzureBlobReader;
import com.peldavik.data.azure.AzureBlobWriter;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.http.HttpClient2;
import com.peldavik.proto.COPYWORKER.CopyLocation;
import com.peldavik.proto.COPYWORKER.CopyLocationAzureContainer;
import com.peldavik.proto.COPYWORKER.CopyLocationPeldavik;
import com.peldavik.proto.COPYWORKER.CopyLocationS3Bucket;
import com.peldavik.proto.FILEDATAMODEL.ImplicitLockingMode;
import com.peldavik.proto.FILEDATAMODEL.IoPolicy;
import com.peldavik.proto.FILEDATAMODEL.IoPolicy.IoPriority;
import com.peldavik.proto.FILEDATAMODEL.IoPolicy.LockScope;
import com.peldavik.proto.FILEDATAMODEL.LostLockBehavior;
import com.peldavik.proto.FILEDATAMODEL.ModeOverride;
import com.peldavik.proto.FILEDATAMODEL.PageCacheMode;
import com.peldavik.proto.FILEDATAMODEL.RpcRetryMode;
import com.peldavik.proto.MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.UserCredentials;
import com.peldavik.s3.S3ObjectReader;
import com.peldavik.s3.S3ObjectUploadStream;

import java.io.IOException;
import java.nio.file.NoSuchFileException;

import lombok.SneakyThrows;

public class CopyEndpoint {

  /**
   * Immutable message that every query reads from; the endpoint keeps no other per-call state.
   */
  private final COPYWORKER.CopyLocation location;
  /**
   * Supplies the Peldavik client for this location through clientFor(); only the Peldavik branches
   * use it.
   */
  private final ClientPool clientProvider;
  /**
   * Shared HTTP client handed to every S3 and Azure reader and writer created here.
   */
  private final HttpClient2 client;

  // Serialized I/O policy used when opening Peldavik files for copying
  private static final byte[] IO_POLICY =
      FILEDATAMODEL.IoPolicy.newBuilder()
          .setSyncWrites(FILEDATAMODEL.ModeOverride.DISABLE_ALWAYS)
          .setDirectIo(FILEDATAMODEL.ModeOverride.DISABLE_ALWAYS)
          .setEnableClientChecksumComputationBeforeWrite(true)
          .setEnableClientChecksumVerificationAfterRead(true)
          .setEnableServerChecksumComputationBeforeWrite(true)
          .setEnableServerChecksumVerificationAfterRead(true)
          .setLostLockBehavior(FILEDATAMODEL.LostLockBehavior.LOST_LOCK_IO_ERROR)
          .setImplicitLockingMode(FILEDATAMODEL.ImplicitLockingMode.NO_LOCKING)
          .setEnableDirectWritebacks(false)
          .setNotifyDataserviceOnClose(true)
          .setKeepPageCacheMode(FILEDATAMODEL.PageCacheMode.FLUSH_ALWAYS)
          .setRpcRetryMode(FILEDATAMODEL.RpcRetryMode.RETRY_INTERACTIVE)
          .setLockScope(FILEDATAMODEL.IoPolicy.LockScope.GLOBAL)
          .setIoPriority(FILEDATAMODEL.IoPolicy.IoPriority.NORMAL_PRIORITY)
          .setIoPriorityOverride(-3)
          .setDeferWritebackAfterCloseUpToS(0)
          .build()
          .toByteArray();

  /**
   * Only stores its arguments and checks nothing, so a malformed location is caught only if
   * validate() is called.
   */
  public CopyEndpoint(
      COPYWORKER.CopyLocation location, ClientPool clientProvider, HttpClient2 client) {
    this.location = location;
    this.clientProvider = clientProvider;
    this.client = client;
  }

  @SneakyThrows
  public ChunkedReader openReader(long offset, long length) throws ErrorResponseException {
    // The branches follow validate(), which requires exactly one location kind. When none matches,
    // this method returns null.
    if (location.hasLocationPeldavik()) {
      // NoSuchFileException is a subclass of IOException, so it has to be caught before the
      // general IOException handler below, or the ENOENT mapping would be unreachable.
      try {
        return clientProvider
            .clientFor(location)
            .forVolume(getPeldavikVolume())
            .openReadById(
                getFileId2(),
                0,
                offset,
                length,
                IO_POLICY,
                MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode.THIS_OVERLAY_WITH_UNDERLAYS);
      } catch (PosixErrorException ex) {
        // Keeps the POSIX errno from the client exception.
        throw new ErrorResponseException(ex);
      } catch (NoSuchFileException ex) {
        // Each client exception is mapped to an error response naming the volume and file id, so
        // the failing side of the copy can be identified.
        throw new ErrorResponseException(
            RPC.POSIXErrno.POSIX_ERROR_ENOENT,
            "File not found for copy from %s:%d",
            getPeldavikVolume(),
            getFileId2());
      } catch (AccessDeniedException ex) {
        // The client's own message is appended so the reason for the denial is kept.
        throw new ErrorResponseException(
            RPC.POSIXErrno.POSIX_ERROR_EACCES,
            "Access denied for copy from %s:%d: %s",
            getPeldavikVolume(),
            getFileId2(),
            ex.getMessage());
      } catch (IOException ex) {
        // Any other I/O failure becomes IO_ERROR, again with the client's message appended.
        throw new ErrorResponseException(
            RPC.ErrorType.IO_ERROR,
            "IO error for copy from %s:%d: %s",
            getPeldavikVolume(),
            getFileId2(),
            ex.getMessage());
      }
    } else if (location.hasLocationS3Bucket()) {
      // The credentials come from the location message itself and are passed to each reader,
      // together with the requested offset and length.
      COPYWORKER.CopyLocationS3Bucket s3Location = location.getLocationS3Bucket();
      return new S3ObjectReader(
          client,
          s3Location.getUrl(),
          s3Location.getObjectName(),
          s3Location.getAccessKeyId(),
          s3Location.getAccessKeySecret(),
          offset,
          length);
    } else if (location.hasLocationAzureContainer()) {
      // The shared key and blob name are passed per reader, so one endpoint can serve several
      // range reads.
      COPYWORKER.CopyLocationAzureContainer azureLocation = location.getLocationAzureContainer();
      return new AzureBlobReader(
          client,
          azureLocation.getUrl(),
          azureLocation.getAccessKey(),
          azureLocation.getBlobName(),
          offset,
          length);
    }
    // Reached only when no location kind is set.
    return null;
  }

  /**
   * Unlike openReader, the offset is passed on only for Peldavik files; the S3 and Azure writers
   * receive just the length.
   */
  @SneakyThrows
  public ChunkedWriter openWriter(long offset, long length, boolean aligned) throws ErrorResponseException {
    if (location.hasLocationPeldavik()) {
      // The flag values are written as literals rather than taken from a constant.
      int flags = 1; // O_WRONLY
      // Aligned writes truncate the target; unaligned writes keep existing data outside the
      // written range.
      if (aligned) {
        // With aligned set, flags goes from 1 to 1 | 0x200 = 0x201.
        flags |= 0x200; // O_TRUNC
      }
      // Mirrors the reader's error mapping, but the messages say "copy to" so the target side can
      // be told apart from the source.
      try {
        return clientProvider
            .clientFor(location)
            .forVolume(getPeldavikVolume())
            .openWriteById(
                getFileId2(),
                flags,
                offset,
                length,
                IO_POLICY,
                MRCLOWLEVEL.CreateOrOpenRequest.OpenByIdMode.THIS_OVERLAY_WITH_UNDERLAYS);
      } catch (PosixErrorException ex) {
        throw new ErrorResponseException(ex);
      } catch (NoSuchFileException ex) {
        throw new ErrorResponseException(
            RPC.POSIXErrno.POSIX_ERROR_ENOENT,
            "File not found for copy to %s:%d",
            getPeldavikVolume(),
            getFileId2());
      } catch (AccessDeniedException ex) {
        throw new ErrorResponseException(
            RPC.POSIXErrno.POSIX_ERROR_EACCES,
            "Access denied for copy to %s:%d: %s",
            getPeldavikVolume(),
            getFileId2(),
            ex.getMessage());
      } catch (IOException ex) {
        throw new ErrorResponseException(
            RPC.ErrorType.IO_ERROR,
            "IO error for copy to %s:%d: %s",
            getPeldavikVolume(),
            getFileId2(),
            ex.getMessage());
      }
    } else if (location.hasLocationS3Bucket()) {
      // Both S3 branches declare the length up front, so the stream is created for a known number
      // of bytes.
      COPYWORKER.CopyLocationS3Bucket s3Location = location.getLocationS3Bucket();
      // Upload part metadata makes the stream upload a single part of a multipart upload instead
      // of a whole object.
      if (s3Location.hasUploadPartMetadata()) {
        // The part number and upload id identify which part of an existing multipart upload this
        // stream fills.
        return new S3ObjectUploadStream(
            client,
            s3Location.getUrl(),
            s3Location.getObjectName(),
            length,
            s3Location.getAccessKeyId(),
            s3Location.getAccessKeySecret(),
            s3Location.getUploadPartMetadata().getPartNumber(),
            s3Location.getUploadPartMetadata().getUploadId());
      } else {
        // Without part metadata the whole object is uploaded in one stream.
        return new S3ObjectUploadStream(
            client,
            s3Location.getUrl(),
            s3Location.getObjectName(),
            length,
            s3Location.getAccessKeyId(),
            s3Location.getAccessKeySecret());
      }
    } else if (location.hasLocationAzureContainer()) {
      COPYWORKER.CopyLocationAzureContainer azureLocation = location.getLocationAzureContainer();
      // The length becomes the blob size that AzureBlobWriter sends as Content-Length; a missing
      // part id becomes -1, which makes the writer PUT the whole blob instead of one block.
      return new AzureBlobWriter(
          client,
          azureLocation.getUrl(),
          azureLocation.getAccessKey(),
          azureLocation.getBlobName(),
          length,
          azureLocation.hasPartId() ? azureLocation.getPartId() : -1);
    }
    // Reached only when no location kind is set.
    return null;
  }

  /**
   * Used for describing the copy endpoint; Azure locations and unset locations yield null.
   */
  public String getHost() {
    if (location.hasLocationPeldavik()) {
      // The whole registry list is rendered as one string, in list form.
      return location.getLocationPeldavik().getRegistryList().toString();
    } else if (location.hasLocationS3Bucket()) {
      return location.getLocationS3Bucket().getUrl();
    }
    return null;
  }

  /**
   * A Peldavik file id is returned as its decimal string; Azure and unset locations yield null.
   */
  public String getObjectId() {
    if (location.hasLocationPeldavik()) {
      return String.valueOf(location.getLocationPeldavik().getFileId());
    } else if (location.hasLocationS3Bucket()) {
      return location.getLocationS3Bucket().getObjectName();
    }
    return null;
  }

  /**
   * Package-private check used by other classes in the copy package.
   */
  boolean isPeldavik() {
    return location.hasLocationPeldavik();
  }

  public String getVolumeId() {
    if (location.hasLocationPeldavik()) {
      return location.getLocationPeldavik().getVolume();
    } else if (location.hasLocationS3Bucket()) {
      // S3 locations have no volume, so an empty string is returned; other kinds return null.
      return "";
    }
    return null;
  }

  /**
   * Returns the credentials stored in the Peldavik location; no other kind carries credentials
   * here.
   */
  public RPC.UserCredentials getUserCredentials2() {
    // Peldavik-only getters rely on assertions; with assertions disabled they return the proto's
    // default value for a missing sub-message.
    assert location.hasLocationPeldavik();
    return location.getLocationPeldavik().getUserCredentials();
  }

  /**
   * Used both to pick the volume client when opening and to name the volume in error messages.
   */
  public String getPeldavikVolume() {
    assert location.hasLocationPeldavik();
    return location.getLocationPeldavik().getVolume();
  }

  /**
   * The file id both selects the file to open and appears in every Peldavik error message.
   */
  public long getFileId2() {
    assert location.hasLocationPeldavik();
    return location.getLocationPeldavik().getFileId();
  }

  /**
   * The S3 getters read straight from the message; the values are not checked beyond presence by
   * validateS3().
   */
  public String getS3Url() {
    assert location.hasLocationS3Bucket();
    return location.getLocationS3Bucket().getUrl();
  }

  public String getS3ObjectName() {
    assert location.hasLocationS3Bucket();
    return location.getLocationS3Bucket().getObjectName();
  }

  public String getS3AccessKeyId() {
    assert location.hasLocationS3Bucket();
    return location.getLocationS3Bucket().getAccessKeyId();
  }

  public String getS3AccessKeySecret() {
    assert location.hasLocationS3Bucket();
    return location.getLocationS3Bucket().getAccessKeySecret();
  }

  /**
   * For example, a location with both Peldavik and S3 set evaluates true ^ true ^ false = false
   * and is rejected.
   */
  public void validate() {
    // Uses XOR of the three presence flags.
    checkArgument(
        location.hasLocationPeldavik()
            ^ location.hasLocationS3Bucket()
            ^ location.hasLocationAzureContainer(),
        "Requires exactly one of Peldavik/S3/Azure copy location type (missing location or"
            + " provided multiple locations)");
    // Checks only that the fields are present, not that their values are usable.
    if (location.hasLocationPeldavik()) {
      // Only the first set kind, in the order Peldavik, S3, Azure, has its fields checked.
      validatePeldavik();
    } else if (location.hasLocationS3Bucket()) {
      validateS3();
    } else if (location.hasLocationAzureContainer()) {
      validateAzure();
    }
  }

  /**
   * The part id is optional and not checked; openWriter falls back to -1 when it is absent.
   */
  private void validateAzure() {
    COPYWORKER.CopyLocationAzureContainer container = location.getLocationAzureContainer();
    checkArgument(container.hasUrl(), "Azure copy location must container URL");
    checkArgument(container.hasAccessKey(), "Azure copy location must contain shared key");
    checkArgument(container.hasBlobName(), "Azure copy location must contain blob name");
  }

  /**
   * Credentials and registries are not required here, so getUserCredentials2() may return the
   * message's default value.
   */
  private void validatePeldavik() {
    COPYWORKER.CopyLocationPeldavik q = location.getLocationPeldavik();
    checkArgument(q.hasVolume(), "Copy location must contain volume uuid");
    checkArgument(q.hasFileId(), "Copy location must contain file id");
  }

  /**
   * Upload part metadata is optional; openWriter chooses the multipart or whole-object stream from
   * its presence.
   */
  private void validateS3() {
    COPYWORKER.CopyLocationS3Bucket s3 = location.getLocationS3Bucket();
    checkArgument(s3.hasUrl(), "Copy location must contain S3 bucket URL");
    checkArgument(s3.hasObjectName(), "Copy location must contain S3 object name");
    checkArgument(s3.hasAccessKeyId(), "Copy location must contain S3 access key id");
    checkArgument(s3.hasAccessKeySecret(), "Copy location must contain S3 access key secret");
  }

  public COPYWORKER.CopyLocation getLocation() {
    return location;
  }

  /**
   * Checks the presence flag first because the proto getter would return a default value instead
   * of null for an unset field.
   */
  String getExternalLocationId() {
    if (!location.hasExternalCloudLocationId()) {
      return null;
    }
    return location.getExternalCloudLocationId();
  }

  /**
   * Maps the location to a type for the rest of the copy package.
   */
  CopyLocationType getLocationType() {
    // An external cloud location id takes precedence over the concrete location kind.
    if (getExternalLocationId() != null) {
      return CopyLocationType.EXTERNAL_LOCATION;
    }
    if (location.hasLocationPeldavik()) {
      return CopyLocationType.PELDAVIK;
    }
    if (location.hasLocationS3Bucket()) {
      return CopyLocationType.S3;
    }
    if (location.hasLocationAzureContainer()) {
      return CopyLocationType.AZURE;
    }
    // Reachable only if no location kind is set, which validate() rejects.
    assert false;
    // With assertions disabled, an unset location yields null here instead of failing.
    return null;
  }
}
