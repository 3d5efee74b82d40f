/*
 * Records only that a field appeared; isPresenceOnly reports true for it.
 */
package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;

import java.util.Collection;

class MarkerFieldParser extends FieldParser {
  MarkerFieldParser(int fieldNumber, Collection sink, boolean repeated) {
    super(fieldNumber, sink, repeated);
  }

  @Override
  boolean isPresenceOnly() {
    return true;
  }


  @Override
  boolean parseValue(CodedInputStream inStream) {
    resultSet = true;
    return !repeated;
  }
}
