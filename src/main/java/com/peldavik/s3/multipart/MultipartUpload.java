package com.peldavik.s3.multipart;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.peldavik.client.FileInfo;
import com.peldavik.client.bucket.BucketClient;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.S3Config;
import com.peldavik.s3.acl.MetadataKey;
import com.peldavik.s3.acl.MetadataMaps;
import com.peldavik.s3.acl.S3Object;
import com.peldavik.s3.acl.S3Path;
import com.peldavik.s3.acl2.CompleteMultipartUploadRequest;
import com.peldavik.s3.acl2.CompletedPart;
import com.peldavik.s3.acl2.ObjectRetention;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3Exception;
import com.peldavik.util.Codec;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class for a single multipart upload: its metadata, its parts, and completing or aborting it.
 */
public class MultipartUpload {

  /**
   * Separates the etag hex from the part count, as in "<hex>-3".
   */
  static final String DASH = "-";
  /**
   * When set, no etag is derived here from the etags of the completed parts.
   */
  private static final BooleanConstant throughMd5 =
    new BooleanConstant("peldavik.s3.multipart.throughMd5", false);
  /**
   * Prepended to the upload id when resolving the metadata of an upload.
   */
  private static final StringConstant uploadPrefix =
    new StringConstant("peldavik.s3.multipart.upload_prefix", "multipart-upload-");
  private final MultipartStore session;
  private final S3Object metadata;
  private final long sequenceNumber;
  private final S3Path destination;

  /**
   * Creates an multipart upload
   *
   * @param store          The store holding this upload
   * @param sequenceNumber The sequence number generated for this upload
   * @param metadata       The final object metadata
   */
  MultipartUpload(MultipartStore store, long sequenceNumber, S3Object metadata) {
    this.session = store;
    this.sequenceNumber = sequenceNumber;
    this.metadata = metadata;
    this.destination = metadata.getInfo();
  }

  /**
   * Object representation of an upload from related {@link FileInfo}s.
   *
   * @param store the multipart store handling this upload
   * @param entry the file representing an ongoing upload with collected multipart metadata
   * @throws S3Exception with {@link S3ErrorCode#NoSuchUpload} in case the upload does not exist
   */
  @SneakyThrows
  MultipartUpload(MultipartStore store, FileInfo entry) {
    this.session = store;
    // An upload is only recognized as a directory that carries metadata and is named by its
    // numeric sequence number. Any other entry is NoSuchUpload.
    if (!entry.isDirectory() || !entry.hasMetadata()) {
      throw new S3Exception(S3ErrorCode.NoSuchUpload);
    }
    try {
      this.sequenceNumber = Long.parseLong(entry.getName());
    } catch (NumberFormatException e) {
      throw new S3Exception(S3ErrorCode.NoSuchUpload);
    }
    String dst = entry.getAttribute("s3.multipart.destination-path");
    if (Strings.isNullOrEmpty(dst)) {
      throw new S3Exception(S3ErrorCode.NoSuchUpload);
    }
    this.destination = new S3Path(dst, null);

    // reconstruct object metadata
    this.metadata = new ObjectResolver(store.getClient().getContext(), uploadPrefix.get()
      + getId(), false).toObject(null, entry);
    // set retention
    String retainUntil = entry.getAttribute("s3.multipart.retention-timestamp"), retentionMode = entry
      .getAttribute("s3.multipart.retention-mode");
    // Retention is restored only when a timestamp was stored. The mode may then still be null.
    if (!Strings.isNullOrEmpty(retainUntil)) {
      ObjectRetention retention = new ObjectRetention(retentionMode, retainUntil);
      metadata.setRetention(retention);
    }
  }

  /**
   * Generates the metadata entries for this upload.
   */
  Map toAttributes() {
    Map metadata = MetadataMaps.toMap(this.metadata);
    metadata.put("s3.multipart.destination-path", destination.toString());
    // add retention
    if (this.metadata.getRetention() != null) {
      metadata.put("s3.multipart.retention-timestamp", this.metadata.getRetention()
        .getRetainUntilDate());
      metadata.put("s3.multipart.retention-mode", this.metadata.getRetention()
        .getMode());
    }
    return metadata;
  }

  /**
   * Returns the upload id, the zero-padded sequence number.
   *
   * @return the unique upload id
   */
  public String getId() {
    // Padding to 19 digits, enough for any non-negative long, makes lexical order match numeric
    // order; for example 42 becomes "0000000000000000042".
    return formatNumber(19, sequenceNumber);
  }

  /**
   * Returns the destination informations for this upload
   */
  public S3Path getDestination() {
    return destination;
  }

  /**
   * Gets the metadata meant to be attached to this upload
   */
  public S3Object getMetadata() {
    return metadata;
  }

  /**
   * Returns the sequence number of this upload.
   */
  public long getSequenceNumber() {
    return sequenceNumber;
  }

  /**
   * Returns the (relative) path of the prefix directory for this upload.
   */
  String getPath() {
    return MultipartStore.getUploadPath(destination.getObjectName(), getId());
  }

  /**
   * Iterates over the parts numbered after {@code partNumberMarker}, ordered by part number.
   */
  @SneakyThrows
  Iterator listParts(int partNumberMarker, int maxParts) {
    List parts = Lists.newArrayList();
    try {
      Iterator rs = session.getClient().getContext()
        .listDirectory(getPath(), new PartNumberPredicate(partNumberMarker),
          null, maxParts + 1, true, false);
      final ObjectResolver om =
        new ObjectResolver(session.getClient().getContext(), destination
          .getBucketName(), false);
      while (rs.hasNext()) {
        parts.add(om.toObject(null, (FileInfo) rs.next()));
      }
      Collections.sort(parts, PartOrdering.BY_PART_NUMBER);
      return parts.iterator();
    } catch (AccessDeniedException e) {
      throw new S3Exception(S3ErrorCode.AccessDenied, e);
    } catch (NoSuchFileException e) {
      throw new S3Exception(S3ErrorCode.NoSuchUpload, e);
    } catch (IOException | RuntimeException e) {
      throw new S3Exception(S3ErrorCode.InternalError, e);
    }
  }

