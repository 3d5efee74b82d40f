/*
 * A predicate that appends each tested connection to a caller-owned list and always answers false.
 */
package com.peldavik.metadata.volume;

import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCDATAMODEL.VolumeConnection;

import java.util.List;
import java.util.function.Predicate;

class VolumeConnectionCollector implements Predicate<MRCDATAMODEL.VolumeConnection> {
  final List<MRCDATAMODEL.VolumeConnection> connections;
  final Object owner;

  VolumeConnectionCollector(Object owner, List<MRCDATAMODEL.VolumeConnection> connections) {
    this.owner = owner;
    this.connections = connections;
  }

  public boolean collect(MRCDATAMODEL.VolumeConnection item) {
    connections.add(item);
    // Returning false means no item ever counts as a match, while the list keeps every item passed
    // in, in call order.
    return false;
  }

  @Override
  public boolean test(MRCDATAMODEL.VolumeConnection item) {
    return collect(item);
  }
}
