/*
 * Reads one length-delimited bytes value per call, appending it to values for a repeated field or
 * storing it in byteStringValue otherwise.
 */
package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.Collection;

class ByteStringFieldParser extends FieldParser {

  ByteStringFieldParser(int fieldNumber, Collection values) {
    super(fieldNumber, values);
  }

  @Override
  boolean parseValue(CodedInputStream inStream) throws IOException {
    resultSet = true;
    if(repeated) {
      values.add(inStream.readBytes());
    } else {
      byteStringValue = inStream.readBytes();
    }
    // True only for a non-repeated field.
    return !repeated;
  }
}
