/*
 * Decodes a field as a 64-bit varint through readInt64, keeping a single value or collecting each
 * one.
 */
package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.Collection;

class LongFieldParser  extends FieldParser {

  LongFieldParser(int fieldNumber, Collection values) {
    super(fieldNumber, values);
  }

  @Override
  boolean parseValue(CodedInputStream inStream) throws IOException {
    resultSet = true;
    if(repeated) {
      values.add(inStream.readInt64());
    } else {
      longValue = inStream.readInt64();
    }
    // Repeated fields return false; single values return true.
    return !repeated;
  }
}
