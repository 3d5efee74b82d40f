package com.peldavik.data.buffer;

import com.google.protobuf.ByteString;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.Storage;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CRC32C;
import java.util.zip.Checksum;

/**
 * Checksums sent along with object data.
 */
public final class ChunkChecksums {

  private ChunkChecksums() {
  }

  /**
   * The checksum of an object's block metadata: it covers the file id, the object number and the
   * block metadata together, so a receiver detects metadata mixed up between objects. Computed with
   * the file's checksum method; 0 when checksums are disabled.
   */
  public static int metadataCrc(Storage.FileVersionMetadata.CrcType crcType, ByteString fileId,
      long objectNumber, List<STORAGESERVICE.BlockMetadata> blockMetadata) {
    // Only the two listed checksum types compute anything; every other type gives 0, the same
    // value as disabled checksums.
    Checksum checksum;
    switch (crcType) {
      case JAVA_CRC32:
        checksum = new CRC32();
        break;
      case CRC_32_ISCSI:
        checksum = new CRC32C();
        break;
      default:
        return 0;
    }
    byte[] id = fileId.toByteArray();
    // The bytes are fed in a fixed order: file id, object number, then each block's serialized
    // form. Sender and receiver must keep this order to agree.
    checksum.update(id, 0, id.length);
    // The object number is fed as 8 big-endian bytes, the default order of ByteBuffer. Object 1,
    // for example, is seven zero bytes followed by 1.
    byte[] number = ByteBuffer.allocate(Long.BYTES).putLong(objectNumber).array();
    checksum.update(number, 0, number.length);
    for (STORAGESERVICE.BlockMetadata block : blockMetadata) {
      byte[] serialized = block.toByteArray();
      checksum.update(serialized, 0, serialized.length);
    }
    // Both CRCs are 32 bits wide, so the cast to int keeps every bit, though the result may be
    // negative.
    return (int) checksum.getValue();
  }
}
