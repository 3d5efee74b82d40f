/*
 * Decodes a field as a 32-bit varint through readInt32, keeping a single value or collecting each
 * one.
 */
package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.Collection;

class IntFieldParser extends FieldParser {

  IntFieldParser(int fieldNumber, Collection values) {
    super(fieldNumber, values);
  }

  @Override
  boolean parseValue(CodedInputStream inStream) throws IOException {
    resultSet = true;
    if(repeated) {
      values.add(inStream.readInt32());
    } else {
      intValue = inStream.readInt32();
    }
    // Returns false for repeated fields, since more elements may follow.
    return !repeated;
  }
}
