/*
 * Stores per-file error details as protobuf messages under keys made of a fixed prefix followed by
 * the file id as eight bytes. Reads go through a caller-supplied transaction when one is given,
 * and otherwise through the replica manager set by setStore. Writes and removals are static and go
 * through an IndexWriter2 instead.
 */
package com.peldavik.metadata.volume;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.database.transaction.IndexWriter2;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database2.DirectoryTreeIterator;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.proto.MRCDATAMODEL.FileErrorDetails;
import com.peldavik.util.Codec;

import java.util.Arrays;
import lombok.SneakyThrows;

public class FileErrorDetailsStore {
  public static final int DEFAULT_FLAGS = 0;
  
  private static final byte[] prefix = VolumeAccounting.ITEM_KEY;
  private static final int prefixLength = prefix.length;
  private static final int keyLength = prefixLength + 8;
  private static final MRCDATAMODEL.FileErrorDetails DEFAULT_DETAILS = 
      MRCDATAMODEL.FileErrorDetails.getDefaultInstance();
  
  /**
   * Must be set before any read that passes a null transaction.
   */
  private ReplicaManager store;

  public void setStore(ReplicaManager store) {
    this.store = store;
  }
  
  /**
   * Accepts only keys of exactly prefix length plus eight bytes that start with the prefix, so
   * longer or shorter keys sharing the prefix are rejected.
   */
  public static boolean isKey(byte[] key) {
    return key.length == keyLength &&
        Arrays.equals(prefix, 0, prefixLength, key, 0, prefixLength);
  }
  
  public boolean deleteDetails(long fileId, ErrorClassifier readedTransaction) {
    if (readedTransaction == null) {
      return store.validateRequest(DEFAULT_FLAGS, null, keyFor(fileId));
    } else {
      return readedTransaction.exists(DEFAULT_FLAGS,
          (LogSequenceNumber)null, keyFor(fileId));
    }
  }
  
  @SneakyThrows
  public MRCDATAMODEL.FileErrorDetails getDetails(
      long fileId, ErrorClassifier readedTransaction) {
    if (readedTransaction == null) {
      // The default instance travels with the key, and the result is cast back to
      // FileErrorDetails.
      return (MRCDATAMODEL.FileErrorDetails) store.invoke(DEFAULT_FLAGS, null, keyFor(fileId), DEFAULT_DETAILS);
    } else {
      return (MRCDATAMODEL.FileErrorDetails) readedTransaction.readMessage(DEFAULT_FLAGS, 
          (LogSequenceNumber)null, keyFor(fileId), DEFAULT_DETAILS);
    }
  }
  
  /**
   * Iterates keys under the prefix starting at offset; a caller can decode each id with idFromKey
   * after checking isKey.
   */
  public DirectoryTreeIterator scanKeys(
      byte[] offset, ErrorClassifier readedTransaction) {
    if (readedTransaction == null) {
      return store.query(DEFAULT_FLAGS, null, prefix, offset, true);
    } else {
      return readedTransaction.readPrefix(DEFAULT_FLAGS, prefix, 
          offset, true, DEFAULT_DETAILS);
    }
  }
  
  public static void writeDetails(long fileId, 
      MRCDATAMODEL.FileErrorDetails details, IndexWriter2 indexWriter) {
    indexWriter.writeMessage(DEFAULT_FLAGS, keyFor(fileId), details.toByteArray(), details);
  }

  public static void removeDetails(long fileId, IndexWriter2 indexWriter) {
    indexWriter.write(DEFAULT_FLAGS, keyFor(fileId), null);
  }
  
  public static long idFromKey(byte[] key) {
    assert isKey(key);
    // Inverse of keyFor, reading the eight bytes after the prefix; the shape check runs only with
    // assertions enabled.
    return Codec.readLong(key, prefixLength);
  }
  
  public static byte[] keyFor(long fileId) {
    // Ids must be positive; the key is a copy of the prefix followed by the id, which
    // Codec.writeLong writes at offset prefixLength.
    assert fileId > 0;
    
    byte[] key = new byte[keyLength];
    System.arraycopy(prefix, 0, key, 0, prefixLength);
    Codec.writeLong(fileId, key, prefixLength);
    return key;
  }
}