  /**
   * Returns the full part path of a numbered part of this upload.
   */
  String partPath(int partNumber) {
    // part numbers are padded to the digit count of the maximum part count
    return getPath() + File.separator + formatNumber(Integer.toString(S3Config.MAX_MULTIPART_PART_COUNT.get()).length(), partNumber);
  }

  /**
   * Collects all parts of this multipart upload and merges them into the final object.
   *
   * @param request  describing the list of parts to merge
   * @param uploader writing the merged object
   * @throws S3Exception in case of any failure
   */
  @SneakyThrows
  void complete(CompleteMultipartUploadRequest request,
                ObjectUploader uploader) {
    BucketClient bucket = session.getClient();
    long size = 0L;
    List partSizes =
      Lists.newArrayListWithCapacity(request.getParts().size());
    String etag = null;

    try {
      // validate parts
      Hasher hasher = null;
      // The etag is the MD5 of the concatenated raw part MD5s followed by "-" and the part count.
      // When throughMd5 is set, etag stays null and is passed on as null.
      if (!throughMd5.get()) {
        hasher = Hashing.md5().newHasher();
      }
      for (CompletedPart part : request.getParts()) {
        // check existence and etag
        String partPath = partPath(part.getNumber());
        FileInfo file = bucket.getContext().stat(partPath, true, false);

        String partETagHex = file.getAttribute(MetadataKey.ETAG.getKey());
        // Parts stored with only a base64 MD5 get their hex etag derived from it, in lower case,
        // to compare with the request.
        if (Strings.isNullOrEmpty(partETagHex) && !Strings.isNullOrEmpty(file.getAttribute
                (MetadataKey.MD5_BASE64.getKey()))) {
          partETagHex = Codec.toHex(Codec
            .decode(file.getAttribute(MetadataKey.MD5_BASE64.getKey())))
                  .toLowerCase();
        }
        // An etag mismatch throws IllegalArgumentException, which is reported below as
        // InvalidPart.
        Preconditions.checkArgument(part.getETag().equals(partETagHex));

        size += file.getSizeInBytes();
        partSizes.add(file.getSizeInBytes());
        // compute checksum through all data
        if (hasher != null) {
          // Only the hex before "-" is hashed for parts whose own etag is composite.
          if (partETagHex.contains(DASH)) {
            hasher.putBytes(Codec.fromHex(partETagHex.split(DASH)[0]));
          } else {
            hasher.putBytes(Codec.fromHex(partETagHex));
          }
        }
      }
      if (hasher != null) {
        etag =
          Codec.toHex(hasher.hash().asBytes()).toLowerCase() + DASH + partSizes.size();
      }
    } catch (AccessDeniedException e) {
      throw new S3Exception(S3ErrorCode.AccessDenied);
    } catch (Throwable e) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
        "Multipart upload %s could not be completed because %s.", getId(), e);
      throw new S3Exception(S3ErrorCode.InvalidPart, e);
    }

    try {
      uploader.putObjectPart(
        bucket.getBucketName(),
        bucket.getContext(),
        request.getRequestContext().getBody(), metadata,
        etag,
        new PartStreamIterator(this, bucket.getContext(), request.getParts(),
          partSizes),
        destination.getObjectName(), size);
    } catch (S3Exception e) {
      if (e.getErrorCode() == S3ErrorCode.InternalError) {
        Logging.logMessage(Logging.LEVEL_ERROR, this,
          "Multipart upload for object '%s' could not be completed "
            + "because %s.", destination.getObjectName(), e.getCause() == null ?
            e : e.getCause());
      }
      throw e;
    }
  }

  /**
   * Aborts this multipart upload by deleting all uploaded parts
   *
   * @throws S3Exception in case of any failure
   */
  void abort() throws S3Exception {
    Iterator rs;
    try {
      // Listing is capped at the maximum part count. Deletion failures for single parts are only
      // logged, so a directory still holding parts fails in deleteDirectory.
      rs = session.getClient().getContext().listDirectory(getPath(), null, null,
        S3Config.MAX_MULTIPART_PART_COUNT.get(), false, false);
    } catch (AccessDeniedException e) {
      throw new S3Exception(S3ErrorCode.AccessDenied, e);
    } catch (NoSuchFileException e) {
      throw new S3Exception(S3ErrorCode.NoSuchUpload, e);
    } catch (IOException | RuntimeException e) {
      throw new S3Exception(S3ErrorCode.InternalError, e);
    }
    try {
      while (rs.hasNext()) {
        FileInfo entry = (FileInfo) rs.next();
        try {
          session.getClient().getContext().delete(entry.getBaseName());
        } catch (IOException | IllegalStateException e) {
          Logging.logMessage(Logging.LEVEL_INFO, this,
            "Multipart upload part '%s' could not be deleted because %s.",
            entry.getFullPath(), e);

        }
      }
      session.getClient().getContext().deleteDirectory(getPath());
    } catch (NoSuchFileException e) {
      throw new S3Exception(S3ErrorCode.NoSuchUpload, e);
    } catch (IOException | RuntimeException e) {
      throw new S3Exception(S3ErrorCode.InternalError, e);
    }
  }

  private static String formatNumber(int limit, long number) {
    return String.format("%0" + limit + "d", number);
  }
}
