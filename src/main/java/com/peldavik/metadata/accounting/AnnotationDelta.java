/*
 * Converts the annotations of accounting records to and from type and long-value pairs.
 * forOperation writes the pair of annotations naming a metadata operation (its type ordinal and
 * file id), and parseOperation scans a record's annotations to rebuild that operation.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.metadata.volume.MetadataOperation;
import com.peldavik.metadata.volume.OperationType;
import com.peldavik.proto.DBDATAMODEL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One annotation of an accounting record read back: its type and its long value (a delta, an
 * operation part or a version).
 */
public class AnnotationDelta {

  private final AnnotationType type;
  private final long longValue;

  public AnnotationDelta(DBDATAMODEL.Record.RecordAnnotation annotation) {
    // forNumber gives null for an ordinal AnnotationType does not define, so getType may return
    // null.
    this.type = AnnotationType.forNumber(annotation.getType());
    this.longValue = annotation.getLongValue();
  }

  public AnnotationType getType() {
    return type;
  }

  public long getLongValue() {
    return longValue;
  }

  static DBDATAMODEL.Record.RecordAnnotation toAnnotation(AnnotationType type, long value) {
    // The type is stored by its ordinal, so reordering AnnotationType changes what stored records
    // mean.
    return DBDATAMODEL.Record.RecordAnnotation.newBuilder()
        .setType(type.ordinal())
        .setLongValue(value)
        .build();
  }

  /** The annotations that name the operation a record was written for. */
  static List<DBDATAMODEL.Record.RecordAnnotation> forOperation(MetadataOperation operation) {
    List<DBDATAMODEL.Record.RecordAnnotation> annotations = new ArrayList<>(2);
    if (operation != null) {
      // The operation type is stored as its OperationType ordinal, which parseOperation indexes
      // back into OperationType.values().
      annotations.add(toAnnotation(AnnotationType.OPERATION_TYPE, operation.getType().ordinal()));
      annotations.add(toAnnotation(AnnotationType.OPERATION_FILE_ID, operation.getFileId()));
    }
    return annotations;
  }

  /**
   * The operation named by a record's annotations, null if they name none.
   */
  public static MetadataOperation parseOperation(Collection annotations) {
    OperationType type = null;
    long fileId = 0;
    if (annotations == null) {
      return null;
    }
    for (DBDATAMODEL.Record.RecordAnnotation annotation
        : (Collection<DBDATAMODEL.Record.RecordAnnotation>) annotations) {
      AnnotationDelta delta = new AnnotationDelta(annotation);
      if (delta.getType() == AnnotationType.OPERATION_TYPE) {
        // An out-of-range ordinal leaves type unchanged, so such a record names no operation.
        int ordinal = (int) delta.getLongValue();
        if (ordinal >= 0 && ordinal < OperationType.values().length) {
          type = OperationType.values()[ordinal];
        }
      } else if (delta.getType() == AnnotationType.OPERATION_FILE_ID) {
        // If several annotations carry a file id or type, the last one read wins.
        fileId = delta.getLongValue();
      }
    }
    // Both parts are required, with a positive file id. For example, a type annotation alone
    // leaves fileId at 0 and yields null.
    if (type == null || fileId <= 0) {
      return null;
    }
    return new MetadataOperation(type, fileId);
  }
}
